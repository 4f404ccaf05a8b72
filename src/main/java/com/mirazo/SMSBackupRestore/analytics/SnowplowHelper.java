/*
 * Creates and caches the single Snowplow tracker for the process, and turns stored preferences
 * into a PreferencesEvent. The first getAndroidTrackerClassic call builds an emitter aimed at
 * COLLECTOR_URL, a subject from the context and a tracker from both. It then saves the tracker
 * session's user id as a preference, and every later call returns that same tracker;
 * SnowplowTrackEvent calls it from each background tracking thread. A static flag, set and read
 * through setSendPreferenceEvent and sendPreferenceEvent, records whether preferences should go
 * with an event, and nothing in this file acts on it.
 */
package com.mirazo.SMSBackupRestore.analytics;

import android.content.Context;

import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.snowplowanalytics.snowplow.tracker.DevicePlatforms;
import com.snowplowanalytics.snowplow.tracker.Emitter;
import com.snowplowanalytics.snowplow.tracker.Subject;
import com.snowplowanalytics.snowplow.tracker.Tracker;
import com.snowplowanalytics.snowplow.tracker.utils.LogLevel;

/**
 * Helper methods for Snowplow
 */
public class SnowplowHelper {

    public static final String APPID = "SMSBackupRestore-Android";

    public static final String COLLECTOR_URL = "collector.analytics.example";
    public static final String MINI_COLLECTOR_URL = "mini-collector.analytics.example:8080";
    private static final String NAMESPACE = "SnowplowSMSBackupRestoreAndroidTracker";
    private static final String SNOWPLOW_APP_USER_ID = "snowplow_app_user_id";

    /**
     * Static, so once built one tracker is shared by all callers; it stays null until the first
     * getAndroidTrackerClassic call.
     */
    private static Tracker mTracker = null;

    // Flag to send preferences with this snowplow event
    private static boolean mSendPreferenceEvent = false;

    /**
     * The context argument matters only on the first call, and later calls return the cached
     * tracker. The emitter and subject are built first because the tracker builder takes both.
     */
    public static Tracker getAndroidTrackerClassic(Context context) {
        if (mTracker == null) {
            Emitter emitter = getEmitterClassic(context);
            Subject subject = getSubject(context);
            mTracker = getTrackerClassic(emitter, subject, context);
            // Runs only when the tracker is created, so the session user id is stored once per
            // process.
            PreferenceHelper.setStringPreference(context, SNOWPLOW_APP_USER_ID, mTracker.getSession().getUserId());
        }
        return mTracker;
    }

    /**
     * Only errors are logged, payloads are not base64 encoded, and session context is on, so the
     * tracker keeps the session whose user id getAndroidTrackerClassic reads right after build.
     */
    private static Tracker getTrackerClassic(Emitter emitter,  Subject subject, Context context) {
        return new Tracker.TrackerBuilder(emitter, NAMESPACE, APPID, context, com.snowplowanalytics.snowplow.tracker.classic.Tracker.class)
                .level(LogLevel.ERROR)
                .base64(false)
                .platform(DevicePlatforms.Mobile)
                .subject(subject)
                .threadCount(20)
                .sessionContext(true)
                .sessionCheckInterval(10)
                .foregroundTimeout(300)
                .backgroundTimeout(120)
                .build();
    }

    private static Emitter getEmitterClassic(Context context) {
        return new Emitter.EmitterBuilder(COLLECTOR_URL, context, com.snowplowanalytics.snowplow.tracker.classic.Emitter.class).build();
    }

    private static Subject getSubject(Context context) {
        return new Subject.SubjectBuilder().context(context).build();
    }

    public static void setSendPreferenceEvent(boolean sendPreferenceEvent) {
        mSendPreferenceEvent = sendPreferenceEvent;
    }

    public static boolean sendPreferenceEvent() {
        return mSendPreferenceEvent;
    }

