/*
 * Stand-in for the Snowplow Android tracker (its 0.5 "classic" API), with only what the app calls.
 * It sends nothing: there is no collector here, so tracked events are kept and logged locally.
 */
package com.snowplowanalytics.snowplow.tracker;

import android.content.Context;

import com.snowplowanalytics.snowplow.tracker.events.Event;
import com.snowplowanalytics.snowplow.tracker.utils.LogLevel;

/**
 * Hands each tracked event to its emitter, which keeps it.
 */
public class Tracker {
    private final Emitter mEmitter;
    private final Session mSession;

    protected Tracker(TrackerBuilder builder) {
        mEmitter = builder.emitter;
        mSession = builder.sessionContext ? new Session() : null;
    }

    /**
     * Null unless the tracker was built with sessionContext(true).
     */
    public Session getSession() {
        return mSession;
    }

    public Emitter getEmitter() {
        return mEmitter;
    }

    public void track(Event event) {
        mEmitter.add(event);
    }

    /**
     * Nothing is encoded or sent here, so the namespace, app id, context and the logging, encoding,
     * platform, subject, thread and timeout settings are taken and have no effect.
     */
    public static class TrackerBuilder {
        private final Emitter emitter;
        private final Class<? extends Tracker> trackerClass;
        private boolean sessionContext = false;

        public TrackerBuilder(Emitter emitter, String namespace, String appId, Context context,
                              Class<? extends Tracker> trackerClass) {
            this.emitter = emitter;
            this.trackerClass = trackerClass;
        }

        public TrackerBuilder level(LogLevel level) {
            return this;
        }

        public TrackerBuilder base64(boolean base64) {
            return this;
        }

        public TrackerBuilder platform(DevicePlatforms platform) {
            return this;
        }

        public TrackerBuilder subject(Subject subject) {
            return this;
        }

        public TrackerBuilder threadCount(int threadCount) {
            return this;
        }

        public TrackerBuilder sessionContext(boolean sessionContext) {
            this.sessionContext = sessionContext;
            return this;
        }

        public TrackerBuilder sessionCheckInterval(long seconds) {
            return this;
        }

        public TrackerBuilder foregroundTimeout(long seconds) {
            return this;
        }

        public TrackerBuilder backgroundTimeout(long seconds) {
            return this;
        }

        /**
         * Builds an instance of the tracker class given to the constructor.
         */
        public Tracker build() {
            try {
                return trackerClass.getConstructor(TrackerBuilder.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Can't build " + trackerClass.getName(), e);
            }
        }
    }
}
