/*
 * Stand-in for the Snowplow Android tracker (its 0.5 "classic" API), with only what the app calls.
 * It sends nothing: there is no collector here, so tracked events are kept and logged locally.
 */
package com.snowplowanalytics.snowplow.tracker;

import android.content.Context;

/**
 * The device and user an event is about. Nothing is sent, so nothing is read from the context.
 */
public class Subject {

    private Subject() {
    }

    public static class SubjectBuilder {

        public SubjectBuilder context(Context context) {
            return this;
        }

        public Subject build() {
            return new Subject();
        }
    }
}
