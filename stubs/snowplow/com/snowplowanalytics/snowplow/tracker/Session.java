/*
 * Stand-in for the Snowplow Android tracker (its 0.5 "classic" API), with only what the app calls.
 * It sends nothing: there is no collector here, so tracked events are kept and logged locally.
 */
package com.snowplowanalytics.snowplow.tracker;

import java.util.UUID;

/**
 * A tracker's session; its user id is a new random UUID for each tracker.
 */
public class Session {
    private final String mUserId = UUID.randomUUID().toString();

    Session() {
    }

    public String getUserId() {
        return mUserId;
    }
}
