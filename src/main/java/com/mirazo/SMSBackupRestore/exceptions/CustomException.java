package com.mirazo.SMSBackupRestore.exceptions;

/**
 * Describes an error that occurred during backup/restore
 */
public class CustomException extends Exception {

    /**
     * Keep this fixed so instances serialized earlier can still be read back.
     */
    private static final long serialVersionUID = 1167341606425922350L;

    public CustomException(String detailMessage) {
        super(detailMessage);
    }
}
