package com.mirazo.SMSBackupRestore.utilities;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.Definitions;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.BackupRestoreException;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.ConversationProcessor;
import com.mirazo.SMSBackupRestore.models.DeleteOptions;
import com.mirazo.SMSBackupRestore.models.UploadBackupTaskResult;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * <p>
 * Contains methods to backup sms records </p>
 */
public class SmsBackupProcessor extends BackupProcessor
{
    /**
     * One shared instance is used. mConversations is filled by createXmlSerializer and
     * mMmsColumnList by createSecondaryCursor, and the export methods read both during the same
     * backup run.
     */
    private static SmsBackupProcessor mInstance = new SmsBackupProcessor();
    private HashMap<String, String> mConversations;
    private HashMap<String, Integer> mMmsColumnList;
    /**
     * Written in place of a null protocol column.
     */
    private static final String DefaultProtocolValue = "0";

    /**
     * <p>
     * Returns the shared instance of the class</p>
     *
     * @return the instance
     */
    public static SmsBackupProcessor Instance()
    {
        return mInstance;
    }

    /**
     * <p>
     * Deletes the selected records (messages and/or call logs) from the phone</p>
     *
     * @param context       the application context
     * @param deleteOptions - which records to delete
     * @throws CustomException
     */
    public void deleteAllRecords(Context context, DeleteOptions deleteOptions) throws CustomException
    {
        try
        {
            ContentResolver contentResolver = context.getContentResolver();

            if (deleteOptions.Messages)
            {
                // SMS and MMS rows are deleted before obsolete threads. The obsolete-threads
                // delete then removes conversations left without messages, and would find nothing
                // to remove if run first. Each notifyChange lets observers of that URI refresh.
                contentResolver.delete(getContentUri(), null, null);
                contentResolver.notifyChange(getContentUri(), null);

                contentResolver.delete(BackupRestoreConstants.MMS_CONTENT_URI, null, null);
                contentResolver.notifyChange(BackupRestoreConstants.MMS_CONTENT_URI, null);

                Uri obsoleteThreads = Uri.parse("content://mms-sms/conversations/obsolete");
                contentResolver.delete(obsoleteThreads, null, null);
                contentResolver.notifyChange(obsoleteThreads, null);
            }

            if (deleteOptions.CallLogs)
            {
                contentResolver.delete(BackupRestoreConstants.CALL_LOGS_CONTENT_URI, null, null);
                contentResolver.notifyChange(BackupRestoreConstants.CALL_LOGS_CONTENT_URI, null);
            }
        }
        catch (SQLiteException ex)
        {
            LogHelper.logError("Could Not Delete all records", ex);
            throw new CustomException(String.format(context.getString(R.string.error_during_delete_all),
                    context.getString(R.string.wipe_needed) + " " + ex.getMessage()));
        }
        catch (Exception ex)
        {
            LogHelper.logError("Could Not Delete all records", ex);
            throw new CustomException(String.format(context.getString(R.string.error_during_delete_all),
                    ex.getMessage()));
        }
    }

    /**
     * <p>
     * Resets the last backup details</p>
     *
     * @param context    the application context
     * @param backupMode backup Mode
     */
    @Override
    public void resetLastBackupDetails(Context context, int backupMode)
    {
        super.resetLastBackupDetails(context, backupMode);

        // Only the messages mode resets the MMS pointer. Other modes leave last_mms_id as it is.
        if (backupMode == BACKUP_MODE_MESSAGES)
        {
            PreferenceHelper.setLongPreference(context, "last_mms_id", -1);
        }
    }

    /**
     * <p>
     * Updates the last backup details</p>
     *
     * @param context           the application context
     * @param lastId            last id value of the record backed up
     * @param lastDateTimeStamp last timestamp of the record backed up
     */
    @Override
    public void setLastBackupDetails(Context context, long lastId, long lastDateTimeStamp)
    {
        super.setLastBackupDetails(context, lastId, lastDateTimeStamp);

        // A negative id, such as the -1 written on reset, is also copied to last_mms_id, so the
        // MMS pointer is reset together with the SMS pointer. With -1, the filter "_id > -1"
        // matches every MMS.
        if (lastId < 0)
        {
            setLastBackupSecondaryDetails(context, lastId, lastDateTimeStamp);
        }
    }

