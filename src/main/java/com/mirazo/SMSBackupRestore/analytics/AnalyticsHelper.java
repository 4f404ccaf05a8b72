package com.mirazo.SMSBackupRestore.analytics;

import android.content.Context;

import com.mirazo.SMSBackupRestore.PreferenceKeys;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

/**
 * Helper methods for the user's analytics choice.
 */
public final class AnalyticsHelper {

    /**
     * Off until the user turns on the analytics preference in the settings.
     */
    public static boolean hasOptedInForAnalytics(Context context) {
        return PreferenceHelper.getBooleanPreference(context, PreferenceKeys.GOOGLE_ANALYTICS_PREF, false);
    }
}
