/*
 * Dispatches a restore to the texts or calls processor according to the options, and keeps the
 * chosen one as the active processor so that a cancel request from elsewhere can reach it.
 * Subclasses implement loadXml, which does the parsing and inserting, and cancelRestore, which
 * only has to set a flag that their parse loop checks. The shared helpers map failures to
 * user-facing exceptions, filter records by date, copy XML attributes into provider values, and
 * record restore progress in preferences. trackRestoreStart is called before parsing and
 * trackRestoreEnd after it; loadXml calls clearRestoreProcessor once its parse loop finishes.
 */
package com.mirazo.SMSBackupRestore.utilities.restore;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Handler;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.analytics.RestoreEvent;
import com.mirazo.SMSBackupRestore.analytics.SnowplowTrackEvent;
import com.mirazo.SMSBackupRestore.exceptions.BackupRestoreException;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.DefaultSmsAppException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.ContactNumbers;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupProcessor;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class RestoreProcessor {

    /**
     * Both processors are fetched once in the static block below, so every restore reuses the same
     * two objects and their cancel flags.
     */
    private static CallsRestoreProcessor mCallsRestoreProcessor;
    private static TextsRestoreProcessor mTextsRestoreProcessor;
    /**
     * Set by restore and reset to null by clearRestoreProcessor; cancelOperation reads it, so it
     * is null whenever no processor has been made active.
     */
    private static RestoreProcessor sActiveRestoreProcessor;

    /**
     * Used in place of a record count as the progress maximum when the file's count attribute is
     * missing or not a number.
     */
    protected static final int UNKNOWN_RECORDS_COUNT = 10000;

    static {
        mCallsRestoreProcessor = CallsRestoreProcessor.instance();
        mTextsRestoreProcessor = TextsRestoreProcessor.instance();
    }

    /**
     * Cancelling only asks the active processor to stop; the calls processor then stops before its
     * next parser event and marks the result as cancelled.
     */
    public static void cancelOperation(){

        // A null here means no restore was started or the last one already cleared itself, so the
        // request is logged and dropped.
        if(sActiveRestoreProcessor != null){
            sActiveRestoreProcessor.cancelRestore();
        }else{
            LogHelper.logWarn("Tried to cancel restore when none was running");
        }
    }

    /**
     * Restores a xml file into the specific Content Provider
     * @param context Activity context
     * @param backupFile Backup file to restore
     * @param options Restore options
     * @param operationProgressDialog Progress dialog window
     * @param updateHandler Progress update handler
     * @param contactFilter Contact filter
     * @param maxRecords Number of records expected when restoring a filtered conversation
     * @param skipRecords If the restore needs to start from other than first record
     * @throws CustomException
     */
    public static OperationResult restore(
            Context context,
            BackupFile backupFile,
            RestoreOptions options,
            ProgressDialog operationProgressDialog,
            Handler updateHandler,
            ContactNumbers contactFilter,
            int maxRecords,
            int skipRecords)
            throws CustomException {

        // If SMS restore
        if(options.Sms){
            // Any options with Sms false go to the calls processor, whatever the CallLogs flag
            // says.
            sActiveRestoreProcessor = mTextsRestoreProcessor;
        }
        else {
            sActiveRestoreProcessor = mCallsRestoreProcessor;
        }

        // The active processor is assigned before loadXml starts, so a cancel issued during the
        // long-running parse reaches the right instance.
        return sActiveRestoreProcessor.loadXml(context,
                backupFile,
                options,
                operationProgressDialog,
                updateHandler,
                contactFilter,
                maxRecords,
                skipRecords);
    }

    /**
     * Builds one analytics event that covers both the calls and messages files and sends it once.
     */
    public static void sendRestoreSnowplowAnalytics(Context context, OperationResult operationResult, RestoreOptions restoreOptions, BackupFile selectedCallsBackupFile, BackupFile selectedMessageBackupFile) {
        RestoreEvent event = new RestoreEvent();

        event.messagesBackupSetGUID = BackupFileHelper.Instance().getBackupSetGuid(
                BackupProcessor.BACKUP_MODE_MESSAGES, selectedMessageBackupFile, context);
        event.callsBackupSetGUID = BackupFileHelper.Instance().getBackupSetGuid(
                BackupProcessor.BACKUP_MODE_CALLS,
                selectedCallsBackupFile, context);
        event.isCallLogsEn = restoreOptions.CallLogs;
        event.isMessagesEn = restoreOptions.Sms;
        event.isMmsEn = restoreOptions.Mms;
        // Restore-all is reported only for a minimum date of exactly -1; any other value counts as
        // a date-limited restore.
        event.isRestoreAll = restoreOptions.MinimumDate == -1;
        // Adds the file sizes that each loadXml stores in its part of the result; a part that was
        // not restored adds whatever size it holds by default.
        event.restoreSizeBytes = operationResult.getCallsResult().getFileSizeBytes() + operationResult.getMessagesResult().getFileSizeBytes();
        event.isMostRecentMessagesBackupFile = restoreOptions.isMostRecentMessagesFile;
        event.isMostRecentCallsBackupFile = restoreOptions.isMostRecentCallsFile;

        SnowplowTrackEvent.trackFeatureEvent(context, event);
    }

    /**
     * Implementations skip the first skipRecords records, keep only records matching contactFilter
     * when it is given, and return success and failure counts.
     */
    protected abstract OperationResult loadXml(Context context,
                                               BackupFile backupFile,
                                               RestoreOptions options,
                                               ProgressDialog operationProgressDialog,
                                               Handler updateHandler,
                                               ContactNumbers contactFilter,
                                               int maxRecords,
                                               int skipRecords)
            throws CustomException;

    /**
     * Must only set state that the running loadXml polls, since it is called from cancelOperation
     * while a restore is in progress.
     */
    protected abstract void cancelRestore();

    /**
     * Drops the active reference so that later cancel requests are logged as having no restore
     * running.
     */
    protected void clearRestoreProcessor(){
        sActiveRestoreProcessor = null;
    }

    /**
     * Always throws. FileNotFoundException is tested first because it is also an IOException.
     * Parser and index errors are tested before IOException so they report a corrupt file.
     * recordCount is the file's declared count, and processedCount is the number of records
     * processed.
     */
    protected void  handleException(Exception e, Context context, String fullFileName, int recordCount, int processedCount)
            throws CustomException {

        // Check for specific exceptions and throw user friendly exceptions
        if (e instanceof FileNotFoundException) {
            LogHelper.logError("Restore failed", e);
            LogHelper.logInfo("Could not find file - " + fullFileName);
            throw new CustomException(String.format(
                    context.getString(R.string.file_not_found),
                    fullFileName));
        }
        // StringIndexOutOfBoundsException is grouped with parser errors so that both report the
        // file as corrupt or encrypted rather than as a generic failure.
        if (e instanceof StringIndexOutOfBoundsException || e instanceof XmlPullParserException) {
            LogHelper.logError("Restore failed", e);
            LogHelper.logInfo("Count: " + recordCount + "/" + processedCount);
            throw new CustomException(context
                    .getString(R.string.file_corrupt_or_encrypted));
        }
        else if (e instanceof IOException) {
            LogHelper.logError("Restore failed", e);
            LogHelper.logInfo("Count: " + recordCount + "/" + processedCount);
            throw new CustomException(String.format(
                    context.getString(R.string.error_during_restore),
                    e.getMessage()));
        }
        else if (e instanceof BackupRestoreException) {
            LogHelper.logError("Restore failed", e);
            LogHelper.logInfo("Count: " + recordCount + "/" + processedCount);
            // Already a user-facing type, so it is rethrown unchanged to keep its own message.
            throw (BackupRestoreException) e;
        }
        else if (e instanceof DefaultSmsAppException) {
            LogHelper.logError("Restore failed", e);
            LogHelper.logInfo("Count: " + recordCount + "/" + processedCount);
            throw (DefaultSmsAppException) e;
        } else if (e instanceof SQLiteException) {
            LogHelper.logError("Restore failed", e);
            LogHelper.logInfo("Count: " + recordCount + "/" + processedCount);
            // Database errors put the wipe_needed text before the original message inside the
            // general restore-error text.
            throw new CustomException(String.format(
                    context.getString(R.string.error_during_restore),
                    context.getString(R.string.wipe_needed) + " " + e.getMessage()));
        }
        else {
            // Any other exception falls through to here; its message is wrapped in the general
            // restore-error text.
            LogHelper.logError("Restore failed", e);
            LogHelper.logInfo("Count: " + recordCount + "/" + processedCount);
            throw new CustomException(String.format(
                    context.getString(R.string.error_during_restore),
                    e.getMessage()));
        }
    }

    /**
     * Reads the record's date attribute and compares it inclusively: with minimumDate 1000, a date
     * of "1000" passes and "999" does not. A missing, empty or non-numeric date returns false, so
     * callers skip that record.
     */
    protected boolean recordIsNewerThanDate(long minimumDate, XmlPullParser parser) {

        boolean isNewerThanMaximumAge = false;
        String dateString = parser.getAttributeValue("", "date");

        if (!Common.isNullOrEmpty(dateString)) {
            try {
                if (minimumDate <= Long.parseLong(dateString)) {
                    isNewerThanMaximumAge = true;
                }
            }
            catch (NumberFormatException e) {
                LogHelper.logDebug("Invalid date: " + dateString);
            }
        }

        return isNewerThanMaximumAge;
    }

    /**
     * Copies only the attributes whose column appears in columnList, the set of columns loaded
     * from the target provider, so attributes unknown to it are never inserted. Empty attributes
     * are left out and then count as missing.
     */
    protected void setContentValues(ContentValues contentValue, XmlPullParser parser, HashMap<String, Integer> columnList, String[] allColumnNames, String[] mandatoryColumnNames) {

        // Try to load data for all columns in the current row
        // If the attribute is present in the XML Row, set
        // the ContentValue
        for (String colName : allColumnNames) {

            if (columnList.containsKey(colName)) {

                String attributeValue = parser.getAttributeValue("", colName);
                if (!Common.isNullOrEmpty(attributeValue)) {
                    contentValue.put(colName, attributeValue);
                }
            }
        }

        // Ensure all mandatory fields are present, add them if missing
        for (String colName : mandatoryColumnNames) {

            // A mandatory column that is still absent gets a default. For example, a call element
            // with no duration attribute is stored with the default for duration, because the
            // calls processor passes every known column as mandatory.
            if (!contentValue.containsKey(colName)) {

                LogHelper.logWarn(String.format("Entering default value for column %s", colName));
                contentValue.put(colName, Common.getDefaultColumnValue(colName));
            }
        }
    }

    /**
     * Removes the restore started preference values
     * @param context Activity context
     */
    protected void trackRestoreEnd(Context context) {
        // Clears the started flag and sets the stored record count to -1, undoing what
        // trackRestoreStart and the per-record updates in loadXml wrote.
        PreferenceHelper.setBooleanPreference(
                context,
                "restore_started",
                false);

        PreferenceHelper.setIntPreference(
                context,
                "last_restore_record_count",
                -1);
    }

    /**
     * Adds restore started preference values.
     * @param context Activity context
     * @param options Restore options from UI
     * @param fullFileName Full path of the file being restored
     */
    protected void trackRestoreStart(Context context, RestoreOptions options, String fullFileName) {
        // Stores the file name and the chosen options so that the stored state describes exactly
        // which restore was running.
        PreferenceHelper.setStringPreference(
                context,
                "last_restore_filename",
                fullFileName);

        PreferenceHelper.setLongPreference(
                context,
                "last_restore_minimum_date",
                options.MinimumDate
        );

        PreferenceHelper.setBooleanPreference(
                context,
                "last_restore_check_duplicates",
                options.CheckDuplicates);

        PreferenceHelper.setBooleanPreference(
                context,
                "last_restore_calls_enabled",
                options.CallLogs);

        PreferenceHelper.setBooleanPreference(
                context,
                "last_restore_sms_enabled",
                options.Sms);

        PreferenceHelper.setBooleanPreference(
                context,
                "last_restore_mms_enabled",
                options.Mms);

        // The started flag is written last, after the file name and options it refers to are
        // already saved.
        PreferenceHelper.setBooleanPreference(
                context,
                "restore_started",
                true
        );
    }

}
