/*
 * Carries the details of one backup run as a Snowplow feature event. Its public fields start
 * false, zero or empty and are set by the caller. getEventMap() then supplies the payload that is
 * sent under the backup schema.
 */
package com.mirazo.SMSBackupRestore.analytics;

import com.mirazo.SMSBackupRestore.utilities.Common;

import java.util.Map;

/**
 * Snowplow Backup Event data
 */
public class BackupEvent implements SnowplowFeatureEvent {

    public String backupSetGUID = "";

    public boolean isCallLogsEn = false;
    public boolean isMessagesEn = false;
    public boolean isMmsEn = false;
    public boolean isEmojiEn = false;
    public boolean isScheduleBackup = false;
    public boolean isArchive = false;
    public boolean isSelectConversationsEn = false;
    public boolean isCloudBackupEn = false;
    public boolean isGoogleDriveEn = false;
    public boolean isDropboxEn = false;
    public boolean isEmailEn = false;

    public boolean wasLocalSuccessful = false;
    public boolean wasCloudSuccessful = false;
    /**
     * Counted in bytes, not in the kilobytes named by AnalyticsConstants.LABEL_BACKUP_SIZE_KB.
     */
    public long backupSizeBytes = 0;

    @Override
    public final String getSchemaUri() {
        return "iglu:com.carbonite.smsbr/backup/jsonschema/1-0-0";
    }

    public Map<String, Object> getEventMap() {
        return Common.convertObjectToMap(this);
    }
}