    /**
     * <p>
     * Returns a temporary cursor with the data to process later</p>
     *
     * @param context       the application context
     * @param lastDate      date after which to look for records
     */
    @Override
    protected Cursor createSecondaryCursor(Context context, long lastDate) throws CustomException
    {
        Cursor result = null;

        if (PreferenceHelper.getBooleanPreference(context, "enable_mms_backup"))
        {
            LogHelper.logDebug("MMS Backup is Enabled");
            mMmsColumnList = Common.loadColumnList(context, BackupRestoreConstants.MMS_CONTENT_URI, new String[0]);

            String filter = "";

            // With no previous backup date, no date or id filter is applied, and all MMS records
            // (subject to the conversation filter) are selected.
            if (lastDate > 0)
            {
                // MMS dates are compared in seconds while lastDate may be in milliseconds. Any
                // value above 9999999999, the largest 10-digit number, is taken as milliseconds
                // and divided by 1000; for example 1500000000123 becomes 1500000000. The OR with
                // _id also picks up records whose date is not newer but whose id is higher than
                // the last backed-up MMS id. The parentheses keep the conversation filter, added
                // later with AND, from binding into only one side of the OR.
                filter = "(date > " + ((lastDate > 9999999999L) ? lastDate / 1000 : lastDate) + " OR _id > " +
                        PreferenceHelper.getLongPreference(context, "last_mms_id") + " )";
            }

            String conversationFilter = getConversationFilter(context, null);
            if (!TextUtils.isEmpty(conversationFilter))
            {
                if (TextUtils.isEmpty(filter))
                {
                    filter = conversationFilter;
                }
                else
                {
                    filter = filter + " AND " + conversationFilter;
                }
            }

            result = context.getContentResolver().query(BackupRestoreConstants.MMS_CONTENT_URI,
                    Common.createProjection(mMmsColumnList), filter, null, "date ASC");
        }

        // Returns null when MMS backup is disabled. processSecondaryCursor then reports zero
        // successful and zero failed records.
        return result;
    }

    /**
     * <p>
     * Creates a new Xml Serializer</p>
     *
     * @param context the application context
     * @return serializer object
     */
    @Override
    protected KXmlSerializer createXmlSerializer(Context context)
    {
        KXmlSerializer xmlSerializer = new KXmlSerializer();
        xmlSerializer.setStoreInvalidCharacters(
                PreferenceHelper.getBooleanPreference(context, "store_invalid_characters"));

        try
        {
            LogHelper.logDebug("Loading list of conversations...");
            // A failure here is only logged, and the backup goes on.
            mConversations = ConversationProcessor.getThreads(context);
            LogHelper.logDebug("Loaded " + mConversations.size() + " conversations");
        }
        catch (Exception ex)
        {
            LogHelper.logError("Could not load list of conversations", ex);
            mConversations = new HashMap<String, String>();
        }

        return xmlSerializer;
    }

    /**
     * <p>
     * Gets the current record and exports to a file</p>
     *
     * @param context          the application context
     * @param xmlSerializer    xml serializer object
     * @param sms              cursor object with sms data
     * @param columns          array of all columns
     * @param mandatory        list of mandatory columns
     * @param addReadableDate  should readable date be added
     * @param dateFormat       formatting to be used for the readable date
     * @param addContactName   should contact name be added
     * @param numberColumn     index of the number column
     * @param adjustTimeZone   to adjust time zone
     * @param currentTimeZone  handle to current time zone
     * @return true(invalid null column), false(valid)
     */
    @Override
    protected boolean exportSmsRecord(Context context, XmlSerializer xmlSerializer, Cursor sms, String[] columns,
                                      Set<String> mandatory, boolean addReadableDate, DateFormat dateFormat, boolean addContactName, int numberColumn,
                                      boolean adjustTimeZone, TimeZone currentTimeZone) throws IllegalArgumentException,
            IllegalStateException, IOException
    {
        Date readableDate = null;
        boolean result = false;

        xmlSerializer.startTag("", "sms");
        String type = getColumnValue(sms, "type");

        for (int i = 0; i < columns.length; i++)
        {
            String colName = columns[i];
            String colValue = getColumnValue(sms, colName);

            if (colName.equals("date"))
            {
                try
                {
                    Long now = Long.parseLong(colValue);

                    // The time zone offset is removed only for records of type "1". For example,
                    // with a +2h zone the value drops by 7200000 ms. The adjusted value replaces
                    // the written date, and readable_date is built from it too.
                    if (adjustTimeZone && type.equals("1"))
                    {
                        now = now - currentTimeZone.getOffset(now);
                        colValue = now.toString();
                    }

                    readableDate = new Date(now);
                }
                catch (Exception ex)
                {
                    LogHelper.logError("Could not process date", ex);
                }
            }

            // For type "3" records, the stored address is replaced by the conversation's address
            // looked up by thread_id. This depends on mConversations having been loaded in
            // createXmlSerializer.
            if (colName.equals("address") && type.equals("3"))
            {
                String threadId = getColumnValue(sms, "thread_id");
                if (!TextUtils.isEmpty(threadId) && !threadId.equalsIgnoreCase("null") &&
                        mConversations.containsKey(threadId))
                {
                    colValue = mConversations.get(threadId);
                }
            }

            try
            {
                xmlSerializer.attribute("", colName, colValue);
            }
            catch (java.lang.IllegalArgumentException ex)
            {
                LogHelper.logDebug("Error in column: " + colName + ", value: " + colValue);
                throw ex;
            }

            // getColumnValue returns the text "null" for database nulls. The attribute is still
            // written, but a mandatory column holding it marks the whole record invalid.
            if (colValue.equalsIgnoreCase("null"))
            {
                // Some of the columns, like subject, body, etc. can be null
                // However these should not be null (empty string OK)
                if (mandatory.contains(colName))
                {
                    // This marks the record as invalid
                    result = true;
                }
            }
        }

        if (addReadableDate && (readableDate != null))
        {
            xmlSerializer.attribute("", "readable_date", dateFormat.format(readableDate));
        }

        if (addContactName)
        {
            xmlSerializer.attribute("", "contact_name", getContactName(context, sms.getString(numberColumn)));
        }

        xmlSerializer.endTag("", "sms");
        return result;
    }

