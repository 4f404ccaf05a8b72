/*
 * Lets the user pick one call-log backup and one messages backup, set restore options and start a
 * restore. On create, a backup passed in the launching intent fills the matching slot. Otherwise a
 * background FileLoadTask finds the newest file of each kind and fills both slots when it
 * finishes. Either slot can be changed through a file-selection screen, whose result comes back in
 * onActivityResult. The restore button checks the checkboxes against the chosen files, and
 * startRestoreProcess then builds RestoreOptions, may first need this app to become the default
 * SMS app, and hands the chosen files to TaskRunner.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioButton;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.analytics.AnalyticsApplication;
import com.mirazo.SMSBackupRestore.analytics.SnowplowTrackEvent;
import com.mirazo.SMSBackupRestore.controls.SelectedFileView;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupProcessor;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.SmsCompat;
import com.mirazo.SMSBackupRestore.utilities.TaskRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class RestoreActivity extends ProtectedActivity {
    private BackupFile mCallsBackupFile;
    private CheckBox mCallsCheckBox;
    private SelectedFileView mCallsSelectedFileView;
    private BackupFile mMessagesBackupFile;
    private CheckBox mMessagesCheckBox;
    private SelectedFileView mMessagesSelectedFileView;
    private Button mMinimumDateButton;
    /**
     * Holds the date chosen in the picker, but it is only applied to a restore when the "since
     * date" radio button is checked.
     */
    private GregorianCalendar mMininumRestoreDate;
    private CheckBox mMmsCheckBox;
    /**
     * Set only by FileLoadTask, so these names stay null when the screen was opened with a file in
     * its intent; startRestoreProcess compares the chosen file names against them.
     */
    private String mMostRecentCallsBackupFilename;
    private String mMostRecentMessagesBackupFilename;
    private RadioButton mRestoreAllRadioButton;
    private Button mRestoreButton;
    private RadioButton mRestoreSinceDateRadioButton;
    /**
     * When true, the automatic search is skipped and the selections label is hidden.
     */
    private boolean mReceivedFileInIntent = false;

    private final static int SELECT_FILE_REQUEST_CODE = 1;
    /**
     * Static, so the MMS choice carries over to the next time this screen opens in the same
     * process.
     */
    private static boolean sMmsCheckboxValue = true;

    /**
     * Collects candidates in its own fields, which shadow the activity's fields. The activity's
     * state is only changed in onPostExecute, on the UI thread.
     */
    private class FileLoadTask extends AsyncTask<Boolean, Boolean, Boolean> {
        private BackupFile mCallsBackupFile;
        private BackupFile mMessagesBackupFile;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean success;
            try {
                // Search for all local files
                BackupFileListResult filesResult = BackupFileHelper.Instance().getBackupFilesInDefaultFolder(RestoreActivity.this, false);
                if (filesResult.HasFiles)
                    for (int i = 0; i < filesResult.Files.size(); i++) {
                        BackupFile file = filesResult.Files.get(i);
                        // Because of the else-if, a file that has calls is only ever a calls
                        // candidate, even if it also holds messages and is newer than every
                        // messages-only file.
                        if (file.hasCalls()) {
                            // Keeps the newest file by backup date. The strict less-than means
                            // that, on a tie, the file met first in the list stays.
                            if (this.mCallsBackupFile == null || this.mCallsBackupFile.getBackupDate() < file.getBackupDate())
                                this.mCallsBackupFile = file;
                        } else if (file.hasMessages() && (this.mMessagesBackupFile == null || this.mMessagesBackupFile.getBackupDate() < file.getBackupDate()))
                            this.mMessagesBackupFile = file;
                    }
                // Search the call log backup folder if no calls file was found
                if (this.mCallsBackupFile == null) {
                    String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallLogBackupRestore/";
                    BackupFileListResult callLogsFolderResult = BackupFileHelper.Instance().getBackupFilesInFolder(RestoreActivity.this, folder, false);
                    if (callLogsFolderResult.HasFiles)
                        for (int i = 0; i < callLogsFolderResult.Files.size(); i++) {
                            BackupFile file = callLogsFolderResult.Files.get(i);
                            if (file.hasCalls() && (this.mCallsBackupFile == null || this.mCallsBackupFile.getBackupDate() < file.getBackupDate()))
                                this.mCallsBackupFile = file;
                        }
                }
                success = true;
            } catch (Exception ex) {
                success = false;
            }
            return success;
        }

        /**
         * After cancellation onPostExecute does not run, so the restore button stays disabled.
         */
        protected void onCancelled() {
            BackupFileHelper.Instance().cancelSearch();
            super.onCancelled();
        }

        /**
         * A slot with no candidate is unchecked and marked as empty; an empty messages slot also
         * disables the MMS checkbox.
         */
        protected void onPostExecute(Boolean foundFiles) {
            // set SMS and calls control state
            if (this.mCallsBackupFile == null)
                RestoreActivity.this.setNoFilesFound(BackupProcessor.BACKUP_MODE_CALLS);
            else {
                RestoreActivity.this.setBackupFile(BackupProcessor.BACKUP_MODE_CALLS, this.mCallsBackupFile);
                // Remembers which file the search chose, so that startRestoreProcess can later
                // tell whether the user kept it.
                RestoreActivity.this.mMostRecentCallsBackupFilename = this.mCallsBackupFile.getFileName();
            }
            if (this.mMessagesBackupFile == null)
                RestoreActivity.this.setNoFilesFound(BackupProcessor.BACKUP_MODE_MESSAGES);
            else {
                RestoreActivity.this.setBackupFile(BackupProcessor.BACKUP_MODE_MESSAGES, this.mMessagesBackupFile);
                RestoreActivity.this.mMostRecentMessagesBackupFilename = this.mMessagesBackupFile.getFileName();
            }
            // allow restore once the search is done
            RestoreActivity.this.mRestoreButton.setEnabled(true);
            super.onPostExecute(foundFiles);
        }

        /**
         * Runs on the UI thread before the background search starts; restore stays disabled until
         * onPostExecute re-enables it.
         */
        protected void onPreExecute() {
            RestoreActivity.this.mCallsSelectedFileView.setSearchInProgress();
            RestoreActivity.this.mMessagesSelectedFileView.setSearchInProgress();
            RestoreActivity.this.mRestoreButton.setEnabled(false);
            super.onPreExecute();
        }
    }

    /**
     * Shared by the search result, the intent file and the file picker. Any mode other than
     * BACKUP_MODE_CALLS fills the messages slot. A null file clears the view and unchecks the box,
     * and a non-null file shows it and checks the box.
     */
    public void setBackupFile(int backupMode, BackupFile backupFile) {
        if (backupMode == BackupProcessor.BACKUP_MODE_CALLS) {
            mCallsBackupFile = backupFile;
            if (backupFile == null) {
                mCallsSelectedFileView.clearBackupFile();
                mCallsCheckBox.setChecked(false);
            } else {
                mCallsSelectedFileView.setBackupFile(backupFile);
                mCallsCheckBox.setChecked(true);
            }
        } else {
            mMessagesBackupFile = backupFile;
            if (backupFile == null) {
                mMessagesSelectedFileView.clearBackupFile();
                mMessagesCheckBox.setChecked(false);
            } else {
                mMessagesSelectedFileView.setBackupFile(backupFile);
                mMessagesCheckBox.setChecked(true);
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_FILE_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                // If the result has no BackupMode, 0 is passed on, which selects the calls slot
                // only if it equals BACKUP_MODE_CALLS and the messages slot otherwise.
                int backupMode = 0;
                if (data.hasExtra("BackupMode"))
                    backupMode = data.getIntExtra("BackupMode", 0);
                // A result without a file leaves this null, so the chosen slot is cleared.
                BackupFile backupFile = null;
                if (data.hasExtra("CurrentBackupFile"))
                    backupFile = (BackupFile) data.getSerializableExtra("CurrentBackupFile");
                setBackupFile(backupMode, backupFile);
            }
        } else if (requestCode == SmsCompat.CHANGE_SMS_APP_REQUEST_CODE) {
            if (resultCode == RESULT_OK)
                startRestoreProcess();
            else {
                // On refusal, clears the restore_started flag and sets the skip count back to -1,
                // the same value the restore button writes for a new request.
                PreferenceHelper.setBooleanPreference(this, "restore_started", false);
                PreferenceHelper.setIntPreference(this, "last_restore_record_count", -1);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BackupFile backupFile = null;
        Intent intent = getIntent();
        // The flag becomes true only when the extra exists and holds a non-null file.
        if (intent != null && intent.hasExtra("CurrentBackupFile")) {
            backupFile = (BackupFile) intent.getSerializableExtra("CurrentBackupFile");
            if (backupFile != null)
                mReceivedFileInIntent = true;
        } else
            mReceivedFileInIntent = false;

        // setupView must run first because it binds the views that setBackupFile updates; it also
        // starts the search when no file came in.
        setupView();
        if (mReceivedFileInIntent && backupFile != null)
            if (backupFile.hasCalls()) {
                setBackupFile(BackupProcessor.BACKUP_MODE_CALLS, backupFile);
                setBackupFile(BackupProcessor.BACKUP_MODE_MESSAGES, null);
            } else if (backupFile.hasMessages()) {
                setBackupFile(BackupProcessor.BACKUP_MODE_MESSAGES, backupFile);
                setBackupFile(BackupProcessor.BACKUP_MODE_CALLS, null);
            }
    }

    protected void onStart() {
        super.onStart();
        SnowplowTrackEvent.trackScreenViewEvent(this, "Restore Backup", "restoreBackup");
    }

    private boolean allowRestore(RestoreOptions restoreOptions) {
        // Restores without SMS pass straight through. With SMS, a false result stops this attempt,
        // and onActivityResult restarts it if the SMS-app change returns OK.
        if (!restoreOptions.Sms || SmsCompat.checkAndChangeToDefaultApp(this, getString(R.string.restore)))
            return true;
        else
            return false;
    }

    private Intent createSelectFileActivityIntent() {
        return new Intent(this, SelectFileActivity.class);
    }

    /**
     * Unlike setBackupFile with null, this also disables MMS for the messages slot and shows the
     * "no files" state instead of a cleared one.
     */
    private void setNoFilesFound(int backupMode) {
        if (backupMode == BackupProcessor.BACKUP_MODE_CALLS) {
            mCallsBackupFile = null;
            mCallsCheckBox.setChecked(false);
            mCallsSelectedFileView.setNoFilesFound();
        } else {
            mMessagesBackupFile = null;
            mMessagesCheckBox.setChecked(false);
            mMmsCheckBox.setEnabled(false);
            mMessagesSelectedFileView.setNoFilesFound();
        }
    }

    private void setupView() {
        setContentView(R.layout.restore_options_dialog);
        setTitle(R.string.restore_backup);
        // hide selections label view in case of specific file
        findViewById(R.id.restore_options_dialog_selections_textview).setVisibility(mReceivedFileInIntent ? View.GONE : View.VISIBLE);
        mCallsCheckBox = (CheckBox) findViewById(R.id.restore_options_dialog_calls_checkbox);
        mMessagesCheckBox = (CheckBox) findViewById(R.id.restore_options_dialog_messages_checkbox);
        mMmsCheckBox = (CheckBox) findViewById(R.id.restore_options_dialog_mms_checkbox);
        mMinimumDateButton = (Button) findViewById(R.id.restore_options_dialog_date_button);
        mRestoreAllRadioButton = (RadioButton) findViewById(R.id.restore_options_dialog_restore_all_radio);
        mRestoreSinceDateRadioButton = (RadioButton) findViewById(R.id.restore_options_dialog_restore_since_radio);
        // calls control
        mCallsSelectedFileView = (SelectedFileView) findViewById(R.id.restore_options_dialog_calls_layout);
        // Both file controls start from the same backup folder.
        mCallsSelectedFileView.initialize(BackupFileHelper.Instance().getBackupFolder(this));
        mCallsSelectedFileView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RestoreActivity.this.startFileSelection(BackupProcessor.BACKUP_MODE_CALLS, RestoreActivity.this.mCallsBackupFile);
            }
        });
        // messages control
        mMessagesSelectedFileView = (SelectedFileView) findViewById(R.id.restore_options_dialog_messages_layout);
        mMessagesSelectedFileView.initialize(BackupFileHelper.Instance().getBackupFolder(this));
        mMessagesSelectedFileView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RestoreActivity.this.startFileSelection(BackupProcessor.BACKUP_MODE_MESSAGES, RestoreActivity.this.mMessagesBackupFile);
            }
        });
        // other controls
        mCallsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking a box while its slot has no file clears the view, replacing any "no
                // files found" or searching state.
                if (isChecked && RestoreActivity.this.mCallsBackupFile == null)
                    RestoreActivity.this.mCallsSelectedFileView.clearBackupFile();
            }
        });
        mMessagesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // MMS can only be chosen while messages are checked; startRestoreProcess enforces
                // the same rule.
                RestoreActivity.this.mMmsCheckBox.setEnabled(isChecked);
                if (isChecked && RestoreActivity.this.mMessagesBackupFile == null)
                    RestoreActivity.this.mMessagesSelectedFileView.clearBackupFile();
            }
        });
        // The remembered value is applied before the listener is attached, so setting it does not
        // write it back.
        mMmsCheckBox.setChecked(sMmsCheckboxValue);
        mMmsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RestoreActivity.sMmsCheckboxValue = isChecked;
            }
        });
        this.mMininumRestoreDate = new GregorianCalendar();
        // The default minimum date is one month before today.
        this.mMininumRestoreDate.add(Calendar.MONTH, -1);
        this.mMinimumDateButton.setText(DateFormat.getDateFormat(this).format(this.mMininumRestoreDate.getTime()));
        this.mMinimumDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    new DatePickerDialog(RestoreActivity.this, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // set() changes only the date fields and keeps the time of day from
                            // creation; startRestoreProcess rebuilds the date at midnight.
                            RestoreActivity.this.mMininumRestoreDate.set(year, monthOfYear, dayOfMonth);
                            RestoreActivity.this.mMinimumDateButton.setText(DateFormat.getDateFormat(RestoreActivity.this).format(RestoreActivity.this.mMininumRestoreDate.getTime()));
                        }
                    }, RestoreActivity.this.mMininumRestoreDate.get(Calendar.YEAR), RestoreActivity.this.mMininumRestoreDate.get(Calendar.MONTH), RestoreActivity.this.mMininumRestoreDate.get(Calendar.DAY_OF_MONTH)).show();
                } catch (Exception ex) {
                    LogHelper.logError("Could not updateDate in picker", ex);
                }
            }
        });
        // Hidden until the "since date" radio button is checked.
        this.mMinimumDateButton.setVisibility(View.GONE);
        this.mRestoreSinceDateRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RestoreActivity.this.mMinimumDateButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        // restore control
        mRestoreButton = (Button) findViewById(R.id.restore_options_dialog_restore_button);
        mRestoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checks run in order: calls checked with no file, messages checked with no file,
                // then nothing checked. Only the first failing check shows a message.
                if (RestoreActivity.this.mCallsCheckBox.isChecked() && RestoreActivity.this.mCallsBackupFile == null)
                    AlertDialogHelper.DisplayMessage(RestoreActivity.this, RestoreActivity.this.getString(R.string.select_call_logs_file_to_restore));
                else if (RestoreActivity.this.mMessagesCheckBox.isChecked() && RestoreActivity.this.mMessagesBackupFile == null)
                    AlertDialogHelper.DisplayMessage(RestoreActivity.this, RestoreActivity.this.getString(R.string.select_messages_file_to_restore));
                else if (!RestoreActivity.this.mMessagesCheckBox.isChecked() && !RestoreActivity.this.mCallsCheckBox.isChecked())
                    AlertDialogHelper.DisplayMessage(RestoreActivity.this, RestoreActivity.this.getString(R.string.select_options_to_restore));
                else {

                    // reset last restore record count since this is a new restore request
                    PreferenceHelper.setIntPreference(RestoreActivity.this, "last_restore_record_count", -1);
                    // start restore
                    startRestoreProcess();
                }
            }
        });
        // start search only if file is not received in intent
        if (!mReceivedFileInIntent)
            new FileLoadTask().execute(true);
    }

    /**
     * onActivityResult reads BackupMode back from the result to choose the slot. The start folder
     * is passed only when the slot already has a file.
     */
    private void startFileSelection(int backupMode, BackupFile currentBackupFile) {
        Intent intent = createSelectFileActivityIntent();
        intent.putExtra("FileOperation", 11);
        intent.putExtra("BackupMode", backupMode);
        if (currentBackupFile != null)
            intent.putExtra("InitialFolder", currentBackupFile.getFolder());
        startActivityForResult(intent, SELECT_FILE_REQUEST_CODE);
    }

    private void startRestoreProcess() {
        RestoreOptions restoreOptions = new RestoreOptions();
        restoreOptions.CallLogs = this.mCallsCheckBox.isChecked();
        restoreOptions.Sms = this.mMessagesCheckBox.isChecked();
        // MMS is restored only together with SMS.
        restoreOptions.Mms = restoreOptions.Sms && this.mMmsCheckBox.isChecked();
        restoreOptions.CheckDuplicates = true;
        // equals returns false against a null name, so both flags stay false when no search ran.
        if (this.mMessagesBackupFile != null && this.mMessagesBackupFile.getFileName().equals(this.mMostRecentMessagesBackupFilename))
            restoreOptions.isMostRecentMessagesFile = true;
        if (this.mCallsBackupFile != null && this.mCallsBackupFile.getFileName().equals(this.mMostRecentCallsBackupFilename))
            restoreOptions.isMostRecentCallsFile = true;
        // Converts the chosen day to local midnight in milliseconds. For example, a pick of 5 June
        // keeps year, month and day, and drops the stored time.
        if (this.mRestoreSinceDateRadioButton.isChecked() && this.mMininumRestoreDate != null)
            restoreOptions.MinimumDate = new GregorianCalendar(this.mMininumRestoreDate.get(Calendar.YEAR), this.mMininumRestoreDate.get(Calendar.MONTH), this.mMininumRestoreDate.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
        // Written before the SMS-app check, so it is saved even if the restore does not go ahead.
        PreferenceHelper.setBooleanPreference(this, "enable_mms_backup", restoreOptions.Mms);
        if (allowRestore(restoreOptions)) {
            AnalyticsApplication app = (AnalyticsApplication) getApplication();
            app.sendEvent("Restore", "Restore Options", restoreOptions.CallLogs ? "Include Call Logs" : "Don't Include Call Logs");
            app.sendEvent("Restore", "Restore Options", restoreOptions.Sms ? "Include SMS" : "Don't Include SMS");
            app.sendEvent("Restore", "Restore Options", restoreOptions.Mms ? "Include MMS" : "Don't Include MMS");
            app.sendEvent("Restore", "Restore Options", this.mRestoreAllRadioButton.isChecked() ? "Restore Full Backup" : "Restore Selective Backup");
            TaskRunner runner = new TaskRunner(this);
            // The stored count is -1 after a fresh request; the SMS-app return path reuses
            // whatever value is stored.
            runner.setRecordsToSkipForRestore(PreferenceHelper.getIntPreference(this, "last_restore_record_count"));

            // Kinds that are not checked are passed as null files, even if a file is selected in
            // that slot.
            runner.performRestore(restoreOptions.CallLogs ? this.mCallsBackupFile : null,
                    restoreOptions.Sms ? this.mMessagesBackupFile : null,
                    restoreOptions, null, true);
        }
    }
}
