/*
 * Describes one restore as a Snowplow feature event, sent under the restore schema through
 * getEventMap().
 */
package com.mirazo.SMSBackupRestore.analytics;

import com.mirazo.SMSBackupRestore.utilities.Common;

import java.util.Map;

public class RestoreEvent implements SnowplowFeatureEvent {

    /**
     * Messages and calls each carry their own backup set id, and each also has its own most-recent
     * flag below.
     */
    public String messagesBackupSetGUID = "";
    public String callsBackupSetGUID = "";

    public boolean isCallLogsEn = false;
    public boolean isMessagesEn = false;
    public boolean isMmsEn = false;
    public boolean isMostRecentMessagesBackupFile = false;
    public boolean isMostRecentCallsBackupFile = false;
    public boolean isRestoreAll = false;
    public long restoreSizeBytes = 0;

    @Override
    public final String getSchemaUri() {
        return "iglu:com.carbonite.smsbr/restore/jsonschema/1-0-0";
    }

    public Map<String, Object> getEventMap() {
        return Common.convertObjectToMap(this);
    }
}