    /**
     * Get the name of the preference for add contact names
     *
     * @return name of the preference
     */
    @Override
    protected String getAddContactNamePreferenceKey()
    {
        return "add_contact_names";
    }

    /**
     * Get the name of the preference for add readable date
     *
     * @return name of the preference
     */
    @Override
    protected String getAddReadableDatePreferenceKey()
    {
        return "add_readable_date";
    }

    /**
     * Get the name of the preference for add xsl
     *
     * @return name of the preference
     */
    @Override
    protected String getAddXslPreferenceKey()
    {
        return "add_xsl_tag";
    }

    /**
     * <p>
     * Returns if timezone adjustment is enabled in backup</p>
     *
     * @param context the application context
     * @return true (if timezone adjustment is enabled), otherwise false
     */
    @Override
    protected Boolean getAdjustTimeZoneSetting(Context context)
    {
        return PreferenceHelper.getBooleanPreference(context, "adjust_timezone_backup");
    }

    /**
     * <p>
     * Get the name of the preference for last backed up record id</p>
     *
     * @return name of the preference
     */
    @Override
    protected String getLastBackedupRecordIdPreferenceKey()
    {
        return "pref_last_backup_message_id";
    }

    /**
     * <p>
     * Get the name of the preference for last backed up record date</p>
     *
     * @return name of the preference
     */
    @Override
    protected String getLastBackedupRecordDatePreferenceKey()
    {
        return "Last Backup Message Date";
    }

    /**
     * <p>
     * Get element name for child record</p>
     *
     * @return name of element
     */
    @Override
    protected String getChildRecordElementName()
    {
        return "part";
    }

    /**
     * Returns the element name for a record
     */
    @Override
    protected String getRecordElementName()
    {
        return "sms";
    }

    @Override
    protected String getSecondaryRecordElementName()
    {
        return "mms";
    }

    @Override
    protected Uri getContentUri()
    {
        return BackupRestoreConstants.SMS_CONTENT_URI;
    }

    @Override
    protected String getNumberAttributeName()
    {
        return "address";
    }

    @Override
    protected String[] getMandatoryColumnNames()
    {
        return Common.getSmsMandatoryColumnNames();
    }

    /**
     * <p>
     * Returns a filter string so that only messages from certain conversations
     * are processed during backup or delete.</p>
     *
     * @param context    the application context
     * @param columnList list of column names
     * @return filter string
     */
    @Override
    protected String getConversationFilter(Context context, HashMap<String, Integer> columnList)
            throws CustomException
    {
        return ConversationProcessor.getConversationFilter(context);
    }

