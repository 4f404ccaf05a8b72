/*
 * Backs up rows from a device content provider (messages or call logs) into an XML file and later
 * rewrites such files, building every file with a streaming serializer and checking it by parsing
 * it again. createBackup chooses between a full write (saveXml) and an archive merge
 * (saveXmlIncremental). Both paths read cursors, pass each row to exportSmsRecord or
 * exportCallLogsRecord, close the document, call verifyXml, and then run the post-backup tasks.
 * The archive path and removeConversation write to a temporary file, which swapFiles then puts in
 * place of the old backup. Subclasses supply the content URI, element and attribute names,
 * preference keys and the message-record writer, and they may add a secondary cursor with child
 * elements.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.analytics.AnalyticsApplication;
import com.mirazo.SMSBackupRestore.analytics.BackupEvent;
import com.mirazo.SMSBackupRestore.analytics.SnowplowTrackEvent;
import com.mirazo.SMSBackupRestore.exceptions.BackupRestoreException;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.exceptions.ExternalSDCardException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupRestoreOperationResult;
import com.mirazo.SMSBackupRestore.models.ContactNumbers;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.UploadBackupTaskResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Base class for the backup and rewrite logic. Its abstract members fix which table is read and
 * how a message row becomes XML. The call-log handling is written out here and is shared by every
 * subclass. Instances are not reentrant: mContacts is replaced at the start of each save and
 * cleared at its end, so two saves on one instance must not overlap.
 */
public abstract class BackupProcessor {

    /**
     * With this mode neither the message branch nor the call branch runs. saveXml then writes no
     * file. saveXmlIncremental throws could_not_find_records. resetLastBackupDetails leaves every
     * preference as it was.
     */
    public static final int BACKUP_MODE_NONE = 0;
    /**
     * Selects the message tables. It uses the "smses" root element, the subclass's record and
     * number names, and the subclass preference keys for the last id and date.
     */
    public static final int BACKUP_MODE_MESSAGES = 1;
    /**
     * Selects the call log table. It uses the "calls" root element and the fixed
     * "pref_last_backup_call_id" and "Last Backup Call Date" preference keys.
     */
    public static final int BACKUP_MODE_CALLS = 2;
    /**
     * Processing-instruction text that getXmlSerializer writes before any root element other than
     * "calls", when the subclass's XSL preference is on.
     */
    private static final String MessageXslTag = "xml-stylesheet type=\"text/xsl\" href=\"sms.xsl\"";
    /**
     * Processing-instruction text used only when the root element is exactly "calls" and the XSL
     * preference is on.
     */
    private static final String CallsXslTag = "xml-stylesheet type=\"text/xsl\" href=\"calls.xsl\"";
    /**
     * Standard XmlPull feature identifier. getXmlSerializer sets it to true before output begins,
     * so records come out indented, one element per line.
     */
    private static final String SerializerFeature = "http://xmlpull.org/v1/doc/features.html#indent-output";
    /**
     * Name of the scratch file for archive merges and conversation removal. The file-system
     * branches build its path by plain string concatenation with the backup folder, so they rely
     * on that folder string ending in a separator.
     */
    private static final String TemporaryFileName = "_temp_backup_to_be_deleted.xml";
    /**
     * Attribute name exportCallLogsRecord uses for the looked-up contact name. It is protected so
     * subclass record writers emit the same name.
     */
    protected static final String ContactNameAttributeName = "contact_name";
    /**
     * Attribute name for the formatted date. It is written only when the readable-date preference
     * is on and the cursor has a "date" column.
     */
    protected static final String ReadableDateAttributeName = "readable_date";
    /**
     * Cache from phone number to contact name, so each distinct number is looked up once per save.
     * The save methods create it before exporting rows and clear it in their finally blocks.
     * getContactName depends on one of them having created it.
     */
    private HashMap<String, String> mContacts;

    /**
     * Runs one backup. It writes the file in either archive or full mode, then records backupDate
     * under "last_backup_date" and sends usage events. If the chosen save throws, the exception
     * propagates and neither the date nor the events are recorded. Counts and file size reach the
     * caller through operationResult, which the save fills in.
     */
    public void createBackup(final Context context, final BackupFile backupFile,
                             final Boolean useWakeLock, final Boolean useArchiveMode,
                             final ProgressDialog progressDialog, final Handler progressHandler,
                             @BackupMode final int backupMode,
                             final String backupSetId, final long backupDate,
                             final OperationResult operationResult) throws CustomException {
        // A Boolean object is unboxed here, so the caller must pass a non-null value. The overload
        // below always supplies one from preferences.
        if (useArchiveMode) {
            saveXmlIncremental(context, backupFile, useWakeLock,
                    progressDialog, progressHandler, backupMode, backupSetId, backupDate,
                    operationResult);
        } else {
            saveXml(context, backupFile, useWakeLock, progressDialog, progressHandler,
                    backupMode, backupSetId, backupDate, operationResult);
        }

        // This is reached only after a save that did not throw, including a save that found no
        // records to write.
        PreferenceHelper.setLongPreference(context, "last_backup_date", backupDate);
        sendBackupAnalyticsData(context, operationResult, useArchiveMode, backupMode);
    }

    /**
     * Convenience overload. It reads the archive-mode choice from the "Use Archive Mode"
     * preference instead of taking it as an argument.
     */
    public void createBackup(final Context context, final BackupFile backupFile,
                             final Boolean useWakeLock, final ProgressDialog progressDialog,
                             final Handler progressHandler, @BackupMode final int backupMode,
                             final String backupSetId, final long backupDate,
                             final OperationResult operationResult) throws CustomException {
        final Boolean useArchiveMode = PreferenceHelper.getBooleanPreference(context, "Use Archive Mode");
        createBackup(context, backupFile, useWakeLock, useArchiveMode,
                progressDialog, progressHandler, backupMode, backupSetId, backupDate,
                operationResult);
    }

    /**
     * Reads the date stored under the subclass's key. It is -1 after resetLastBackupDetails and
     * otherwise whatever saveXmlIncremental stored last.
     */
    public long getLastBackedupRecordDate(final Context context) {
        return PreferenceHelper.getLongPreference(context, getLastBackedupRecordDatePreferenceKey());
    }

    /**
     * Same as above for the highest exported record id.
     */
    public long getLastBackedupRecordId(final Context context) {
        return PreferenceHelper.getLongPreference(context, getLastBackedupRecordIdPreferenceKey());
    }

    /**
     * A mode counts as backed up only when both its stored id and its stored date are positive. So
     * -1 from a reset, or 0, means never. Any mode other than messages or calls (including NONE)
     * returns true if either the message pair or the call pair qualifies.
     */
    public boolean haveBackedUpBefore(final Context context, @BackupMode final int backupMode) {
        boolean backedUp;
        if (backupMode == BACKUP_MODE_MESSAGES) {
            backedUp = getLastBackedupRecordId(context) > 0 && getLastBackedupRecordDate(context) > 0;
        } else if (backupMode == BACKUP_MODE_CALLS) {
            // These call keys are fixed strings, shared with saveXmlIncremental and
            // resetLastBackupDetails. They are not taken from the subclass.
            backedUp = PreferenceHelper.getLongPreference(context, "pref_last_backup_call_id") > 0 &&
                    PreferenceHelper.getLongPreference(context, "Last Backup Call Date") > 0;
        } else {
            backedUp = (getLastBackedupRecordId(context) > 0 && getLastBackedupRecordDate(context) > 0)
                    || (PreferenceHelper.getLongPreference(context, "pref_last_backup_call_id") > 0 &&
                    PreferenceHelper.getLongPreference(context, "Last Backup Call Date") > 0);
        }
        return backedUp;
    }

