/*
 * Runs one backup per start request. onStart reads the backup-type extra, and BackupTask runs
 * processBackup off the main thread. processBackup picks file names and archive mode from that
 * type, then backs up call logs and messages into one shared OperationResult. It then prunes old
 * files and posts a notification. Its finally block stops the service and releases the wake lock
 * taken by AlarmProcessor, whether the backup succeeded or failed. LocalBinder gives clients bound
 * in the same process this service instance.
 */
package com.mirazo.SMSBackupRestore.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.LocaleActivity;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.exceptions.BackupRestoreException;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupRestoreOperationResult;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.UploadBackupTaskResult;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupProcessor;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.NotificationHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.SmsBackupProcessor;
import com.mirazo.SMSBackupRestore.utilities.WakeLocker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

public class AlarmProcessorService extends Service {
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only callers in this package that hold the local binder can reach
         * the instance.
         */
        AlarmProcessorService getService() {
            return AlarmProcessorService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        LogHelper.logDebug("onStart Called");

        super.onStart(intent, startId);

        // A null intent or a missing extra keeps BackupTypeAppSetting, which sends processBackup
        // to its default branch.
        int backupType = LocaleActivity.BackupTypeAppSetting;
        if (intent != null && intent.hasExtra("com.mirazo.SMSBackupRestoreBase.backup_type")) {
            backupType = intent.getIntExtra("com.mirazo.SMSBackupRestoreBase.backup_type", LocaleActivity.BackupTypeAppSetting);
        }

        // onStart runs on the main thread, so the backup is handed to a background task.
        new BackupTask(backupType).execute();
    }

    private class BackupTask extends AsyncTask<Object, Object, Object> {

        private int mBackupType;

        public BackupTask(int backupType) {
            this.mBackupType = backupType;
        }

        @Override
        protected Object doInBackground(Object... params) {
            processBackup(mBackupType);
            return null;
        }
    }

    protected Intent createPendingIntent() {
        return new Intent(this, MainActivity.class);
    }

    /**
     * One set ID and one timestamp are shared by the call-log pass and the message pass, and both
     * passes write into the same result object.
     */
    private OperationResult createBackup(BackupFile callBackupFile, BackupFile messagesBackupFile, boolean useArchiveMode) throws CustomException {
        String backupSetId = UUID.randomUUID().toString();
        long backupDate = System.currentTimeMillis();
        OperationResult backupOperationResult = new OperationResult();
        backupOperationResult.setUploadBackupTaskResult(new UploadBackupTaskResult());

        if (PreferenceHelper.getBooleanPreference(this, "backup_call_logs")) {
            // Backup Call Logs

            try {
                getBackupProcessor().createBackup(this,
                        callBackupFile, false, useArchiveMode, null, null, BackupProcessor.BACKUP_MODE_CALLS, backupSetId, backupDate, backupOperationResult);
            } catch (CustomException ce) {
                // When messages are enabled, a call-log failure is recorded on the calls result
                // and the messages still run; otherwise the exception is rethrown to
                // processBackup's catch blocks.
                if (PreferenceHelper.getBooleanPreference(this, "backup_text_messages")) {
                    // failing calls and processing messages
                    BackupRestoreOperationResult callsOperationResult = backupOperationResult.getCallsResult();
                    callsOperationResult.setFailed(true);
                    callsOperationResult.setErrorMessage(ce.getLocalizedMessage());
                } else {
                    throw ce;
                }
            }
        }

        // The message pass is skipped if the calls pass marked the result cancelled; exceptions
        // from this call are not caught here.
        if (!backupOperationResult.isCancelled() && PreferenceHelper.getBooleanPreference(this, "backup_text_messages")) {
            // Backup SMS & MMS

            getBackupProcessor().createBackup(this,
                    messagesBackupFile, false, useArchiveMode, null, null, BackupProcessor.BACKUP_MODE_MESSAGES, backupSetId, backupDate, backupOperationResult);
        }

        // A successful archive run with no records gets this message instead of analytics.
        // processBackup then shows that text in the notification rather than the completion time.
        if (useArchiveMode && !backupOperationResult.isBackupFailed() && backupOperationResult.getTotalCount() <= 0) {
            // show a specific error message if no new data is backed up:
            backupOperationResult.setMessage(getString(R.string.no_new_records_to_backup));
        } else {
            BackupProcessor.sendBackupSnowplowAnalytics(this, backupOperationResult, true, backupSetId);
        }

        return backupOperationResult;
    }

    private BackupProcessor getBackupProcessor() {
        return SmsBackupProcessor.Instance();
    }