    @Override
    protected void performPostBackupTasks(Context context, BackupFile backupFile, ProgressDialog progressDialog,
                                          Handler doneHandler, int backupMode, UploadBackupTaskResult uploadBackupTaskResult)
            throws CustomException
    {
        // Each enabled target is sent in turn: email, then Dropbox, then Google Drive. A failure
        // in one is recorded in uploadBackupTaskResult and does not stop the others.
        if (PreferenceHelper.getBooleanPreference(context, "send_backup_email") ||
                PreferenceHelper.getBooleanPreference(context, "send_backup_dropbox") ||
                PreferenceHelper.getBooleanPreference(context, "send_backup_drive"))
        {
            String backupFilePath = BackupFileHelper.Instance()
                    .getDirectFilePath(context, backupFile.getFullPath());
            // The add-ons receive a plain file path. A backup location without a direct path stops
            // all uploads before any is attempted.
            if (backupFilePath == null)
            {
                LogHelper.logError("Could not find direct path");
                throw new CustomException("Filepath is not supported: " + backupFile.getFullPath());
            }
            String fileSize = BackupFileHelper.getFileSizeKBString(backupFilePath);

            if (PreferenceHelper.getBooleanPreference(context, "send_backup_email"))
            {
                Common.setIndeterminateProgress(progressDialog, doneHandler, R.string.sending_backup_email);
                uploadToCloud(context, backupFilePath, uploadBackupTaskResult, backupMode,
                        "Email", fileSize);
            }

            if (PreferenceHelper.getBooleanPreference(context, "send_backup_dropbox"))
            {
                Common.setIndeterminateProgress(progressDialog, doneHandler, R.string.sending_backup_dropbox);
                uploadToCloud(context, backupFilePath, uploadBackupTaskResult, backupMode,
                        "Dropbox", fileSize);
            }

            if (PreferenceHelper.getBooleanPreference(context, "send_backup_drive"))
            {
                Common.setIndeterminateProgress(progressDialog, doneHandler, R.string.sending_backup_drive);
                uploadToCloud(context, backupFilePath, uploadBackupTaskResult, backupMode,
                        "GoogleDrive", fileSize);
            }
        }
    }

    /**
     * Returns the value from the column. If it is null, then returns the
     * default protocol.
     *
     * @param cursorEntry cursor object where the values are stored
     * @param columnName  column whose value is to be returned
     * @return value of the column
     */
    @Override
    protected String getColumnValue(Cursor cursorEntry, String columnName)
    {
        String result = super.getColumnValue(cursorEntry, columnName);

        // Only protocol gets a default, so that column never yields "null". Every other column
        // passes "null" through unchanged.
        if (result.equals("null"))
        {
            if (columnName.equalsIgnoreCase("protocol"))
            {
                result = DefaultProtocolValue;
            }
        }

        return result;
    }

    @Override
    protected BackupProcessor.BackupOperationResult processSecondaryCursor(Context context, Cursor cursor,
                                                                           KXmlSerializer xmlSerializer, ProgressDialog progressDialog, Boolean addReadableDate, DateFormat dateFormat,
                                                                           Boolean addContactName, boolean adjustTimeZone, TimeZone currentTimeZone, int totalExistingRecordCount)
            throws CustomException, IllegalArgumentException, IllegalStateException, IOException
    {
        BackupProcessor.BackupOperationResult result = new BackupProcessor.BackupOperationResult();

        int failedRecords = 0;
        int backedupRecords = 0;
        // Column number where phone number is stored
        int phoneNumberColumn = 0;

        if (cursor != null)
        {
            // exportMmsRecord ignores the mandatory set and the phone number column, so both are
            // placeholders here. An MMS is counted as failed only when a part's binary export
            // fails.
            Set<String> mandatoryColumns = new HashSet<>();

            // Loop over all entries. Backup one entry at a time
            while (cursor.moveToNext())
            {
                // Progress advances once per MMS, whether or not its export succeeded.
                boolean isInvalidRecord = exportMmsRecord(context, xmlSerializer, cursor, mandatoryColumns, addReadableDate,
                        dateFormat, addContactName, phoneNumberColumn, adjustTimeZone, currentTimeZone, result);

                if (isInvalidRecord)
                {
                    failedRecords++;
                }
                else
                {
                    backedupRecords++;
                }

                if (progressDialog != null)
                {
                    progressDialog.incrementProgressBy(1);
                }
            }
        }

        result.setSuccessfulCount(backedupRecords);
        result.setFailedCount(failedRecords);
        return result;
    }

