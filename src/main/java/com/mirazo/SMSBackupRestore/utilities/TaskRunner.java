/*
 * Runs one long backup, restore, delete or conversation operation on a worker thread while a
 * progress dialog is shown, then reports the outcome in a dialog on the thread that started it.
 * The public entry methods store their inputs in fields and call performAction with an operation
 * code. performAction builds the progress dialog, registers for activity destruction and starts a
 * thread running run(). run() switches on the same code, fills ResultForDialog and the outcome
 * flags, dismisses the progress dialog, unregisters the listener and sends message 0 to the
 * Handler. The Handler shows the success or failure dialog and the follow-up prompts, so fields
 * are shared across the calling thread, the worker and the Handler.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.Button;

import com.mirazo.SMSBackupRestore.IRefreshView;
import com.mirazo.SMSBackupRestore.IStringCallBack;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.activities.HelpActivity;
import com.mirazo.SMSBackupRestore.controls.NonDismissingProgressDialog;
import com.mirazo.SMSBackupRestore.exceptions.BackupRestoreException;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.DefaultSmsAppException;
import com.mirazo.SMSBackupRestore.exceptions.ExternalSDCardException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupRestoreOperationResult;
import com.mirazo.SMSBackupRestore.models.ContactNumbers;
import com.mirazo.SMSBackupRestore.models.DeleteOptions;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.models.UploadBackupTaskResult;
import com.mirazo.SMSBackupRestore.utilities.restore.RestoreProcessor;

import java.util.UUID;

/**
 * Implements the destroy listener so the progress dialog can be dismissed when the host activity
 * goes away, and Runnable so the instance itself is the body of the worker thread that
 * performAction starts.
 */
