package com.mirazo.SMSBackupRestore.utilities.restore;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupRestoreOperationResult;
import com.mirazo.SMSBackupRestore.models.ContactNumbers;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreConstants;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.KXmlParser;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;
import com.mirazo.SMSBackupRestore.utilities.WakeLocker;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Restores call log records from a backup XML file into the call log provider. One shared instance
 * is used; cancel state lives in fields, so runs must not overlap.
 */
class CallsRestoreProcessor extends RestoreProcessor {

    // Keeps an instance of Calls restore processor
    private static CallsRestoreProcessor mInstance = new CallsRestoreProcessor();

    /**
     * Cleared at the start of every loadXml and checked once per parser event.
     */
    private boolean mCancelRestore;

    /**
     * Evaluated on each run. It picks between writing a "presentation" value and writing legacy
     * negative numbers.
     */
    private boolean mAdjustUnknownNumbersOnKitKat;

    /**
     * Cancel restore.
     */
    @Override
    public void cancelRestore() {
        // The loop stops before the next parser event. A record already being inserted still
        // completes. Resume preferences are then cleared as on normal completion.
        mCancelRestore = true;
    }

    /**
     * Gets the CallsRestoreProcessor singleton instance
     * 
     * @return CallsRestoreProcessor instance.
     */
    protected static CallsRestoreProcessor instance() {
        return mInstance;
    }