    @Override
    protected void processSecondaryElementDuringRemoveConversation(KXmlParser xmlParser, KXmlSerializer xmlSerializer)
            throws IllegalArgumentException, IllegalStateException, IOException, XmlPullParserException
    {
        // Copy MMS elements to the serializer
        int cntAttribute;
        int parserEvent;
        String currentElement;

        int attributeCount;
        // Create the main MMS record
        attributeCount = xmlParser.getAttributeCount();
        for (cntAttribute = 0; cntAttribute < attributeCount; cntAttribute++)
        {
            xmlSerializer.attribute("", xmlParser.getAttributeName(cntAttribute),
                    getAttributeValue(xmlParser, cntAttribute));
        }

        // Now take all the parts
        parserEvent = xmlParser.next();
        // The parser must be positioned on an mms start tag. Its attributes are copied first, then
        // every child element until the matching mms end tag. The mms end tag itself is not
        // written here.
        while (parserEvent != XmlPullParser.END_DOCUMENT)
        {
            currentElement = xmlParser.getName();
            // Only start and end tags are copied. Text and other events are skipped.
            switch (parserEvent)
            {
                case XmlPullParser.START_TAG:
                {
                    if (currentElement.equalsIgnoreCase("parts"))
                    {
                        xmlSerializer.startTag("", currentElement);
                    }
                    else if (currentElement.equalsIgnoreCase("part"))
                    {
                        xmlSerializer.startTag("", currentElement);

                        attributeCount = xmlParser.getAttributeCount();
                        for (cntAttribute = 0; cntAttribute < attributeCount; cntAttribute++)
                        {
                            String attributeName = xmlParser.getAttributeName(cntAttribute);
                            if (attributeName.equals("data"))
                            {
                                // Binary data is streamed straight from the parser to the writer
                                xmlSerializer.startAttribute(attributeName);
                                xmlParser.readAndAppendBinaryDataToWriter(xmlSerializer.getWriter());
                                xmlSerializer.endAttribute();
                            }
                            else
                            {
                                xmlSerializer.attribute("", attributeName, getAttributeValue(xmlParser, cntAttribute));
                            }
                        }
                    }
                    else if (currentElement.equalsIgnoreCase("sms") || currentElement.equalsIgnoreCase("mms"))
                    {
                        // Reaching another sms or mms start tag means the current mms never
                        // closed. Copying stops there.
                        LogHelper.logDebug("Found " + currentElement + " element when looking for Parts. Xml seems corrupt.");
                        return;
                    }
                    else
                    {
                        xmlSerializer.startTag("", currentElement);
                        for (int cntElementAttribute = 0; cntElementAttribute < xmlParser.getAttributeCount();
                             cntElementAttribute++)
                        {
                            xmlSerializer.attribute("", xmlParser.getAttributeName(cntElementAttribute),
                                    getAttributeValue(xmlParser, cntElementAttribute));
                        }
                    }

                    break;
                }
                case XmlPullParser.END_TAG:
                {
                    if (currentElement.equalsIgnoreCase("mms"))
                    {
                        return;
                    }
                    else
                    {
                        xmlSerializer.endTag("", currentElement);
                    }

                    break;
                }
            }

            // Fetch next element
            parserEvent = xmlParser.next();
        }
    }

    @Override
    protected void setLastBackupSecondaryDetails(Context context, long lastId, long lastDateTimeStamp)
    {
        PreferenceHelper.setLongPreference(context, "last_mms_id", lastId);
    }

