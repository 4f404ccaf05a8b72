/*
 * Stand-in for the Snowplow Android tracker (its 0.5 "classic" API), with only what the app calls.
 * It sends nothing: there is no collector here, so tracked events are kept and logged locally.
 */
package com.snowplowanalytics.snowplow.tracker.classic;

/**
 * The "classic" emitter, chosen by its class in Emitter.EmitterBuilder.
 */
public class Emitter extends com.snowplowanalytics.snowplow.tracker.Emitter {

    public Emitter(EmitterBuilder builder) {
        super(builder);
    }
}
