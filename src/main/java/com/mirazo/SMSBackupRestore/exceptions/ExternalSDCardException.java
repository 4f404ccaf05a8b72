package com.mirazo.SMSBackupRestore.exceptions;

/**
 * The backup file could not be written to the external SD card. TaskRunner then offers to change
 * the backup folder instead of sending logs.
 */
public class ExternalSDCardException extends CustomException {

    /**
     * Keep this fixed so instances serialized earlier can still be read back.
     */
    private static final long serialVersionUID = 4861873725210542917L;

    public ExternalSDCardException(String detailMessage) {
        super(detailMessage);
    }
}
