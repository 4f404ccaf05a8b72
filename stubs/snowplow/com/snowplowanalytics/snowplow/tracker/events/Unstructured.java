/*
 * Stand-in for the Snowplow Android tracker (its 0.5 "classic" API), with only what the app calls.
 * It sends nothing: there is no collector here, so tracked events are kept and logged locally.
 */
package com.snowplowanalytics.snowplow.tracker.events;

import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson;

import java.util.ArrayList;
import java.util.List;

/**
 * An event of the app's own kind: its data carries the schema it follows.
 */
public class Unstructured extends Event {
    private final SelfDescribingJson mEventData;

    private Unstructured(Builder builder) {
        super(builder.customContext);
        mEventData = builder.eventData;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public SelfDescribingJson getPayload() {
        return mEventData;
    }

    public static class Builder {
        private SelfDescribingJson eventData;
        private List<SelfDescribingJson> customContext = new ArrayList<>();

        public Builder eventData(SelfDescribingJson eventData) {
            this.eventData = eventData;
            return this;
        }

        public Builder customContext(List<SelfDescribingJson> customContext) {
            this.customContext = customContext;
            return this;
        }

        public Unstructured build() {
            return new Unstructured(this);
        }
    }
}
