/*
 * Copies the paid app's settings into this app and, when the paid app kept backup files in its own
 * package folder, moves those files over. It runs once in the background behind a progress dialog
 * that cannot be cancelled. Before execution the caller picks a mode: the default mode imports
 * every known setting, while checkAndTransferFilesFromExternalSdCardFolder sets copy mode, which
 * only examines the paid app's backup folder. Both modes fill shared fields in the background: the
 * old and new folder, and the transfer-required, not-accessible, external-folder and refresh
 * flags. onPostExecute then reads these on the UI thread to choose a dialog, a file copy or a
 * toast. The outcome is kept in the "settings_transfer_status" preference, and each prompt and
 * answer is appended to "settings_transfer_log".
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.mirazo.SMSBackupRestore.IStringCallBack;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.BackupRestorePreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.controls.NonDismissingProgressDialog;

import java.io.File;
import java.util.HashMap;

/**
 * The Boolean result is the success flag that onPostExecute and the status dialog act on; the
 * String parameters are not read.
 */
public class SettingsTransferTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Package looked up in PackageManager. It is also matched as a substring of backup paths to
     * spot folders that belong to the paid app.
     */
    private static final String SMS_BACKUP_RESTORE_PRO_PACKAGE_NAME = "com.mirazo.SMSBackupRestorePro";
    /**
     * Provider root queried by loadSettingsFromPaidApp; each row it returns is read as one key and
     * one value.
     */
    public static final String SMS_BACKUP_RESTORE_PRO_URI =
            "content://com.mirazo.smsbackuprestorepro.settingsprovider/";
    /**
     * Values of the "settings_transfer_status" preference; within this class only
     * TRANSFER_STATUS_DONE and TRANSFER_STATUS_NOT_REQUIRED are written.
     */
    public static final String TRANSFER_STATUS_NONE = "NONE";
    public static final String TRANSFER_STATUS_DONE = "SETTING_STATUS_DONE";
    public static final String TRANSFER_STATUS_DECLINED = "DECLINED";
    public static final String TRANSFER_STATUS_NOTIFIED_CHECK_EXTERNAL_SD = "SETTING_STATUS_NOTIFIED";
    public static final String TRANSFER_STATUS_NOT_REQUIRED = "NOT_REQUIRED";
    /**
     * Prefix of internal app storage paths. A paid-app folder under it is marked not accessible,
     * so its files are reported but never copied.
     */
    private static final String INTERNAL_APP_FOLDER_PREFIX = "/data/data";
    /**
     * Minimum versionCode of the paid app that counts as installed; for example 749 fails and 750
     * passes.
     */
    public static final int SMS_BACKUP_RESTORE_PRO_VERSION = 750;
    /**
     * Application context used for strings, preferences and the content resolver; unlike
     * mCurrentActivity it is never cleared.
     */
    private Context mCurrentContext = null;
    /**
     * Host activity for dialogs, alarm updates and recreation. It is null after blockUiTasks,
     * which makes onPostExecute skip all UI work.
     */
    private MainActivity mCurrentActivity = null;
    private boolean mHasExternalBackupFolder = false;
    /**
     * True when files in the paid app's folder must move to mNewBackupLocation; it selects the
     * copy branch in onPostExecute.
     */
    private boolean mFileTransferRequired = false;
    /**
     * The paid app's backup folder that files are copied from, or named in the not-accessible
     * message.
     */
    private String mOldBackupLocation = null;
    /**
     * Destination folder in this app; when it is changed here, it is also the value stored under
     * "Backup Folder".
     */
    private String mNewBackupLocation = null;
    /**
     * Raised when language, theme or a newer last backup date was imported; acknowledging the
     * success dialog then recreates the activity.
     */
    private boolean mRefreshNeeded = false;
    /**
     * Chosen before execute: true runs only the file-transfer check, while false imports all
     * settings.
     */
    private boolean mFileCopyMode = false;
    /**
     * True when the old folder lies under internal app storage. Any copy is then replaced by a
     * message that names both folders.
     */
    private boolean mFilesNotAccessible = false;
    /**
     * Built in the constructor and shown in onPreExecute. It is also passed to the copy helper,
     * and it is closed with dismissManually.
     */
    private NonDismissingProgressDialog mProgressDialog;

    /**
     * The null check throws before any use of the activity. The dialog is only prepared here and
     * is first shown in onPreExecute.
     */
    public SettingsTransferTask(MainActivity currentActivity) throws NullPointerException {
        mCurrentActivity = currentActivity;

        if (currentActivity == null) {
            throw new NullPointerException("Activity provided to constructor was null");
        }
        mCurrentContext = mCurrentActivity.getApplicationContext();

        mProgressDialog = new NonDismissingProgressDialog(mCurrentActivity);
        mProgressDialog.setMessage(mCurrentContext.getString(R.string.transferring_settings));
        mProgressDialog.setIcon(R.drawable.ic_home);
        // Not cancelable, so the back key cannot close the dialog while settings or files are
        // moving.
        mProgressDialog.setCancelable(false);
    }

    /**
     * Clears the activity reference so the onPostExecute null check skips every dialog, alarm
     * update and restart; the background work itself keeps running.
     */
    public void blockUiTasks() {
        mCurrentActivity = null;
    }

    /**
     * The flag must be set before execute, because onPreExecute and doInBackground both read it;
     * an AsyncTask instance can be executed only once.
     */
    public void checkAndTransferFilesFromExternalSdCardFolder() {
        mFileCopyMode = true;
        this.execute();
    }

    /**
     * Returns true only when the package is found and its versionCode reaches
     * SMS_BACKUP_RESTORE_PRO_VERSION; a missing package is logged and gives false.
     */
    public static boolean isSmsBackupRestoreProInstalled(Context context) {
        boolean isInstalled = false;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(SMS_BACKUP_RESTORE_PRO_PACKAGE_NAME, 0);
            if (pInfo.versionCode >= SMS_BACKUP_RESTORE_PRO_VERSION) {
                isInstalled = true;
            }
        } catch (PackageManager.NameNotFoundException pe) {
            LogHelper.logInfo(SMS_BACKUP_RESTORE_PRO_PACKAGE_NAME + " not found on phone");
        }

        return isInstalled;
    }

    /**
     * Appends a tab-indented Prompt line and Response line to the "settings_transfer_log" string
     * preference, so answers accumulate in call order.
     */
    public static void logPromptAndResponse(Context context, String prompt, String response) {
        PreferenceHelper.appendToStringPreference(context, "settings_transfer_log",
                "\tPrompt: " + prompt + "\n\tResponse: " + response + "\n");
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean success;

        // Copy mode always reports success, because only the folder check runs and its findings
        // travel through the fields rather than the return value.
        if (mFileCopyMode) {
            checkFileTransferRequired();
            success = true;
        } else {
            // Import mode's result is false when the provider gave no usable data or a value
            // failed to parse.
            success = importSettingsFromPaidApp();
        }

        return success;
    }

    /**
     * In copy mode this either asks whether to copy files or stores NOT_REQUIRED. In import mode
     * it refreshes the alarm, then copies files, sends the user to pick an external folder, or
     * shows the plain status dialog.
     */
    @Override
    protected void onPostExecute(final Boolean success) {
        if (mCurrentActivity != null) {
            if (mFileCopyMode) {
                if (mFileTransferRequired) {
                    // Yes copies only when the old folder is readable and otherwise explains why
                    // nothing was copied. No stores NOT_REQUIRED and closes the progress dialog.
                    AlertDialogHelper.DisplayMessage(mCurrentActivity,
                            mCurrentContext.getString(R.string.copy_files_from_pro_app),
                            R.string.button_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    logPromptAndResponse(mCurrentContext, "Want to copy files from Pro app?", "Yes");
                                    if (mFilesNotAccessible) {
                                        alertUserThatWeCannotAccessFiles();
                                    } else {
                                        // Copy mode passes success true and displayMessage false,
                                        // so a finished copy shows a toast instead of the status
                                        // dialog.
                                        copyFilesFromAppSpecificFolder(true, false);
                                    }
                                }
                            },
                            R.string.button_no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    logPromptAndResponse(mCurrentContext, "Want to copy files from Pro app?", "No");
                                    LogHelper.logDebug("User decided to not copy files from Pro app.");
                                    PreferenceHelper.setStringPreference(mCurrentContext,
                                            "settings_transfer_status", TRANSFER_STATUS_NOT_REQUIRED);

                                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                        mProgressDialog.dismissManually();
                                    }
                                }
                            });
                } else {
                    // Nothing needs copying, so the status becomes NOT_REQUIRED and the dialog
                    // opened in onPreExecute is closed.
                    PreferenceHelper.setStringPreference(mCurrentContext,
                            "settings_transfer_status", TRANSFER_STATUS_NOT_REQUIRED);

                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismissManually();
                    }
                }
            } else {
                // Scheduled-backup settings may just have been imported, so the alarm is
                // rescheduled from the stored values.
                boolean areBackupsScheduled = PreferenceHelper.getBooleanPreference(mCurrentContext,
                        "Use Scheduled Backups", false);

                if (areBackupsScheduled) {
                    mCurrentActivity.updateAlarm();
                }

                // Both folders must be known before a copy. With files present the progress dialog
                // stays up and the copy callback closes it; an empty old folder skips the copy but
                // still shows the status dialog.
                if (mFileTransferRequired && mNewBackupLocation != null && mOldBackupLocation != null) {

                    if (BackupFileHelper.Instance().folderContainsFiles(mCurrentContext, mOldBackupLocation)) {
                        copyFilesFromAppSpecificFolder(success, true);
                    } else {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismissManually();
                        }

                        showAndStoreStatusTransferDialog(success, true);
                    }
                } else if (mHasExternalBackupFolder && success) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismissManually();
                    }

                    AlertDialogHelper.DisplayMessage(mCurrentActivity,
                            mCurrentContext.getString(R.string.transfer_backup_folder_external),
                            R.string.preferences,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    logPromptAndResponse(mCurrentContext, "Transfer complete, need to select external backup folder", "Preferences");
                                    PreferenceHelper.setStringPreference(mCurrentContext,
                                            "settings_transfer_status", TRANSFER_STATUS_DONE);

                                    // A failure to open the preferences screen is only logged; the
                                    // DONE status has already been stored.
                                    try {
                                        mCurrentActivity.startActivity(new Intent(mCurrentActivity,
                                                BackupRestorePreferencesActivity.class));

                                    } catch (Exception e) {
                                        LogHelper.logError("Could not open Preferences Activity", e);
                                    }
                                }
                            },
                            R.string.button_done,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    logPromptAndResponse(mCurrentContext, "Transfer complete, need to select external backup folder", "Done");
                                    PreferenceHelper.setStringPreference(mCurrentContext,
                                            "settings_transfer_status", TRANSFER_STATUS_DONE);

                                    if (mRefreshNeeded) {
                                        mCurrentActivity.recreateActivity();
                                    }

                                    LogHelper.logInfo("Transfer Complete user wants to use default folder.");
                                }
                            });
                } else if (!mFileTransferRequired) {
                    // A plain import lands here, and so does a failed import, including one that
                    // raised mHasExternalBackupFolder.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismissManually();
                    }

                    showAndStoreStatusTransferDialog(success, true);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPreExecute() {
        // Copy mode swaps the constructor's transferring-settings text for a generic wait message
        // before the dialog appears.
        if (mFileCopyMode) {
            mProgressDialog.setMessage(mCurrentContext.getString(R.string.please_wait));
        }

        // Shown on the UI thread before doInBackground starts; closing it is left to the result
        // and callback paths.
        mProgressDialog.show();
        super.onPreExecute();
    }

    /**
     * Used when the paid app's folder is under internal storage. No copy is tried: the user gets a
     * message naming the old and new folders, and the status is stored as NOT_REQUIRED.
     */
    private void alertUserThatWeCannotAccessFiles() {
        LogHelper.logDebug("Pro app has files in an inaccessible folder: " + mOldBackupLocation +
                ". Skipping file copy and telling the user about it.");

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismissManually();
        }

        logPromptAndResponse(mCurrentContext, "Files not accessible for copy", "Ok");

        AlertDialogHelper.DisplayMessage(mCurrentActivity,
                String.format(mCurrentActivity.getString(R.string.files_not_accessible_for_copy), mOldBackupLocation,
                        mNewBackupLocation));

        PreferenceHelper.setStringPreference(mCurrentContext,
                "settings_transfer_status", TRANSFER_STATUS_NOT_REQUIRED);
    }

    /**
     * Creates the helper's default folder if it is absent and stores it under "Backup Folder";
     * mNewBackupLocation keeps it for a later copy or message.
     */
    private void changeBackupFolderToDefaultFolder() {
        mNewBackupLocation = BackupFileHelper.Instance().getDefaultBackupFolder();
        File newFolder = new File(mNewBackupLocation);
        if (!newFolder.exists()) {
            newFolder.mkdirs();
        }
        PreferenceHelper.setStringPreference(mCurrentContext, "Backup Folder", mNewBackupLocation);
    }

    /**
     * Takes the second external storage path when at least two exist; for example, entries
     * [internal, card] give card's absolute path plus "/". Before KitKat or with fewer paths, the
     * field keeps the caller's value, and a null or empty value falls back to the default folder.
     */
    private void changeBackupFolderToExternalSdCardAppFolder() {
        if (SdkHelper.hasKitKat()) {
            File[] externalFolders = ExternalStorageHelperKitKat.getExternalStorageCardPaths(mCurrentActivity);
            if (externalFolders != null && externalFolders.length >= 2) {
                mNewBackupLocation = externalFolders[1].getAbsolutePath() + "/";
            }
        }

        if (TextUtils.isEmpty(mNewBackupLocation)) {
            changeBackupFolderToDefaultFolder();
        } else {
            PreferenceHelper.setStringPreference(mCurrentContext, "Backup Folder", mNewBackupLocation);
        }
    }

    /**
     * Copy-mode counterpart of transferBackupFolder. It rereads the paid app's settings but
     * changes no preference except a corrected "Backup Folder", and it sets the flags that
     * onPostExecute uses to offer a copy.
     */
    private void checkFileTransferRequired() {
        HashMap<String, String> settingsMap = loadSettingsFromPaidApp();

        if (settingsMap != null && settingsMap.containsKey("Backup Folder")) {
            // This app's stored folder is checked first. A path still inside the paid app's
            // package is rewritten before the paid app's own folder is examined.
            mNewBackupLocation = PreferenceHelper.getStringPreference(mCurrentContext, "Backup Folder");

            if (!mNewBackupLocation.startsWith("content://") &&
                    mNewBackupLocation.contains("com.mirazo.SMSBackupRestorePro")) {
                // We have to fix it from Paid App to Free App
                LogHelper.logDebug("Fixing the backup folder from Pro app's app specific folder to Free app's app specific folder");
                if (mNewBackupLocation.startsWith("/data/data")) {
                    // Internal memory
                    changeBackupFolderToDefaultFolder();
                } else {
                    // External Memory
                    mNewBackupLocation = "";
                    changeBackupFolderToExternalSdCardAppFolder();
                }
            }

            String proBackupFolder = settingsMap.get("Backup Folder");

            if (!proBackupFolder.startsWith("content://")) {
                if (proBackupFolder.startsWith(INTERNAL_APP_FOLDER_PREFIX)) {
                    // An internal folder is marked for transfer but flagged unreadable, so the Yes
                    // answer leads to the explanation instead of a copy.
                    mFilesNotAccessible = true;

                    mFileTransferRequired = true;
                    mOldBackupLocation = proBackupFolder;

                    // Only fills the field used in that message. On this path the folder is
                    // neither created nor stored in preferences.
                    if (TextUtils.isEmpty(mNewBackupLocation)) {
                        mNewBackupLocation = BackupFileHelper.Instance().getDefaultBackupFolder();
                    }
                } else if (proBackupFolder.contains("com.mirazo.SMSBackupRestorePro")) {
                    // An external folder of the paid app counts only if it holds files; an empty
                    // one leaves mFileTransferRequired false, so the status becomes NOT_REQUIRED.
                    if (BackupFileHelper.Instance().folderContainsFiles(mCurrentContext, proBackupFolder)) {
                        mFileTransferRequired = true;
                        mOldBackupLocation = proBackupFolder;

                        if (TextUtils.isEmpty(mNewBackupLocation)) {
                            changeBackupFolderToDefaultFolder();
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes both folders and the progress dialog to BackupFileHelper. Its callback closes the
     * dialog and shows the status using the success passed in here, because the callback's
     * errorMessage is not read.
     */
    private void copyFilesFromAppSpecificFolder(final boolean success, final boolean displayMessage) {
        try {
            BackupFileHelper.Instance().copyFilesToNewLocation(mCurrentActivity, mProgressDialog,
                    mOldBackupLocation, mNewBackupLocation, new IStringCallBack() {
                        @Override
                        public void invoke(String errorMessage) {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismissManually();
                            }

                            showAndStoreStatusTransferDialog(success, displayMessage);
                        }
                    });
        } catch (Exception e) {
            LogHelper.logError("Error while transferring backup files from Pro App", e);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismissManually();
            }

            // As when the copy itself fails: the failure is shown and no status is stored.
            AlertDialogHelper.DisplayMessage(mCurrentActivity,
                    String.format(mCurrentContext.getString(R.string.file_copy_failed), e.getMessage()));
        }
    }

    /**
     * Returns true only when the provider answered and storeNewSettings finished. A parse error
     * partway through leaves the earlier settings written and returns false.
     */
    private boolean importSettingsFromPaidApp() {
        boolean success = false;
        HashMap<String, String> settingsMap = loadSettingsFromPaidApp();

        if (settingsMap != null) {
            try {
                storeNewSettings(settingsMap);

                success = true;
            } catch (Exception e) {
                LogHelper.logError("Could not read settings from Paid app ", e);
            }
        }

        return success;
    }

    /**
     * Returns null when the resolver gives no cursor, the cursor does not have exactly two
     * columns, or the query throws. It returns an empty map when there are no rows, and a repeated
     * key keeps the value from its last row.
     */
    private HashMap<String, String> loadSettingsFromPaidApp() {
        int count = 0;
        Cursor cursor = null;
        Uri settingsProviderUri = Uri.parse(SMS_BACKUP_RESTORE_PRO_URI);
        ContentResolver cr = mCurrentContext.getContentResolver();
        HashMap<String, String> settingsMap = new HashMap<String, String>();

        try {
            cursor = cr.query(settingsProviderUri, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The column count is checked once for the whole cursor; each row is then read
                    // with the key in column 0 and the value in column 1.
                    if (cursor.getColumnCount() == 2) {
                        LogHelper.logInfo("Starting to read settings from Paid App…");

                        do {
                            settingsMap.put(cursor.getString(0), cursor.getString(1));
                            count++;
                        } while (cursor.moveToNext());

                        LogHelper.logInfo("Got " + count + " settings from Paid App");
                    } else {
                        LogHelper.logInfo("Invalid data retrieved from the paid app. " +
                                "Not proceeding with transfer.");
                        settingsMap = null;
                    }
                } else {
                    // The map stays empty rather than null, so an import still reports success and
                    // the copy check finds no folder.
                    LogHelper.logInfo("No settings were retrieved from the paid app, it is probably not set up.");
                }
            } else {
                settingsMap = null;
            }
        } catch (Exception e) {
            LogHelper.logError("Could not read settings from Paid app ", e);
            settingsMap = null;
        } finally {
            // Runs on every path, including after an exception, so the cursor is always released.
            if (cursor != null) {
                cursor.close();
            }
        }

        return settingsMap;
    }

    /**
     * Picks the text from success and mFilesNotAccessible, and shows it only while the activity is
     * alive; DONE is stored whenever success is true. For example, a success with an internal old
     * folder formats the not-accessible text with the old folder, then the new one.
     */
    private void showAndStoreStatusTransferDialog(final boolean success, boolean displayMessage) {
        String message;
        String infoMessage;

        if (success) {
            if (mFilesNotAccessible) {
                infoMessage = "Pro app has files in an inaccessible folder: " + mOldBackupLocation +
                        ". Skipping file copy and telling the user about it.";

                LogHelper.logDebug(infoMessage);

                message = String.format(mCurrentContext.getString(R.string.files_not_accessible_for_copy),
                        mOldBackupLocation, mNewBackupLocation);
            } else {
                message = mCurrentContext.getString(R.string.transfer_success_message);
                infoMessage = "Transfer successful";
            }
        } else {
            message = mCurrentContext.getString(R.string.transfer_failure_message);
            infoMessage = "Transfer failed";
        }

        // A cleared or finishing activity gets no dialog or toast, but the status below is still
        // stored.
        if (mCurrentActivity != null && !mCurrentActivity.isFinishing()) {
            if (displayMessage) {
                logPromptAndResponse(mCurrentActivity, infoMessage, "Ok");

                // Acknowledging a successful transfer recreates the activity when imported theme,
                // language or date values need it.
                AlertDialogHelper.DisplayMessage(mCurrentActivity, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        if (success && mRefreshNeeded) {
                            mCurrentActivity.recreateActivity();
                        }
                    }
                });
            } else if (mFileCopyMode) {
                // Only the copy-mode copy reaches this, because it passes displayMessage false.
                Toast.makeText(mCurrentActivity, R.string.file_copy_successful,
                        Toast.LENGTH_LONG).show();
            }
        }

        // Don't copy files next time once we have displayed success
        if (success) {
            PreferenceHelper.setStringPreference(mCurrentContext, "settings_transfer_status", TRANSFER_STATUS_DONE);
        }
    }

    /**
     * Copies known keys one by one, and absent keys leave this app's value unchanged.
     * Boolean.valueOf turns anything except a case-insensitive "true" into false, while the
     * parseLong and parseInt calls throw on bad text and stop the rest of the import.
     */
    private void storeNewSettings(HashMap<String, String> settingsMap) {

        if (settingsMap.containsKey("Enable Logging")) {
            PreferenceHelper.setBooleanPreference(mCurrentContext, "Enable Logging",
                    Boolean.valueOf(settingsMap.get("Enable Logging")));
        }

        // Order matters: transferLanguageSettings reads mRefreshNeeded, and at that point only
        // language keys can have set it, because the theme and date checks below run later.
        transferScheduledBackups(settingsMap);
        transferBackupFolder(settingsMap);

        transferLanguageSettings(settingsMap);

        if (settingsMap.containsKey("send_backup_dropbox")) {
            PreferenceHelper.setBooleanPreference(mCurrentContext, "send_backup_dropbox",
                    Boolean.valueOf(settingsMap.get("send_backup_dropbox")));
            LogHelper.logInfo("Set the send_backup_dropbox to " +
                    PreferenceHelper.getBooleanPreference(mCurrentContext, "send_backup_dropbox"));
        }
        if (settingsMap.containsKey("send_backup_drive")) {
            PreferenceHelper.setBooleanPreference(mCurrentContext, "send_backup_drive",
                    Boolean.valueOf(settingsMap.get("send_backup_drive")));
            LogHelper.logInfo("Set the send_backup_drive to " +
                    PreferenceHelper.getBooleanPreference(mCurrentContext, "send_backup_drive"));
        }
        if (settingsMap.containsKey("send_backup_email")) {
            PreferenceHelper.setBooleanPreference(mCurrentContext, "send_backup_email",
                    Boolean.valueOf(settingsMap.get("send_backup_email")));
            LogHelper.logInfo("Set the send_backup_email to " +
                    PreferenceHelper.getBooleanPreference(mCurrentContext, "send_backup_email"));
        }
        if (settingsMap.containsKey("add_xsl_tag")) {
            PreferenceHelper.setBooleanPreference(mCurrentContext, "add_xsl_tag",
                    Boolean.valueOf(settingsMap.get("add_xsl_tag")));
        }
        if (settingsMap.containsKey("store_invalid_characters")) {
            PreferenceHelper.setBooleanPreference(mCurrentContext, "store_invalid_characters",
                    Boolean.valueOf(settingsMap.get("store_invalid_characters")));
        }
        if (settingsMap.containsKey("add_readable_date")) {
            PreferenceHelper.setBooleanPreference(mCurrentContext, "add_readable_date",
                    Boolean.valueOf(settingsMap.get("add_readable_date")));
        }
        if (settingsMap.containsKey("add_contact_names")) {
            PreferenceHelper.setBooleanPreference(mCurrentContext, "add_contact_names",
                    Boolean.valueOf(settingsMap.get("add_contact_names")));
        }
        if (settingsMap.containsKey("adjust_timezone_backup")) {
            PreferenceHelper.setBooleanPreference(mCurrentContext, "adjust_timezone_backup",
                    Boolean.valueOf(settingsMap.get("adjust_timezone_backup")));
        }
        if (settingsMap.containsKey("On View")) {
            PreferenceHelper.setBooleanPreference(mCurrentContext, "On View",
                    Boolean.valueOf(settingsMap.get("On View")));
        }
        if (settingsMap.containsKey("On Restore")) {
            PreferenceHelper.setBooleanPreference(mCurrentContext, "On Restore",
                    Boolean.valueOf(settingsMap.get("On Restore")));
        }
        if (settingsMap.containsKey("use_dark_theme")) {
            PreferenceHelper.setBooleanPreference(mCurrentContext, "use_dark_theme",
                    Boolean.valueOf(settingsMap.get("use_dark_theme")));
            // A changed theme only appears after the activity is recreated.
            mRefreshNeeded = true;
        }
        if (settingsMap.containsKey("Disable Verification")) {
            PreferenceHelper.setBooleanPreference(mCurrentContext, "Disable Verification",
                    Boolean.valueOf(settingsMap.get("Disable Verification")));
        }
        if (settingsMap.containsKey("alternate_thread_processing")) {
            PreferenceHelper.setBooleanPreference(mCurrentContext, "alternate_thread_processing",
                    Boolean.valueOf(settingsMap.get("alternate_thread_processing")));
        }
        if (settingsMap.containsKey("Disable Vibration")) {
            PreferenceHelper.setBooleanPreference(mCurrentContext, "Disable Vibration",
                    Boolean.valueOf(settingsMap.get("Disable Vibration")));
        }
        if (settingsMap.containsKey("Use Archive Mode")) {
            PreferenceHelper.setBooleanPreference(mCurrentContext, "Use Archive Mode",
                    Boolean.valueOf(settingsMap.get("Use Archive Mode")));
        }
        if (settingsMap.containsKey("enable_mms_backup")) {
            PreferenceHelper.setBooleanPreference(mCurrentContext, "enable_mms_backup",
                    Boolean.valueOf(settingsMap.get("enable_mms_backup")));
        }
        if (settingsMap.containsKey("Disable Notifications")) {
            PreferenceHelper.setBooleanPreference(mCurrentContext, "Disable Notifications",
                    Boolean.valueOf(settingsMap.get("Disable Notifications")));
        }
        // A value equal to the default is stored as this app's default string. Any other value is
        // stored only if it matches an entry of R.array.date_formats; otherwise this app's format
        // stays as it was.
        if (settingsMap.containsKey("Filename Date Format")) {
            String[] dateFormat = mCurrentContext.getResources().getStringArray(R.array.date_formats);
            String currentDateFormat = settingsMap.get("Filename Date Format");
            String defaultFormat = mCurrentContext.getString(R.string.default_date_format);

            if (!currentDateFormat.equals(defaultFormat)) {
                for (String format : dateFormat) {
                    if (format.equals(currentDateFormat)) {
                        PreferenceHelper.setStringPreference(mCurrentContext, "Filename Date Format",
                                settingsMap.get("Filename Date Format"));

                        LogHelper.logInfo("Set the Filename Date Format to " +
                                PreferenceHelper.getStringPreference(mCurrentContext, "Filename Date Format"));
                        break;
                    }
                }
            } else {
                PreferenceHelper.setStringPreference(mCurrentContext, "Filename Date Format",
                        mCurrentContext.getString(R.string.default_date_format));
            }
        }

        if (settingsMap.containsKey("Archive Filename")) {
            PreferenceHelper.setStringPreference(mCurrentContext, "Archive Filename",
                    settingsMap.get("Archive Filename"));
        }

        if (settingsMap.containsKey("Readable Date Format")) {
            PreferenceHelper.setStringPreference(mCurrentContext, "Readable Date Format",
                    settingsMap.get("Readable Date Format"));
        }

        if (settingsMap.containsKey("Selected Conversations Only")) {
            PreferenceHelper.setBooleanPreference(mCurrentContext, "Selected Conversations Only",
                    Boolean.valueOf(settingsMap.get("Selected Conversations Only")));
        }
        if (settingsMap.containsKey("Selected Conversations")) {
            PreferenceHelper.setStringPreference(mCurrentContext, "Selected Conversations",
                    settingsMap.get("Selected Conversations"));
        }
        // These longs arrive as text; a non-numeric value throws NumberFormatException, which
        // importSettingsFromPaidApp treats as a failed import.
        if (settingsMap.containsKey("Last Backup Message Date")) {
            PreferenceHelper.setLongPreference(mCurrentContext, "Last Backup Message Date",
                    Long.parseLong(settingsMap.get("Last Backup Message Date")));
        }
        if (settingsMap.containsKey("pref_last_backup_message_id")) {
            PreferenceHelper.setLongPreference(mCurrentContext, "pref_last_backup_message_id",
                    Long.parseLong(settingsMap.get("pref_last_backup_message_id")));
        }
        // Only a later date replaces this app's. For example, 2000 from the paid app against a
        // stored 1500 is copied and forces a refresh, while 1500 against 2000 is ignored.
        if (settingsMap.containsKey("last_backup_date")) {
            long proLastBackupDate = Long.parseLong(settingsMap.get("last_backup_date"));
            long freeLastBackupDate = PreferenceHelper.getLongPreference(mCurrentContext, "last_backup_date");

            if (proLastBackupDate > freeLastBackupDate) {
                PreferenceHelper.setLongPreference(mCurrentContext, "last_backup_date", proLastBackupDate);
                mRefreshNeeded = true;
            }
        }
    }

    private void transferBackupFolder(HashMap<String, String> settingsMap) {
        if (settingsMap.containsKey("Backup Folder")) {
            String proBackupFolder = settingsMap.get("Backup Folder");

            if (proBackupFolder.contains("content://") && SdkHelper.hasLollipop()) {
                mHasExternalBackupFolder = true;
            } else if (proBackupFolder.contains(SMS_BACKUP_RESTORE_PRO_PACKAGE_NAME)) {
                // An internal folder cannot be read, so its files are only reported and the
                // default folder is used.
                if (proBackupFolder.startsWith(INTERNAL_APP_FOLDER_PREFIX)) {
                    mFileTransferRequired = true;
                    mOldBackupLocation = proBackupFolder;
                    mFilesNotAccessible = true;

                    changeBackupFolderToDefaultFolder();
                } else {
                    // Update the backup folder
                    mFileTransferRequired = true;
                    mOldBackupLocation = proBackupFolder;

                    // An external folder is replaced by the second external storage path, or by
                    // the default folder when that is unavailable.
                    changeBackupFolderToExternalSdCardAppFolder();
                }
            } else {
                PreferenceHelper.setStringPreference(mCurrentContext, "Backup Folder",
                        settingsMap.get("Backup Folder"));
            }
        }
    }

    /**
     * Stores the language name and code; when either one is present, the language is applied at
     * once through the activity.
     */
    private void transferLanguageSettings(HashMap<String, String> settingsMap) {
        if (settingsMap.containsKey("selected_language_name")) {
            PreferenceHelper.setStringPreference(mCurrentContext, "selected_language_name",
                    settingsMap.get("selected_language_name"));
            mRefreshNeeded = true;
        }
        if (settingsMap.containsKey("selected_language")) {
            PreferenceHelper.setStringPreference(mCurrentContext, "selected_language",
                    settingsMap.get("selected_language"));
            mRefreshNeeded = true;
        }

        // The field starts false for a new task, so this runs only when a language key was
        // imported.
        if (mRefreshNeeded) {
            LanguageHelper.updateAppLanguage(mCurrentActivity, mCurrentContext.getResources(), true);
        }
    }

    /**
     * Copies the schedule keys. "Repeat Type" is parsed as an int and "Last Schedule Date" as a
     * long, so bad text in either ends the import with an exception.
     */
    private void transferScheduledBackups(HashMap<String, String> settingsMap) {
        if (settingsMap.containsKey("Use Scheduled Backups")) {
            PreferenceHelper.setBooleanPreference(mCurrentContext, "Use Scheduled Backups",
                    Boolean.valueOf(settingsMap.get("Use Scheduled Backups")));
        }
        if (settingsMap.containsKey("Time of Backup")) {
            PreferenceHelper.setStringPreference(mCurrentContext, "Time of Backup",
                    settingsMap.get("Time of Backup"));
        }
        if (settingsMap.containsKey("Repeat Type")) {
            PreferenceHelper.setIntPreference(mCurrentContext, "Repeat Type",
                    Integer.parseInt(settingsMap.get("Repeat Type")));
        }
        if (settingsMap.containsKey("Repeat Every")) {
            PreferenceHelper.setStringPreference(mCurrentContext, "Repeat Every",
                    settingsMap.get("Repeat Every"));
        }
        if (settingsMap.containsKey("Last Schedule Date")) {
            PreferenceHelper.setLongPreference(mCurrentContext, "Last Schedule Date",
                    Long.parseLong(settingsMap.get("Last Schedule Date")));
        }
        if (settingsMap.containsKey("Keep Old Backups:")) {
            PreferenceHelper.setStringPreference(mCurrentContext, "Keep Old Backups:",
                    settingsMap.get("Keep Old Backups:"));
        }
    }
}
