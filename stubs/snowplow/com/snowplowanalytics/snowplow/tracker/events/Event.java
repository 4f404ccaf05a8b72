/*
 * Stand-in for the Snowplow Android tracker (its 0.5 "classic" API), with only what the app calls.
 * It sends nothing: there is no collector here, so tracked events are kept and logged locally.
 */
package com.snowplowanalytics.snowplow.tracker.events;

import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson;

import java.util.List;

/**
 * A trackable event: its own self-describing data plus the contexts sent along with it.
 */
public abstract class Event {
    private final List<SelfDescribingJson> mCustomContext;

    protected Event(List<SelfDescribingJson> customContext) {
        mCustomContext = customContext;
    }

    public abstract SelfDescribingJson getPayload();

    public List<SelfDescribingJson> getCustomContext() {
        return mCustomContext;
    }

    @Override
    public String toString() {
        return getPayload() + " with context " + mCustomContext;
    }
}