    private void processBackup(int backupType) {
        try {
            LogHelper.logDebug("before createBackup");

            // Set before the backup starts and cleared only after createBackup returns normally.
            PreferenceHelper.setBooleanPreference(this, "Scheduled Backup Started", true);

            BackupFile callBackupFile = null;
            BackupFile messagesBackupFile = null;
            boolean useArchiveMode;

            // BackupTypeNew uses new file names with archive mode off, and BackupTypeArchive uses
            // archive names with it on. Any other value reads "Use Archive Mode" and uses the
            // regular names. A file stays null when its kind of data is disabled.
            switch (backupType) {
                case LocaleActivity.BackupTypeNew:
                    useArchiveMode = false;

                    if (PreferenceHelper.getBooleanPreference(this, "backup_call_logs")) {
                        callBackupFile = new BackupFile(BackupFileHelper.Instance().getBackupFolder(this),
                                BackupFileHelper.Instance().getBackupNewFileName(this, BackupProcessor.BACKUP_MODE_CALLS));
                    }
                    if (PreferenceHelper.getBooleanPreference(this, "backup_text_messages")) {
                        messagesBackupFile = new BackupFile(BackupFileHelper.Instance().getBackupFolder(this),
                                BackupFileHelper.Instance().getBackupNewFileName(this, BackupProcessor.BACKUP_MODE_MESSAGES));
                    }
                    break;
                case LocaleActivity.BackupTypeArchive:
                    useArchiveMode = true;

                    if (PreferenceHelper.getBooleanPreference(this, "backup_call_logs")) {
                        callBackupFile = new BackupFile(BackupFileHelper.Instance().getBackupFolder(this),
                                BackupFileHelper.Instance().getBackupArchiveFileName(this, BackupProcessor.BACKUP_MODE_CALLS));
                    }
                    if (PreferenceHelper.getBooleanPreference(this, "backup_text_messages")) {
                        messagesBackupFile = new BackupFile(BackupFileHelper.Instance().getBackupFolder(this),
                                BackupFileHelper.Instance().getBackupArchiveFileName(this, BackupProcessor.BACKUP_MODE_MESSAGES));
                    }
                    break;
                default:
                    useArchiveMode = PreferenceHelper.getBooleanPreference(this, "Use Archive Mode");

                    if (PreferenceHelper.getBooleanPreference(this, "backup_call_logs")) {
                        callBackupFile = new BackupFile(BackupFileHelper.Instance().getBackupFolder(this),
                                BackupFileHelper.Instance().getBackupFileName(this, BackupProcessor.BACKUP_MODE_CALLS));
                    }
                    if (PreferenceHelper.getBooleanPreference(this, "backup_text_messages")) {
                        messagesBackupFile = new BackupFile(BackupFileHelper.Instance().getBackupFolder(this),
                                BackupFileHelper.Instance().getBackupFileName(this, BackupProcessor.BACKUP_MODE_MESSAGES));
                    }
            }

            OperationResult backupOperationResult = createBackup(callBackupFile, messagesBackupFile, useArchiveMode);

            PreferenceHelper.setBooleanPreference(this, "Scheduled Backup Started", false);

            if (backupOperationResult != null) {
                // Pruning runs only for a backup that did not fail and that either was not in
                // archive mode or wrote at least one record.
                if (!useArchiveMode || backupOperationResult.getTotalCount() > 0) {
                    if (!backupOperationResult.isBackupFailed()) {
                        String choice = PreferenceHelper.getStringPreference(this, "Keep Old Backups:");
                        if (choice.length() == 0) {
                            choice = "0";
                        }
                        Integer days = Integer.parseInt(choice);

                        // Example: "7" sets the cutoff to now minus 7 days, and older files are
                        // deleted; an empty value or "0" skips deletion.
                        if (days > 0) {
                            GregorianCalendar date = new GregorianCalendar();
                            date.add(Calendar.DATE, -days);
                            backupOperationResult.setFilesDeleted(BackupFileHelper.Instance()
                                    .deleteOldFiles(date.getTimeInMillis(), this));
                        }
                    }
                }

                // Failures always notify; successful runs notify unless "Disable Notifications" is
                // set.
                if (backupOperationResult.isBackupFailed() || !PreferenceHelper.getBooleanPreference(this, "Disable Notifications")) {
                    Intent intentToSend = createPendingIntent();

                    String displayMessage = backupOperationResult.getMessage();
                    String message = displayMessage;

                    // With no message, the text becomes the completion time (for example "3:05
                    // PM") and the whole result is attached; otherwise the message text is
                    // attached instead.
                    if (TextUtils.isEmpty(displayMessage)) {
                        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
                        displayMessage = String.format(getString(R.string.backup_complete_notification_message),
                                sdf.format(new GregorianCalendar().getTime()));
                        intentToSend.putExtra("NotificationIntentOperationResult", backupOperationResult);
                    } else {
                        intentToSend.putExtra("NotificationMessage", message);
                    }

                    NotificationHelper.showNotification(this, intentToSend,
                            backupOperationResult.isBackupFailed() ?
                                    android.R.drawable.stat_notify_error : R.drawable.notification, displayMessage, false);
                }
            }
            LogHelper.logDebug("end of processBackup");
        } catch (BackupRestoreException be) {
            LogHelper.logDebug(be.getMessage());
            // The exception's title is used when present, with the generic "operation failed" text
            // as fallback. A settings intent and its button text are added only if the exception
            // supplies one.
            String message = be.getErrorTitle();
            if (TextUtils.isEmpty(message)) {
                message = String.format(getString(R.string.operation_failed), getString(R.string.backup));
            }
            String backupFailMessage = be.getMessage();
            Intent intentToSend = createPendingIntent();
            intentToSend.putExtra("NotificationTitle", message);
            intentToSend.putExtra("NotificationMessage", backupFailMessage);
            if (be.getSettingsIntent() != null) {
                intentToSend.putExtra("NotificationIntent", be.getSettingsIntent());
                intentToSend.putExtra("NotificationIntentButtonText", be.getSettingsName());
            }
            NotificationHelper.showNotification(this, intentToSend, android.R.drawable.stat_notify_error, backupFailMessage, false);
        } catch (Exception e) {
            LogHelper.logDebug(e.getMessage());
            // Any other exception gets the generic title, with its own message as the notification
            // text.
            String message = String.format(getString(R.string.operation_failed), getString(R.string.backup));
            String backupFailMessage = e.getMessage();
            Intent intentToSend = createPendingIntent();
            intentToSend.putExtra("NotificationTitle", message);
            intentToSend.putExtra("NotificationMessage", backupFailMessage);
            NotificationHelper.showNotification(this, intentToSend, android.R.drawable.stat_notify_error, backupFailMessage, false);
        } finally {
            // Runs on every path, so the service stops and the wake lock taken in AlarmProcessor
            // is released even after a failure.
            stopSelf();
            WakeLocker.releaseLock();
        }
    }
}