public class TaskRunner
        implements CustomActionBarActivity.ActivityDestroyedListener,
        Runnable {

    /**
     * Call log file target. run() reads it for code 4, for code 2 when CallLogs is set, for code 8
     * when mRemovingMessages is false, and for code 7 when RestoreOptions.CallLogs is true.
     */
    private BackupFile mCallLogsBackupFile;
    /**
     * Text message file target, read in the cases opposite to those of mCallLogsBackupFile. Entry
     * methods that set only one target leave the other with its earlier value.
     */
    private BackupFile mTextMessagesBackupFile;
    /**
     * Options for codes 2 and 7. Code 2 splits them into a calls part and a messages part, while
     * code 7 passes them whole.
     */
    private RestoreOptions mRestoreOptions;
    /**
     * Operation code that selects the branch in performAction, run() and the Handler: 4 backup, 2
     * restore, 6 delete files, 5 delete records, 8 remove conversation, 7 restore conversation.
     * The Handler sets it back to 0 after the success dialog's button is pressed or after the
     * failure dialog is shown.
     */
    private int mFileOperation;
    /**
     * Set to true at the start of each run() and cleared by every catch, so the Handler shows the
     * success dialog only when nothing was thrown.
     */
    private boolean mSuccess;
    /**
     * Created once by createHandler and reused. The no-argument Handler constructor binds to the
     * Looper of the thread that first calls performAction, so that thread must have one, normally
     * the UI thread.
     */
    private Handler mHandler;
    /**
     * Recreated for each operation and passed to the processors along with mHandler, so they can
     * drive the progress shown to the user.
     */
    private NonDismissingProgressDialog mProgressDialog;
    /**
     * Outcome text and result for the Handler. run() replaces it on every operation, so nothing
     * from an earlier operation shows up.
     */
    private ResultForDialog mResultForDialog;
    /**
     * Only read in the success dialog's close handler, and only for codes other than 4 and 2,
     * where it finishes the activity.
     */
    private boolean mCloseActivityWhenDone;
    /**
     * Set only when an ExternalSDCardException is caught. It makes the failure dialog offer a
     * change-folder button in place of the help and send-log buttons.
     */
    private boolean mShowBackupFolderSettingsButton;
    /**
     * Optional callback. The success dialog calls it when closed after code 4 or code 8, and a
     * null value is skipped.
     */
    private IRefreshView mViewRefresher;
    /**
     * Used by codes 8 and 7, which pass the numbers and their getCount() to the processor. It must
     * be non-null for those codes.
     */
    private ContactNumbers mContactNumbers;
    /**
     * Reset to true by each run(). It is only shown in the failure dialog's help branch, after
     * neither the folder button nor a settings intent was chosen.
     */
    private boolean mShowSendLogButton;

    /**
     * Set only through setDeleteOptions and read only by code 5, so it must be set before that
     * operation starts.
     */
    private DeleteOptions mDeleteOptions;
    /**
     * Taken from a caught BackupRestoreException. When non-null, the failure dialog's negative
     * button starts this intent, labelled with mSettingsButtonText.
     */
    private Intent mSettingsButtonIntent;
    private String mSettingsButtonText;
    /**
     * Starts at -1 and is passed unchanged to both restore calls of code 2. It is changed only by
     * setRecordsToSkipForRestore, never reset here, and code 7 passes 0 instead.
     */
    private int mRecordsToSkipForRestore = -1;
    /**
     * Cleared by performAction and set only when run() catches DefaultSmsAppException. The Handler
     * then asks to switch the default SMS app instead of showing a failure dialog.
     */
    private boolean mRestoreNeedsDefaultSmsApp;
    /**
     * Host activity that supplies strings and preference context, owns the dialogs and reports
     * whether it still exists.
     */
    private CustomActionBarActivity mContextActivity;
    /**
     * Chooses, for code 8, both the backup file and the mode flag passed to removeConversation.
     */
    private boolean mRemovingMessages;

    /**
     * Registers as a destroy listener immediately, so a progress dialog is dismissed even if the
     * activity goes away during the first operation.
     */
    public TaskRunner(CustomActionBarActivity contextActivity) {
        this.mContextActivity = contextActivity;
        this.mContextActivity.addActivityDestroyedListener(this);
    }

    /**
     * Must be called on the thread that owns the UI, because it builds and shows the progress
     * dialog before starting the worker thread. Codes without a case below get an empty message
     * and the style the dialog was built with.
     */
    public void performAction(int fileOperation, boolean closeActivityWhenDone) {
        // Cleared here so that a flag left over from an earlier failed restore cannot turn this
        // operation's outcome into the default-SMS-app prompt.
        this.mRestoreNeedsDefaultSmsApp = false;

        // run() removed the destroy listener when an earlier operation ended, so it is registered
        // again, once.
        this.mContextActivity.removeActivityDestroyedListener(this);
        this.mContextActivity.addActivityDestroyedListener(this);

        // Creates the Handler only on the first call. Later operations reuse it, and it reads the
        // fields as they are at the time each message arrives.
        createHandler();

        mFileOperation = fileOperation;
        mCloseActivityWhenDone = closeActivityWhenDone;

        String message = "";
        // A new dialog each time, so the style, number format and cancel button set for one code
        // do not carry over to the next.
        mProgressDialog = new NonDismissingProgressDialog(mContextActivity);

        switch (mFileOperation) {
            case 4:
                message = mContextActivity.getString(R.string.backing);
                // Horizontal style for codes whose processors report progress. Codes 6 and 5 keep
                // the style the dialog was constructed with.
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                break;
            case 2:
                message = mContextActivity.getString(R.string.restoring);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // A null number format hides the current/max count text and keeps only the bar.
                mProgressDialog.setProgressNumberFormat(null);
                // Only restore code 2 gets a cancel button. It asks RestoreProcessor to stop, and
                // run() reports a cancelled result when the restore returns one marked cancelled.
                mProgressDialog.setButton(
                        this.mContextActivity.getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                RestoreProcessor.cancelOperation();
                                Button button = mProgressDialog.getButton(whichButton);
                                // The button is relabelled and disabled, so a second press cannot
                                // repeat the request while the worker finishes.
                                button.setText(R.string.cancelling);
                                button.setEnabled(false);
                            }
                        });

                break;
            case 6:
                message = mContextActivity.getString(R.string.deleting_files);
                break;
            case 5:
                message = mContextActivity.getString(R.string.deleting_records);
                break;
            case 8:
                message = mContextActivity.getString(R.string.removing_conversation);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                break;
            case 7:
                message = mContextActivity.getString(R.string.restoring_conversation);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setProgressNumberFormat(null);
                break;
        }

        mProgressDialog.setMessage(message);
        mProgressDialog.setIcon(R.drawable.ic_home);
        // Not cancelable, so the back key cannot close the dialog while the worker thread is still
        // running.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // The thread is neither kept nor joined. Completion is signalled only by the message run()
        // sends to mHandler.
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Called when the host activity is destroyed. It only dismisses a dialog that is showing, and
     * the worker thread keeps running; run()'s finally block then skips its own dismiss because
     * stillExists() fails.
     */
    public void performActionsOnParentActivityDestroyed() {
        LogHelper.logDebug("Parent Activity was destroyed. We should remove the progress dialog: " + this.mProgressDialog);

        if (this.mProgressDialog != null) {
            if (this.mProgressDialog.isShowing()) {
                this.mProgressDialog.dismissManually();
            }
        }
    }

    /**
     * Stores both backup targets and starts code 4, which never closes the activity. Whether each
     * target is used depends on the backup preferences read in run().
     */
    public void performBackup(
            BackupFile callLogsBackupFile,
            BackupFile textMessagesBackupFile,
            IRefreshView viewRefresher) {
        this.mCallLogsBackupFile = callLogsBackupFile;
        this.mTextMessagesBackupFile = textMessagesBackupFile;
        this.mViewRefresher = viewRefresher;

        performAction(4, false);
    }

    /**
     * Stores both restore sources and the options, then starts code 2. Either file may be null,
     * and run() skips the part whose file is null or whose option is off.
     */
    public void performRestore(
            BackupFile callLogsBackupFile,
            BackupFile textMessagesBackupFile,
            RestoreOptions restoreOptions,
            IRefreshView viewRefresher,
            boolean closeActivityWhenDone) {
        this.mCallLogsBackupFile = callLogsBackupFile;
        this.mTextMessagesBackupFile = textMessagesBackupFile;
        this.mRestoreOptions = restoreOptions;
        this.mViewRefresher = viewRefresher;

        performAction(2, closeActivityWhenDone);
    }

    /**
     * Stores only the file matching removeTextMessages, because run() chooses the file through
     * mRemovingMessages. contactNumbers must be non-null, since run() calls getCount() on it.
     */
    public void removeConversation(
            BackupFile backupFileForDelete,
            boolean removeTextMessages,
            ContactNumbers contactNumbers,
            IRefreshView viewRefresher) {
        this.mContactNumbers = contactNumbers;
        this.mViewRefresher = viewRefresher;
        this.mRemovingMessages = removeTextMessages;

        if (removeTextMessages) {
            this.mTextMessagesBackupFile = backupFileForDelete;
        } else {
            this.mCallLogsBackupFile = backupFileForDelete;
        }

        performAction(8, false);
    }

    /**
     * RestoreOptions.CallLogs decides which field receives the file, and run() uses the same flag
     * to read it back. restoreOptions and contactNumbers must therefore be non-null.
     */
    public void restoreConversation(
            BackupFile backupFileForRestore,
            ContactNumbers contactNumbers,
            RestoreOptions restoreOptions,
            boolean closeActivityWhenDone,
            IRefreshView viewRefresher) {
        if (restoreOptions.CallLogs) {
            this.mCallLogsBackupFile = backupFileForRestore;
        } else {
            this.mTextMessagesBackupFile = backupFileForRestore;
        }

        this.mContactNumbers = contactNumbers;
        this.mViewRefresher = viewRefresher;
        this.mRestoreOptions = restoreOptions;

        performAction(7, closeActivityWhenDone);
    }

    /**
     * Every outcome flag is reset first, because one instance is reused and a value left by an
     * earlier failure would otherwise change this operation's dialog.
     */
    public void run() {
        this.mSuccess = true;
        this.mShowSendLogButton = true;
        this.mShowBackupFolderSettingsButton = false;
        this.mSettingsButtonIntent = null;
        this.mSettingsButtonText = null;

        // Stays empty for a code without a case, so any title formatted with it has no operation
        // name.
        String operationName = "";
        // Stays null for code 5, and for code 2 when neither part runs. Null leads to the plain
        // operation_succeeded message below.
        OperationResult result = null;

        this.mResultForDialog = new ResultForDialog();

        try {
            switch (mFileOperation) {
                case 4:
                    operationName = this.mContextActivity.getString(R.string.backup);
                    // One id and timestamp are shared by the call log and message backups, and the
                    // id is passed to the analytics call, so both parts of one run carry the same
                    // values.
                    String backupId = UUID.randomUUID().toString();
                    long backupDate = System.currentTimeMillis();

                    // A single result object is passed to both createBackup calls, so call log and
                    // message outcomes end up together.
                    result = new OperationResult();

                    UploadBackupTaskResult uploadBackupTaskResult = new UploadBackupTaskResult();
                    result.setUploadBackupTaskResult(uploadBackupTaskResult);

                    // Call logs are backed up only when their preference is on, and messages only
                    // when theirs is on. If both are off, neither processor runs.
                    if (PreferenceHelper.getBooleanPreference(this.mContextActivity, "backup_call_logs")) {
                        try {
                            SmsBackupProcessor
                                    .Instance()
                                    .createBackup(
                                            this.mContextActivity,
                                            this.mCallLogsBackupFile,
                                            true,
                                            this.mProgressDialog,
                                            this.mHandler,
                                            BackupProcessor.BACKUP_MODE_CALLS,
                                            backupId,
                                            backupDate,
                                            result);
                        } catch (CustomException e) {
                            // We try to back up text messages
                            // if call logs fails. If both fail
                            // it will be an exception
                            if (PreferenceHelper.getBooleanPreference(this.mContextActivity,
                                    "backup_text_messages")) {
                                // Marks only the calls part as failed, with the exception's
                                // message, so the messages backup below still runs and the result
                                // dialog can show the calls error.
                                BackupRestoreOperationResult callsResult = result.getCallsResult();

                                callsResult.setFailed(true);
                                callsResult.setErrorMessage(e.getLocalizedMessage());
                            } else {
                                // With messages backup off there is nothing left to do, so the
                                // exception reaches the CustomException catch and the whole
                                // operation is reported as failed.
                                throw e;
                            }
                        }

                    }

                    // A cancel during the call log part stops the run before the messages part
                    // starts.
                    if ((!result.isCancelled())
                            && (PreferenceHelper.getBooleanPreference(this.mContextActivity, "backup_text_messages"))) {

                        SmsBackupProcessor
                                .Instance()
                                .createBackup(
                                        this.mContextActivity,
                                        this.mTextMessagesBackupFile,
                                        true,
                                        this.mProgressDialog,
                                        this.mHandler,
                                        BackupProcessor.BACKUP_MODE_MESSAGES,
                                        backupId,
                                        backupDate,
                                        result);
                    }

                    // In archive mode, a backup that did not fail and counted zero records gets a
                    // message instead of an analytics call. For example, with archive mode on and
                    // getTotalCount() 0, the message is set, and the block below then uses the app
                    // name as title and shows the text only.
                    boolean useArchiveMode = PreferenceHelper.getBooleanPreference(this.mContextActivity, "Use Archive Mode");

                    if ((useArchiveMode)
                            && (!result.isBackupFailed())
                            && (result.getTotalCount() <= 0)) {
                        result.setMessage(
                                this.mContextActivity.getString(R.string.no_new_records_to_backup));
                    } else {
                        BackupProcessor.sendBackupSnowplowAnalytics(this.mContextActivity, result, false, backupId);
                    }
                    break;
                case 2:
                    // Throws when a restart is pending, before anything is restored. The exception
                    // goes to the catch clauses below, which Java tries in order.
                    performActionsBeforeRestore(this.mContextActivity);

                    operationName = this.mContextActivity.getString(R.string.restore);

                    if ((this.mRestoreOptions.CallLogs) && (this.mCallLogsBackupFile != null)) {
                        // The calls part gets a fresh options object with only CallLogs,
                        // CheckDuplicates and MinimumDate copied, so it cannot touch messages.
                        RestoreOptions subRestoreOptions = new RestoreOptions();
                        subRestoreOptions.CallLogs = true;
                        subRestoreOptions.CheckDuplicates = this.mRestoreOptions.CheckDuplicates;
                        subRestoreOptions.MinimumDate = this.mRestoreOptions.MinimumDate;

                        result = RestoreProcessor.restore(
                                this.mContextActivity,
                                this.mCallLogsBackupFile,
                                subRestoreOptions,
                                this.mProgressDialog,
                                this.mHandler,
                                null,
                                0,
                                this.mRecordsToSkipForRestore);
                    }

                    // The messages part runs when the calls part was skipped (result null) or
                    // finished without cancel. For example, with CallLogs false and Sms true,
                    // result is null here and smsResult becomes the whole result.
                    if (((result == null)
                            || (!result.isCancelled()))
                            && (this.mRestoreOptions.Sms)
                            && (this.mTextMessagesBackupFile != null)) {
                        RestoreOptions subRestoreOptions = new RestoreOptions();
                        subRestoreOptions.Sms = true;
                        // Mms follows the caller's setting only in the messages part, so the calls
                        // part never sees it.
                        subRestoreOptions.Mms = this.mRestoreOptions.Mms;
                        subRestoreOptions.CheckDuplicates = this.mRestoreOptions.CheckDuplicates;
                        subRestoreOptions.MinimumDate = this.mRestoreOptions.MinimumDate;

                        OperationResult smsResult = RestoreProcessor.restore(
                                this.mContextActivity,
                                this.mTextMessagesBackupFile,
                                subRestoreOptions,
                                this.mProgressDialog,
                                this.mHandler,
                                null,
                                0,
                                this.mRecordsToSkipForRestore);

                        if (result == null) {
                            result = smsResult;
                        } else {
                            result.mergeResults(smsResult);
                        }
                    }

                    // Runs even if neither part ran, in which case result is still null here.
                    RestoreProcessor.sendRestoreSnowplowAnalytics(
                            this.mContextActivity, result, this.mRestoreOptions, this.mCallLogsBackupFile, this.mTextMessagesBackupFile);
                    break;
                case 6:
                    operationName = this.mContextActivity.getString(R.string.delete_backups);
                    // Deletes the files currently selected in BackupFileHelper. Its result may
                    // carry a message that replaces the summary view.
                    result = BackupFileHelper.Instance().deleteFiles(
                            this.mContextActivity, BackupFileHelper.Instance().getSelectedFiles());
                    break;
                case 5:
                    operationName = this.mContextActivity.getString(R.string.delete);
                    // No result is kept, so a run that throws nothing shows the
                    // operation_succeeded message.
                    SmsBackupProcessor.Instance().deleteAllRecords(this.mContextActivity, this.mDeleteOptions);
                    break;
                case 8:
                    operationName = this.mContextActivity.getString(R.string.remove_conversation);
                    // The file and the mode flag both follow mRemovingMessages. The count passed
                    // is the number of contact numbers given.
                    result = SmsBackupProcessor.Instance().removeConversation(
                            this.mContextActivity,
                            this.mRemovingMessages ? mTextMessagesBackupFile : this.mCallLogsBackupFile,
                            this.mContactNumbers,
                            this.mContactNumbers.getCount(),
                            this.mProgressDialog,
                            this.mHandler,
                            this.mRemovingMessages);
                    break;
                case 7:
                    performActionsBeforeRestore(this.mContextActivity);

                    operationName = this.mContextActivity.getString(R.string.restore_conversation);

                    // Unlike code 2, the caller's options go through unsplit, limited to the given
                    // contact numbers, and 0 is passed where code 2 passes
                    // mRecordsToSkipForRestore.
                    result = RestoreProcessor.restore(this.mContextActivity,
                            this.mRestoreOptions.CallLogs ? this.mCallLogsBackupFile : this.mTextMessagesBackupFile,
                            this.mRestoreOptions,
                            this.mProgressDialog,
                            this.mHandler,
                            this.mContactNumbers,
                            this.mContactNumbers.getCount(),
                            0);
                    break;
            }

            // A result with no message gets a completed or cancelled title and is kept in Result,
            // so the Handler builds its summary view. A result with a message gets the app name as
            // title and leaves Result null, so only the text is shown.
            if (result != null) {
                mResultForDialog.Message = result.getMessage();

                if (TextUtils.isEmpty(mResultForDialog.Message)) {
                    if (result.isCancelled()) {
                        mResultForDialog.Title = String.format(
                                this.mContextActivity.getString(R.string.operation_cancelled),
                                operationName);
                    } else {
                        mResultForDialog.Title = String.format(
                                this.mContextActivity.getString(R.string.operation_completed),
                                operationName);
                    }

                    mResultForDialog.Result = result;
                } else {
                    this.mResultForDialog.Title = this.mContextActivity.getString(R.string.app_name);
                }
            } else {
                // With no result, only Message is set and Title stays null, so the success dialog
                // shows the operation_succeeded text without a title.
                this.mResultForDialog.Message = String.format(
                        this.mContextActivity.getString(R.string.operation_succeeded),
                        operationName);
            }
        } catch (ExternalSDCardException ex) {
            LogHelper.logDebug(ex.getMessage());
            this.mResultForDialog.Title = String.format(
                    this.mContextActivity.getString(R.string.operation_failed),
                    operationName);
            this.mResultForDialog.Message = ex.getMessage();

            this.mSuccess = false;
            this.mShowSendLogButton = false;
            this.mShowBackupFolderSettingsButton = true;
        } catch (BackupRestoreException ex) {
            LogHelper.logDebug(ex.getMessage());

            this.mResultForDialog.Title = ex.getErrorTitle();

            if (TextUtils.isEmpty(this.mResultForDialog.Title)) {
                this.mResultForDialog.Title = String.format(
                        this.mContextActivity.getString(R.string.operation_failed),
                        operationName);
            }

            this.mResultForDialog.Message = ex.getMessage();
            this.mSuccess = false;

            this.mShowSendLogButton = ex.allowSendLogs();
            this.mSettingsButtonIntent = ex.getSettingsIntent();
            this.mSettingsButtonText = ex.getSettingsName();
        } catch (DefaultSmsAppException ex) {
            // The handler asks the user to change the default SMS app
            this.mSuccess = false;
            // Title and Message are left unset, because the Handler's default-app branch does not
            // show them.
            this.mRestoreNeedsDefaultSmsApp = true;
        } catch (CustomException ex) {
            LogHelper.logDebug(ex.getMessage());
            this.mResultForDialog.Title = String.format(
                    this.mContextActivity.getString(R.string.operation_failed),
                    operationName);
            this.mResultForDialog.Message = ex.getMessage();
            this.mSuccess = false;
        } finally {
            // Dismisses only when the activity still exists, since after destruction the destroy
            // callback has already handled the dialog. Errors are logged so that the listener
            // removal and the final message still happen.
            try {
                if (this.mProgressDialog != null) {
                    if (this.mProgressDialog.isShowing()) {
                        if (this.mContextActivity.stillExists()) {
                            this.mProgressDialog.dismissManually();
                        }
                    }
                }
            } catch (Exception ex) {
                LogHelper.logError("Could not dismiss ProgressDialog", ex);
            }

            // Undoes the registration from performAction, so a later destroy no longer reaches
            // this instance until the next operation registers it again.
            this.mContextActivity.removeActivityDestroyedListener(this);
        }

        // Sent after the finally block, so the Handler sees completion once all result fields have
        // been written.
        this.mHandler.sendEmptyMessage(0);
    }

    /**
     * Must be called before performAction(5, ...), because only code 5 reads it and nothing here
     * resets it.
     */
    public void setDeleteOptions(DeleteOptions deleteOptions) {
        this.mDeleteOptions = deleteOptions;
    }

    /**
     * The value persists for every later code 2 restore on this instance until it is set again.
     */
    public void setRecordsToSkipForRestore(int recordsToSkipForRestore) {
        this.mRecordsToSkipForRestore = recordsToSkipForRestore;
    }

    /**
     * Launch failures are only logged, so the failure dialog's help button has no other effect if
     * it fails.
     */
    protected void openHelp(Context contextActivity) {
        try {
            Intent intent = new Intent(contextActivity, HelpActivity.class);
            contextActivity.startActivity(intent);
        } catch (Exception ex) {
            LogHelper.logError("Could not open help", ex);
        }
    }

    /**
     * Acts only when the result has a messages part, which leaves out call-log-only restores and
     * results that carried only a message. Both warning buttons continue to the drafts message,
     * and the Help button also opens the FAQ.
     */
    protected void performActionsAfterRestore(final Context contextActivity, OperationResult operationResult) {
        // The result is null when the restore reported only a message.
        final BackupRestoreOperationResult messagesResult = operationResult != null ? operationResult.getMessagesResult() : null;

        if (messagesResult != null) {
            if (PreferenceHelper.getBooleanPreference(contextActivity, "disable_slow_message_warning")) {
                showDraftsMessage(contextActivity, messagesResult);
            } else {
                AlertDialogHelper.DisplayMessageWithCheckBox(
                        contextActivity,
                        contextActivity.getString(R.string.slow_messaging_warning),
                        R.string.button_ok,
                        new AlertDialogHelper.CheckboxDialogOnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i, boolean checkBoxChecked) {
                                // Ticking the checkbox with either button stores the preference,
                                // so this warning is skipped on later restores.
                                if (checkBoxChecked) {
                                    PreferenceHelper.setBooleanPreference(
                                            contextActivity, "disable_slow_message_warning", true);
                                }

                                showDraftsMessage(contextActivity, messagesResult);
                            }
                        },
                        R.string.button_help,
                        new AlertDialogHelper.CheckboxDialogOnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i, boolean checkBoxChecked) {
                                if (checkBoxChecked) {
                                    PreferenceHelper.setBooleanPreference(
                                            contextActivity, "disable_slow_message_warning", true);
                                }

                                contextActivity.startActivity(new Intent(Intent.ACTION_VIEW, Common.FAQ_URL));
                                showDraftsMessage(contextActivity, messagesResult);
                            }
                        },
                        R.string.do_not_remind,
                        false);
            }

            // Runs right after the warning is shown, without waiting for the user to dismiss it,
            // and only on KitKat or later.
            if (SdkHelper.hasKitKat()) {
                SmsCompat.notifyAboutDefaultSmsApp(contextActivity);
            }
        }
    }

    /**
     * Called by codes 2 and 7 on the worker thread. It only checks the restart_required preference
     * and throws with the restart message when it is set.
     */
    protected void performActionsBeforeRestore(Context contextActivity) throws CustomException {
        if (PreferenceHelper.getBooleanPreference(contextActivity, "restart_required")) {
            LogHelper.logDebug("Phone needs to be restarted for restore to work");
            throw new CustomException(contextActivity.getString(R.string.restart_required_for_restore));
        }
    }

    /**
     * Message 0 means the worker has finished. Common.MESSAGE_HAS_BUNDLE carries new progress
     * text, and any other what value is used as a string resource id for the progress message. All
     * of these are dropped once the activity is finishing or gone, so no dialog appears then.
     */
    private void createHandler() {
        if (this.mHandler == null) {
            this.mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    if (mContextActivity.stillExists()
                            && !mContextActivity.isFinishing()) {
                        if (msg.what == 0) {
                            if (mSuccess) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        mContextActivity).setIcon(R.drawable.ic_home).setTitle(
                                        mResultForDialog.Title)
                                        .setPositiveButton(
                                                R.string.button_close,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int whichButton) {
                                                        // Closing the success dialog after a backup shows
                                                        // the storage warning and refreshes the view, after
                                                        // a restore it runs the restore follow-ups, and
                                                        // after any other code it refreshes for code 8 and
                                                        // may finish the activity.
                                                        if (mFileOperation == 4) {
                                                            warnAboutInternalStorageCard();

                                                            if (mViewRefresher != null) {
                                                                mViewRefresher.refreshView();
                                                            }
                                                        } else if (mFileOperation == 2) {
                                                            performActionsAfterRestore(
                                                                    mContextActivity,
                                                                    mResultForDialog.Result);
                                                        } else {
                                                            if ((mFileOperation == 8)
                                                                    && (mViewRefresher != null)) {
                                                                mViewRefresher.refreshView();
                                                            }

                                                            if (mCloseActivityWhenDone) {
                                                                mContextActivity.finish();
                                                            }
                                                        }

                                                        mFileOperation = 0;
                                                    }
                                                });

                                // A stored Result is rendered by its own view for the current
                                // code. Otherwise the plain Message is shown, as for a
                                // message-only result or a null result.
                                if (mResultForDialog.Result != null) {
                                    builder.setView(mResultForDialog.Result
                                            .generateOperationResultDialogView(
                                                    mContextActivity, mFileOperation));
                                } else {
                                    builder.setMessage(mResultForDialog.Message);
                                }

                                builder.create().show();
                            } else {
                                // On the default-SMS-app failure, the restore name goes to
                                // SmsCompat to ask for the change, and mFileOperation is not reset
                                // in this branch.
                                if (mRestoreNeedsDefaultSmsApp) {
                                    SmsCompat.checkAndChangeToDefaultApp(
                                            mContextActivity,
                                            mContextActivity.getString(R.string.restore));
                                } else {
                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                                            mContextActivity)
                                            .setIcon(R.drawable.ic_home)
                                            .setTitle(mResultForDialog.Title)
                                            .setMessage(mResultForDialog.Message)
                                            .setPositiveButton(
                                                    R.string.button_ok,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int whichButton) {
                                                        }
                                                    });

                                    // Only one negative button is shown, in this order: change
                                    // backup folder for storage errors, then the exception's
                                    // settings intent, then help together with the optional
                                    // send-log button.
                                    if (mShowBackupFolderSettingsButton) {
                                        dialogBuilder
                                                .setNegativeButton(
                                                        R.string.change_backup_folder,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int whichButton) {
                                                                BackupFileHelper.Instance()
                                                                        .showBackupFolderDialog(
                                                                                mContextActivity,
                                                                                null,
                                                                                new IStringCallBack() {
                                                                                    @Override
                                                                                    public void invoke(String folder) {
                                                                                    }
                                                                                });
                                                            }
                                                        });
                                    } else if (mSettingsButtonIntent != null) {
                                        dialogBuilder
                                                .setNegativeButton(mSettingsButtonText,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int whichButton) {
                                                                try {
                                                                    mContextActivity.startActivity(mSettingsButtonIntent);
                                                                } catch (Exception ex) {
                                                                    LogHelper.logError(
                                                                            "Could not start " + mSettingsButtonText + " activity", ex);
                                                                }
                                                            }
                                                        });
                                    } else {
                                        dialogBuilder
                                                .setNegativeButton(
                                                        R.string.button_help,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int whichButton) {
                                                                openHelp(mContextActivity);
                                                            }
                                                        });

                                        if (mShowSendLogButton) {
                                            dialogBuilder
                                                    .setNeutralButton(
                                                            R.string.send_log,
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int whichButton) {
                                                                    LogHelper.sendLogs(
                                                                            mContextActivity);
                                                                }
                                                            });
                                        }
                                    }

                                    dialogBuilder.create().show();
                                    mFileOperation = 0;
                                }
                            }

                            // Vibrates for 100 ms on both success and failure, unless vibration is
                            // disabled in preferences or the ringer is silent.
                            if ((!PreferenceHelper.getBooleanPreference(mContextActivity, "Disable Vibration"))
                                    && (((AudioManager) mContextActivity
                                    .getSystemService(Context.AUDIO_SERVICE))
                                    .getRingerMode() != AudioManager.RINGER_MODE_SILENT)) {
                                ((Vibrator) mContextActivity
                                        .getSystemService(Context.VIBRATOR_SERVICE))
                                        .vibrate(100);
                            }
                        } else if (msg.what == Common.MESSAGE_HAS_BUNDLE) {
                            // Progress text carried in the message's bundle replaces the dialog
                            // message while the operation runs.
                            mProgressDialog.setMessage(Common.getStringFromMessage(msg));
                        } else {
                            // Any other what value must be a valid string resource id, because
                            // getString is called with it directly.
                            mProgressDialog.setMessage(mContextActivity.getString(msg.what));
                        }
                    }
                }
            };
        }
    }

    /**
     * Shows the drafts notice only when drafts were restored, and reaches the package warning
     * either after that notice is dismissed or straight away.
     */
    private void showDraftsMessage(final Context contextActivity, BackupRestoreOperationResult messagesResult) {
        if (messagesResult.draftsRestored()) {
            AlertDialogHelper.DisplayMessage(
                    contextActivity,
                    contextActivity.getString(R.string.draft_messages_restored),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            warnAboutTextra(contextActivity);
                        }
                    });
        } else {
            warnAboutTextra(contextActivity);
        }
    }

    /**
     * Shown after a successful backup unless the user chose not to be reminded. Only the OK
     * button's checkbox stores that choice.
     */
    private void warnAboutInternalStorageCard() {
        if (PreferenceHelper.getBooleanPreference(mContextActivity, "disable_internal_storage_warning")) {
            return;
        }

        AlertDialogHelper.DisplayMessageWithCheckBox(
                mContextActivity,
                mContextActivity.getString(R.string.internal_storage_warning),
                R.string.button_ok,
                new AlertDialogHelper.CheckboxDialogOnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean checkBoxChecked) {
                        if (checkBoxChecked) {
                            PreferenceHelper.setBooleanPreference(
                                    mContextActivity, "disable_internal_storage_warning", true);
                        }
                    }
                },
                R.string.button_help,
                new AlertDialogHelper.CheckboxDialogOnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean checkBoxChecked) {
                        mContextActivity.startActivity(new Intent(Intent.ACTION_VIEW, Common.FAQ_URL));
                    }
                },
                R.string.do_not_remind,
                false);
    }

    /**
     * Shows its warning only when the preference is off and the package named by textraApp is
     * installed. getPackageInfo throws NameNotFoundException when it is not, which ends the
     * method.
     */
    private void warnAboutTextra(final Context contextActivity) {
        if (PreferenceHelper.getBooleanPreference(contextActivity, "disable_textra_warning")) {
            return;
        }

        String textraApp = "com.textra";

        PackageManager packageManager = contextActivity.getPackageManager();

        try {
            packageManager.getPackageInfo(textraApp, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            // Package does not exist
            return;
        }

        // 0 and null are passed for the second button, so the dialog has only the OK button, whose
        // checkbox can turn the warning off.
        AlertDialogHelper.DisplayMessageWithCheckBox(
                contextActivity,
                contextActivity.getString(R.string.textra_warning),
                R.string.button_ok,
                new AlertDialogHelper.CheckboxDialogOnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean checkBoxChecked) {
                        if (checkBoxChecked) {
                            PreferenceHelper.setBooleanPreference(contextActivity, "disable_textra_warning", true);
                        }
                    }
                },
                0,
                null,
                R.string.do_not_remind,
                false);
    }

    /**
     * Carries the outcome from the worker thread to the Handler. Result is set only for results
     * with no message, and Title may stay null when no result was returned.
     */
    private class ResultForDialog {
        public String Message;
        public String Title;
        public OperationResult Result;
    }
}
