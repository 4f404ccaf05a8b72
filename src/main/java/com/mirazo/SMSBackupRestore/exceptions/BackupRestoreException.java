package com.mirazo.SMSBackupRestore.exceptions;

import android.content.Intent;

/**
 * Describes an error that occurred during backup/restore
 */
public class BackupRestoreException extends CustomException {

    // Indicates whether user should be allowed to send log
    private boolean mAllowSendLogs = true;

    // Holds an Intent that launches activity closer to a cause of error (for example, Connector settings)
    private Intent mSettingsIntent;
    /**
     * Display name of the screen opened by mSettingsIntent. It stays null when no intent is given.
     */
    private String mSettingsName;

    // Custom title for this error
    private String mErrorTitle;

    /**
     * Allows sending logs, with no settings intent and no custom title.
     */
    public BackupRestoreException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Lets the caller turn off log sending. No settings intent is attached.
     */
    public BackupRestoreException(String detailMessage, boolean allowSendLogs) {
        super(detailMessage);
        mAllowSendLogs = allowSendLogs;
    }

    public BackupRestoreException(String detailMessage, Intent settingsIntent, String settingsName) {
        super(detailMessage);
        mSettingsIntent = settingsIntent;
        mSettingsName = settingsName;
    }

    /**
     * The title is null for every other constructor.
     */
    public BackupRestoreException(String title, String detailMessage, Intent settingsIntent, String settingsName) {
        this(detailMessage, settingsIntent, settingsName);
        mErrorTitle = title;
    }

    /**
     * Keep this fixed so instances serialized earlier can still be read back.
     */
    private static final long serialVersionUID = -1117304416955063368L;

    public boolean allowSendLogs() {
        return mAllowSendLogs;
    }

    public String getErrorTitle() {
        return mErrorTitle;
    }

    public Intent getSettingsIntent() {
        return mSettingsIntent;
    }

    public String getSettingsName() {
        return mSettingsName;
    }
}
