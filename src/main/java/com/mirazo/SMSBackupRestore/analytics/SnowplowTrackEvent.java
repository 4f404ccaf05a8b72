package com.mirazo.SMSBackupRestore.analytics;

import android.content.Context;

import com.mirazo.SMSBackupRestore.utilities.ApplicationHelper;
import com.snowplowanalytics.snowplow.tracker.Tracker;
import com.snowplowanalytics.snowplow.tracker.events.ScreenView;
import com.snowplowanalytics.snowplow.tracker.events.Unstructured;
import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Snowplow Analytics tracking events
 * Exposes both basic screen view event stubs and custom events, as well as common context
 */
public class SnowplowTrackEvent {

    private static SelfDescribingJson mCustomAppContext = null;

    // Snowplow context schema names
    private static final String APP_CONTEXT_SCHEMA_URI = "iglu:com.carbonite.smsbr/app/jsonschema/1-0-0";
    private static final String APP_CONTEXT_VERSION_KEY = "version";
    private static final String APP_CONTEXT_BUILD_CONFIG_KEY = "buildConfiguration";


    /**
    * Screen View event tracker
    */
    public static void trackScreenViewEvent(final Context context, final String name, final String id) {
        // Does nothing, not even building the tracker, unless the user has opted in.
        createAndRunTrackEvent(context, new Runnable() {
            @Override
            public void run() {
                List<SelfDescribingJson> snowplowContextList = new ArrayList<>();

                // Set Snowplow custom context
                snowplowContextList.add(SnowplowTrackEvent.getSnowplowAppContext(context));

                // Grab tracker reference and set the screen view
                Tracker tracker = SnowplowHelper.getAndroidTrackerClassic(context);
                tracker.track(ScreenView.builder()
                        .name(name)
                        .id(id)
                        .customContext(snowplowContextList)
                        .build()
                );
            }
        });
    }

    /**
     *  Supported Snowplow Analytics feature events.
     *  Each feature event consists of a unique schema, along with the data expected to be logged for that schema
     */
    public static void trackFeatureEvent(final Context context, final SnowplowFeatureEvent featureEvent) {
        // Schema and map are read on the caller's thread before the opt-in check, so the map is
        // built even when nothing is sent.
        sendUnstructuredEvent(context, featureEvent.getSchemaUri(), featureEvent.getEventMap());
    }


    /**
     * Snowplow actionable events with custom schemas.  Each event has it's own schema, and passes in it's own data payload
     */
    private static void sendUnstructuredEvent(final Context context, String eventURI, Map<String, Object> eventMap) {
        // Built before the thread starts, so the data reflects the event at call time rather than
        // when the thread runs.
        final SelfDescribingJson eventData = new SelfDescribingJson(eventURI, eventMap);
        // Create the runnable to track the event in the background
        createAndRunTrackEvent(context, new Runnable() {
            @Override
            public void run() {
                // Set the snowplow custom context
                List<SelfDescribingJson> snowplowContextList = getInitialContextList(context);
                // Grab tracker reference and set the actionable event
                Tracker tracker = SnowplowHelper.getAndroidTrackerClassic(context);

                tracker.track(Unstructured.builder()
                        .eventData(eventData) // set the defined record data record
                        .customContext(snowplowContextList) // set the context records
                        .build());
            }
        });
    }

    /**
     * Build the Snowplow App Context with the build configuration and app version
     */
    private static SelfDescribingJson getSnowplowAppContext(final Context context) {
        // Cached for the process. The version is read once, at first use.
        if (mCustomAppContext == null) {
            Map<String, Object> eventMap = new HashMap<>();
            // Always reported as "production".
            eventMap.put(APP_CONTEXT_BUILD_CONFIG_KEY, "production");
            eventMap.put(APP_CONTEXT_VERSION_KEY, ApplicationHelper.getVersion(context));

            mCustomAppContext = new SelfDescribingJson(APP_CONTEXT_SCHEMA_URI, eventMap);
        }
        return mCustomAppContext;
    }

    /**
     * Wrapper for creating the background runnable thread and running it for sending the analytics event.
     */
    private static void createAndRunTrackEvent(final Context context, Runnable runner) {
        // Only send analytics if user has opted in
        if (AnalyticsHelper.hasOptedInForAnalytics(context)) {
            // One thread per event, and the caller does not wait for it. Two events sent close
            // together may be tracked in either order.
            Thread thread = new Thread(runner);
            thread.start();
        }
    }

    /**
     * Snowplow context common to all events
     */
    private static List<SelfDescribingJson> getInitialContextList(Context context) {
        // A fresh list per event, so adding to it never affects other events.
        List<SelfDescribingJson> snowplowContextList = new ArrayList<>();
        // Get the snowplow app context
        snowplowContextList.add(getSnowplowAppContext(context));
        return snowplowContextList;
    }
}