    /**
     * Backs up the record and updates the last id and date in the backup
     * result.
     *
     * @param context        context to use
     * @param xmlSerializer  serializer object
     * @param mmsRecord      cursor object on which we are working
     * @param mandatoryCols  list of columns that cannot be null
     * @param addReadableDate add readable name or not
     * @param dateFormat     date format
     * @param addContactName add contact name or not
     * @param phoneNumberCol column with the phone number
     * @param currentTimeZone current time zone
     * @param backupResult   helper structure to store backup results
     * @return true(export of part data failed), false(success)
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private boolean exportMmsRecord(Context context, KXmlSerializer xmlSerializer, Cursor mmsRecord,
                                    Set<String> mandatoryCols, Boolean addReadableDate, DateFormat dateFormat, Boolean addContactName,
                                    int phoneNumberCol, boolean adjustTimeZone, TimeZone currentTimeZone,
                                    BackupProcessor.BackupOperationResult backupResult)
            throws IllegalArgumentException, IllegalStateException, IOException
    {
        Boolean result = false;
        ContentResolver contentResolver = context.getContentResolver();

        xmlSerializer.startTag("", "mms");

        String currentAddress = null;
        String recordType = getColumnValue(mmsRecord, "msg_box");
        int cnt;
        Date readableDate = null;

        // For each column in the cursor, create an attribute
        for (cnt = 0; cnt < mMmsColumnList.size(); cnt++)
        {
            String colName = mmsRecord.getColumnName(cnt);
            String value;
            try
            {
                value = getColumnValue(mmsRecord, colName);
            }
            catch (SQLiteException ex)
            {
                // A BLOB column cannot be read as a string. Such columns are left out of the
                // record, and any other SQLite error is passed on to the caller.
                if (ex.getMessage().contains("BLOB"))
                {
                    LogHelper.logDebug("Ignoring BLOB column: " + colName + " from MMS Record.");
                }
                else
                {
                    throw ex;
                }

                continue;
            }

            switch (colName)
            {
                // Ignore ID columns because they do not come along while
                // restoring and a new ID number would be allocated to them
                // Also ignore address because it is not required.
                case "_id":
                case "address":
                    break;

                case "date":
                    try
                    {
                        // In some phones, the date is in seconds. In others, in milliseconds.
                        // To ensure we can read both, check the length of the date value.
                        // If date is in seconds, append three zeroes to it.
                        if (value.length() == 10)
                        {
                            value += "000";
                        }

                        Long now = Long.parseLong(value);

                        if (adjustTimeZone && recordType.equals("1"))
                        {
                            now = now - currentTimeZone.getOffset(now);
                            value = now.toString();
                        }

                        // LastDate and LastId keep the highest values seen, not the last row's, so
                        // records can arrive in any id order.
                        if (backupResult.LastDate < now)
                        {
                            backupResult.LastDate = now;
                        }

                        readableDate = new Date(now);
                    }
                    catch (Exception ex)
                    {
                        LogHelper.logError("Could not process date", ex);
                    }

                    xmlSerializer.attribute("", colName, value);
                    break;

                case "thread_id":
                    // Get the address number and add thread ID information
                    String threadId = getColumnValue(mmsRecord, "thread_id");
                    if (!TextUtils.isEmpty(threadId) && !threadId.equalsIgnoreCase("null") &&
                            mConversations.containsKey(threadId))
                    {
                        // The skipped address column is replaced here by the conversation's
                        // address from mConversations. When the thread is not in the map, no
                        // address attribute is written, and currentAddress stays null for the
                        // contact name lookup.
                        currentAddress = mConversations.get(value);
                        xmlSerializer.attribute("", "address", currentAddress);
                    }

                    break;

                default:
                    xmlSerializer.attribute("", colName, value);
                    break;
            }
        }

        if (addReadableDate && (readableDate != null))
        {
            xmlSerializer.attribute("", "readable_date", dateFormat.format(readableDate));
        }

        if (addContactName)
        {
            xmlSerializer.attribute("", "contact_name", getContactName(context, currentAddress));
        }

        // _id is never written as an attribute, so it is read here separately. It is needed to
        // track the highest id backed up, which feeds last_mms_id, and to query this message's
        // parts and addresses.
        long mmsId = mmsRecord.getLong(mmsRecord.getColumnIndex("_id"));
        if (backupResult.LastId < mmsId)
        {
            backupResult.LastId = mmsId;
        }

        Uri partsContent = Uri.parse("content://mms/" + mmsId + "/part");
        Cursor parts = contentResolver.query(partsContent, null, null, null, null);

        if (parts != null)
        {
            int partsColumnCount = parts.getColumnCount();

            xmlSerializer.startTag("", "parts");

            while (parts.moveToNext())
            {
                xmlSerializer.startTag("", "part");

                for (cnt = 0; cnt < partsColumnCount; cnt++)
                {
                    String colName = parts.getColumnName(cnt);
                    // Id columns and the _data file path are left out, as with the message ids
                    // above. _data is still read below, to decide whether the part's binary
                    // content must be exported.
                    if (!colName.equalsIgnoreCase("_id") && !colName.equalsIgnoreCase("mid") &&
                            !colName.equalsIgnoreCase("_data"))
                    {
                        String value = getColumnValue(parts, colName);
                        xmlSerializer.attribute("", colName, value);
                    }
                }

                // Export the binary data of parts that are stored in a file
                String fileName = parts.getString(parts.getColumnIndex("_data"));
                // Only parts backed by a file carry binary data to export. A failed export marks
                // the record as failed but still closes the part element.
                if (!TextUtils.isEmpty(fileName))
                {
                    long partId = parts.getLong(parts.getColumnIndex("_id"));
                    if (!PartsHelper.exportPartBinaryData(context, partId, xmlSerializer))
                    {
                        result = true;
                    }
                }

                xmlSerializer.endTag("", "part");
            }

            xmlSerializer.endTag("", "parts");
            parts.close();
        }

        // Also create the address list
        Uri addrsContent = Uri.parse("content://mms/" + mmsId + "/addr");
        Cursor addrs = contentResolver.query(addrsContent, new String[]{"address", "type", "charset"}
                , null, null, null);

        if (addrs != null)
        {
            xmlSerializer.startTag("", "addrs");

            while (addrs.moveToNext())
            {
                xmlSerializer.startTag("", "addr");
                xmlSerializer.attribute("", "address", getColumnValue(addrs, "address"));
                xmlSerializer.attribute("", "type", getColumnValue(addrs, "type"));
                xmlSerializer.attribute("", "charset", getColumnValue(addrs, "charset"));
                xmlSerializer.endTag("", "addr");
            }

            xmlSerializer.endTag("", "addrs");
            addrs.close();
        }

        xmlSerializer.endTag("", "mms");
        return result;
    }

    private void getLogsFromAddOn(ContentResolver contentResolver, String addonType)
    {
        LogHelper.logDebug(addonType + " call did not succeed, trying to get logs...");

        Cursor errorCheck = null;

        try
        {
            errorCheck = contentResolver.query(Definitions.ContentProviderUri, null, null, null, null);

            if (errorCheck != null)
            {
                // Only the first column of the first row is logged. If the cursor is empty,
                // getString throws, and the catch logs that instead.
                errorCheck.moveToFirst();
                LogHelper.logError(addonType + " logs start");
                LogHelper.logError(errorCheck.getString(0));
                LogHelper.logError(addonType + " logs end");
            }
        }
        catch (Exception ex)
        {
            LogHelper.logError("Could not get error from " + addonType, ex);
        }
        finally
        {
            if (errorCheck != null)
            {
                errorCheck.close();
            }
        }
    }

    private void processNetworkError(Context context, String addonType) throws CustomException
    {
        if (SdkHelper.getSdkVersion() <= Build.VERSION_CODES.LOLLIPOP)
        {
            throw new BackupRestoreException(context.getString(R.string.cloud_connection_error),
                    context.getString(R.string.network_error), null, null);
        }

        // On newer android versions, this error is most likely due to app standby.
        // Provide help and a link to the FAQ on the same
        int addOnTypeString = R.string.email;
        // Email is the default label. Only Dropbox and GoogleDrive override it.
        switch (addonType)
        {
            case "Dropbox":
                addOnTypeString = R.string.dropbox;
                break;

            case "GoogleDrive":
                addOnTypeString = R.string.google_drive;
                break;
        }
        String addOnType = context.getString(addOnTypeString);

        LogHelper.logError(
                "Network error while uploading - could be due to App Standby, inform user about it.");
        throw new BackupRestoreException(context.getString(R.string.cloud_connection_error),
                String.format(context.getString(R.string.network_error_app_standby), addOnType),
                new Intent(Intent.ACTION_VIEW, Common.FAQ_URL),
                context.getString(R.string.button_help));
    }

    @NonNull
    private ContentValues createContentValuesForAddOn(Context context, int backupMode, String addonType, String backupFilePath)
    {
        // These keys form the request read by the add-on behind Definitions.ContentProviderUri.
        // FileName is the backup file, and SendType is one of "Email", "Dropbox" or "GoogleDrive".
        ContentValues values = new ContentValues();
        values.put("FileName", backupFilePath);
        values.put("SendType", addonType);
        values.put("DebugEnabled", LogHelper.getLoggingEnabled());

        // When the backup carries an XSL tag, the stylesheet's direct path is sent along as
        // ExtraFileName.
        if (PreferenceHelper.getBooleanPreference(context, "add_xsl_tag"))
        {
            String xslFilePath = BackupFileHelper.Instance()
                    .getDirectFilePath(context, new BackupFile(BackupFileHelper.Instance().getBackupFolder(context),
                            Common.getXslFileName(backupMode)).getFullPath());
            values.put("ExtraFileName", xslFilePath);
        }
        return values;
    }

    private void uploadToCloud(Context context, String backupFilePath, UploadBackupTaskResult result, int backupMode,
                               String addOnType, String fileSize)
    {
        LogHelper.logDebug("Preparing to upload to " + addOnType + ". Size: " + fileSize);

        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = createContentValuesForAddOn(context, backupMode, addOnType, backupFilePath);

        try
        {
            // The add-on's answer comes back as the update count. -1 means its settings are
            // incomplete, 0 means uploaded, 1 means a network error, and 2 means skipped. Any
            // other value records no result.
            int sendResult = contentResolver.update(Definitions.ContentProviderUri, values, null, null);
            switch (sendResult)
            {
                case Definitions.RESULT_FAILURE:
                    int incompleteConfigString = R.string.email_settings_incomplete;
                    switch (addOnType)
                    {
                        case "Dropbox":
                            incompleteConfigString = R.string.dropbox_settings_incomplete;
                            break;

                        case "GoogleDrive":
                            incompleteConfigString = R.string.drive_settings_incomplete;
                            break;
                    }
                    // This and the exception thrown by processNetworkError are caught by the
                    // general catch below. The failure is therefore recorded in the result with
                    // its localized message, and the remaining uploads still run.
                    throw new BackupRestoreException(context.getString(incompleteConfigString));

                case Definitions.RESULT_SUCCESS:
                    LogHelper.logDebug("File upload finished.");
                    result.addCloudBackupResult(backupMode, addOnType, UploadBackupTaskResult.STATUS_SUCCESS, "");
                    break;

                case Definitions.RESULT_NETWORK_ERROR:
                    processNetworkError(context, addOnType);
                    break;

                case Definitions.RESULT_UPLOAD_SKIPPED:
                    result.addCloudBackupResult(backupMode, addOnType, UploadBackupTaskResult.STATUS_SKIPPED, "");
                    getLogsFromAddOn(contentResolver, addOnType);
                    LogHelper.logDebug("File upload was skipped by the add-on.");
                    break;
            }
        }
        catch (java.lang.IllegalArgumentException ex)
        {
            LogHelper.logError("Could not invoke Add-On to send to " + addOnType, ex);
            String errorMessage = null;
            switch (addOnType)
            {
                case "Dropbox":
                    errorMessage = context.getString(R.string.dropbox_addon_not_found);
                    break;

                case "Email":
                    errorMessage = context.getString(R.string.email_addon_not_found);
                    break;

                case "GoogleDrive":
                    errorMessage = context.getString(R.string.drive_addon_not_found);
                    break;
            }

            result.addCloudBackupResult(backupMode, addOnType, UploadBackupTaskResult.STATUS_FAILED, errorMessage);
        }
        catch (Exception ex)
        {
            String errorMessage = null;
            LogHelper.logError("Could not send to " + addOnType, ex);
            // Try getting the error just in case we get an error message from the Add-On.
            getLogsFromAddOn(context.getContentResolver(), addOnType);
            String exceptionMsg = ex.getMessage();
            // We need to ensure the error and the log are in the same order.
            // Therefore we are getting the log from the add-on first and then creating the error.
            // An SSL or size limit error when sending email means the backup is too big;
            // only point this out if MMS backup is enabled.
            if (addOnType.equals("Email") && !TextUtils.isEmpty(exceptionMsg) &&
                    (exceptionMsg.contains("javax.net.ssl.SSLException") || exceptionMsg.contains("message size limits")) &&
                    PreferenceHelper.getBooleanPreference(context, "enable_mms_backup"))
            {
                errorMessage = context.getString(R.string.email_too_big);
            }
            else if (ex instanceof BackupRestoreException)
            {
                // A BackupRestoreException already carries a message meant for the user, so it is
                // shown as is.
                errorMessage = ex.getLocalizedMessage();
            }
            else
            {
                switch (addOnType)
                {
                    case "Dropbox":
                        errorMessage = String.format(context.getString(R.string.sending_backup_dropbox_failed),
                                exceptionMsg);
                        break;

                    case "Email":
                        errorMessage = String.format(context.getString(R.string.sending_backup_email_failed),
                                exceptionMsg);
                        break;

                    case "GoogleDrive":
                        errorMessage = String.format(context.getString(R.string.sending_backup_drive_failed),
                                exceptionMsg);
                        break;
                }
            }

            result.addCloudBackupResult(backupMode, addOnType, UploadBackupTaskResult.STATUS_FAILED, errorMessage);
        }
    }
}
