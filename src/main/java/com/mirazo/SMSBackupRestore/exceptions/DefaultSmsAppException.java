package com.mirazo.SMSBackupRestore.exceptions;

/**
 * Messages can't be restored because the app is not the default SMS app. TaskRunner catches it
 * apart from BackupRestoreException and asks the user to change the default SMS app.
 */
public class DefaultSmsAppException extends CustomException {

    /**
     * Keep this fixed so instances serialized earlier can still be read back.
     */
    private static final long serialVersionUID = -3075126254069187530L;

    public DefaultSmsAppException() {
        super("The app must be the default SMS app to restore messages");
    }
}
