package com.mirazo.SMSBackupRestore.analytics;

import android.app.Application;

import com.mirazo.SMSBackupRestore.utilities.LogHelper;

/**
 * Application that takes the app's usage events (category, action, optional label and value).
 * No analytics service is linked in, so an event is only written to the log, and only when the
 * user has opted in. Called from worker threads as well: it never throws and touches no UI.
 */
public class AnalyticsApplication extends Application {

    public void sendEvent(String category, String action) {
        recordEvent(category + " / " + action);
    }

    public void sendEvent(String category, String action, String label) {
        recordEvent(category + " / " + action + " / " + label);
    }

    public void sendEvent(String category, String action, String label, long value) {
        recordEvent(category + " / " + action + " / " + label + " / " + value);
    }

    private void recordEvent(String event) {
        try {
            if (AnalyticsHelper.hasOptedInForAnalytics(this)) {
                LogHelper.logDebug("Analytics event: " + event);
            }
        } catch (Exception e) {
            // An analytics event must never break the backup or screen that sent it.
        }
    }
}
