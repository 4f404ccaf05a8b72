/*
 * Checks that screen views and feature events reach the Snowplow emitter, and that sendEvent lines
 * reach the local log, only after the analytics preference is switched on. The test makes one
 * round of calls with the preference off and one with it on. It then waits for the events, which
 * are tracked asynchronously, and checks each event's payload and first custom context, and
 * finally the local log text.
 */
package com.mirazo.SMSBackupRestore.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirazo.SMSBackupRestore.PreferenceKeys;
import com.mirazo.SMSBackupRestore.TestSupport;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.snowplowanalytics.snowplow.tracker.Emitter;
import com.snowplowanalytics.snowplow.tracker.events.Event;
import com.snowplowanalytics.snowplow.tracker.events.ScreenView;
import com.snowplowanalytics.snowplow.tracker.events.Unstructured;
import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void eventsAreTrackedOnlyWhenOptedIn() throws Exception {
        AnalyticsApplication application = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        // The emitter comes from the tracker that SnowplowHelper returns for this application, and
        // the assertions below read its queued events.
        Emitter emitter = SnowplowHelper.getAndroidTrackerClassic(application).getEmitter();
        // Enabled before any sendEvent call so that those lines can be read back with getLocalLog
        // at the end.
        LogHelper.enableLocalLogging();

        // Not opted in (the default): nothing is tracked or recorded.
        SnowplowTrackEvent.trackScreenViewEvent(application, "Off", "off");
        application.sendEvent("User Action", "Pressed while off");

        // With the preference on, the screen view and the backup feature event are the two events
        // expected in the emitter, while sendEvent is checked only through the local log.
        PreferenceHelper.setBooleanPreference(application, PreferenceKeys.GOOGLE_ANALYTICS_PREF, true);
        SnowplowTrackEvent.trackScreenViewEvent(application, AnalyticsConstants.HOME_SCREEN_NAME, AnalyticsConstants.HOME_SCREEN_ID);
        BackupEvent backupEvent = new BackupEvent();
        backupEvent.backupSetGUID = "set-1";
        // Expected back as 2048L: assertEquals compares the objects, so a payload that held an
        // Integer would fail even with the same number.
        backupEvent.backupSizeBytes = 2048;
        SnowplowTrackEvent.trackFeatureEvent(application, backupEvent);
        application.sendEvent("User Action", "Pressed while on", "label", 7);

        // Each event is tracked on a thread of its own, in either order.
        TestSupport.waitFor(() -> emitter.getEvents().size() >= 2);
        List<Event> events = emitter.getEvents();
        // A third event would mean an opted-out call was tracked or an event was queued twice.
        assertEquals(2, events.size());
        for (Event event : events) {
            SelfDescribingJson payload = event.getPayload();
            if (event instanceof ScreenView) {
                assertEquals("Home", payload.getData().get("name"));
                assertEquals("home", payload.getData().get("id"));
            } else {
                assertTrue(event instanceof Unstructured);
                assertEquals("iglu:com.carbonite.smsbr/backup/jsonschema/1-0-0", payload.getSchema());
                assertEquals("set-1", payload.getData().get("backupSetGUID"));
                assertEquals(2048L, payload.getData().get("backupSizeBytes"));
            }
            // Every event, of either kind, must carry the app context with the production build
            // configuration as its first custom context.
            SelfDescribingJson appContext = event.getCustomContext().get(0);
            assertEquals("iglu:com.carbonite.smsbr/app/jsonschema/1-0-0", appContext.getSchema());
            assertEquals("production", appContext.getData().get("buildConfiguration"));
        }
        // The loop accepts either kind for each event, so this check makes sure one of each
        // arrived rather than two of the same kind.
        assertTrue(events.get(0).getClass() != events.get(1).getClass());

        String log = LogHelper.getLocalLog();
        // The logged line joins category, action, label and value with " / ", and the opted-out
        // call must leave no line at all.
        assertTrue(log.contains("User Action / Pressed while on / label / 7"));
        assertFalse(log.contains("Pressed while off"));
    }
}
