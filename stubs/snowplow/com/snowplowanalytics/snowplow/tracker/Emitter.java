/*
 * Stand-in for the Snowplow Android tracker (its 0.5 "classic" API), with only what the app calls.
 * It sends nothing: there is no collector here, so tracked events are kept and logged locally.
 */
package com.snowplowanalytics.snowplow.tracker;

import android.content.Context;
import android.util.Log;

import com.snowplowanalytics.snowplow.tracker.events.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every event it is given, in order, and logs it instead of sending it to the collector.
 * Events arrive from several threads.
 */
public class Emitter {
    private static final String TAG = "Snowplow";

    private final String mCollectorUri;
    private final List<Event> mEvents = new ArrayList<>();

    protected Emitter(EmitterBuilder builder) {
        mCollectorUri = builder.collectorUri;
    }

    void add(Event event) {
        synchronized (mEvents) {
            mEvents.add(event);
        }
        Log.d(TAG, "Kept, not sent to " + mCollectorUri + ": " + event);
    }

    /**
     * A copy of the events kept so far.
     */
    public List<Event> getEvents() {
        synchronized (mEvents) {
            return new ArrayList<>(mEvents);
        }
    }

    public static class EmitterBuilder {
        private final String collectorUri;
        private final Class<? extends Emitter> emitterClass;

        public EmitterBuilder(String collectorUri, Context context, Class<? extends Emitter> emitterClass) {
            this.collectorUri = collectorUri;
            this.emitterClass = emitterClass;
        }

        /**
         * Builds an instance of the emitter class given to the constructor.
         */
        public Emitter build() {
            try {
                return emitterClass.getConstructor(EmitterBuilder.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Can't build " + emitterClass.getName(), e);
            }
        }
    }
}
