/*
 * Snapshot of the user's backup settings as a Snowplow feature event, filled field by field by
 * SnowplowHelper.getPreferencesEventData and sent under the preferences schema.
 */
package com.mirazo.SMSBackupRestore.analytics;

import com.mirazo.SMSBackupRestore.utilities.Common;

import java.util.Map;

/**
 * Snowplow Preferences Event
 */
public class PreferencesEvent implements SnowplowFeatureEvent {

    // Feature enablements
    public boolean isDefaultBackupFolder = false;
    public boolean isCallLogsBackupEn = false;
    public boolean isMessagesBackupEn = false;
    public boolean isMmsBackupEn = false;
    public boolean isEmojiBackupEn = false;
    public boolean isSelectConversationBackupEn = false;
    public boolean isArchiveBackupEn = false;
    /**
     * Not read from a preference: getPreferencesEventData sets it true when any of the three
     * services below is on.
     */
    public boolean isCloudBackupEn = false;
    public boolean isGoogleDriveBackupEn = false;
    public boolean isDropboxBackupEn = false;
    public boolean isEmailBackupEn = false;
    public boolean isAddXslEn = false;
    public boolean isAddContactNamesEn = false;

    // Readable data formats
    public String fileNameReadableFormat = "";
    public boolean isReadableDateFormatEn = false;
    public String readableDateFormat = "";

    // Scheduled backup preferences
    public boolean scheduledBackupEn = false;
    /**
     * The defaults 1 and "hours" remain when the stored repeat type matches no known type or the
     * stored frequency is empty or not a number, so an unset schedule reads as every 1 hours.
     */
    public int scheduledBackupFrequency = 1;
    public String scheduledBackupType = "hours";


    @Override
    public final String getSchemaUri() {
        return "iglu:com.carbonite.smsbr/preferences/jsonschema/1-0-0";
    }

    public Map<String, Object> getEventMap() {
        return Common.convertObjectToMap(this);
    }
}