    /**
     * Builds a new PreferencesEvent on every call by reading each setting through
     * PreferenceHelper; fields with no matching branch keep their initial values.
     */
    public static PreferencesEvent getPreferencesEventData(Context context) {
        PreferencesEvent prefEvent = new PreferencesEvent();

        // Get is default backup folder status
        String defaultFolder = BackupFileHelper.Instance().getDefaultBackupFolder();
        String currentFolder = PreferenceHelper.getStringPreference(context, "Backup Folder");
        // True when the stored folder equals the default or is the empty string; for example, a
        // stored "" counts as the default even though it is not the default path.
        prefEvent.isDefaultBackupFolder =
                defaultFolder.equals(currentFolder) || currentFolder.equals("") ? true : false;

        // Feature enablements
        prefEvent.isCallLogsBackupEn = PreferenceHelper.getBooleanPreference(context, "backup_call_logs");
        prefEvent.isMessagesBackupEn = PreferenceHelper.getBooleanPreference(context, "backup_text_messages");
        prefEvent.isMmsBackupEn = PreferenceHelper.getBooleanPreference(context, "enable_mms_backup");
        prefEvent.isEmojiBackupEn = PreferenceHelper.getBooleanPreference(context, "store_invalid_characters");
        prefEvent.isSelectConversationBackupEn = PreferenceHelper.getBooleanPreference(context, "Selected Conversations Only");
        prefEvent.isArchiveBackupEn = PreferenceHelper.getBooleanPreference(context, "Use Archive Mode");

        // Cloud features Enables
        prefEvent.isGoogleDriveBackupEn = PreferenceHelper.getBooleanPreference(context, "send_backup_drive");
        prefEvent.isDropboxBackupEn = PreferenceHelper.getBooleanPreference(context, "send_backup_dropbox");
        prefEvent.isEmailBackupEn = PreferenceHelper.getBooleanPreference(context, "send_backup_email");
        // Derived rather than stored: true if any of Google Drive, Dropbox or email is on, so
        // having only Dropbox on gives true.
        prefEvent.isCloudBackupEn = prefEvent.isGoogleDriveBackupEn || prefEvent.isDropboxBackupEn || prefEvent.isEmailBackupEn
                ? true : false;

        // Backup parameters
        prefEvent.isAddXslEn = PreferenceHelper.getBooleanPreference(context, "add_xsl_tag");
        prefEvent.isAddContactNamesEn = PreferenceHelper.getBooleanPreference(context, "add_contact_names");
        prefEvent.fileNameReadableFormat = PreferenceHelper.getStringPreference(context, "Filename Date Format");

        // Readable data parameters
        prefEvent.isReadableDateFormatEn = PreferenceHelper.getBooleanPreference(context, "add_readable_date");
        prefEvent.readableDateFormat = PreferenceHelper.getStringPreference(context, "Readable Date Format");

        // Scheduled backup parameters
        prefEvent.scheduledBackupEn = PreferenceHelper.getBooleanPreference(context, "Use Scheduled Backups");
        // -1 is the fallback when no repeat type is stored. Any value that matches none of the
        // three AlarmProcessor constants leaves scheduledBackupType at its initial "hours".
        int scheduledBackupType = PreferenceHelper.getIntPreference(context, "Repeat Type", -1);
        switch (scheduledBackupType) {
            case AlarmProcessor.HOURLY_BACKUP:
                prefEvent.scheduledBackupType = "hours";
                break;
            case AlarmProcessor.DAILY_BACKUP:
                prefEvent.scheduledBackupType = "days";
                break;
            case AlarmProcessor.MINUTE_BACKUP:
                prefEvent.scheduledBackupType = "minutes";
                break;
            default:
        }

        // The frequency is stored as text and parsed here: "6" becomes 6. An empty string is
        // skipped, and text like "abc" throws NumberFormatException, which is logged; both cases
        // leave the default of 1.
        String scheduledFreq = PreferenceHelper.getStringPreference(context,
                "Repeat Every");
        if (!scheduledFreq.equals("")) {
            try {
                prefEvent.scheduledBackupFrequency = Integer.parseInt(scheduledFreq);
            } catch (NumberFormatException numberException) {
                LogHelper.logError("Schedule backup frequency not a number when retrieved for sending snowplow preferences event");
            }
        }

        return prefEvent;
    }

}