    /**
     * Streams the file and inserts one call log row per <call> element. The first skipRecords
     * elements only advance progress, which lets an interrupted restore resume.
     */
    @Override
    protected OperationResult loadXml(Context context, BackupFile fileInfo, RestoreOptions options,
            ProgressDialog operationProgressDialog, Handler updateHandler,
            ContactNumbers contactFilter, int maxRecords, int skipRecords) throws CustomException {

        OperationResult result = new OperationResult();
        int failedRecordCount = 0;
        int successfulRecordCount = 0;
        int numProcessedRecords = 0;
        int rowCount = 0;
        int totalCallCount = 0;

        // Restore progress is only tracked when no contact filter is given
        boolean updateBackupProgress = (contactFilter == null);

        // Without this reset, a cancel from an earlier run would stop this run at once.
        mCancelRestore = false;

        KXmlParser parser = new KXmlParser();
        parser.setDeferBinaryDataProcessing(true);

        InputStream is = null;
        String fullFileName = "";
        ContentResolver cr = context.getContentResolver();

        try {
            WakeLocker.acquireLock(context);

            fullFileName = fileInfo.getFullPath();
            LogHelper.logDebug("Starting Restore from: " + fullFileName);
            is = BackupFileHelper.Instance().createInputStream(context, fullFileName);

            result.getCallsResult().setEnabled(true);

            // The bar is given a maximum of 1 until the <calls> element supplies a real count.
            Common.resetProgressHandler(operationProgressDialog, updateHandler,
                    R.string.restoring_calls, 1);

            parser.setInput(is, null);
            int eventType = parser.getEventType();
            mAdjustUnknownNumbersOnKitKat = SdkHelper.hasKitKat();

            // Load the call log columns that are present in the content provider
            String[] allColumnNames = Common.getCallLogsColumnNames();
            // Only columns the device's provider reports are copied from the XML. Attributes for
            // other columns are dropped.
            HashMap<String, Integer> callsColumnList = Common.loadColumnList(context,
                    BackupRestoreConstants.CALL_LOGS_CONTENT_URI, allColumnNames);

            // Tracks that restore started
            if (updateBackupProgress) {
                // Saves the options and file name so an interrupted unfiltered restore can be
                // resumed. Filtered restores never record resume state.
                trackRestoreStart(context, options, fullFileName);
            }

            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (mCancelRestore) {
                    result.setCancelled(true);
                    break;
                }

                switch (eventType) {
                    case XmlPullParser.START_TAG:

                        String tagName = parser.getName();

                        if (tagName.equalsIgnoreCase("call")) {

                            // Counts every <call> element, including skipped, filtered and
                            // duplicate ones. This is the value saved for resume, so a run stopped
                            // after 120 elements resumes with skipRecords 120.
                            numProcessedRecords++;
                            boolean rowSuccessfullyProcessed = true;

                            // Ignore the records that were previously
                            // restored
                            if (numProcessedRecords <= skipRecords) {
                                // Skipped records still move the bar, so a resumed bar starts
                                // where the earlier run stopped.
                                operationProgressDialog.incrementProgressBy(1);
                                // Read the next value
                                break;
                            }
                            // Check if the record is from the conversation specified by user
                            if (contactFilter != null
                                    && !contactFilter.containsNumber(parser.getAttributeValue("",
                                            "number"))) {
                                // Records outside the filter do not move the bar. With a filter,
                                // the bar maximum is maxRecords rather than the file count.
                                break;
                            }

                            // Check if the Minimum Date was specified and the
                            // record is more recent than the minimum date
                            if (options.MinimumDate > 0
                                    && !recordIsNewerThanDate(options.MinimumDate, parser)) {
                                // When a minimum date is set, records with a missing or unparsable
                                // date are excluded too.
                                break;
                            }

                            // Counts records that pass the filters, whether inserted, duplicate or
                            // failed. It is used only for logging.
                            totalCallCount++;

                            ContentValues contentValueToSave = new ContentValues();
                            // allColumnNames is also passed as the mandatory list, so every known
                            // column ends up with a value, either from the XML or a default. The
                            // adjustment that follows runs before the duplicate lookup, so the
                            // lookup compares the rewritten number.
                            setContentValues(contentValueToSave, parser, callsColumnList,
                                    allColumnNames, allColumnNames);

                            // Before inserting, do any required processing on
                            // the values
                            adjustRecordBeforeInsert(parser, contentValueToSave);

                            // Check if Check Duplicates is enabled
                            if (options.CheckDuplicates) {

                                // Check if the record is a duplicate by trying
                                // to find if a record with same parameters
                                // exists.
                                long existingRecordId = getCallLogsRecordId(context,
                                        contentValueToSave);

                                // Check if the record is not a duplicate
                                if (existingRecordId < 0) {
                                    // Insert the record into the provider
                                    rowSuccessfullyProcessed = insertCallLogsRecord(context, cr,
                                            contentValueToSave);
                                }
                                else {
                                    LogHelper.logDebug("Ignoring duplicate record no: "
                                            + totalCallCount);
                                }
                            }
                            // Duplicate check disabled, hence allow all
                            // records to be inserted
                            else {
                                // Insert the record into the provider
                                rowSuccessfullyProcessed = insertCallLogsRecord(context, cr,
                                        contentValueToSave);
                            }

                            // A skipped duplicate leaves this true and counts as successful. Only
                            // a rejected voicemail counts as failed.
                            if (rowSuccessfullyProcessed) {
                                successfulRecordCount++;
                            }
                            else {
                                failedRecordCount++;
                            }

                            // Update the record count progress on Preference
                            // service if required
                            if (updateBackupProgress) {
                                // Written after every record so a crash loses at most the current
                                // record's position.
                                PreferenceHelper.setIntPreference(context,
                                        "last_restore_record_count",
                                        numProcessedRecords);
                            }

                            // Increment the dialog
                            operationProgressDialog.incrementProgressBy(1);

                        }
                        else if (tagName.equalsIgnoreCase("calls")) {

                            // The file's count covers all records, which would overstate a
                            // filtered restore.
                            if (contactFilter != null) {
                                LogHelper
                                        .logDebug("Restoring specified conversation, not loading count from file.");
                                Common.resetProgressHandler(operationProgressDialog, updateHandler,
                                        R.string.restoring_calls, maxRecords);
                            }
                            else {
                                LogHelper.logDebug("Trying to load record count in file...");
                                // Read the record count attribute
                                String recordCount = parser.getAttributeValue("", "count");

                                // If the count attribute is present
                                if (!TextUtils.isEmpty(recordCount)) {

                                    LogHelper.logDebug("Found count string: " + recordCount);
                                    try {

                                        // rowCount is also reported in error logs. It stays 0 if
                                        // the count is absent or unparsable.
                                        rowCount = Integer.parseInt(recordCount);
                                        // Reset the dialog
                                        Common.resetProgressHandler(operationProgressDialog,
                                                updateHandler, R.string.restoring_calls, rowCount);
                                    }
                                    catch (NumberFormatException nfe) {
                                        // Reset the dialog as unknown
                                        Common.resetProgressHandler(operationProgressDialog,
                                                updateHandler,
                                                R.string.restoring_unknown_number_of_records,
                                                UNKNOWN_RECORDS_COUNT);
                                    }
                                }
                                else {
                                    LogHelper.logDebug("Count not found.");
                                    Common.resetProgressHandler(operationProgressDialog,
                                            updateHandler,
                                            R.string.restoring_unknown_number_of_records,
                                            UNKNOWN_RECORDS_COUNT);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }

            // Clean any shared preferences values related to restore
            if (updateBackupProgress) {
                trackRestoreEnd(context);
            }

            // Clears the reference to active restore processor
            clearRestoreProcessor();

        }
        catch (Exception e) {
            // handleException always throws. On failure, trackRestoreEnd and clearRestoreProcessor
            // are skipped, so resume state survives and cancelOperation still reaches this
            // instance. The counts below are then never returned.
            handleException(e, context, fullFileName, rowCount, totalCallCount);
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
            }
            catch (IOException e) {
                LogHelper.logDebug("IOException ", e);
                // An exception thrown here replaces any exception already propagating from
                // handleException.
                throw new CustomException(String.format(
                        context.getString(R.string.error_during_restore), e.getMessage()));
            }
            finally {
                // Released on every path, including a failed close.
                WakeLocker.releaseLock();
            }
        }

        // Load file size
        long fileSize = BackupFileHelper.Instance().getFileSizeBytes(context, fullFileName);

        // Prepare result
        BackupRestoreOperationResult callsResult = result.getCallsResult();

        callsResult.setSuccessfulCount(successfulRecordCount);
        callsResult.setFailedCount(failedRecordCount);
        callsResult.setFileSizeBytes(fileSize);

        LogHelper.logDebug("Restore Finished for: " + totalCallCount + " records");

        return result;
    }

    /**
     * Reconciles how unknown callers are stored. On KitKat and later, an empty number plus a
     * "presentation" value is used. Earlier releases use negative pseudo-numbers.
     */
    private void adjustRecordBeforeInsert(KXmlParser parser, ContentValues contentValueToSave) {

        String callNumber = contentValueToSave
                .getAsString("number");

        // An empty number keeps an explicit non-default presentation. A missing or "1"
        // presentation becomes "3".
        if (mAdjustUnknownNumbersOnKitKat) {
            // Always set 'presentation' field on KitKat and later
            if (TextUtils.isEmpty(callNumber)) {

                String presentationValue = contentValueToSave
                        .getAsString("presentation");

                // Set the presentation when it is missing or set to default, but the original
                // number is empty
                if (TextUtils.isEmpty(presentationValue)
                        || presentationValue.equals(BackupRestoreConstants.CALL_PRESENTATION_ALLOWED)) {
                    contentValueToSave.put("presentation", BackupRestoreConstants.CALL_PRESENTATION_UNKNOWN);
                }
            }
            // or translate legacy 'unknown' numbers
            else if (BackupRestoreConstants.LEGACY_UNKNOWN_NUMBERS.contains(callNumber)) {

                // The legacy number is mapped in two steps. "-2" becomes 1, then "2". "-3" becomes
                // 0, then "4". Any other legacy value becomes 2, then "3".
                int presentation;

                // Private number
                if (callNumber.equals(BackupRestoreConstants.CALL_LEGACY_PRIVATE_NUMBER)) {
                    presentation = 1;
                }
                // Payphone
                else if (callNumber.equals(BackupRestoreConstants.CALL_LEGACY_PAYPHONE_NUMBER)) {
                    presentation = 0;
                }
                // Unknown
                else {
                    presentation = 2;
                }

                // Nullify the now mangled call number
                contentValueToSave.put("number", "");

                // Translate the legacy unknown number to presentation flag
                switch (presentation) {
                    case 0:
                        contentValueToSave.put("presentation", BackupRestoreConstants.CALL_PRESENTATION_PAYPHONE);
                        break;
                    case 1:
                        contentValueToSave.put("presentation", BackupRestoreConstants.CALL_PRESENTATION_RESTRICTED);
                        break;
                    default:
                        contentValueToSave.put("presentation", BackupRestoreConstants.CALL_PRESENTATION_UNKNOWN);
                        break;
                }
            }
        }
        // In Android versions below KitKat, translate unknown/missing numbers to legacy equivalent
        else {
            // Presentation is read from the XML attribute, not the content values. A missing value
            // is treated as "1", which falls to the default "-1", as does any value other than "2"
            // or "4".
            if (TextUtils.isEmpty(callNumber)) {
                // Need to handle mapping to legacy representation of anonymous and hidden calls
                String presentation = parser.getAttributeValue("",
                        "presentation");
                if (presentation == null) {
                    presentation = BackupRestoreConstants.CALL_PRESENTATION_ALLOWED;
                }

                switch (presentation) {
                    case BackupRestoreConstants.CALL_PRESENTATION_RESTRICTED:
                        callNumber = BackupRestoreConstants.CALL_LEGACY_PRIVATE_NUMBER;
                        break;
                    case BackupRestoreConstants.CALL_PRESENTATION_PAYPHONE:
                        callNumber = BackupRestoreConstants.CALL_LEGACY_PAYPHONE_NUMBER;
                        break;
                    case BackupRestoreConstants.CALL_PRESENTATION_UNKNOWN:
                    default:
                        callNumber = BackupRestoreConstants.CALL_LEGACY_UNKNOWN_NUMBER;
                        break;
                }
            }

            // Written even when unchanged, so "number" is always present before insert.
            contentValueToSave.put("number", callNumber);
        }
    }

    /**
     * Gets the id of the record in Calls Content Provider if the same fields are present. This is a check for duplicate
     * record.
     * 
     * @param context            Activity context
     * @param contentValueToSave Calls record
     * @return Id if a record was found; -1 if the record was not found.
     */
    private long getCallLogsRecordId(Context context, ContentValues contentValueToSave) {

        // A record is a duplicate when number, date and type all match. -1 means no match. When
        // several rows match, only the first row's id is returned.
        long existingId = -1;
        String number = contentValueToSave.getAsString("number");
        String date = contentValueToSave.getAsString("date");
        String type = contentValueToSave.getAsString("type");

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    BackupRestoreConstants.CALL_LOGS_CONTENT_URI,
                    new String[]{"_id"},
                    "number = ? AND date = ? AND type = ?", new String[]{number, date, type}, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                existingId = cursor.getLong(0);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return existingId;
    }

    /**
     * @param context  Activity context
     * @param cr       Content resolver
     * @param contact  Call record to add
     * @return True when successful; else False
     */
    private boolean insertCallLogsRecord(Context context, ContentResolver cr,
            ContentValues contact) {
        // Mutates the caller's ContentValues when raw_contact_id is removed for the retry. An
        // IllegalArgumentException with an empty or unrecognised message is rethrown and ends the
        // whole restore.
        try {
            cr.insert(BackupRestoreConstants.CALL_LOGS_CONTENT_URI, contact);
        }
        catch (IllegalArgumentException ex) {
            LogHelper.logError("Error inserting row", ex);

            String message = ex.getMessage();

            if (TextUtils.isEmpty(message)) {
                throw ex;
            }

            // Retry the insert without the raw_contact_id
            if (message.contains("raw_contact_id")) {
                LogHelper.logDebug("Removing raw_contact_id to avoid errors");
                contact.remove("raw_contact_id");
                return insertCallLogsRecord(context, cr, contact);

            }
            // Voicemail records are rejected by the provider
            else if (message.contains("voicemail")) {
                // Counted as a failed record. The restore continues.
                LogHelper.logDebug("Ignoring record as voicemails are not allowed.");
                return false;
            }
            else {
                throw ex;
            }
        }

        return true;
    }
}
