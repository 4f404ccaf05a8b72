/*
 * Restores SMS and, when enabled, MMS records from an XML backup into the platform message
 * providers, using one shared instance returned by instance(). loadXml holds a wake lock and
 * pull-parses the file. Each sms element goes through column mapping, type and date adjustment, an
 * optional duplicate query and insertRecord; processMmsRecords inserts an mms row and then reads
 * its nested part and addr children. Both paths take thread ids from getThreadIdForAddress, which
 * caches them, and after parsing updateConversationThreads touches each cached thread. Working
 * state lives in fields reset when loadXml starts, and cancelRestore stops the loops through a
 * shared flag.
 */
package com.mirazo.SMSBackupRestore.utilities.restore;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.BackupRestoreException;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.DefaultSmsAppException;
import com.mirazo.SMSBackupRestore.models.BackupContact;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupRestoreOperationResult;
import com.mirazo.SMSBackupRestore.models.ContactNumbers;
import com.mirazo.SMSBackupRestore.models.ConversationProcessor;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupRestoreConstants;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.ContactsHelper;
import com.mirazo.SMSBackupRestore.utilities.KXmlParser;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.Manufacturers;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.SmsCompat;
import com.mirazo.SMSBackupRestore.utilities.WakeLocker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.iharder.Base64;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class TextsRestoreProcessor extends RestoreProcessor {
    /**
     * Matches any character other than a digit, parenthesis, plus, hyphen or space. When one is
     * found, getFixedNumber leaves the address untouched, so text sender names and ~-joined group
     * addresses are not stripped.
     */
    private final static Pattern sNumberPattern = Pattern
            .compile("[^0-9()+\\- ]");
    /**
     * Maps an address to its provider thread id, or to -1 when the lookup raised
     * IllegalArgumentException. Non-draft SMS use the getFixedNumber form and MMS use the address
     * from the XML. The map also lists the threads that updateConversationThreads touches, and it
     * is cleared there.
     */
    private HashMap<String, Long> mConversationThreads;
    /**
     * Set from a preference in updateTimeZone; when true, inbox dates are shifted by the device
     * zone offset before insert.
     */
    private boolean mAdjustTimeZone;
    /**
     * True when the SMS provider has a sort_index column; insertRecord then writes the message
     * date into it after each insert.
     */
    private boolean mAdjustMotorolaSortIndex;
    /**
     * Set only when Build.MANUFACTURER matches Manufacturers.Sony, and then true only if the SMS
     * provider has a sequence_time column. It drives the sequence_time writes and the extra pass
     * in updateConversationThreadsForSony.
     */
    private boolean mSetSonySequenceTime;
    private TimeZone mCurrentTimeZone;
    /**
     * Raised by insertRecord or insertMmsRecord whenever a draft is inserted, and copied into the
     * messages result at the end of loadXml.
     */
    private boolean mDraftsRestored;
    /**
     * Written by cancelRestore and polled by the parse loop and both thread-update loops. loadXml
     * clears it on entry, so a cancel issued before a restore starts has no effect on it.
     */
    private boolean mCancelRestore;
    /**
     * Cache of address to contact id for inbox messages, holding -1 for numbers with no contact,
     * so each distinct number costs at most one contacts lookup per restore.
     */
    private HashMap<String, Long> mPersons;
    /**
     * Becomes true once an MMS insert fails with IllegalArgumentException and the retry without
     * the deleted, sync_state and need_download columns succeeds. From then on those columns are
     * dropped up front for every later MMS insert, and nothing in this class resets it.
     */
    private boolean mRemoveColumnsBeforeInsertingMms = false;

    /**
     * These part and MMS column fields are filled by performActionsBeforeRestore from the
     * providers' own columns, and only when the enable_mms_backup preference is on. Each list maps
     * column names to indexes, each name array is that list's key set, and the mandatory arrays go
     * to setContentValues.
     */
    private String[] mMandatoryPartColumnNames;
    private HashMap<String, Integer> mPartColumnList;
    private String[] mPartColumnNames;
    private String[] mMandatoryMmsColumnNames;
    private HashMap<String, Integer> mMmsColumnList;
    private String[] mMmsColumnNames;

    /**
     * Created eagerly; since all restore state is held in this object's fields, it serves one
     * restore at a time.
     */
    private static TextsRestoreProcessor mInstance = new TextsRestoreProcessor();

    @Override
    public void cancelRestore() {
        mCancelRestore = true;
    }

    protected static TextsRestoreProcessor instance() {
        return mInstance;
    }

    @Override
    protected OperationResult loadXml(Context context,
                                      BackupFile backupFile,
                                      RestoreOptions restoreOptions,
                                      ProgressDialog progressDialog,
                                      Handler progressHandler,
                                      ContactNumbers contactNumbers,
                                      int messageCount,
                                      int recordsToSkip) throws CustomException {
        OperationResult result = new OperationResult();
        // A full restore is the only kind tracked, so only it runs the alternate-processing
        // pre-pass and saves last_restore_record_count for a later resume.
        boolean fullRestore = contactNumbers == null;
        mCancelRestore = false;

        int countInFile = 0;
        int statisticsTotalPerRestore = 0;
        InputStream fin = null;
        String fullFileName = "";

        KXmlParser parser = new KXmlParser();
        // Lets insertPart pull a part's data attribute later through
        // readAndAppendBinaryDataToStream.
        parser.setDeferBinaryDataProcessing(true);

        ContentResolver contentResolver = context
                .getContentResolver();

        int failedCount = 0;
        int successfulCount = 0;
        final String smsElementName = "sms";
        final String mmsElementName = "mms";
        final String smsRoot = "smses";
        final String numberAttributeName = "address";
        // Default SMS column names and mandatory columns passed to setContentValues alongside the
        // provider's own column list below.
        String[] defaultContentValueList = Common.getSmsColumnNames();
        String[] defaultMandatoryColumnNames = Common.getSmsMandatoryColumnNames();
        try {
            // acquire a wake lock
            WakeLocker.acquireLock(context);

            fullFileName = backupFile.getFullPath();
            LogHelper.logDebug("Starting Restore from: " + fullFileName);
            // The stream comes from BackupFileHelper by path, so the same file can be opened again
            // after the pre-pass.
            fin = BackupFileHelper.Instance()
                    .createInputStream(context, fullFileName);

            // Initialize the progress and start restoring
            result.getMessagesResult().setEnabled(true);
            // Progress starts with a maximum of 1 and is reset once the smses root element or the
            // pre-pass supplies a real count.
            Common.resetProgressHandler(progressDialog, progressHandler,
                    R.string.restoring_messages, 1);
            parser.setInput(fin, null);
            int eventType = parser.getEventType();
            int recordCount = 0;
            // Columns actually present in the SMS provider; setContentValues uses them and
            // performActionsBeforeRestore checks them for sort_index and sequence_time.
            HashMap<String, Integer> columnList = Common.loadColumnList(
                    context, BackupRestoreConstants.SMS_CONTENT_URI,
                    Common.getSmsMandatoryColumnNames());
            mPersons = new HashMap<String, Long>();
            // Must run before the loop: it creates mConversationThreads, decides the vendor column
            // tweaks and loads the MMS column lists, all of which the insert methods use.
            performActionsBeforeRestore(context, columnList);
            boolean trackRestore = fullRestore;
            if (trackRestore) {
                trackRestoreStart(context, restoreOptions, fullFileName);
                // The pre-pass reads the stream to its end to resolve thread ids up front. When it
                // ran, the stream is reopened and the parser reset, so the main loop starts at the
                // beginning again with a maximum of 10000 until smses resets it.
                if (processParserBeforeRestore(context, parser, progressDialog, progressHandler,
                        restoreOptions.MinimumDate)) {
                    // Reset the parser before reading everything
                    fin.close();
                    fin = BackupFileHelper.Instance()
                            .createInputStream(context, fullFileName);
                    parser.setInput(fin, null);
                    eventType = parser.getEventType();
                    Common.resetProgressHandler(progressDialog, progressHandler,
                            R.string.restoring_messages, 10000);
                    progressDialog.setProgress(0);
                }
            }
            // now start processing the records
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Give user chance to cancel
                if (mCancelRestore) {
                    result.setCancelled(true);
                    break;
                }
                // Only start tags are handled; every other event just advances the parser at the
                // bottom of the loop.
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String name = parser.getName();

                        if (name.equalsIgnoreCase(smsElementName)) {
                            // Counted before the skip check, so the count tracks position in the
                            // file. A resume with recordsToSkip = 500 passes over the first 500
                            // records and starts inserting at the 501st. mms elements count only
                            // when restoreOptions.Mms is on.
                            recordCount++;
                            if (recordCount <= recordsToSkip) {
                                progressDialog.incrementProgressBy(1);
                                break;
                            }

                            String addr = parser.getAttributeValue("",
                                    numberAttributeName);
                            // If contactNumbers is null then it is asking to
                            // restore all of them. Otherwise check if the
                            // conversation is to be restored
                            if (contactNumbers == null || contactNumbers.containsNumber(addr)) {
                                // Only process records newer than the
                                // minimum date
                                boolean processRecord = restoreOptions.MinimumDate <= 0 ||
                                        recordIsNewerThanDate(restoreOptions.MinimumDate, parser);

                                // A record outside the contact filter or older than MinimumDate is
                                // neither counted in the statistics nor shown on the progress bar.
                                if (processRecord) {
                                    // Counts records attempted, duplicates included; this is the
                                    // number handleException and the final log receive.
                                    statisticsTotalPerRestore++;
                                    ContentValues contentValueToSave = new ContentValues();
                                    setContentValues(contentValueToSave, parser,
                                            columnList, defaultContentValueList,
                                            defaultMandatoryColumnNames);
                                    // Runs before the duplicate query, so the lookup compares
                                    // against the rewritten type and shifted date that would be
                                    // stored.
                                    adjustRecordBeforeInsert(contentValueToSave);

                                    boolean rowSuccessfullyProcessed;
                                    // With CheckDuplicates, a row matching address, date and
                                    // protocol counts as a success without being inserted; without
                                    // it, every record is inserted.
                                    if (restoreOptions.CheckDuplicates) {
                                        long existingItemId = getRecordId(
                                                context, contentValueToSave);
                                        if (existingItemId < 0L) {
                                            rowSuccessfullyProcessed = insertRecord(
                                                    context, contentResolver,
                                                    contentValueToSave, true);
                                        } else {
                                            rowSuccessfullyProcessed = true;
                                            LogHelper
                                                    .logDebug("Ignoring duplicate record no: "
                                                            + statisticsTotalPerRestore);
                                        }
                                    } else {
                                        rowSuccessfullyProcessed = insertRecord(
                                                context, contentResolver,
                                                contentValueToSave, false);
                                    }

                                    if (rowSuccessfullyProcessed) {
                                        successfulCount += 1;
                                    } else {
                                        failedCount += 1;
                                    }
                                    // Saving recordCount after each handled record lets an
                                    // interrupted full restore resume from here. The value is the
                                    // position in the file, not the number inserted.
                                    if (trackRestore) {
                                        PreferenceHelper.setIntPreference(context,
                                                "last_restore_record_count",
                                                recordCount);
                                    }
                                    progressDialog.incrementProgressBy(1);
                                }
                            }
                        } else if (restoreOptions.Mms
                                && name.equalsIgnoreCase(mmsElementName)) {
                            recordCount++;
                            if (recordCount <= recordsToSkip) {
                                progressDialog.incrementProgressBy(1);
                                break;
                            }

                            String addr = parser.getAttributeValue("",
                                    numberAttributeName);
                            // If contactNumbers is null then it is asking to
                            // restore all of them. Otherwise check if the
                            // conversation is to be restored
                            if (contactNumbers == null
                                    || contactNumbers.containsNumber(addr)) {
                                // Only process records newer than the
                                // minimum date
                                if (restoreOptions.MinimumDate <= 0
                                        || recordIsNewerThanDate(
                                        restoreOptions.MinimumDate,
                                        parser)) {
                                    statisticsTotalPerRestore += 1;
                                    // processMmsRecords also reads the element's nested part and
                                    // addr children, so when it returns normally the parser sits
                                    // on the closing mms tag.
                                    boolean insertSuccessfull = processMmsRecords(
                                            context, contentResolver, parser,
                                            restoreOptions.CheckDuplicates,
                                            progressDialog);

                                    if (insertSuccessfull) {
                                        successfulCount += 1;
                                    } else {
                                        failedCount += 1;
                                    }
                                    if (trackRestore) {
                                        PreferenceHelper.setIntPreference(context,
                                                "last_restore_record_count",
                                                recordCount);
                                    }
                                    progressDialog.incrementProgressBy(1);
                                }
                            }
                        } else if (name.equalsIgnoreCase(smsRoot)) {
                            // A partial restore ignores the file's count, which covers the whole
                            // file, and uses the caller's messageCount instead.
                            if (contactNumbers != null) {
                                LogHelper.logDebug("Restoring specified conversation, not loading count from file.");
                                Common.resetProgressHandler(progressDialog,
                                        progressHandler,
                                        R.string.restoring_messages,
                                        messageCount);
                            } else {
                                LogHelper.logDebug("Trying to load record count in file...");
                                // The progress maximum is count plus the optional calls attribute,
                                // so count="120" calls="30" gives 150. A calls value that is not a
                                // number is logged and count alone is used. A missing or
                                // non-numeric count switches to the unknown-count display.
                                String countString = parser.getAttributeValue("",
                                        "count");
                                if (!TextUtils.isEmpty(countString)) {
                                    LogHelper.logDebug("Found count string: "
                                            + countString);

                                    try {
                                        countInFile = Integer
                                                .parseInt(countString);

                                        try {
                                            countString = parser.getAttributeValue(
                                                    "",
                                                    "calls");
                                            if (!TextUtils.isEmpty(countString)) {
                                                LogHelper.logDebug("Found calls count string: "
                                                        + countString);

                                                try {
                                                    int callsCount = Integer
                                                            .parseInt(countString);
                                                    countInFile += callsCount;
                                                } catch (NumberFormatException countException) {
                                                    LogHelper
                                                            .logDebug("Could not parse calls count to an integer: "
                                                                    + countString);
                                                }
                                            }

                                            Common.resetProgressHandler(
                                                    progressDialog,
                                                    progressHandler,
                                                    R.string.restoring_messages,
                                                    countInFile);
                                        } catch (NumberFormatException parseException) {
                                            Common.resetProgressHandler(
                                                    progressDialog,
                                                    progressHandler,
                                                    R.string.restoring_unknown_number_of_records,
                                                    UNKNOWN_RECORDS_COUNT);
                                        }
                                    } catch (NumberFormatException parseException) {
                                        Common.resetProgressHandler(
                                                progressDialog,
                                                progressHandler,
                                                R.string.restoring_unknown_number_of_records,
                                                UNKNOWN_RECORDS_COUNT);
                                    }
                                } else {
                                    LogHelper.logDebug("Count not found.");
                                    Common.resetProgressHandler(
                                            progressDialog,
                                            progressHandler,
                                            R.string.restoring_unknown_number_of_records,
                                            UNKNOWN_RECORDS_COUNT);
                                }
                            }
                        }

                        break;
                    }
                }

                // After processMmsRecords this steps off the closing mms tag onto the next event.
                eventType = parser.next();
            }

            // Runs after a cancel too, because a cancel only breaks out of the loop.
            if (trackRestore) {
                trackRestoreEnd(context);
            }

            // Thread updating and the change notification run only for a restore that was not
            // cancelled.
            if (!result.isCancelled()) {
                updateConversationThreads(contentResolver, context,
                        progressDialog, progressHandler, result);

                contentResolver.notifyChange(
                        BackupRestoreConstants.SMS_CONTENT_URI, null);
            }
            clearRestoreProcessor();
        } catch (Exception exception) {
            // Failures from setup, parsing and the insert helpers, including
            // BackupRestoreException and DefaultSmsAppException, end up here. The result filling
            // after the try runs only if handleException returns.
            handleException(exception, context, fullFileName,
                    countInFile, statisticsTotalPerRestore);
        } finally {
            // A close failure becomes a CustomException; the nested finally still releases the
            // wake lock before it propagates.
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ioe) {
                    LogHelper.logDebug("IOException ", ioe);
                    throw new CustomException(String.format(context.getString(R.string.error_during_restore), ioe.getMessage()));
                } finally {
                    WakeLocker.releaseLock();
                }
            } else {
                WakeLocker.releaseLock();
            }
        }

        // The result is filled after the stream is closed, using counters that keep whatever they
        // reached before any handled exception.
        long fileSizeBytes = BackupFileHelper.Instance()
                .getFileSizeBytes(context, fullFileName);
        BackupRestoreOperationResult messagesResult = result.getMessagesResult();
        messagesResult.setDraftsRestored(mDraftsRestored);
        messagesResult.setSuccessfulCount(successfulCount);
        messagesResult.setFailedCount(failedCount);
        messagesResult.setFileSizeBytes(fileSizeBytes);
        LogHelper.logDebug("Restore Finished for: " + statisticsTotalPerRestore
                + " records");
        return result;
    }

    /**
     * Applies to the MMS msg_box column the same outbox, queued and failed to sent rewrite and the
     * same inbox time-zone shift as adjustRecordBeforeInsert. It then shortens the date in place
     * before the duplicate check and insert.
     */
    private void adjustMmsRecordBeforeInsert(Context context, ContentValues contentValueToSave) {
        // Outbox, failed and queued messages are restored as sent
        String type = contentValueToSave.getAsString("msg_box");
        if (type.equalsIgnoreCase(BackupRestoreConstants.MESSAGE_TYPE_OUTBOX)
                || type.equalsIgnoreCase(BackupRestoreConstants.MESSAGE_TYPE_QUEUED)
                || type.equalsIgnoreCase(BackupRestoreConstants.MESSAGE_TYPE_FAILED)) {
            LogHelper.logDebug("Changing Type from: " + type + " to Sent");
            contentValueToSave.put("msg_box", BackupRestoreConstants.MESSAGE_TYPE_SENT);
        } else if (type.equalsIgnoreCase(BackupRestoreConstants.MESSAGE_TYPE_INBOX) && mAdjustTimeZone) {
            // Example: an inbox date of 10,000,000 with the default zone at UTC+2 (offset
            // 7,200,000) is stored as 2,800,000.
            long dateSent = contentValueToSave.getAsLong("date");
            contentValueToSave.put("date",
                    dateSent - mCurrentTimeZone.getOffset(dateSent));
        }

        // sequence_time is copied before the date is cut below, so it keeps the full value;
        // insertMmsRecord later overwrites it through updateSonySequenceTime.
        if (mSetSonySequenceTime) {
            contentValueToSave.put("sequence_time",
                    contentValueToSave.getAsLong("date"));
        }
        // Keep only the first 10 digits of the mms date
        String date = contentValueToSave.getAsString("date");
        // Cutting a 13-digit millisecond value such as 9876543210123 to 9876543210 equals dividing
        // by 1000. Values of 10 or fewer characters are kept as they are.
        if (date != null) {
            if (date.length() > 10) {
                contentValueToSave.put("date", date.substring(0, 10));
            }
        }
    }

    /**
     * Rewrites the SMS type and, for inbox rows when mAdjustTimeZone is set, the date, changing
     * contentValueToSave in place before the duplicate check and insert.
     */
    private void adjustRecordBeforeInsert(ContentValues contentValueToSave) {
        // Outbox, failed and queued messages are restored as sent
        String type = contentValueToSave.getAsString("type");
        if (type.equalsIgnoreCase(BackupRestoreConstants.MESSAGE_TYPE_OUTBOX)
                || type.equalsIgnoreCase(BackupRestoreConstants.MESSAGE_TYPE_QUEUED)
                || type.equalsIgnoreCase(BackupRestoreConstants.MESSAGE_TYPE_FAILED)) {
            LogHelper.logDebug("Changing Type from: " + type + " to Sent");
            contentValueToSave.put("type", BackupRestoreConstants.MESSAGE_TYPE_SENT);
        } else if (type.equalsIgnoreCase(BackupRestoreConstants.MESSAGE_TYPE_INBOX) && mAdjustTimeZone) {
            long dateSent = contentValueToSave.getAsLong("date");
            contentValueToSave.put("date",
                    dateSent - mCurrentTimeZone.getOffset(dateSent));
        }

        // Uses the possibly shifted date; SMS dates stay in full and are never cut, unlike MMS
        // dates.
        if (mSetSonySequenceTime) {
            contentValueToSave.put("sequence_time",
                    contentValueToSave.getAsLong("date"));
        }
    }

    /**
     * Removes hyphens, spaces and parentheses, so "+1 (555) 010-2000" becomes "+15550102000";
     * digits and plus signs stay.
     */
    private String cleanPhoneNumber(String number) {
        return number.replaceAll("[\\- ()]", "");
    }

    /**
     * Cleans a number only when it consists solely of digits, parentheses, plus, hyphen and space.
     * "(555) 010" becomes "555010", while an address containing a letter or ~, such as "a~b", is
     * returned unchanged because sNumberPattern finds a match.
     */
    private String getFixedNumber(String number) {
        Matcher m = sNumberPattern.matcher(number);
        if (m.find()) {
            return number;
        }
        return cleanPhoneNumber(number);
    }

    /**
     * Looks for an MMS row with the same m_id, date and tr_id and returns its _id, or -1. A null
     * m_id or tr_id is matched with IS NULL instead of a placeholder, so the argument list holds
     * only the non-null values, in clause order. The date compared is the value already cut by
     * adjustMmsRecordBeforeInsert.
     */
    private long getMmsRecordId(Context context, ContentValues contentValueToSave) {
        Cursor cursor = null;
        String date = contentValueToSave.getAsString("date");
        String transactionId = contentValueToSave.getAsString("tr_id");
        String messageId = contentValueToSave.getAsString("m_id");

        try {
            List<String> selectionArguments = new ArrayList<>();
            if (messageId != null) {
                selectionArguments.add(messageId);
            }
            selectionArguments.add(date);
            if (transactionId != null) {
                selectionArguments.add(transactionId);
            }
            // An empty array only supplies the element type; toArray allocates one of the needed
            // size.
            String selectionArgs[] = new String[]{};

            cursor = context.getContentResolver().query(
                    BackupRestoreConstants.MMS_CONTENT_URI,
                    new String[]{"_id"},
                    "m_id" + (messageId == null ? " IS NULL " : " = ?") + " AND date"
                            + " = ? AND " + "tr_id" + (transactionId == null ? " IS NULL " : " = ?"),
                    selectionArguments.toArray(selectionArgs), null);

            if (cursor != null && cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Returns a contact id for an inbox number. Numbers without a contact are remembered as -1, so
     * repeated numbers skip the contacts query.
     */
    private Long getPersonId(Context context, String number) {
        if (!mPersons.containsKey(number)) {
            BackupContact contact = ContactsHelper.getContactForNumber(context, number, true);
            if (contact == null) {
                mPersons.put(number, (long) -1);
            } else {
                // contact.getId() must be a numeric string here, or Long.parseLong throws
                // NumberFormatException.
                mPersons.put(number, Long.parseLong(contact.getId()));
            }
        }

        return mPersons.get(number);
    }

    /**
     * Finds an SMS row by address, date and protocol and returns its _id, or -1. The address
     * matches either as written in the backup or with hyphens, spaces and parentheses removed.
     */
    private long getRecordId(Context context, ContentValues contentValueToSave) {
        Cursor cursor = null;
        String protocol = null;
        String origNumber = contentValueToSave.getAsString("address");
        String date = contentValueToSave.getAsString("date");
        protocol = contentValueToSave.getAsString("protocol");

        // A missing protocol counts as the default value. For the default, the clause also accepts
        // NULL, so a backup without protocol matches rows stored with NULL or with the default.
        if (TextUtils.isEmpty(protocol)) {
            protocol = BackupRestoreConstants.PROTOCOL_DEFAULT_VALUE;
        }

        // Example: "(555) 010" is searched as both "(555) 010" and "555010", covering rows stored
        // with or without getFixedNumber cleaning.
        String newNumber = cleanPhoneNumber(origNumber);

        try {
            cursor = context.getContentResolver().query(
                    BackupRestoreConstants.SMS_CONTENT_URI,
                    new String[]{"_id"},
                    "(address = ? OR address = ?) AND date = ? AND (protocol = ? "
                            + (protocol.equals(BackupRestoreConstants.PROTOCOL_DEFAULT_VALUE) ? " OR protocol IS NULL "
                            : "") + ")",
                    new String[]{origNumber, newNumber, date, protocol},
                    null);

            if (cursor != null && cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Returns the provider thread id for an address, querying the threads URI only the first time
     * the address is seen. A ~-separated address is sent as one recipient parameter per non-empty
     * part, so "a~b" gives recipient=a and recipient=b, and all recipients are looked up together.
     */
    private Long getThreadIdForAddress(Context context, String address) throws CustomException {
        long threadId;

        if (!mConversationThreads.containsKey(address)) {
            LogHelper.logDebug("Trying to retrieve threadId for address ");
            Cursor cursor = null;

            try {
                Uri.Builder uriBuilder = BackupRestoreConstants.THREADS_CONTENT_URI.buildUpon();
                if (address.contains("~")) {
                    for (String recipient : address.split("~")) {
                        if (!TextUtils.isEmpty(recipient)) {
                            uriBuilder.appendQueryParameter("recipient", recipient);
                        }
                    }
                } else {
                    uriBuilder.appendQueryParameter("recipient", address);
                }
                Uri results = uriBuilder.build();
                try {
                    cursor = context.getContentResolver()
                            .query(results, new String[]{"_id"}, null, null, null);
                } catch (SQLiteException e) {
                    String message = e.getMessage();
                    if (TextUtils.isEmpty(message) || !message.contains("syntax error")) {
                        throw e;
                    }

                    LogHelper.logError("Couldn't load address, trying escaping the address",e);
                    uriBuilder = BackupRestoreConstants.THREADS_CONTENT_URI.buildUpon();
                    uriBuilder.appendQueryParameter("recipient", address.replace("'", "''"));
                    results = uriBuilder.build();
                    cursor = context.getContentResolver()
                            .query(results, new String[]{"_id"}, null, null, null);
                }
                // Only ids that were found are cached here; a missing row ends the restore with an
                // exception instead.
                if (cursor != null && cursor.moveToFirst()) {
                    threadId = cursor.getLong(0);
                    mConversationThreads.put(address, threadId);
                    LogHelper.logDebug("Found ThreadId: " + threadId + " for address");
                } else {
                    LogHelper.logDebug("Could not get a Conversation ThreadId for address ");
                    // The first miss turns alternate_thread_processing on, flags a restart and
                    // throws a BackupRestoreException built with false. Once alternate processing
                    // is already on, a miss throws one built with true. With the preference on,
                    // the next full restore runs processParserBeforeRestore and skips
                    // updateConversationThreads.
                    boolean useAlternateProcessing = PreferenceHelper.getBooleanPreference(context, "alternate_thread_processing");
                    if (!useAlternateProcessing) {
                        PreferenceHelper.setBooleanPreference(context, "alternate_thread_processing", true);
                        PreferenceHelper.setBooleanPreference(context, "restart_required", true);
                        LogHelper.logDebug("Enabling alternate restore, phone needs restart to proceed...");
                        throw new BackupRestoreException(context.getString(R.string.restore_failed_restart_resume), false);
                    } else {
                        throw new BackupRestoreException(context.getString(R.string.restore_failed_restart), true);
                    }
                }
            } catch (IllegalArgumentException e) {
                LogHelper.logDebug("Could not get a Conversation ThreadId for address, returning -1", e);
                threadId = -1;
                mConversationThreads.put(address, threadId);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            threadId = mConversationThreads.get(address);
        }
        return threadId;
    }

    private boolean insertAddr(ContentResolver contentResolver,
                               XmlPullParser parser, String messageId) throws IOException, CustomException {
        ContentValues contentValueToSave = new ContentValues();

        contentValueToSave.put("address",
                parser.getAttributeValue("", "address"));
        contentValueToSave.put("type", parser.getAttributeValue("", "type"));
        contentValueToSave
                .put("charset", parser.getAttributeValue("", "charset"));
        contentValueToSave.put("msg_id", messageId);

        Uri messageUri = Uri.parse("content://mms/" + messageId + "/addr");
        contentResolver.insert(messageUri, contentValueToSave);

        return true;
    }

    /**
     * Inserts the MMS row itself and returns its new id as a string. It returns null when the
     * provider throws NullPointerException, which processMmsRecords counts as a failure.
     */
    private String insertMmsRecord(Context context, ContentResolver contentResolver,
                                   ContentValues contentValueToSave) throws CustomException {
        Uri messageUri;
        String addr = contentValueToSave.getAsString("address");

        if (contentValueToSave.getAsString("msg_box").equalsIgnoreCase(BackupRestoreConstants.MESSAGE_TYPE_DRAFT)) {
            contentValueToSave.put("address", "");
            mDraftsRestored = true;
        }

        // The thread id comes from the address read before the draft branch blanked it.
        contentValueToSave.put("thread_id",
                getThreadIdForAddress(context, addr));

        // performActionsBeforeRestore appended address to the MMS column list so it is read from
        // the XML for the thread lookup. It is removed before the row goes to the MMS provider.
        contentValueToSave.remove("address");
        if (mRemoveColumnsBeforeInsertingMms) {
            contentValueToSave.remove("deleted");
            contentValueToSave.remove("sync_state");
            contentValueToSave.remove("need_download");
        }
        try {
            messageUri = contentResolver.insert(
                    BackupRestoreConstants.MMS_CONTENT_URI, contentValueToSave);
        } catch (NullPointerException npException) {
            LogHelper.logError("Could not insert message due to invalid data", npException);
            LogHelper.logDebug("Content values: " + contentValueToSave);
            return null;
        } catch (IllegalArgumentException argumentException) {
            LogHelper.logError("Could not insert message due to invalid data", argumentException);
            LogHelper.logDebug("Content values: " + contentValueToSave);
            LogHelper.logDebug("Removing columns and trying again...");
            contentValueToSave.remove("deleted");
            contentValueToSave.remove("sync_state");
            contentValueToSave.remove("need_download");
            messageUri = contentResolver.insert(
                    BackupRestoreConstants.MMS_CONTENT_URI, contentValueToSave);
            mRemoveColumnsBeforeInsertingMms = true;
        }

        if (messageUri == null) {
            LogHelper.logInfo("Insert Message failed for an address the messageUri was null");
            throw new BackupRestoreException(context.getString(R.string.restore_failed_restart), true);
        }

        // A last path segment of "0" is taken as a write the provider refused.
        // processNonDefaultSmsApp throws only when this app is not the default SMS app; otherwise
        // processing goes on with id "0".
        String messageId = messageUri.getLastPathSegment().trim();
        if (messageId.equals("0")) {
            LogHelper.logError("Failed to insert message, got messageUri " + messageUri + ". Asking user to reset as default SMS app.");
            processNonDefaultSmsApp(context);
        }

        // date here is the 10-digit value left by adjustMmsRecordBeforeInsert;
        // updateSonySequenceTime appends three zeros to it.
        if (mSetSonySequenceTime) {
            updateSonySequenceTime(contentResolver, messageUri,
                    contentValueToSave.getAsString("date"));
        }

        return messageId;
    }

    private boolean insertPart(Context context, ContentResolver contentResolver,
                               KXmlParser parser, String messageId) throws IOException, CustomException {
        ContentValues contentValueToSave = new ContentValues();

        setContentValues(contentValueToSave, parser, mPartColumnList,
                mPartColumnNames, mMandatoryPartColumnNames);

        Uri messageUri = Uri.parse("content://mms/" + messageId + "/part");
        Uri partId = contentResolver.insert(messageUri, contentValueToSave);

        String data = parser.getAttributeValue("", "data");
        if (data != null) {
            OutputStream outputStream = null;
            try {
                // A FileNotFoundException whose message mentions an app op triggers the default
                // SMS app check. If this app is the default, nothing is thrown and the part fails
                // through the null stream below; other FileNotFoundExceptions propagate.
                outputStream = contentResolver.openOutputStream(partId);
            } catch (FileNotFoundException e) {
                LogHelper.logError("Could not open outputStream", e);
                String message = e.getMessage();
                if (!TextUtils.isEmpty(message) && message.contains("App op")) {
                    LogHelper.logError("App is not set as default SMS App");
                    processNonDefaultSmsApp(context);
                } else {
                    throw e;
                }
            }
            if (outputStream != null) {
                Base64.OutputStream encodedOutputStream = null;
                try {
                    // Option 0 is the library's decode mode, so the Base64 text pulled from the
                    // parser is decoded as it is written through to the part stream.
                    encodedOutputStream = new Base64.OutputStream(outputStream,
                            0);
                    parser.readAndAppendBinaryDataToStream(encodedOutputStream);
                    return true;
                } catch (Exception e) {
                    LogHelper.logError("Could not decode or insert part", e);
                } finally {
                    // Closing the Base64 stream first lets it flush any bytes it still holds
                    // before the underlying part stream is closed.
                    if (encodedOutputStream != null) {
                        encodedOutputStream.close();
                    }
                    outputStream.close();
                }
            } else {
                LogHelper.logError("Could not insert part, outputStream was null");
            }
            return false;
        }
        return true;
    }

    /**
     * Inserts one SMS row: drafts lose address and protocol, other rows get a cleaned number,
     * every row gets a thread id and inbox rows get a person id. Returns false only for a
     * NullPointerException from the provider; a null Uri or an IllegalStateException aborts the
     * restore with BackupRestoreException.
     */
    private boolean insertRecord(Context context, ContentResolver contentResolver,
                                 ContentValues contentValueToSave, boolean insertImmediately) throws CustomException {
        String type = contentValueToSave.getAsString("type");
        String addr = contentValueToSave.getAsString("address");

        if (type.equalsIgnoreCase(BackupRestoreConstants.MESSAGE_TYPE_DRAFT)) {
            contentValueToSave.put("address", "");
            contentValueToSave.put("protocol", "");
            mDraftsRestored = true;
        } else {

            // The cleaned form is both stored and used for the thread lookup, so "(555) 010" and
            // "555010" share one cache entry.
            addr = getFixedNumber(addr);
            if (!contentValueToSave.getAsString("address").equalsIgnoreCase(
                    addr)) {
                contentValueToSave.put("address", addr);
            }
        }

        // For a draft, addr still holds the backup's address, so the draft joins that
        // conversation's thread although its address column is empty.
        contentValueToSave.put("thread_id",
                getThreadIdForAddress(context, addr));
        if (type.equalsIgnoreCase(BackupRestoreConstants.MESSAGE_TYPE_INBOX)) {
            contentValueToSave.put("person", getPersonId(context, addr));
        }

        Uri messageUri;
        try {
            messageUri = contentResolver.insert(
                    BackupRestoreConstants.SMS_CONTENT_URI, contentValueToSave);
        } catch (NullPointerException npException) {
            LogHelper.logError("Could not insert message due to invalid data", npException);
            return false;
        } catch (IllegalStateException ex) {
            LogHelper.logError("Could not insert message", ex);
            throw new BackupRestoreException(context.getString(R.string.restore_failed_restart), true);
        }

        if (messageUri == null) {
            LogHelper.logInfo("Insert Message failed for an address, the messageUri was null");
            throw new BackupRestoreException(context.getString(R.string.restore_failed_restart), true);
        }

        if (messageUri.getLastPathSegment().equals("0")) {
            LogHelper.logError("Failed to insert message, got messageUri " + messageUri + ". Asking user to reset as default SMS app.");
            processNonDefaultSmsApp(context);
        }

        // Writes the row's date into sort_index right after the insert, using the returned row
        // Uri.
        if (mAdjustMotorolaSortIndex) {
            updateMotorolaSortIndex(contentResolver, messageUri,
                    contentValueToSave.getAsString("date"));
        }

        return true;
    }

    /**
     * Prepares per-restore state before parsing. It must run before any insert, because
     * getThreadIdForAddress needs mConversationThreads and the MMS path needs the column lists.
     */
    private void performActionsBeforeRestore(Context context, HashMap<String, Integer> columnList) {
        updateTimeZone(context);
        mConversationThreads = new HashMap<>();
        mAdjustMotorolaSortIndex = columnList.containsKey("sort_index");
        LogHelper.logDebug("Found Motorola SortIndex Column: " + mAdjustMotorolaSortIndex);

        if (Build.MANUFACTURER.equalsIgnoreCase(Manufacturers.Sony)) {
            mSetSonySequenceTime = columnList.containsKey("sequence_time");
            LogHelper.logDebug("Found Sony Sequence Time Column: " + mSetSonySequenceTime);
        }

        mDraftsRestored = false;
        // MMS column lists are loaded only when enable_mms_backup is on; a CustomException while
        // loading is logged and not rethrown.
        boolean includeMmsInBackup = PreferenceHelper.getBooleanPreference(context, "enable_mms_backup");
        if (includeMmsInBackup) {
            String[] mandatoryMmsColumns = new String[]{};
            String[] mandatoryPartColumns = new String[]{};
            try {
                mMmsColumnList = Common.loadColumnList(context,
                        BackupRestoreConstants.MMS_CONTENT_URI,
                        mandatoryMmsColumns);
                // Appending address at index size() gives it the next free index, so 25 columns
                // put address at 25. It is also the only mandatory MMS column.
                mMmsColumnList.put("address", mMmsColumnList.size());
                mMmsColumnNames = new String[mMmsColumnList.size()];
                mMmsColumnNames = mMmsColumnList.keySet().toArray(
                        mMmsColumnNames);
                mMandatoryMmsColumnNames = new String[]{"address"};

                mPartColumnList = Common.loadColumnList(context,
                        Uri.parse("content://mms/part/"), mandatoryPartColumns);
                mPartColumnNames = new String[mPartColumnList.size()];
                mPartColumnNames = mPartColumnList.keySet().toArray(
                        mPartColumnNames);
                mMandatoryPartColumnNames = new String[]{};
            } catch (CustomException e) {
                LogHelper.logError("Couldn't get MMS Column list for Restore", e);
            }
        }
    }

    /**
     * Handles one mms element, starting on its start tag. It builds and adjusts the row from the
     * element's attributes, optionally skips a duplicate and inserts the row. It then walks
     * forward, inserting each part and addr child, until the closing mms tag.
     */
    private boolean processMmsRecords(Context context, ContentResolver contentResolver, KXmlParser parser,
                                      boolean checkDuplicate, ProgressDialog progressDialog) throws CustomException,
            XmlPullParserException, IOException {
        ContentValues contentValueToSave = new ContentValues();

        setContentValues(contentValueToSave, parser, mMmsColumnList,
                mMmsColumnNames, mMandatoryMmsColumnNames);
        adjustMmsRecordBeforeInsert(context, contentValueToSave);
        String messageId;

        // A duplicate returns true at once without reading children. The loop in loadXml then
        // passes over the remaining part and addr tags, because it acts only on sms, mms and
        // smses.
        if (checkDuplicate) {
            long existingItemId = getMmsRecordId(context, contentValueToSave);
            if (existingItemId < 0L) {
                messageId = insertMmsRecord(context, contentResolver, contentValueToSave);
            } else {
                LogHelper.logDebug("Ignoring duplicate MMS record.");
                return true;
            }
        } else {
            messageId = insertMmsRecord(context, contentResolver, contentValueToSave);
        }

        if (messageId == null) {
            return false;
        }

        // The parser still sits on the mms start tag, so the first pass through the switch matches
        // neither part nor addr and just advances.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    String name = parser.getName();

                    if (name.equalsIgnoreCase("part")) {
                        // A failed part or addr stops reading children, and loadXml passes over
                        // the rest. Progress advances here and again in loadXml, so such a record
                        // moves the bar by two.
                        if (!insertPart(context, contentResolver, parser,
                                messageId)) {
                            progressDialog.incrementProgressBy(1);
                            return false;
                        }
                    } else if (name.equalsIgnoreCase("addr")) {
                        if (!insertAddr(contentResolver, parser, messageId)) {
                            progressDialog.incrementProgressBy(1);
                            return false;
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    String name = parser.getName();

                    // The parser stays on the closing tag, so the next() in loadXml steps past it.
                    if (name.equalsIgnoreCase("mms")) {
                        return true;
                    }
                    break;
                }
            }
            eventType = parser.next();
        }

        // Reached only if the document ends before a closing mms tag.
        progressDialog.incrementProgressBy(1);
        return true;
    }

    /**
     * Logs the current default SMS app and throws DefaultSmsAppException only when this app is not
     * the default; when it is, the caller carries on.
     */
    private void processNonDefaultSmsApp(Context context) throws DefaultSmsAppException {
        String defaultSmsAppDetails = SmsCompat.getDefaultSmsAppDetails(context);
        LogHelper.logError("Current Default SMS App: " + defaultSmsAppDetails);
        if (!SmsCompat.isDefaultSmsApp(context)) {
            throw new DefaultSmsAppException();
        }
    }

    /**
     * Pre-pass used only when alternate_thread_processing is on. It reads the whole file once and
     * resolves a thread id for the cleaned address of every sms record newer than minimumDate,
     * filling mConversationThreads before any insert. It returns true when it consumed the stream,
     * telling loadXml to reopen it; false means the parser was not touched.
     */
    private boolean processParserBeforeRestore(Context context,
                                               XmlPullParser parser,
                                               ProgressDialog progressDialog,
                                               Handler progressHandler,
                                               long minimumDate) throws CustomException {
        boolean useAlternateProcessing = PreferenceHelper.getBooleanPreference(context,
                "alternate_thread_processing");
        if (!useAlternateProcessing) {
            return false;
        }

        LogHelper.logDebug("Using alternate thread processing");
        LogHelper.logDebug("Starting to process parser before Restore to get ThreadIds");
        // Maximum 0 until the smses element supplies a count through setMax.
        Common.resetProgressHandler(progressDialog, progressHandler, R.string.processing_threads, 0);
        try {
            int eventType = parser.getEventType();
            final String smsElementName = "sms";
            final String smsRoot = "smses";
            final String numberAttributeName = "address";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String name = parser.getName();

                        if (name.equalsIgnoreCase(smsElementName)) {
                            // Only process records newer than the minimum date
                            boolean processRecord = minimumDate <= 0 || recordIsNewerThanDate(minimumDate, parser);

                            if (processRecord) {
                                String address = parser.getAttributeValue("", numberAttributeName);
                                if (!TextUtils.isEmpty(address)) {
                                    getThreadIdForAddress(context, getFixedNumber(address));
                                }
                            }

                            // Advances for every sms element, including those passed over by date.
                            progressDialog.incrementProgressBy(1);
                        } else if (name.equalsIgnoreCase(smsRoot)) {
                            LogHelper.logDebug("Trying to load record count in file...");
                            String countString = parser.getAttributeValue("", "count");
                            if (!TextUtils.isEmpty(countString)) {
                                LogHelper.logDebug("Found count string: " + countString);
                                try {
                                    int countInFile = Integer.parseInt(countString);
                                    progressDialog.setMax(countInFile);
                                } catch (NumberFormatException e) {
                                    LogHelper.logError("Could not process Count", e);
                                }
                            } else {
                                LogHelper.logDebug("Count not found.");
                            }
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            LogHelper.logError("Couldn't process threads before restore", e);
            LogHelper.logDebug("Conversation Count: " + mConversationThreads.size());
            // Asking to restart phone
            throw new BackupRestoreException(context.getString(R.string.restore_failed_restart), false);
        }
        LogHelper.logDebug("Finished loading Thread Ids, loaded " + mConversationThreads.size());

        return true;
    }

    /**
     * After a normal restore, writes a temporary sent message dated now into every thread in
     * mConversationThreads and deletes it again, unless cancelled. It is skipped entirely when
     * alternate processing is on, and the cache is cleared in every case.
     */
    private void updateConversationThreads(ContentResolver contentResolver, Context context,
                                           ProgressDialog progressDialog, Handler progressHandler,
                                           OperationResult result) {
        boolean useAlternateProcessing = PreferenceHelper.getBooleanPreference(context,
                "alternate_thread_processing");
        if (useAlternateProcessing) {
            LogHelper.logDebug("Not updating conversation threads because of Alternate Restore");
        } else if (mConversationThreads.size() > 0) {
            LogHelper.logDebug("Start updating conversation threads...");
            HashMap<String, Long> threads = mConversationThreads;

            // The extra pass is counted into the progress maximum up front, so 20 restored threads
            // and 50 threads on the device give 70.
            int threadCountForSony = 0;
            if (mSetSonySequenceTime) {
                try {
                    threadCountForSony = ConversationProcessor.getThreads(context).size();
                } catch (CustomException e) {
                    LogHelper.logError("Could not read threads", e);
                }
            }

            // One timestamp is shared by all temporary messages of this pass.
            long timeStamp = System.currentTimeMillis();
            Common.resetProgressHandler(progressDialog, progressHandler,
                    R.string.updating_threads, threads.size() + threadCountForSony);
            progressDialog.setProgress(0);
            LogHelper.logDebug("Need to Update:" + threads.size()
                    + " Conversations.");
            for (Map.Entry<String, Long> item : threads.entrySet()) {
                if (mCancelRestore) {
                    LogHelper.logDebug("Cancelling Update of Conversations Threads.");
                    result.setCancelled(true);
                    break;
                }
                ContentValues contentValueToSave = new ContentValues();
                contentValueToSave.put("address", item.getKey());
                contentValueToSave.put("date", timeStamp);
                contentValueToSave.put("type", BackupRestoreConstants.MESSAGE_TYPE_SENT);
                contentValueToSave.put("read", BackupRestoreConstants.MESSAGE_READ_READ);
                contentValueToSave.put("thread_id", item.getValue());
                contentValueToSave.put("body",
                        "SMSBackupRestore Temp Message, Please delete.");
                if (mSetSonySequenceTime) {
                    contentValueToSave.put("sequence_time", timeStamp);
                }
                Uri newUri = contentResolver.insert(
                        BackupRestoreConstants.SMS_CONTENT_URI,
                        contentValueToSave);

                // Remove the temporary message again
                if (newUri != null) {
                    // A delete count of zero is only logged, and the temporary message then stays
                    // in the thread.
                    int count = contentResolver.delete(newUri, null, null);
                    if (count <= 0) {
                        LogHelper.logDebug("Failed in deleting Temp Message for thread: "
                                + item.getValue()
                                + " Uri: "
                                + newUri);
                    }
                }
                progressDialog.incrementProgressBy(1);
            }
            LogHelper.logDebug("Conversation threads updated.");
            if (mSetSonySequenceTime) {
                updateConversationThreadsForSony(contentResolver, context, progressDialog, result);
            }
        } else {
            LogHelper.logDebug("No conversation threads to update.");
        }
        mConversationThreads.clear();
    }

    /**
     * Repeats the temporary insert and delete for every thread from
     * ConversationProcessor.getThreads, whose keys are used as thread ids and whose values as
     * addresses. Keys are walked from last to first in the map's iteration order, pausing one
     * second per thread, so 50 threads take at least 50 seconds.
     */
    private void updateConversationThreadsForSony(ContentResolver contentResolver, Context context,
                                                  ProgressDialog progressDialog, OperationResult result) {
        HashMap<String, String> threads;
        try {
            threads = ConversationProcessor.getThreads(context);
        } catch (CustomException e) {
            // Without a thread list the extra pass is skipped and the restore result is left as it
            // is.
            LogHelper.logError("Could not read threads, not resorting the conversations for Sony", e);
            return;
        }

        long timeStamp = System.currentTimeMillis();
        ArrayList<String> keys = new ArrayList<>(threads.keySet());
        int count = keys.size();
        LogHelper.logDebug("Need to Update:" + threads.size() + " Conversations.");

        for (int i = count - 1; i >= 0; i--) {
            if (mCancelRestore) {
                LogHelper.logDebug("Cancelling Update of Conversations Threads.");
                result.setCancelled(true);
                break;
            }
            String threadId = keys.get(i);
            ContentValues contentValueToSave = new ContentValues();
            contentValueToSave.put("address", threads.get(threadId));
            contentValueToSave.put("date", timeStamp);
            contentValueToSave.put("type", BackupRestoreConstants.MESSAGE_TYPE_SENT);
            contentValueToSave.put("read", BackupRestoreConstants.MESSAGE_READ_READ);
            contentValueToSave.put("thread_id", threadId);
            contentValueToSave.put("body",
                    "SMSBackupRestore Temp Message, Please delete.");
            if (mSetSonySequenceTime) {
                contentValueToSave.put("sequence_time", timeStamp);
            }

            Uri newUri = contentResolver.insert(BackupRestoreConstants.SMS_CONTENT_URI, contentValueToSave);

            // Remove the temporary message again
            if (newUri != null) {
                int deletedCount = contentResolver.delete(newUri, null, null);
                if (deletedCount <= 0) {
                    LogHelper.logDebug("Failed in deleting Temp Message for thread: "
                            + threadId + " Uri: " + newUri);
                }
            }

            // Wait a second before the next thread
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogHelper.logError("Could not sleep while updating threads", e);
            }
            progressDialog.incrementProgressBy(1);
        }
    }

    /**
     * Writes the backup date into the new row's sort_index; the outcome is only logged.
     */
    private static void updateMotorolaSortIndex(ContentResolver contentResolver, Uri messageUri, String date) {
        LogHelper.logDebug("Updating sort_index of Message: " + messageUri + " To: " + date + "...");

        ContentValues contentValueToSave = new ContentValues();
        contentValueToSave.put("sort_index", date);

        int updateCount = contentResolver.update(messageUri,
                contentValueToSave, null, null);

        if (updateCount <= 0) {
            LogHelper.logDebug("Failed.");
        } else {
            LogHelper.logDebug("Success.");
        }
    }

    /**
     * Appends "000" to the 10-digit MMS date, so "9876543210" becomes "9876543210000", and writes
     * that as the row's sequence_time; a failure is only logged.
     */
    private void updateSonySequenceTime(ContentResolver contentResolver, Uri messageUri, String date) {
        LogHelper.logDebug("Updating sequence_time of Message: " + messageUri + " To: " + date + "000");

        ContentValues contentValueToSave = new ContentValues();
        contentValueToSave.put("sequence_time", date + "000");

        int updateCount = contentResolver.update(messageUri,
                contentValueToSave, null, null);

        if (updateCount <= 0) {
            LogHelper.logDebug("Failed.");
        }
    }

    /**
     * Reads the time-zone adjustment preference and takes the default zone once per restore, so
     * every record in the run uses the same zone.
     */
    private void updateTimeZone(Context context) {
        mAdjustTimeZone = PreferenceHelper.getBooleanPreference(context,
                "On Restore");
        mCurrentTimeZone = TimeZone.getDefault();
    }
}