    /**
     * Rewrites an existing backup file without the records that match contactNumbers. It streams
     * the file into a temporary copy, verifies the copy and swaps it in. The result reports the
     * number of records left out as successful, with zero failed. Every failure is turned into a
     * CustomException, and the wake lock is always released.
     */
    public OperationResult removeConversation(final Context context, final BackupFile backupFile,
                                              final ContactNumbers contactNumbers,
                                              final int messagesPerFile,
                                              final ProgressDialog progressDialog,
                                              final Handler progressHandler,
                                              final boolean keepSelectedConversations) throws CustomException {
        int removedRecordsCount = 0;
        int remainingRecordsCount = 0;
        try {
            String temporaryFileFullPath;
            // For a content tree folder this value is replaced below by a URI string. For a plain
            // folder it stays the file path from backupFile.
            String originalFileFullPath = backupFile.getFullPath();
            final String backupFolder = BackupFileHelper.Instance().getBackupFolder(context);
            // Folders given as a document tree URI must be written through DocumentFile. The
            // temporary file is created there, and both paths become URI strings that the stream
            // helpers accept.
            if (backupFolder.startsWith("content://")) {
                final DocumentFile backupFolderDocFile = BackupFileHelper.Instance().getDocumentFileFromTreeUri(context, backupFolder);
                final DocumentFile createdTemporaryBackupFile = backupFolderDocFile.createFile("text/xml", TemporaryFileName);
                temporaryFileFullPath = createdTemporaryBackupFile.getUri().toString();
                originalFileFullPath = DocumentFile.fromSingleUri(context, Uri.parse(originalFileFullPath)).getUri().toString();
            } else {
                // A plain folder is created if missing. The temporary file itself is created later
                // by createBackupWriter.
                final File backupFolderFile = new File(backupFolder);
                if (!backupFolderFile.exists()) {
                    backupFolderFile.mkdirs();
                }
                temporaryFileFullPath = BackupFileHelper.Instance().getBackupFolder(context) + TemporaryFileName;
            }

            LogHelper.logDebug("Trying to remove a conversation from: " + originalFileFullPath);
            // Acquired before any I/O and released in the finally block, whatever the outcome.
            WakeLocker.acquireLock(context);

            String rootElement = null;
            // The writer is opened first, but nothing is written until the root element is met.
            // Only then is the serializer created, so the XML header and root tag always come
            // before any copied record.
            final Writer writer = createBackupWriter(context, temporaryFileFullPath);
            KXmlSerializer serializer = null;

            // The original is read from originalFileFullPath and the copy goes to the temporary
            // path. The two never point to the same file.
            final InputStream inputStream = BackupFileHelper.Instance().createInputStream(context, originalFileFullPath);
            final KXmlParser parser = createXmlPullParser();
            parser.setInput(inputStream, null);
            // Same parser setting as processExistingBackupFile. There, child "data" attributes are
            // copied with readAndAppendBinaryDataToWriter.
            parser.setDeferBinaryDataProcessing(true);

            int eventType = parser.getEventType();
            // The subclass decides which attribute holds the phone number in message records. Call
            // records always use "number".
            final String numberAttributeName = getNumberAttributeName();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                final String tagName;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();
                        // A message record is left out only when keepSelectedConversations is true
                        // and its number is in contactNumbers. Otherwise it is copied with every
                        // attribute, and missing values are written as empty strings.
                        if (tagName.equalsIgnoreCase("sms")) {
                            if (keepSelectedConversations && contactNumbers.containsNumber(getAttributeValue(parser, numberAttributeName))) {
                                removedRecordsCount++;
                            } else {
                                remainingRecordsCount++;
                                serializer.startTag("", "sms");
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    serializer.attribute("", parser.getAttributeName(i),
                                            getAttributeValue(parser, i));
                                }
                                serializer.endTag("", "sms");
                            }
                            // Progress advances once per record, whether it was copied or left
                            // out. It matches the maximum set from the root counts.
                            if (progressDialog != null) {
                                progressDialog.incrementProgressBy(1);
                            }
                        } else if (tagName.equalsIgnoreCase("mms")) {
                            // Same selection rule as for sms. The body of a copied mms element
                            // comes only from the subclass hook, which writes nothing by default.
                            if (keepSelectedConversations && contactNumbers.containsNumber(getAttributeValue(parser, numberAttributeName))) {
                                removedRecordsCount++;
                            } else {
                                remainingRecordsCount++;
                                serializer.startTag("", "mms");
                                processSecondaryElementDuringRemoveConversation(parser, serializer);
                                serializer.endTag("", "mms");
                            }
                            if (progressDialog != null) {
                                progressDialog.incrementProgressBy(1);
                            }
                        } else if (tagName.equalsIgnoreCase("call")) {
                            // For call records the condition is reversed from sms and mms: a call
                            // is left out when keepSelectedConversations is false and its number
                            // matches.
                            if (!keepSelectedConversations && contactNumbers.containsNumber(getAttributeValue(parser, "number"))) {
                                removedRecordsCount++;
                            } else {
                                remainingRecordsCount++;
                                serializer.startTag("", "call");
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    serializer.attribute("", parser.getAttributeName(i),
                                            getAttributeValue(parser, i));
                                }
                                serializer.endTag("", "call");
                            }
                            if (progressDialog != null) {
                                progressDialog.incrementProgressBy(1);
                            }
                        } else if (tagName.equalsIgnoreCase("smses")) {
                            // Remembered so the same name can close the document after the loop.
                            rootElement = tagName;
                            LogHelper.logDebug("Trying to load record count in file...");
                            String messageCount = parser.getAttributeValue("", "count");
                            // Both counts start at -1, the marker for "not found or not parsable".
                            // The attributes below are written only when a usable value was read.
                            int oldSmsCount = -1;
                            int oldCallsCount = -1;
                            if (!TextUtils.isEmpty(messageCount)) {
                                LogHelper.logDebug("Found count string: " + messageCount);
                                try {
                                    oldSmsCount = Integer.parseInt(messageCount);
                                    // The calls count is looked for only after "count" parsed. If
                                    // "count" is missing or not an integer, oldCallsCount stays -1
                                    // and no "calls" attribute is written.
                                    messageCount = parser.getAttributeValue("", "calls");
                                    if (!TextUtils.isEmpty(messageCount)) {
                                        LogHelper.logDebug("Found calls count string: " + messageCount);
                                        try {
                                            oldCallsCount = Integer.parseInt(messageCount);
                                        } catch (final NumberFormatException e) {
                                            LogHelper.logDebug("Could not parse calls count to an integer: " + messageCount);
                                        }
                                    }
                                } catch (final NumberFormatException e) {
                                    LogHelper.logDebug("Could not parse count to an integer: " + messageCount);
                                }
                            } else {
                                LogHelper.logDebug("Count not found.");
                                if (progressDialog != null) {
                                    progressDialog.setMax(10000);
                                }
                            }
                            if (progressDialog != null) {
                                // This runs after the branch above, so this maximum is the one
                                // that stands. For example, count="500" with calls="40" gives a
                                // maximum of 540.
                                progressDialog.setMax(oldSmsCount + oldCallsCount);
                            }

                            // Writes the XML declaration, the creation comment, the optional XSL
                            // instruction and the opening root tag. Root attributes must follow
                            // right away, before any child element is written.
                            serializer = getXmlSerializer(context, writer, rootElement);
                            if (oldSmsCount >= 0) {
                                if (keepSelectedConversations) {
                                    // The message count is lowered by messagesPerFile only when
                                    // keeping selected conversations. For example, an original
                                    // count of 500 with messagesPerFile 20 is written as 480.
                                    oldSmsCount -= messagesPerFile;
                                }
                                serializer.attribute("", "count", Integer.toString(oldSmsCount));
                            }
                            // The calls attribute is written only for a positive count. It is
                            // lowered by messagesPerFile only when keepSelectedConversations is
                            // false. For example, 40 calls with 15 removed gives 25.
                            if (oldCallsCount > 0) {
                                if (!keepSelectedConversations) {
                                    oldCallsCount -= messagesPerFile;
                                }
                                serializer.attribute("", "calls", Integer.toString(oldCallsCount));
                            }

                            // Backup set and date are carried over unchanged. A missing attribute
                            // becomes an empty string through getAttributeValue.
                            serializer.attribute("", "backup_set", getAttributeValue(parser, "backup_set"));
                            serializer.attribute("", "backup_date", getAttributeValue(parser, "backup_date"));
                        } else if (tagName.equalsIgnoreCase("calls")) {
                            // A calls-only file has a single count attribute. It is handled like
                            // the message root but without the secondary calls count.
                            rootElement = tagName;
                            LogHelper.logDebug("Trying to load record count in file...");
                            String messageCount = parser.getAttributeValue("", "count");
                            int oldCallsCount = -1;
                            if (!TextUtils.isEmpty(messageCount)) {
                                LogHelper.logDebug("Found count string: " + messageCount);
                                try {
                                    oldCallsCount = Integer.parseInt(messageCount);
                                } catch (final NumberFormatException e) {
                                    LogHelper.logDebug("Could not parse count to an integer: " + messageCount);
                                }
                            } else {
                                LogHelper.logDebug("Count not found.");
                                if (progressDialog != null) {
                                    progressDialog.setMax(10000);
                                }
                            }
                            if (progressDialog != null) {
                                progressDialog.setMax(oldCallsCount);
                            }
                            serializer = getXmlSerializer(context, writer, rootElement);
                            // Same rule as the calls count above, except that a stored count of 0
                            // is also written here, because the test is >= 0.
                            if (oldCallsCount >= 0) {
                                if (!keepSelectedConversations) {
                                    oldCallsCount -= messagesPerFile;
                                }
                                serializer.attribute("", "count", Integer.toString(oldCallsCount));
                            }
                            serializer.attribute("", "backup_set", getAttributeValue(parser, "backup_set"));
                            serializer.attribute("", "backup_date", getAttributeValue(parser, "backup_date"));
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            // Closes the root opened by getXmlSerializer. Then the serializer and writer are
            // flushed and closed before verifyXml reads the temporary file.
            serializer.endTag("", rootElement);
            serializer.endDocument();
            serializer.flush();
            writer.close();
            inputStream.close();

            // The preference is named for disabling verification. When it is true, the copy is
            // treated as valid without being parsed again.
            boolean isBackupValid = PreferenceHelper.getBooleanPreference(context, "Disable Verification");
            if (!isBackupValid) {
                // The expected count only sets the progress maximum inside verifyXml. Validity
                // depends on the temporary file parsing to the end.
                isBackupValid = verifyXml(context, temporaryFileFullPath, remainingRecordsCount, progressDialog, progressHandler);
            }

            if (!isBackupValid) {
                throw new CustomException(context.getString(R.string.verification_failed));
            }

            LogHelper.logDebug("Preparing to copy the new backup on old...");
            // Replaces the backup's file name in the folder with the verified temporary file. A
            // verification failure throws before this, so the original stays as it was.
            BackupFileHelper.Instance().swapFiles(context, backupFolder, TemporaryFileName, backupFile.getFileName());
            LogHelper.logDebug("File copied.");
            // Registers the rewritten file with media scanning on platform versions where the
            // helper applies.
            ScanFileForEmulatedStorage(context, originalFileFullPath);
        } catch (final FileNotFoundException e1) {
            LogHelper.logError("Could not remove conversation", e1);
            // processFileNotFoundException always throws, so the result below is not built on this
            // path.
            processFileNotFoundException(context, e1);
        } catch (final IOException e1) {
            LogHelper.logError("Could Not Remove Conversation", e1);
            LogHelper.logInfo("Count: " + removedRecordsCount);
            throw new CustomException(String.format(context.getString(R.string.error_during_backup), e1.getMessage()));
        } catch (final SecurityException exception) {
            LogHelper.logError("Could Not Remove Conversation", exception);
            // Permission failures on storage are reported as an unsupported external card.
            throw new CustomException(context.getString(R.string.external_sdcard_not_supported_new));
        } catch (final Exception exception) {
            // This also covers XML parse errors from the original file, with the number of records
            // left out so far written to the log.
            LogHelper.logError("Could Not Remove Conversation", exception);
            LogHelper.logInfo("Count: " + removedRecordsCount);
            throw new CustomException(String.format(context.getString(R.string.error_during_backup), exception.getMessage()));
        } finally {
            WakeLocker.releaseLock();
        }
        final OperationResult operationResult = new OperationResult();
        operationResult.setFailed(0);
        operationResult.setSuccessful(removedRecordsCount);
        return operationResult;
    }

    /**
     * Opens a character writer for a path or URI string in one of three ways. On Lollipop and
     * later, the backup helper's stream is used for any target. On older versions, files that
     * cannot be written directly go through the media helper, and all others through a plain
     * FileWriter. OutputStreamWriter and FileWriter use the platform default charset, which on
     * Android is UTF-8 and matches the declaration that getXmlSerializer writes.
     */
    private Writer createBackupWriter(Context context, String fullPath) throws IOException {
        Writer writer;
        if (SdkHelper.hasLollipop()) {
            final OutputStream outputStream = BackupFileHelper.Instance().createOutputStream(context, fullPath);
            writer = new OutputStreamWriter(outputStream);
        } else {
            final File file = new File(fullPath);
            // Only older platform versions reach this check. The File is built from the string as
            // given, so it expects a file path, not a URI.
            if (BackupFileHelper.Instance().isFileNotDirectlyWritable(context, file)) {
                final OutputStream outputStream = MediaFileHelper.Instance().createOutputStream(context, file);
                writer = new OutputStreamWriter(outputStream);
            } else {
                writer = new FileWriter(fullPath);
            }
        }
        return writer;
    }

    /**
     * Writes -1 to the stored id and date for the given mode, so haveBackedUpBefore returns false
     * and the next archive backup selects every row. Any other mode value changes nothing.
     */
    public void resetLastBackupDetails(final Context context, final int backupMode) {
        if (backupMode == BACKUP_MODE_MESSAGES) {
            PreferenceHelper.setLongPreference(context, getLastBackedupRecordIdPreferenceKey(), -1);
            PreferenceHelper.setLongPreference(context, getLastBackedupRecordDatePreferenceKey(), -1);
        }
        if (backupMode == BACKUP_MODE_CALLS) {
            PreferenceHelper.setLongPreference(context, "pref_last_backup_call_id", -1);
            PreferenceHelper.setLongPreference(context, "Last Backup Call Date", -1);
        }
    }

    /**
     * Builds one feature-tracking event from the finished result and the current backup
     * preferences, then hands it to the tracker. It is static and keeps no state, so callers may
     * use it without an instance.
     */
    public static void sendBackupSnowplowAnalytics(final Context context, final OperationResult result
            , boolean isScheduledBackup, final String backupSetGUID) {
        LogHelper.logInfo("Sending Snowplow Backup Event");
        // Local success means either nothing was counted or the result was not marked failed. For
        // example, a total of 0 gives true even if the failed flag is set, and a total of 12 with
        // no failure also gives true.
        final boolean wasLocalSuccessful = (result.getTotalCount() > 0 && !result.isBackupFailed()) || result.getTotalCount() == 0;
        BackupEvent backupEvent = new BackupEvent();
        backupEvent.backupSetGUID = backupSetGUID;
        backupEvent.isCallLogsEn = PreferenceHelper.getBooleanPreference(context, "backup_call_logs");
        backupEvent.isMessagesEn = PreferenceHelper.getBooleanPreference(context, "backup_text_messages");
        backupEvent.isMmsEn = PreferenceHelper.getBooleanPreference(context, "enable_mms_backup");
        backupEvent.isEmojiEn = PreferenceHelper.getBooleanPreference(context, "store_invalid_characters");
        backupEvent.isScheduleBackup = isScheduledBackup;
        backupEvent.isArchive = PreferenceHelper.getBooleanPreference(context, "Use Archive Mode");
        backupEvent.isSelectConversationsEn = PreferenceHelper.getBooleanPreference(context, "Selected Conversations Only");
        backupEvent.isGoogleDriveEn = PreferenceHelper.getBooleanPreference(context, "send_backup_drive");
        backupEvent.isDropboxEn = PreferenceHelper.getBooleanPreference(context, "send_backup_dropbox");
        backupEvent.isEmailEn = PreferenceHelper.getBooleanPreference(context, "send_backup_email");
        // True when any one of the three upload destinations is enabled.
        backupEvent.isCloudBackupEn = (backupEvent.isGoogleDriveEn || backupEvent.isDropboxEn || backupEvent.isEmailEn);
        backupEvent.wasLocalSuccessful = wasLocalSuccessful;
        backupEvent.wasCloudSuccessful = result.getUploadBackupTaskResult().wereAllCloudBackupsSuccessful();
        // Adds the size of the call file and the size of the message file. A mode that did not run
        // adds whatever its result holds, which saveXml and saveXmlIncremental leave unset.
        backupEvent.backupSizeBytes = result.getCallsResult().getFileSizeBytes() + result.getMessagesResult().getFileSizeBytes();
        SnowplowTrackEvent.trackFeatureEvent(context, backupEvent);
    }

    /**
     * Hook for subclasses with a second table. saveXmlIncremental calls it only when the secondary
     * cursor exported at least one record, passing that result's LastId and the merged latest
     * message date.
     */
    protected void setLastBackupSecondaryDetails(final Context context, final long recordId, final long date) {
        // To be implemented by child classes that includes multiple database tables.
    }

    /**
     * Stores the watermark that the next archive backup's "_id > id OR date > date" selection
     * starts from.
     */
    public void setLastBackupDetails(final Context context, final long recordId, final long date) {
        PreferenceHelper.setLongPreference(context, getLastBackedupRecordIdPreferenceKey(), recordId);
        PreferenceHelper.setLongPreference(context, getLastBackedupRecordDatePreferenceKey(), date);
    }

    /**
     * Checks that a written backup parses to the end. It counts the record elements it meets and
     * reads every attribute value, advancing progress for each record. The count argument only
     * sets the progress maximum and is not compared with the number read. Any exception, parse or
     * I/O, gives false. Reaching the end of the document gives true.
     */
    public boolean verifyXml(final Context context, final String fileName, final int count,
                             final ProgressDialog progressDialog, final Handler progressHandler) {
        Common.resetProgressHandler(progressDialog, progressHandler, R.string.verifying_backup, count);
        if (progressDialog != null) {
            progressDialog.setProgress(0);
        }
        int recordsRead = 0;
        final KXmlParser parser = createXmlPullParser();
        // Set before parsing, so the check needs only the attributes of record elements.
        parser.setIgnoreBinaryData(true);
        InputStream inputStream = null;
        try {
            inputStream = BackupFileHelper.Instance().createInputStream(context, fileName);
            parser.setInput(inputStream, null);
            int eventType = parser.getEventType();
            // Record names come from the subclass. "call" is always accepted as well, because
            // message files may also hold call records.
            final String recordElementName = getRecordElementName();
            final String secondaryElementName = getSecondaryRecordElementName();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                final String tagName;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();
                        final boolean isWhiteListedRecordElement = (tagName.equalsIgnoreCase(recordElementName)) ||
                                (secondaryElementName != null && tagName.equalsIgnoreCase(secondaryElementName));

                        if (isWhiteListedRecordElement || tagName.equalsIgnoreCase("call")) {
                            final int numAttributes = parser.getAttributeCount();
                            recordsRead++;
                            // Each value is fetched and discarded, so every attribute of every
                            // record is read during the check.
                            for (int i = 0; i < numAttributes; i++) {
                                parser.getAttributeValue(i);
                            }
                            if (progressDialog != null) {
                                progressDialog.incrementProgressBy(1);
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (final FileNotFoundException e) {
            LogHelper.logError("File Verification Failed", e);
            LogHelper.logInfo("Could not find file - " + fileName);
            return false;
        } catch (final XmlPullParserException e) {
            LogHelper.logError("File Verification Failed, Error Parsing Xml", e);
            LogHelper.logInfo("Count: " + recordsRead);
            return false;
        } catch (final IOException e) {
            LogHelper.logError("File Verification Failed", e);
            LogHelper.logInfo("Count: " + recordsRead);
            return false;
        } catch (final Exception e) {
            LogHelper.logError("File Verification Failed", e);
            LogHelper.logInfo("Count: " + recordsRead);
            return false;
        } finally {
            // Errors while closing are only logged, so they cannot turn a passed check into a
            // failure.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogHelper.logDebug("IOException " + e.getMessage());
                }
            }
        }
        return true;
    }

    /**
     * Writes one cursor row as a "call" element, with one attribute per name in columnNames.
     * Missing or null columns are written as the text "null". Returns true when any mandatory
     * column had that value. The element is written either way; the flag only decides whether the
     * caller counts the row as failed or successful.
     */
    private boolean exportCallLogsRecord(final Context context, final XmlSerializer serializer,
                                         final Cursor result, final String[] columnNames,
                                         final Set<String> mandatoryColumns,
                                         final boolean addReadableDate,
                                         final DateFormat readableDateFormat,
                                         final boolean addContactName,
                                         final int numberColumnIndex) throws IllegalArgumentException, IllegalStateException, IOException {
        boolean skipped = false;
        serializer.startTag("", "call");
        for (int i = 0; i < columnNames.length; i++) {
            final String columnName = columnNames[i];
            // Always non-null, because getColumnValue maps both an absent column and a SQL null to
            // "null".
            final String columnValue = getColumnValue(result, columnName);

            try {
                serializer.attribute("", columnName, columnValue);
            } catch (final IllegalArgumentException iae) {
                LogHelper.logDebug("Error in column: " + columnName + ", value: " + columnValue);
                // The name and value are logged before rethrowing, so the save method's
                // IllegalArgumentException handler can report which column failed.
                throw iae;
            }
            // The comparison ignores case, so a stored value spelled "NULL" also marks the record
            // as skipped if its column is mandatory.
            if (columnValue.equalsIgnoreCase("null") && mandatoryColumns.contains(columnName)) {
                skipped = true;
            }
        }
        if (addReadableDate) {
            try {
                // The "date" column is read as epoch milliseconds and formatted with the caller's
                // DateFormat. If it fails to parse, the attribute is left out and the record is
                // still written.
                serializer.attribute("", BackupProcessor.ReadableDateAttributeName,
                        readableDateFormat.format(new Date(Long.parseLong(getColumnValue(result, "date")))));
            } catch (final Exception e) {
                // the date value might not be a number
                LogHelper.logError("Could not process date to add readable date", e);
            }
        }
        if (addContactName) {
            // The number is read by index. The callers pass a valid index only when they have left
            // addContactName on.
            final String sender = result.getString(numberColumnIndex);
            serializer.attribute("", BackupProcessor.ContactNameAttributeName, getContactName(context, sender));
        }
        serializer.endTag("", "call");
        return skipped;
    }

    /**
     * Hook for a second table, for example a cursor over records newer than lastSmsDate. saveXml
     * passes -1 to request every row. The default returns null, which every caller treats as "no
     * secondary records".
     */
    protected Cursor createSecondaryCursor(final Context context, final long lastSmsDate) throws CustomException {
        // To be implemented by child classes that includes multiple database tables.
        return null;
    }

    /**
     * Looks up an attribute without a namespace and returns an empty string instead of null. This
     * is why copied attributes and backup_set values are never written as null.
     */
    private String getAttributeValue(final XmlPullParser parser, final String name) {
        String value = parser.getAttributeValue("", name);
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * Same null-to-empty rule as the name lookup above, by attribute position. It is protected so
     * subclasses copy attributes the same way.
     */
    protected String getAttributeValue(final XmlPullParser parser, final int index) {
        String value = parser.getAttributeValue(index);
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * Builds the call-log selection from the columns present on the device and a settings flag. It
     * returns null when no filter applies. saveXml passes that null as the query selection.
     * saveXmlIncremental appends the filter with AND only when it is non-empty.
     */
    private String getCallLogsFilter(final Context context,
                                     final HashMap<String, Integer> columnsList) throws CustomException {
        String filter = null;
        if (columnsList.containsKey("logtype") &&
                !PreferenceHelper.getBooleanPreference(context, "disable_samsung_filter")) {
            // Where a logtype column exists, keep only entries of type 100 unless disabled in settings.
            filter = "logtype" + " = '100' ";
        }
        LogHelper.logDebug("Using filter: " + filter);
        return filter;
    }

    /**
     * Name of nested elements inside secondary records. The default null makes
     * processExistingBackupFile handle those elements as ordinary tags.
     */
    protected String getChildRecordElementName() {
        return null;
    }

    /**
     * Returns a selection for the message query, or an empty value for none. saveXmlIncremental
     * joins a non-empty result to its id and date clause with AND.
     */
    protected abstract String getConversationFilter(final Context context,
                                                 final HashMap<String, Integer> columnsList) throws CustomException;

    protected abstract Boolean getAdjustTimeZoneSetting(final Context context);

    /**
     * Returns a column as a string. The literal text "null" stands for both an absent column and a
     * SQL null, so a row missing "type" gives "null" for that column instead of failing.
     */
    protected String getColumnValue(final Cursor result, final String columnName) {
        String value;
        final int columnIndex = result.getColumnIndex(columnName);
        if (columnIndex < 0) {
            // Column was not found.
            value = "null";
        } else {
            value = result.getString(columnIndex);
            if (value == null) {
                value = "null";
            }
        }
        return value;
    }

    /**
     * Looks up and caches a name per number. A null name is cached too, because containsKey is
     * tested rather than the stored value, so a number with no contact is looked up only once.
     */
    protected String getContactName(final Context context, final String sender) {
        if (!mContacts.containsKey(sender)) {
            mContacts.put(sender, ContactsHelper.getContactForNumber(context, sender, false).getName());
        }
        return mContacts.get(sender);
    }

    /**
     * Provider URI for the primary message table. It is used both to load available columns and
     * for the row query.
     */
    protected abstract Uri getContentUri();

    /**
     * Creates a serializer from the subclass factory and writes the document prologue: indentation
     * on, XML declaration with standalone set, a creation comment with app name, version and the
     * current time, and the XSL instruction if enabled. It leaves the root start tag open, so
     * callers must add root attributes next.
     */
    private KXmlSerializer getXmlSerializer(final Context context,
                                            final Writer writer, final String rootElement)
            throws IllegalArgumentException, IllegalStateException, IOException {
        final KXmlSerializer serializer = createXmlSerializer(context);
        serializer.setFeature(SerializerFeature, true);
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        // Locale.US keeps the digits and separators of the creation comment the same whatever the
        // device language.
        final SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        serializer.comment("File Created By " + context.getString(R.string.app_name) +
                " v" + ApplicationHelper.getVersion(context) +
                " on " + formatter.format(new Date()));
        final boolean addXsl = PreferenceHelper.getBooleanPreference(context, getAddXslPreferenceKey());
        if (addXsl) {
            // Exact case-sensitive match. Any other root, including "smses", gets the message
            // stylesheet.
            if (rootElement.equals("calls")) {
                serializer.processingInstruction(BackupProcessor.CallsXslTag);
            } else {
                serializer.processingInstruction(BackupProcessor.MessageXslTag);
            }
        }
        serializer.startTag("", rootElement);
        return serializer;
    }

    /**
     * Writes one message row. As with exportCallLogsRecord, it returns true when the row should be
     * counted as failed rather than successful.
     */
    protected abstract boolean exportSmsRecord(final Context context, final XmlSerializer serializer,
                                               final Cursor result, final String[] columnNames,
                                               final Set<String> mandatoryColumns,
                                               final boolean addReadableDate,
                                               final DateFormat readableDateFormat,
                                               final boolean addContactName, final int newAddressIndex,
                                               final boolean adjustTimeZone, final TimeZone currentTimeZone)
            throws IllegalArgumentException, IllegalStateException, IOException;


    /**
     * Key of the preference that turns contact-name attributes on.
     */
    protected abstract String getAddContactNamePreferenceKey();

    /**
     * Key of the preference that turns readable-date attributes on.
     */
    protected abstract String getAddReadableDatePreferenceKey();

    /**
     * Key of the preference that both adds the XSL instruction and triggers copyXslFile.
     */
    protected abstract String getAddXslPreferenceKey();

    /**
     * Runs after a verified write: copies the stylesheet if needed, registers the backup with the
     * media scanner, then runs the subclass's tasks with the upload result to fill.
     */
    private void performLocalPostBackupTasks(final Context context, final BackupFile backupFile, final ProgressDialog progressDialog,
                                             final Handler progressHandler, @BackupMode final int backupMode, final UploadBackupTaskResult uploadBackupTaskResult)
            throws CustomException {
        copyXslFile(context, backupMode);

        ScanFileForEmulatedStorage(context, backupFile.getFullPath());

        performPostBackupTasks(context, backupFile, progressDialog, progressHandler, backupMode, uploadBackupTaskResult);
    }

    /**
     * Copies an existing archive into a serializer whose root start tag is already open. Root
     * attributes are rewritten with merged counts, the existing root end tag is dropped so new
     * records can follow, and the number of record elements copied is returned. The caller writes
     * the new records and the final root end tag.
     */
    private int processExistingBackupFile(final Context context, final String fileName,
                                          final Handler handler, final KXmlSerializer serializer,
                                          final ProgressDialog progressDialog,
                                          final String rootElement, final String messageElement,
                                          final String secondaryElement, final String childElement,
                                          final int newSmsCount, final int newCallsCount,
                                          final String backupSetId, final long backupDate)
            throws XmlPullParserException, IllegalArgumentException, IllegalStateException, IOException {
        int oldRecordCount = 0;
        Boolean wasSmsCountReplaced = false;
        LogHelper.logDebug("Starting to process existing backup file...");
        if (handler != null) {
            handler.sendEmptyMessage(R.string.processing_existing_backup);
        }
        final InputStream is = BackupFileHelper.Instance().createInputStream(context, fileName);
        final KXmlParser parser = createXmlPullParser();
        parser.setInput(is, null);
        parser.setDeferBinaryDataProcessing(true);
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Read for every event. It is null for text events, but it is used only in the tag
            // cases.
            final String tagName = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // These are the elements counted as records: the subclass's record names plus
                    // "call".
                    final boolean isWhiteListedRecordElement = tagName.equalsIgnoreCase(messageElement)
                            || (secondaryElement != null && tagName.equalsIgnoreCase(secondaryElement))
                            || tagName.equalsIgnoreCase("call");

                    if (isWhiteListedRecordElement) {
                        // Only the start tag and attributes are written here. The matching end tag
                        // comes from the END_TAG case, so any nested content stays correctly
                        // nested.
                        serializer.startTag("", tagName);
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            serializer.attribute("", parser.getAttributeName(i),
                                    getAttributeValue(parser, i));
                        }
                        oldRecordCount++;
                        if (progressDialog != null) {
                            progressDialog.incrementProgressBy(1);
                        }
                    } else if (childElement != null && tagName.equalsIgnoreCase(childElement)) {
                        serializer.startTag("", childElement);
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            final String attributeName = parser.getAttributeName(i);
                            // A "data" attribute is streamed from the parser straight into the
                            // serializer's writer between startAttribute and endAttribute, so its
                            // value is never built as a single string.
                            if (attributeName.equals("data")) {
                                serializer.startAttribute(attributeName);
                                parser.readAndAppendBinaryDataToWriter(serializer.getWriter());
                                serializer.endAttribute();
                            } else {
                                serializer.attribute("", attributeName,
                                        getAttributeValue(parser, i));
                            }
                        }
                    } else if (tagName.equalsIgnoreCase(rootElement)) {
                        LogHelper.logDebug("Trying to load record count in file...");
                        final String elementCount = parser.getAttributeValue("", "count");
                        int existingCount = 0;
                        int existingCallsCount = 0;
                        // The calls count is read only when "count" is present. If count is
                        // absent, both stored counts stay 0 and the progress maximum is set from
                        // them below.
                        if (!TextUtils.isEmpty(elementCount)) {
                            LogHelper.logDebug("Found count string: " + elementCount);
                            try {
                                existingCount = Integer.parseInt(elementCount);
                            } catch (final NumberFormatException e) {
                                LogHelper.logDebug("Could not parse count to an integer: " + elementCount);
                            }

                            final String callsCount_String = parser.getAttributeValue("", "calls");
                            if (!TextUtils.isEmpty(callsCount_String)) {
                                LogHelper.logDebug("Found calls count string: " + callsCount_String);
                                try {
                                    existingCallsCount = Integer.parseInt(callsCount_String);
                                } catch (final NumberFormatException e) {
                                    LogHelper.logDebug("Could not parse count to an integer: " + callsCount_String);
                                }
                            }
                        } else {
                            LogHelper.logDebug("Count not found.");
                            if (progressDialog != null) {
                                progressDialog.setMax(10000);
                            }
                        }

                        if (tagName.equalsIgnoreCase("calls")) {
                            // For a calls root the new call count is added to the existing count.
                            // For example, 300 stored plus 25 new gives count="325".
                            serializer.attribute("", "count", Integer.toString(newCallsCount + existingCount));
                        } else {
                            // For a message root, count becomes new messages plus stored count.
                            // For example, 480 stored plus 20 new gives 500. A calls attribute is
                            // added only when stored plus new calls is positive.
                            serializer.attribute("", "count", Integer.toString(newSmsCount + existingCount));
                            final int totalCallsCount = newCallsCount + existingCallsCount;
                            if (totalCallsCount > 0) {
                                serializer.attribute("", "calls", Integer.toString(totalCallsCount));
                            }
                        }
                        // Keep the backup set id of the existing file; use the new one only if it has none
                        final String masterBackupSetId = getAttributeValue(parser, "backup_set");
                        if (TextUtils.isEmpty(masterBackupSetId)) {
                            // A missing attribute reads as an empty string, which makes the new id
                            // the file's set id.
                            serializer.attribute("", "backup_set", backupSetId);
                        } else {
                            serializer.attribute("", "backup_set", masterBackupSetId);
                        }
                        // The backup date is always replaced with the current run's date, whatever
                        // the existing file held.
                        serializer.attribute("", "backup_date", Long.toString(backupDate));
                        if (progressDialog != null) {
                            // Reset to the existing totals, because this file's records are what
                            // is copied next.
                            progressDialog.setMax(existingCount + existingCallsCount);
                        }
                        // Tells the check after the loop that root attributes were already
                        // written.
                        wasSmsCountReplaced = true;
                    } else {
                        // Any other element is copied with all its attributes. Its end tag is
                        // copied in the END_TAG case.
                        serializer.startTag("", tagName);
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            serializer.attribute("", parser.getAttributeName(i),
                                    getAttributeValue(parser, i));
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Leaving the root end tag out keeps the root open for the caller's new
                    // records.
                    if (tagName.equalsIgnoreCase(rootElement)) {
                        LogHelper.logDebug("Found End Tag for " + rootElement + " finishing processing of existing file.");
                    } else {
                        serializer.endTag("", tagName);
                    }
                    break;
                default:
                    break;
            }
            eventType = parser.next();
        }
        // Default root attributes are written only when the file had no record elements and no
        // matching root element. That case relies on the caller's open root tag having no content
        // yet.
        if (oldRecordCount == 0) {
            LogHelper.logDebug("Could not find any messages in existing file!");
            if (!wasSmsCountReplaced) {
                if (rootElement.equalsIgnoreCase("calls")) {
                    serializer.attribute("", "count", Integer.toString(newCallsCount));
                } else {
                    serializer.attribute("", "count", Integer.toString(newSmsCount));
                    if (newCallsCount > 0) {
                        serializer.attribute("", "calls", Integer.toString(newCallsCount));
                    }
                }

                serializer.attribute("", "backup_set", backupSetId);
                serializer.attribute("", "backup_date", Long.toString(backupDate));
            }
        }
        is.close();
        return oldRecordCount;
    }

    /**
     * Subclasses choose the serializer. getXmlSerializer configures whatever this returns.
     */
    protected abstract KXmlSerializer createXmlSerializer(final Context context);

    /**
     * Overridable parser factory, used by the read, verify and rewrite paths.
     */
    protected KXmlParser createXmlPullParser() {
        return new KXmlParser();
    }

    /**
     * Writes a full backup of the selected mode to the backup file's path, replacing any previous
     * contents. Rows are streamed from cursors in date order, the file is verified, and
     * post-backup tasks run. Success and failure counts and the file size go into operationResult.
     * Errors are turned into CustomException or ExternalSDCardException, and the finally block
     * closes every cursor.
     */
    private void saveXml(final Context context, final BackupFile backupFile,
                         final Boolean useWakeLock, final ProgressDialog progressDialog,
                         final Handler progressHandler, @BackupMode final int backupMode,
                         final String backupSetId, final long backupDate,
                         final OperationResult operationResult) throws CustomException {
        // Only the calls mode uses the "calls" root. Messages and any other mode value use
        // "smses".
        final String rootElement = (backupMode == BACKUP_MODE_CALLS) ? "calls" : "smses";

        int failedCallsCount = 0;
        int successfulCallsCount = 0;
        int failedMessagesCount = 0;
        int successfulMessagesCount = 0;
        int recordCount = 0;
        String fullPath = null;

        Cursor messageCursor = null;
        Cursor mmsCursor = null;
        Cursor callsCursor = null;

        try {
            // Declared outside the inner try so the IllegalArgumentException handler can log the
            // loaded columns.
            HashMap<String, Integer> columnsList = null;
            try {
                DocumentFile tempDocFile = null;
                final String backupFolder = BackupFileHelper.Instance().getBackupFolder(context);
                boolean isSdCard = false;
                boolean canWrite;
                // A document tree folder needs a DocumentFile created under it. If createFile
                // returns null, the target becomes the tree URI with "/" and the file name
                // appended.
                if (SdkHelper.hasLollipop() && backupFolder.startsWith("content://")) {
                    isSdCard = true;
                    final DocumentFile backupFolderDocFile = BackupFileHelper.Instance().getDocumentFileFromTreeUri(context, backupFolder);
                    canWrite = backupFolderDocFile.canWrite();
                    tempDocFile = backupFolderDocFile.createFile("text/xml", backupFile.getFileName());
                    if (tempDocFile == null) {
                        fullPath = backupFolderDocFile.getUri() + "/" + backupFile.getFileName();
                    } else {
                        fullPath = tempDocFile.getUri().toString();
                    }
                } else {
                    // For a plain folder, the folder is created if missing and writability is
                    // checked on the folder, not on the file.
                    final File backupFolderFile = new File(backupFolder);
                    if (!backupFolderFile.exists()) {
                        backupFolderFile.mkdirs();
                    }
                    canWrite = backupFolderFile.canWrite();
                    fullPath = backupFile.getFullPath();
                }
                LogHelper.logDebug("Creating new Backup File:" + fullPath);

                Boolean addReadableDate = PreferenceHelper.getBooleanPreference(context, getAddReadableDatePreferenceKey());
                Boolean addContactName = PreferenceHelper.getBooleanPreference(context, getAddContactNamePreferenceKey());
                // Both time-zone values are read once here and passed to every exportSmsRecord
                // call.
                final boolean adjustTimeZone = getAdjustTimeZoneSetting(context);
                final TimeZone currentTimeZone = TimeZone.getDefault();
                DateFormat formatter = null;
                boolean backingUpMessages = false;
                boolean backingUpCalls = false;
                // A fresh cache for this run. The finally block clears it.
                mContacts = new HashMap<>();

                if (useWakeLock) {
                    WakeLocker.acquireLock(context);
                }

                // May block for up to 100 polls of 2000 ms each, about 200 seconds, before
                // continuing even if storage is still not mounted.
                waitForStorageToBeReady(progressDialog, progressHandler);

                final int progressTitleResourceId;
                if (backupMode == BACKUP_MODE_CALLS) {
                    progressTitleResourceId = R.string.backing_calls;
                } else if (backupMode == BACKUP_MODE_MESSAGES) {
                    progressTitleResourceId = R.string.backing_messages;
                } else {
                    progressTitleResourceId = R.string.backing;
                }

                // A placeholder maximum of 1 until the real record totals are known.
                Common.resetProgressHandler(progressDialog, progressHandler, progressTitleResourceId, 1);
                if (canWrite) {
                    KXmlSerializer serializer;
                    if (backupMode == BACKUP_MODE_MESSAGES) {
                        // Columns are narrowed to those the device provider has, and the query is
                        // sorted by date in ascending order, so records are written oldest first.
                        columnsList = Common.loadColumnList(context, getContentUri(), getMandatoryColumnNames());
                        messageCursor = context.getContentResolver().query(getContentUri(),
                                Common.createProjection(columnsList), getConversationFilter(context, columnsList),
                                null, "date" + " ASC");
                        // -1 asks the subclass for every secondary record, because a full backup
                        // has no watermark.
                        mmsCursor = createSecondaryCursor(context, -1);
                        // A message backup proceeds when either the primary or the secondary
                        // cursor has rows, so a device with only secondary records still gets a
                        // file.
                        backingUpMessages = ((messageCursor != null && messageCursor.getCount() > 0) ||
                                (mmsCursor != null && mmsCursor.getCount() > 0));
                        operationResult.getMessagesResult().setEnabled(true);
                    }
                    if (backupMode == BACKUP_MODE_CALLS) {
                        final HashMap<String, Integer> callsColumnsList = Common.loadColumnList(context,
                                BackupRestoreConstants.CALL_LOGS_CONTENT_URI, Common.getCallLogsColumnNames());
                        // The call selection comes from getCallLogsFilter and may be null, which
                        // queries every row.
                        callsCursor = context.getContentResolver().query(BackupRestoreConstants.CALL_LOGS_CONTENT_URI,
                                Common.createProjection(callsColumnsList), getCallLogsFilter(context, callsColumnsList),
                                null, "date" + " ASC");
                        backingUpCalls = callsCursor != null && callsCursor.getCount() > 0;
                        operationResult.getCallsResult().setEnabled(true);
                    }

                    // The writer is opened only when there is something to write, so an empty run
                    // leaves no new backup contents.
                    if (backingUpCalls || backingUpMessages) {
                        final Writer writer = createBackupWriter(context, fullPath);
                        serializer = getXmlSerializer(context, writer, rootElement);

                        int messageCount = 0;
                        int callsCount = 0;

                        // Secondary rows are added only when the primary cursor exists. For
                        // example, 120 sms and 8 mms give 128.
                        if (messageCursor != null) {
                            messageCount = messageCursor.getCount();
                            if (mmsCursor != null) {
                                messageCount = messageCount + mmsCursor.getCount();
                            }
                        }
                        if (callsCursor != null) {
                            callsCount = callsCursor.getCount();
                        }

                        // The count attribute must be written right after getXmlSerializer, while
                        // the root tag is still open.
                        if (backupMode == BACKUP_MODE_CALLS) {
                            serializer.attribute("", "count", Integer.toString(callsCount));
                        } else if (backupMode == BACKUP_MODE_MESSAGES) {
                            serializer.attribute("", "count", Integer.toString(messageCount));
                        }

                        serializer.attribute("", "backup_set", backupSetId);
                        serializer.attribute("", "backup_date", Long.toString(backupDate));

                        // The real maximum is the sum of the two counts. Only one of them is
                        // non-zero in a given mode.
                        Common.resetProgressHandler(progressDialog, progressHandler, progressTitleResourceId,
                                messageCount + callsCount);

                        if (addReadableDate) {
                            formatter = Common.getDateFormatToUse(context);
                            // Readable dates are turned off when any cursor being backed up lacks
                            // a "date" column, so no row gets a date that cannot be formatted.
                            if (backingUpMessages && messageCursor.getColumnIndex("date") < 0) {
                                addReadableDate = false;
                            }
                            if (backingUpCalls && callsCursor.getColumnIndex("date") < 0) {
                                addReadableDate = false;
                            }
                        }

                        int newAddressIndex_Sms = -1;
                        int newAddressIndex_Calls = -1;
                        if (addContactName) {
                            if (backingUpMessages) {
                                final String smsNumberAttribute = getNumberAttributeName();
                                // If the number column is missing, contact names are turned off
                                // for both messages and calls, because one flag serves both.
                                newAddressIndex_Sms = messageCursor.getColumnIndex(smsNumberAttribute);
                                if (newAddressIndex_Sms < 0) {
                                    // New Address Column was not found.
                                    addContactName = false;
                                }
                            }

                            if (backingUpCalls) {
                                newAddressIndex_Calls = callsCursor.getColumnIndex("number");
                                if (newAddressIndex_Calls < 0) {
                                    // New Address Column was not found.
                                    addContactName = false;
                                }
                            }
                        }

                        if (backingUpMessages) {
                            final String[] columnNames = Common.getSmsColumnNames();
                            // The mandatory set comes from the subclass. It decides which "null"
                            // values count a message as failed.
                            final Set<String> smsMandatoryColumns = new HashSet<>(Arrays.asList(getMandatoryColumnNames()));
                            while (messageCursor.moveToNext()) {
                                recordCount += 1;
                                boolean messageSkipped = exportSmsRecord(context, serializer, messageCursor, columnNames,
                                        smsMandatoryColumns, addReadableDate, formatter, addContactName,
                                        newAddressIndex_Sms, adjustTimeZone, currentTimeZone);

                                if (messageSkipped) {
                                    failedMessagesCount++;
                                } else {
                                    successfulMessagesCount++;
                                }
                                if (progressDialog != null) {
                                    progressDialog.incrementProgressBy(1);
                                }
                            }
                            // Secondary records are appended after all primary rows. The
                            // existing-record offset is 0 because a full backup has no earlier
                            // file.
                            if (mmsCursor != null) {
                                final BackupOperationResult mmsResult = processSecondaryCursor(context, mmsCursor, serializer,
                                        progressDialog, addReadableDate, formatter, addContactName,
                                        adjustTimeZone, currentTimeZone, 0);
                                failedMessagesCount += mmsResult.getFailedCount();
                                successfulMessagesCount += mmsResult.getSuccessfulCount();
                                recordCount += mmsResult.getTotalCount();
                            }
                        }

                        if (backingUpCalls) {
                            final String[] callLogColumnNames = Common.getCallLogsColumnNames();
                            // In a full call backup every call column is mandatory, so any "null"
                            // column counts the call as failed.
                            final Set<String> mandatoryColumns = new HashSet<>(Arrays.asList(callLogColumnNames));
                            while (callsCursor.moveToNext()) {
                                recordCount += 1;
                                boolean messageSkipped = exportCallLogsRecord(context, serializer, callsCursor, callLogColumnNames,
                                        mandatoryColumns, addReadableDate, formatter, addContactName,
                                        newAddressIndex_Calls);
                                if (messageSkipped) {
                                    failedCallsCount++;
                                } else {
                                    successfulCallsCount++;
                                }
                                if (progressDialog != null) {
                                    progressDialog.incrementProgressBy(1);
                                }
                            }
                        }

                        // The document is closed and the writer flushed before verification,
                        // because verifyXml opens a new stream on the same path.
                        serializer.endTag("", rootElement);
                        serializer.endDocument();
                        serializer.flush();
                        writer.close();

                        // Closed and nulled here so the finally block does not close them a second
                        // time.
                        if (backingUpMessages) {
                            messageCursor.close();
                            messageCursor = null;
                            if (mmsCursor != null) {
                                mmsCursor.close();
                                mmsCursor = null;
                            }
                        }
                        if (callsCursor != null) {
                            callsCursor.close();
                            callsCursor = null;
                        }

                        boolean isBackupValid = PreferenceHelper.getBooleanPreference(context, "Disable Verification");
                        if (!isBackupValid) {
                            // recordCount includes primary, secondary and call rows. It sets the
                            // progress maximum for the check.
                            isBackupValid = verifyXml(context, fullPath, recordCount, progressDialog, progressHandler);
                        }

                        if (!isBackupValid) {
                            throw new CustomException(context.getString(R.string.verification_failed));
                        }

                        // Reached only after verification passed or was turned off.
                        performLocalPostBackupTasks(context, backupFile, progressDialog,
                                progressHandler, backupMode, operationResult.getUploadBackupTaskResult());
                    } else {
                        LogHelper.logDebug("Could not find any records to backup.");
                        // Removes the empty document created at the start, so no zero-length
                        // backup is left in a tree folder.
                        if (isSdCard && tempDocFile != null) {
                            tempDocFile.delete();
                        }
                    }
                } else {
                    LogHelper.logError("No Write Access to file: " + fullPath);
                    if (isSdCard) {
                        // For a tree folder there is no path-based check, so a dedicated message
                        // is thrown at once.
                        throw new ExternalSDCardException(context.getString(R.string.could_not_write_backup_file_lollipop));
                    } else {
                        // Always throws, either an external-card error or a general write error
                        // naming the path.
                        processFileAccessError(context, fullPath);
                    }
                }
            } catch (final FileNotFoundException ex) {
                LogHelper.logError("Error Creating Backup File", ex);
                processFileNotFoundException(context, ex);
            } catch (final IOException ex) {
                LogHelper.logError("Error Creating Backup File", ex);
                String message = ex.getMessage();
                // Standard error names for no space left and quota exceeded, plus a text match,
                // are all reported as a full storage card.
                if (!TextUtils.isEmpty(message) && (message.contains("ENOSPC") || message.contains("EDQUOT")
                        || message.toLowerCase(Locale.US).contains("no space"))) {
                    throw new CustomException(String.format(context.getString(R.string.error_during_backup), context.getString(R.string.storage_card_full)));
                } else {
                    throw new CustomException(String.format(context.getString(R.string.error_during_backup), ex.getMessage()));
                }
            } catch (final SQLiteException ex) {
                LogHelper.logError("Error Creating Backup File", ex);
                // Provider database errors get an extra message string in front of the original
                // text.
                throw new CustomException(String.format(context.getString(R.string.error_during_backup),
                        context.getString(R.string.wipe_needed) + " " + ex.getMessage()));
            } catch (final SecurityException ex) {
                LogHelper.logError("Error Creating Backup File", ex);
                // The storage error message is chosen by platform version, with Lollipop and later
                // checked first.
                if (SdkHelper.hasLollipop()) {
                    throw new ExternalSDCardException(context.getString(R.string.could_not_write_backup_file_lollipop));
                } else if (SdkHelper.hasKitKat()) {
                    throw new ExternalSDCardException(context.getString(R.string.external_sdcard_not_supported_kitkat));
                } else {
                    throw new ExternalSDCardException(context.getString(R.string.external_sdcard_not_supported_new));
                }
            } catch (final CustomException ex) {
                LogHelper.logError("Error Creating Backup File", ex);
                LogHelper.logInfo("Count: " + recordCount);
                // Already user-facing, so it is rethrown unchanged after the record count is
                // logged.
                throw ex;
            } catch (final IllegalArgumentException ex) {
                LogHelper.logError("Error Creating Backup File", ex);
                String message = ex.getMessage();
                // Only "Invalid column" failures log the loaded columns, to show which columns the
                // provider accepted.
                if (!TextUtils.isEmpty(message) && message.contains("Invalid column")) {
                    LogHelper.logInfo("ColumnList follows:");
                    try {
                        if (columnsList != null) {
                            for (final String column : columnsList.keySet()) {
                                LogHelper.logInfo(column);
                            }
                        }
                    } catch (final Exception exception) {
                        LogHelper.logError("Could not log columnList", exception);
                    }
                }
                throw new CustomException(String.format(context.getString(R.string.error_during_backup), ex.getMessage()));
            } catch (final Exception ex) {
                LogHelper.logError("Error Creating Backup File", ex);
                LogHelper.logInfo("Count: " + recordCount);
                throw new CustomException(String.format(context.getString(R.string.error_during_backup), ex.getMessage()));
            }
        } finally {
            // Runs on every path: closes any cursor still open, releases the wake lock if it was
            // taken, and empties the contact cache.
            if (messageCursor != null) {
                messageCursor.close();
            }
            if (mmsCursor != null) {
                mmsCursor.close();
            }
            if (callsCursor != null) {
                callsCursor.close();
            }
            if (useWakeLock) {
                WakeLocker.releaseLock();
            }
            if (mContacts != null) {
                mContacts.clear();
            }
        }
        // Reached only when no exception escaped. fullPath may be a file path or a URI string.
        long backupSizeBytes = BackupFileHelper.Instance().getFileSizeBytes(context, fullPath);
        // Each mode fills only its own result. Any other mode value leaves both results as they
        // were.
        if (backupMode == BACKUP_MODE_CALLS) {
            final BackupRestoreOperationResult result = operationResult.getCallsResult();
            result.setSuccessfulCount(successfulCallsCount);
            result.setFailedCount(failedCallsCount);
            result.setFileSizeBytes(backupSizeBytes);
        }
        if (backupMode == BACKUP_MODE_MESSAGES) {
            final BackupRestoreOperationResult result = operationResult.getMessagesResult();
            result.setSuccessfulCount(successfulMessagesCount);
            result.setFailedCount(failedMessagesCount);
            result.setFileSizeBytes(backupSizeBytes);
        }

        LogHelper.logDebug("Backup Completed for: " + recordCount + " records");
    }

    /**
     * Always throws. On KitKat and later, a target under the first external card path, compared
     * both as given and as a canonical path, gets the external-card message. Everything else gets
     * a general write failure naming the path.
     */
    private void processFileAccessError(final Context context, final String backupFileName_Full) throws Exception {
        if (SdkHelper.hasKitKat()) {
            final File[] externalStorageCardPaths = ExternalStorageHelperKitKat.getExternalStorageCardPaths(context);
            if (externalStorageCardPaths != null && externalStorageCardPaths.length > 0) {
                final File file = new File(backupFileName_Full);
                ExternalStorageHelperKitKat.logExternalStorageProperties(file);
                final String sdCardPath = externalStorageCardPaths[0].getAbsolutePath();
                if (file.getAbsolutePath().startsWith(sdCardPath) || BackupFileHelper.getCanonicalPath(file).startsWith(sdCardPath)) {
                    throw new ExternalSDCardException(context.getString(R.string.external_sdcard_not_supported_kitkat));
                }
            }
        }
        throw new BackupRestoreException(String.format(context.getString(R.string.could_not_write_backup_file),
                backupFileName_Full), false);
    }

    /**
     * Always throws. Access-denied or read-only storage errors, found in the message text, become
     * external-card errors chosen by platform version. Any other case reports a file-not-found
     * message with the original text.
     */
    private void processFileNotFoundException(final Context context, final FileNotFoundException ex) throws CustomException {
        final String message = ex.getMessage();
        if (!TextUtils.isEmpty(message) && (message.contains("EACCES") || message.contains("EROFS")
                || message.toLowerCase(Locale.US).contains("permission denied"))) {
            if (SdkHelper.hasKitKat()) {
                throw new ExternalSDCardException(context.getString(R.string.external_sdcard_not_supported_kitkat));
            } else {
                throw new ExternalSDCardException(context.getString(R.string.external_sdcard_not_supported_new));
            }

        } else {
            throw new CustomException(String.format(context.getString(R.string.file_not_found), ex.getMessage()));
        }
    }

    /**
     * Adds rows newer than the stored id or date watermark to the existing archive file. The old
     * contents and the new rows are written to a temporary file, which is verified and swapped in
     * before the watermark is advanced. With no archive and no watermark it writes a fresh
     * archive. With a watermark but no archive file it refuses and throws.
     */
    private void saveXmlIncremental(final Context context, final BackupFile backupFile,
                                    final Boolean useWakeLock, final ProgressDialog progressDialog,
                                    final Handler progressHandler, @BackupMode final int backupMode,
                                    final String backupSetId, final long backupDate,
                                    final OperationResult operationResult) throws CustomException {
        Cursor messageCursor = null;
        Cursor mmsCursor = null;
        Cursor callsCursor = null;
        long lastSmsDate, lastSmsId, lastCallsId, lastCallsDate;
        int messagesDateColumnIndex, newAddressIndex, recordCount;
        boolean backingUpMessages;
        boolean backingUpCalls;

        // Created before the try so the finally block can always clear it.
        mContacts = new HashMap<>();
        BackupOperationResult smsBackupOperationResult = null;
        int failedCallsCount = 0, failedMessagesCount = 0;
        int successfulCallsCount = 0, successfulMessagesCount = 0;
        newAddressIndex = -1;
        messagesDateColumnIndex = -1;
        recordCount = 0;
        DateFormat formatter = null;
        String tempFilePath = null;
        String fullBackupArchiveFileName = null;

        final String rootElement = (backupMode == BACKUP_MODE_CALLS) ? "calls" : "smses";

        try {
            // Acquired inside the try so the finally block releases it on every path.
            if (useWakeLock) {
                WakeLocker.acquireLock(context);
            }

            waitForStorageToBeReady(progressDialog, progressHandler);

            Common.resetProgressHandler(progressDialog, progressHandler, R.string.backing, 1);

            final String backupFolder = BackupFileHelper.Instance().getBackupFolder(context);

            DocumentFile tempDocFile = null;
            boolean canWrite;
            boolean isSdCard = false;
            // A leftover temporary document from an earlier run is deleted first. This keeps
            // createFile from producing a second document beside it, and a failed delete is only
            // logged.
            if (SdkHelper.hasLollipop() && backupFolder.startsWith("content://")) {
                isSdCard = true;
                final DocumentFile backupFolderDocFile = BackupFileHelper.Instance().getDocumentFileFromTreeUri(context, backupFolder);
                canWrite = backupFolderDocFile.canWrite();
                tempDocFile = backupFolderDocFile.findFile(TemporaryFileName);
                if (tempDocFile != null) {
                    LogHelper.logDebug("Deleting existing temp file while trying to create archive mode backup.");
                    if (!tempDocFile.delete()) {
                        LogHelper.logWarn("Failed to delete existing temp file while trying to create archive mode backup.");
                    }
                }
                tempDocFile = backupFolderDocFile.createFile("text/xml", TemporaryFileName);
                if (tempDocFile == null) {
                    LogHelper.logDebug("Could not create temp file while trying to create archive mode backup.");
                    // If createFile returned null, the target becomes the tree URI with the
                    // temporary name appended, the same fallback saveXml uses.
                    tempFilePath = backupFolderDocFile.getUri() + "/" + TemporaryFileName;
                } else {
                    tempFilePath = tempDocFile.getUri().toString();
                }
                // The archive is read from this resolved URI string, and its size is measured from
                // it after the finally block.
                fullBackupArchiveFileName = DocumentFile.fromSingleUri(context, Uri.parse(backupFile.getFullPath())).getUri().toString();
            } else {
                final File backupFolderFile = new File(backupFolder);
                if (!backupFolderFile.exists()) {
                    if (!backupFolderFile.mkdirs()) {
                        LogHelper.logWarn("Failed to create folders");
                    }
                }
                canWrite = backupFolderFile.canWrite();
                // The temporary file sits in the same folder as the archive, the folder swapFiles
                // works in.
                tempFilePath = BackupFileHelper.Instance().getBackupFolder(context) + TemporaryFileName;
                fullBackupArchiveFileName = backupFile.getFullPath();
            }

            LogHelper.logDebug("Creating Archive Mode Backup:" + fullBackupArchiveFileName);

            Boolean addReadableDate = PreferenceHelper.getBooleanPreference(context, getAddReadableDatePreferenceKey());
            final Boolean addContactName = PreferenceHelper.getBooleanPreference(context, getAddContactNamePreferenceKey());

            lastSmsId = getLastBackedupRecordId(context);
            lastSmsDate = getLastBackedupRecordDate(context);

            lastCallsId = PreferenceHelper.getLongPreference(context, "pref_last_backup_call_id");
            lastCallsDate = PreferenceHelper.getLongPreference(context, "Last Backup Call Date");

            // Checks the archive path itself before the mode-specific check below decides what to
            // do.
            final boolean oldBackupFileExists = BackupFileHelper.Instance().backupExists(context, backupFile.getFullPath());
            LogHelper.logDebug("Old Backup File exists: " + oldBackupFileExists);

            if (!oldBackupFileExists) {
                if (backupMode == BACKUP_MODE_CALLS) {
                    // A positive id and date with no archive means earlier records exist only in a
                    // missing file, so the run stops instead of writing a partial archive.
                    if (lastCallsId > 0 && lastCallsDate > 0) {
                        LogHelper.logError("Could not read from Archive Mode file. Please start the backup manually.");
                        throw new CustomException(context.getString(R.string.archive_mode_file_not_found_scheduler));
                    }
                    // With no archive and no prior watermark, -1 makes the "_id > -1" clause
                    // select every row.
                    lastCallsId = -1;
                    lastCallsDate = -1;
                } else {
                    if (lastSmsId > 0 && lastSmsDate > 0) {
                        LogHelper.logError("Could not read from Archive Mode file. Please start the backup manually.");
                        throw new CustomException(context.getString(R.string.archive_mode_file_not_found_scheduler));
                    }
                    lastSmsId = -1;
                    lastSmsDate = -1;
                }
            }

            if (canWrite) {
                backingUpMessages = false;
                backingUpCalls = false;
                if (backupMode == BACKUP_MODE_MESSAGES) {
                    backingUpMessages = true;
                    operationResult.getMessagesResult().setEnabled(true);
                    final HashMap<String, Integer> smsColumnsList = Common.loadColumnList(context, getContentUri(), getMandatoryColumnNames());
                    LogHelper.logDebug("Loaded " + smsColumnsList.size() + " columns.");
                    // Builds the row selection. For example, id 120 and date 5000 give "( _id >
                    // 120 OR date > 5000 )". A date of 0 leaves out the OR clause, so it becomes
                    // "( _id > 120 )". A non-empty conversation filter is then added with AND.
                    String smsFilter = "( " + "_id" + " > " + lastSmsId;
                    if (lastSmsDate != 0) {
                        smsFilter = smsFilter + " OR " + "date" + " > " + lastSmsDate;
                    }
                    smsFilter = smsFilter + " )";
                    String tempFilter = getConversationFilter(context, smsColumnsList);
                    if (!TextUtils.isEmpty(tempFilter)) {
                        smsFilter = smsFilter + " AND " + tempFilter;
                    }

                    messageCursor = context.getContentResolver().query(getContentUri(),
                            Common.createProjection(smsColumnsList), smsFilter,
                            null, "date" + " ASC");
                    // The secondary cursor receives the same date watermark, so it also returns
                    // only newer records.
                    mmsCursor = createSecondaryCursor(context, lastSmsDate);
                }
                if (backupMode == BACKUP_MODE_CALLS) {
                    backingUpCalls = true;
                    operationResult.getCallsResult().setEnabled(true);
                    final HashMap<String, Integer> callsColumnsList = Common.loadColumnList(context, BackupRestoreConstants.CALL_LOGS_CONTENT_URI, Common.getCallLogsColumnNames());
                    LogHelper.logDebug("Loaded " + callsColumnsList.size() + " columns.");
                    String callsFilter = "( " + "_id" + " > " + lastCallsId;
                    if (lastCallsDate != 0) {
                        callsFilter = callsFilter + " OR " + "date" + " > " + lastCallsDate;
                    }
                    callsFilter = callsFilter + " )";
                    String tempFilter = getCallLogsFilter(context, callsColumnsList);
                    if (!TextUtils.isEmpty(tempFilter)) {
                        callsFilter = callsFilter + " AND " + tempFilter;
                    }
                    callsCursor = context.getContentResolver().query(BackupRestoreConstants.CALL_LOGS_CONTENT_URI,
                            Common.createProjection(callsColumnsList), callsFilter,
                            null, "date" + " ASC");
                }

                // Reached only when the mode is neither messages nor calls.
                if (!backingUpMessages && !backingUpCalls) {
                    LogHelper.logDebug("Could not find any records.");
                    throw new CustomException(context.getString(R.string.could_not_find_records));
                }
                // Any cursor with rows is enough to rewrite the archive. Otherwise the old archive
                // is left as it was.
                final boolean anyRecordsFound = ((messageCursor != null && messageCursor.getCount() > 0) ||
                        (mmsCursor != null && mmsCursor.getCount() > 0) ||
                        (callsCursor != null && callsCursor.getCount() > 0));

                if (anyRecordsFound) {
                    // A single flag covers contact names for both messages and calls in this path.
                    // Clearing it for either cursor turns names off for the whole run.
                    Boolean addContactName_Calls = addContactName;
                    if (addReadableDate) {
                        formatter = Common.getDateFormatToUse(context);
                    }

                    // The subclass's mandatory message columns also serve as the mandatory set for
                    // call records in this path.
                    final Set<String> mandatoryColumns = new HashSet<>(Arrays.asList(getMandatoryColumnNames()));
                    // The new archive is written to the temporary path, never straight over the
                    // existing archive.
                    final Writer writer = createBackupWriter(context, tempFilePath);
                    final KXmlSerializer serializer = getXmlSerializer(context, writer, rootElement);

                    final String smsElement = getRecordElementName();
                    final String messageNumberAttribute = getNumberAttributeName();

                    int messageCount = 0;
                    if (backingUpMessages) {
                        messageCount = messageCursor.getCount();
                        if (mmsCursor != null) {
                            messageCount += mmsCursor.getCount();
                        }
                    }

                    int callsCount = 0;
                    if (backingUpCalls) {
                        callsCount = callsCursor.getCount();
                    }
                    int totalExistingRecordCount = 0;
                    if (oldBackupFileExists) {
                        // Copies the old archive into the serializer and writes the merged root
                        // counts. It returns how many records it copied, which sets the
                        // verification total and is passed to the secondary export.
                        totalExistingRecordCount = processExistingBackupFile(context, fullBackupArchiveFileName, progressHandler,
                                serializer, progressDialog, rootElement, smsElement, getSecondaryRecordElementName(),
                                getChildRecordElementName(), messageCount, callsCount, backupSetId, backupDate);
                    } else {
                        // Without an existing archive the root gets fresh attributes, the same as
                        // in saveXml.
                        if (backupMode == BACKUP_MODE_CALLS) {
                            serializer.attribute("", "count", Integer.toString(callsCount));
                        } else if (backupMode == BACKUP_MODE_MESSAGES) {
                            serializer.attribute("", "count", Integer.toString(messageCount));
                        }

                        serializer.attribute("", "backup_set", backupSetId);
                        serializer.attribute("", "backup_date", Long.toString(backupDate));
                    }

                    // The progress maximum counts only new rows, because processExistingBackupFile
                    // has already advanced it through the old ones.
                    if (backupMode == BACKUP_MODE_CALLS) {
                        Common.resetProgressHandler(progressDialog, progressHandler, R.string.backing_calls, callsCount);
                    } else if (backupMode == BACKUP_MODE_MESSAGES) {
                        Common.resetProgressHandler(progressDialog, progressHandler, R.string.backing_messages, messageCount);
                    } else {
                        Common.resetProgressHandler(progressDialog, progressHandler, R.string.backing, messageCount + callsCount);
                    }

                    if (backingUpMessages) {
                        // This index is also used for the watermark below, not only for readable
                        // dates.
                        messagesDateColumnIndex = messageCursor.getColumnIndex("date");
                        if (addReadableDate && messagesDateColumnIndex < 0) {
                            // Date Column was not found.
                            addReadableDate = false;
                        }

                        if (addContactName) {
                            // A missing number column clears the shared contact-name flag, which
                            // also turns names off for calls.
                            newAddressIndex = messageCursor.getColumnIndex(messageNumberAttribute);
                            if (newAddressIndex < 0) {
                                // New Address Column was not found.
                                addContactName_Calls = false;
                            }
                        }

                        final int idColumnIndex = messageCursor.getColumnIndex("_id");
                        final boolean adjustTimeZone = getAdjustTimeZoneSetting(context);
                        final TimeZone currentTimeZone = TimeZone.getDefault();
                        final String[] smsColumNames = Common.getSmsColumnNames();

                        while (messageCursor.moveToNext()) {
                            final long messageID = messageCursor.getLong(idColumnIndex);
                            // The largest id and the largest date are tracked separately. Rows
                            // come sorted by date, so ids may arrive out of order. For example,
                            // ids 121, 125, 123 leave a stored id of 125.
                            if (lastSmsId < messageID) {
                                lastSmsId = messageID;
                            }
                            final long date = messageCursor.getLong(messagesDateColumnIndex);
                            if (lastSmsDate < date) {
                                lastSmsDate = date;
                            }

                            recordCount += 1;
                            boolean messageSkipped = exportSmsRecord(context, serializer, messageCursor, smsColumNames,
                                    mandatoryColumns, addReadableDate, formatter, addContactName_Calls,
                                    newAddressIndex, adjustTimeZone, currentTimeZone);

                            if (messageSkipped) {
                                failedMessagesCount++;
                            } else {
                                successfulMessagesCount++;
                            }
                            if (progressDialog != null) {
                                progressDialog.incrementProgressBy(1);
                            }
                        }

                        if (mmsCursor != null) {
                            // The secondary export receives the existing-record count. Its
                            // LastDate raises the message date watermark if it is later.
                            smsBackupOperationResult = processSecondaryCursor(context, mmsCursor, serializer,
                                    progressDialog, addReadableDate, formatter, addContactName_Calls,
                                    adjustTimeZone, currentTimeZone, totalExistingRecordCount);
                            failedMessagesCount += smsBackupOperationResult.getFailedCount();
                            successfulMessagesCount += smsBackupOperationResult.getSuccessfulCount();
                            recordCount += smsBackupOperationResult.getTotalCount();

                            if (lastSmsDate < smsBackupOperationResult.LastDate) {
                                lastSmsDate = smsBackupOperationResult.LastDate;
                            }
                        }
                    }

                    if (backingUpCalls) {
                        int newAddressIndex_Calls = -1;
                        // The id and date indices feed the call watermark, the same way as for
                        // messages.
                        final int idColumnIndex_Calls = callsCursor.getColumnIndex("_id");
                        final int dateColumnIndex_Calls = callsCursor.getColumnIndex("date");
                        if (addContactName_Calls) {
                            newAddressIndex_Calls = callsCursor.getColumnIndex("number");
                            if (newAddressIndex_Calls < 0) {
                                addContactName_Calls = false;
                            }
                        }
                        final String[] callsColumNames = Common.getCallLogsColumnNames();

                        // Tracks the largest call id and date independently, as in the message
                        // loop.
                        while (callsCursor.moveToNext()) {
                            final long messageID = callsCursor.getLong(idColumnIndex_Calls);
                            if (lastCallsId < messageID) {
                                lastCallsId = messageID;
                            }
                            final long date = callsCursor.getLong(dateColumnIndex_Calls);
                            if (lastCallsDate < date) {
                                lastCallsDate = date;
                            }

                            recordCount += 1;
                            final boolean messageSkipped = exportCallLogsRecord(context, serializer, callsCursor, callsColumNames,
                                    mandatoryColumns, addReadableDate, formatter, addContactName_Calls,
                                    newAddressIndex_Calls);

                            if (messageSkipped) {
                                failedCallsCount++;
                            } else {
                                successfulCallsCount++;
                            }
                            if (progressDialog != null) {
                                progressDialog.incrementProgressBy(1);
                            }
                        }
                    }
                    // Closes the root opened by getXmlSerializer. When an old archive was merged,
                    // its own end tag was dropped earlier, so the document has exactly one root
                    // end tag.
                    serializer.endTag("", rootElement);

                    serializer.endDocument();
                    serializer.flush();
                    writer.close();

                    if (messageCursor != null) {
                        messageCursor.close();
                        messageCursor = null;
                    }
                    if (mmsCursor != null) {
                        mmsCursor.close();
                        mmsCursor = null;
                    }
                    if (callsCursor != null) {
                        callsCursor.close();
                        callsCursor = null;
                    }

                    boolean isBackupValid = PreferenceHelper.getBooleanPreference(context, "Disable Verification");
                    if (!isBackupValid) {
                        // The total covers copied old records plus new ones. It only sets the
                        // progress maximum.
                        isBackupValid = verifyXml(context, tempFilePath, totalExistingRecordCount + recordCount, progressDialog, progressHandler);
                    }
                    if (!isBackupValid) {
                        throw new CustomException(context.getString(R.string.verification_failed));
                    }

                    //Overwrite the Old Archive File with the updated content.
                    LogHelper.logDebug("Preparing to copy the new backup on old...");
                    // The target name comes from the archive-name helper for this mode, not from
                    // backupFile. Both paths are expected to name the same archive.
                    BackupFileHelper.Instance().swapFiles(context, backupFolder, TemporaryFileName, BackupFileHelper.Instance().getBackupArchiveFileName(context, backupMode));
                    LogHelper.logDebug("File copied.");

                    // The watermarks are advanced only after a successful swap, so a failed run
                    // selects the same rows next time.
                    if (backingUpMessages) {
                        setLastBackupDetails(context, lastSmsId, lastSmsDate);
                        // Secondary details are stored only when the secondary export wrote
                        // something, using its LastId and the merged message date.
                        if (smsBackupOperationResult != null && smsBackupOperationResult.getTotalCount() > 0) {
                            setLastBackupSecondaryDetails(context, smsBackupOperationResult.LastId, lastSmsDate);
                        }
                    }
                    if (backingUpCalls) {
                        PreferenceHelper.setLongPreference(context, "pref_last_backup_call_id", lastCallsId);
                        PreferenceHelper.setLongPreference(context, "Last Backup Call Date", lastCallsDate);
                    }

                    performLocalPostBackupTasks(context, backupFile, progressDialog, progressHandler, backupMode,
                            operationResult.getUploadBackupTaskResult());
                } else {
                    // With nothing to add, the temporary file is removed and the message date key
                    // is stored in either mode. A date of 0 is replaced with the current time.
                    if (lastSmsDate == 0) {
                        lastSmsDate = System.currentTimeMillis();
                    }
                    BackupFileHelper.Instance().deleteFile(context, tempFilePath);
                    PreferenceHelper.setLongPreference(context, getLastBackedupRecordDatePreferenceKey(), lastSmsDate);
                }

            } else {
                LogHelper.logError("No Write Access to file: " + tempFilePath);
                if (isSdCard) {
                    throw new ExternalSDCardException(context.getString(R.string.could_not_write_backup_file_lollipop));
                } else {
                    processFileAccessError(context, tempFilePath);
                }
            }
        } catch (final FileNotFoundException ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            processFileNotFoundException(context, ex);
        } catch (final IOException ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            String message = ex.getMessage();
            if (!TextUtils.isEmpty(message) && (message.contains("ENOSPC") || message.contains("EDQUOT")
                    || message.toLowerCase(Locale.US).contains("no space"))) {
                throw new CustomException(String.format(context.getString(R.string.error_during_backup), context.getString(R.string.storage_card_full)));
            } else {
                throw new CustomException(String.format(context.getString(R.string.error_during_backup), ex.getMessage()));
            }
        } catch (final IllegalArgumentException ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            String message = ex.getMessage();
            // An IllegalArgumentException whose message contains "does not match start" is
            // reported as a corrupt or encrypted archive.
            if (!TextUtils.isEmpty(message) && message.contains("does not match start")) {
                throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
            } else {
                throw new CustomException(String.format(context.getString(R.string.error_during_backup), ex.getMessage()));
            }
        } catch (final CustomException ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            LogHelper.logInfo("Count: " + recordCount);
            // Thrown on purpose inside this method, for example a missing archive or failed
            // verification, so it is passed on unchanged.
            throw ex;
        } catch (final SecurityException ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            if (SdkHelper.hasLollipop()) {
                throw new ExternalSDCardException(context.getString(R.string.could_not_write_backup_file_lollipop));
            } else if (SdkHelper.hasKitKat()) {
                throw new ExternalSDCardException(context.getString(R.string.external_sdcard_not_supported_kitkat));
            } else {
                throw new ExternalSDCardException(context.getString(R.string.external_sdcard_not_supported_new));
            }
        } catch (final SQLiteException ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            throw new CustomException(String.format(context.getString(R.string.error_during_backup),
                    context.getString(R.string.wipe_needed) + " " + ex.getMessage()));
        } catch (final Exception ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            LogHelper.logInfo("Count: " + recordCount);
            throw new CustomException(String.format(context.getString(R.string.error_during_backup), ex.getMessage()));
        } finally {
            if (messageCursor != null) {
                messageCursor.close();
            }
            if (mmsCursor != null) {
                mmsCursor.close();
            }
            if (callsCursor != null) {
                callsCursor.close();
            }
            if (useWakeLock) {
                WakeLocker.releaseLock();
            }
            // No null check is needed here, because the cache is created before the try.
            mContacts.clear();
        }

        long backupSizeBytes = 0;
        // Stays null when an exception came before the archive path was resolved. Only the
        // no-exception path reaches this code.
        if (fullBackupArchiveFileName != null) {
            backupSizeBytes = BackupFileHelper.Instance().getFileSizeBytes(context, fullBackupArchiveFileName);
        }

        if (backupMode == BACKUP_MODE_CALLS) {
            final BackupRestoreOperationResult result = operationResult.getCallsResult();
            result.setSuccessfulCount(successfulCallsCount);
            result.setFailedCount(failedCallsCount);
            result.setFileSizeBytes(backupSizeBytes);
        }
        if (backupMode == BACKUP_MODE_MESSAGES) {
            final BackupRestoreOperationResult result = operationResult.getMessagesResult();
            result.setSuccessfulCount(successfulMessagesCount);
            result.setFailedCount(failedMessagesCount);
            result.setFileSizeBytes(backupSizeBytes);
        }

        LogHelper.logDebug("Backup Completed for: " + recordCount + " records");
    }

    protected abstract String getLastBackedupRecordDatePreferenceKey();

    protected abstract String getLastBackedupRecordIdPreferenceKey();

    protected abstract String getNumberAttributeName();

    protected abstract String getRecordElementName();

    /**
     * Default null. verifyXml and processExistingBackupFile check for null before matching tag
     * names against it.
     */
    protected String getSecondaryRecordElementName() {
        return null;
    }

    /**
     * Processes items using the secondary cursor.
     *
     * @return backup operation details.
     */
    protected BackupOperationResult processSecondaryCursor(final Context context, final Cursor mmsCursor,
                                                           final KXmlSerializer serializer,
                                                           final ProgressDialog progressDialog, final Boolean addReadableDate,
                                                           final DateFormat readableDateFormat,
                                                           final Boolean addContactName_Sms,
                                                           final boolean adjustTimeZone, final TimeZone currentTimeZone,
                                                           int totalExistingRecordCount)
            throws CustomException, IllegalArgumentException, IllegalStateException, IOException {
        // To be implemented by child classes that includes multiple database tables.
        return new BackupOperationResult();
    }

    /**
     * Writes an mms record's attributes and children during removeConversation. The default writes
     * nothing, leaving an empty mms element in the rewritten file.
     */
    protected void processSecondaryElementDuringRemoveConversation(final KXmlParser parser,
                                                                   final KXmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException, XmlPullParserException {
        // To be implemented by child classes that includes multiple database tables.
    }

    /**
     * Used both to load the provider columns and as the set of columns whose "null" value marks a
     * message as failed.
     */
    protected abstract String[] getMandatoryColumnNames();

    /**
     * Subclass work after a verified local backup. It receives the upload result object to fill
     * in.
     */
    protected abstract void performPostBackupTasks(final Context context, final BackupFile backupFile,
                                                   ProgressDialog progressDialog, Handler progressHandler, @BackupMode int backupMode,
                                                   final UploadBackupTaskResult uploadBackupTaskResult) throws CustomException;

    protected void ScanFileForEmulatedStorage(final Context context, final String fullPath) {
        // Media scanning is requested only on Honeycomb and later. On older versions this does
        // nothing.
        if (SdkHelper.getSdkVersion() >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            ICSWrapper.ScanFileForEmulatedStorage(context, fullPath);
        }
    }

    /**
     * Copies the stylesheet for the mode from app assets into the backup folder, once per folder,
     * when the XSL preference is on. An existing file is never overwritten. Any failure during the
     * copy is only logged, so the backup itself still succeeds.
     */
    protected void copyXslFile(final Context context, @BackupMode final int backupMode) {
        final Boolean addXslTag = PreferenceHelper.getBooleanPreference(context, getAddXslPreferenceKey());
        if (!addXslTag) {
            return;
        }

        boolean xslFileAlreadyExists;

        final String xslFileName = Common.getXslFileName(backupMode);
        final String backupFolder = BackupFileHelper.Instance().getBackupFolder(context);
        final String xslFullPath;
        if (SdkHelper.hasLollipop() && backupFolder.startsWith("content://")) {
            final DocumentFile backupFolderDocFile = BackupFileHelper.Instance().getDocumentFileFromTreeUri(context, backupFolder);
            final DocumentFile docXslFile = backupFolderDocFile.findFile(xslFileName);
            // An existing document counts only if it is found and exists. Otherwise a new one is
            // created with an xsl MIME type.
            if (docXslFile != null && docXslFile.exists()) {
                xslFullPath = docXslFile.getUri().toString();
                xslFileAlreadyExists = true;
            } else {
                final DocumentFile createdDocFile = backupFolderDocFile.createFile("text/xsl", xslFileName);
                xslFullPath = createdDocFile.getUri().toString();
                xslFileAlreadyExists = false;
            }
        } else {
            // Plain folders are joined to the file name by concatenation, so the folder string is
            // expected to end with a separator.
            xslFullPath = backupFolder + xslFileName;
            xslFileAlreadyExists = BackupFileHelper.Instance().backupExists(context, xslFullPath);
        }

        if (xslFileAlreadyExists) {
            LogHelper.logDebug("Xsl file already exists at: " + xslFullPath + ", not copying.");
            return;
        }

        LogHelper.logDebug("Trying to copy " + xslFileName + " from assets to: " + xslFullPath);

        final AssetManager assetManager = context.getAssets();
        try {
            // The asset has the same name as the destination file.
            final InputStream in = assetManager.open(xslFileName);

            final OutputStream out;
            // Stream selection follows the same platform split as createBackupWriter.
            if (SdkHelper.hasLollipop()) {
                out = BackupFileHelper.Instance().createOutputStream(context, xslFullPath);
            } else {
                final File xslFile = new File(xslFullPath);
                if (BackupFileHelper.Instance().isFileNotDirectlyWritable(context, xslFile)) {
                    out = MediaFileHelper.Instance().createOutputStream(context, xslFile);
                } else {
                    out = BackupFileHelper.Instance().createOutputStream(context, xslFullPath);
                }
            }

            // Copied in 1024-byte chunks until read returns -1.
            final byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
            LogHelper.logDebug("Finished Copying " + xslFileName + " from assets to: " + xslFullPath);
            ScanFileForEmulatedStorage(context, xslFullPath);
        } catch (final Exception exception) {
            LogHelper.logError("Could not copy " + xslFileName + " from assets to: " + xslFullPath, exception);
        }
    }

    /**
     * Sends analytics events that describe the finished backup's settings and size. Nothing is
     * sent when both the file size and the record total are zero. The category label lists what is
     * enabled. For example, SMS and MMS on with calls off gives "SMS & MMS Backup", and calls only
     * gives "Call Logs Backup".
     */
    private void sendBackupAnalyticsData(final Context context,
                                         final OperationResult operationResult,
                                         final Boolean useArchiveMode,
                                         @BackupMode final int backupMode) {
        final long fileSizeInKB;
        final int totalRecordsBackedUp;
        if (backupMode == BACKUP_MODE_CALLS) {
            fileSizeInKB = operationResult.getCallsResult().getFileSizeKB();
        } else {
            fileSizeInKB = operationResult.getMessagesResult().getFileSizeKB();
        }
        totalRecordsBackedUp = operationResult.getTotalCount();

        // An empty run, with no size and no records, sends no events.
        if (fileSizeInKB == 0 && totalRecordsBackedUp == 0) {
            return;
        }

        // The cast requires the application class to be an AnalyticsApplication.
        final AnalyticsApplication application = (AnalyticsApplication) context.getApplicationContext();
        final StringBuilder category = new StringBuilder();
        final Boolean includeSms = PreferenceHelper.getBooleanPreference(context, "backup_text_messages");
        final Boolean includeMms = PreferenceHelper.getBooleanPreference(context, "enable_mms_backup");
        final Boolean includeCallLogs = PreferenceHelper.getBooleanPreference(context, "backup_call_logs");

        StringBuilder sb = new StringBuilder();
        // MMS is mentioned only when SMS is enabled. With neither SMS nor calls enabled the label
        // is " Backup".
        if (includeSms) {
            sb.append("SMS");
            if (includeMms) {
                sb.append(" & MMS");
            }
            if (includeCallLogs) {
                sb.append(" & Call Logs");
            }
        } else if (includeCallLogs) {
            sb.append("Call Logs");
        }

        category.append(String.format("%s Backup", sb.toString()));
        final boolean fewConversations = PreferenceHelper.getBooleanPreference(context, "Selected Conversations Only");

        // The emoji and conversation-selection settings are reported only when SMS backup is on.
        if (includeSms) {
            application.sendEvent(category.toString(), "Backup Configuration",
                    PreferenceHelper.getBooleanPreference(context, "store_invalid_characters") ? "Include Emoji" : "Don't Include Emoji");
            application.sendEvent(category.toString(), "Backup Configuration",
                    fewConversations ? "Selected Conversations" : "All Conversations");
        }
        application.sendEvent(category.toString(), "Backup Configuration", useArchiveMode ? "Archival" : "Incremental");

        final boolean saveToDrive = PreferenceHelper.getBooleanPreference(context, "send_backup_drive");
        // Labels are appended in a fixed order. All but the first carry a leading space, so a
        // string without the first destination begins with a space.
        StringBuilder cloudStorageUsedString = new StringBuilder();
        application.sendEvent(category.toString(), "Total Backup", "Backup size (kb)", fileSizeInKB);
        // The success percentage is 100 when nothing failed. Otherwise it is successful times 100
        // divided by the total, using integer division. For example, 45 successful of 50 gives 90.
        application.sendEvent(category.toString(), "Total Backup", "Succesfully backedup %", operationResult.getTotalFailedCount() == 0 ? 100 : operationResult.getTotalSuccessfulCount() * 100 / totalRecordsBackedUp);
        if (saveToDrive) {
            application.sendEvent(category.toString(), "Backup to Google", "Backup size (kb)", fileSizeInKB);
            cloudStorageUsedString.append("Google");
        }
        final boolean saveToDropbox = PreferenceHelper.getBooleanPreference(context, "send_backup_dropbox");
        if (saveToDropbox) {
            application.sendEvent(category.toString(), "Backup to Dropbox", "Backup size (kb)", fileSizeInKB);
            cloudStorageUsedString.append(" Dropbox");
        }
        final boolean saveToMyAccount = PreferenceHelper.getBooleanPreference(context, "send_backup_email");
        if (saveToMyAccount) {
            application.sendEvent(category.toString(), "Backup to Email", "Backup size (kb)", fileSizeInKB);
            cloudStorageUsedString.append(" Email");
        }
        // With no upload destination the size is reported as local only. Otherwise it is reported
        // under the combined destination label.
        if (!saveToDropbox && !saveToDrive && !saveToMyAccount) {
            application.sendEvent(category.toString(), "Local Backup only", "Backup size (kb)", fileSizeInKB);
        } else {
            application.sendEvent(category.toString(), cloudStorageUsedString.toString(), "Backup size (kb)", fileSizeInKB);
        }
    }

    /**
     * Polls external storage state every 2000 ms until it reads as mounted. It gives up after 100
     * waits, about 200 seconds, and then continues anyway. The progress display switches to a
     * waiting message on the first wait only. An interrupt during sleep propagates to the caller's
     * general exception handler.
     */
    private void waitForStorageToBeReady(final ProgressDialog progressDialog, final Handler progressHandler) throws InterruptedException {
        boolean progressBarInitialized = false;
        int maxTimesToWait = 100;
        int timesWaited = 0;
        int milliSecondsToSleep = 2000;
        while (true) {
            LogHelper.logDebug("Trying to getExternalStorageState");
            final String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                LogHelper.logDebug("External storage is ready");
                break;
            } else if (timesWaited < maxTimesToWait) {
                LogHelper.logDebug("External storage state: " + state + ". Waiting...");
                if (!progressBarInitialized) {
                    progressBarInitialized = true;
                    Common.resetProgressHandler(progressDialog, progressHandler,
                            R.string.waiting_for_external_storage, maxTimesToWait);
                }
                timesWaited += 1;
                if (progressDialog != null) {
                    progressDialog.incrementProgressBy(1);
                }
                Thread.sleep(milliSecondsToSleep);
            } else {
                LogHelper.logDebug("Waited " + timesWaited + " times. Now continuing..");
                break;
            }
        }
    }

    /**
     * Marks int parameters that carry a BACKUP_MODE_ value. It has source retention only, so it is
     * discarded at compile time and adds no checks by itself.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BackupMode {
    }

    /**
     * Result of a secondary export that also carries the largest id and date written. These fields
     * are set by subclass code and read by saveXmlIncremental to advance the watermarks. It is an
     * inner class, so instances belong to a processor instance.
     */
    protected class BackupOperationResult extends BackupRestoreOperationResult {
        public long LastId;
        public long LastDate;

        /**
         * Leaves LastId and LastDate at 0. With a date of 0, the later-date check in
         * saveXmlIncremental leaves the message watermark unchanged.
         */
        public BackupOperationResult() {
        }
    }
}
