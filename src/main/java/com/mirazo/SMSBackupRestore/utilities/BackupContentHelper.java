/*
 * Reads backup XML files and turns their sms, mms and call elements into contact summaries,
 * per-contact message and call lists, cross-file search results and a printable HTML page. Contact
 * and message lists are first parsed with SAX, and a SAXException makes the same request run again
 * through a pull-parser version; the call methods and the searches use only the pull parser.
 * Contact summaries are built in two stages: each element updates a list kept sorted for binary
 * search, and the finished list is then grouped by contact id into one entry per contact with all
 * its numbers. Most file-reading methods hold a wake lock for the length of the read and release
 * it in a finally block, and any failure reaches the caller as a CustomException carrying a
 * localized message. The class keeps no state in fields beyond its shared instance, so calls do
 * not depend on each other's order.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupContact;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.CallContact;
import com.mirazo.SMSBackupRestore.models.CallContactIdComparer;
import com.mirazo.SMSBackupRestore.models.CallContactNumbers;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.models.ContactIdComparer;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.MessageComparer;
import com.mirazo.SMSBackupRestore.models.MessageContact;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One shared instance is handed out through instance(); every method works only on its arguments
 * and locals, so the instance carries no data between calls.
 */
public class BackupContentHelper {
    /**
     * Created eagerly when the class loads, so instance() never returns null and needs no locking.
     */
    private static BackupContentHelper sBackupContentHelper = new BackupContentHelper();

    public static BackupContentHelper instance() {
        return sBackupContentHelper;
    }

    /**
     * Retrieve the list of contacts which have messages in the backup file
     *
     * @throws CustomException
     */
    public List<MessageContactNumbers> getContactList(Context context, BackupFile backupFile)
            throws CustomException {
        // A new factory and parser are made on each call, so concurrent calls do not share parser
        // state.
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        InputStream input = null;

        String fullFileName = backupFile.getFullPath();

        try {
            // Taken before any file access and released in the finally block below, whichever way
            // the method exits.
            WakeLocker.acquireLock(context);

            SAXParser parser = saxFactory.newSAXParser();

            XMLReader reader = parser.getXMLReader();

            // This flag is handed to the handler; in the pull-parser path the same flag decides
            // whether dates of incoming messages are shifted by the local time zone offset.
            boolean mUseTimeLocal = PreferenceHelper.getBooleanPreference(context,
                    "On View");

            ContactsSaxHandler handler = new ContactsSaxHandler(context, mUseTimeLocal);

            reader.setContentHandler(handler);
            // This is the standard SAX2 property for lexical events such as comments and CDATA, so
            // the handler object must also act as a LexicalHandler for this call to succeed.
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);

            input =
                    BackupFileHelper.Instance().createInputStream(context,
                            fullFileName);

            // The handler collects contacts while the whole file streams through it; nothing is
            // returned until the parse has finished.
            reader.parse(new InputSource(input));

            // mergeContacts returns null rather than an empty list when the file yields no usable
            // contacts, so callers must be ready for null.
            return mergeContacts(handler.getResults());

        } catch (SAXException ex) {

            LogHelper.logError("Could not load Contacts list with Sax, now trying pull parser", ex);

            // The fallback runs inside this catch, before this method's finally block, so the wake
            // lock taken here and the first input stream stay held while the pull parser reads the
            // file a second time; the fallback does not take the lock itself.
            return getContactListUsingPullParser(context, backupFile);

        } catch (Exception ex) {
            LogHelper.logError("Could not load Contacts list", ex);
            // Every other failure, such as an I/O error or a parser configuration error, reaches
            // the caller as a CustomException whose message names the file path.
            throw new CustomException(String.format(context.getString(R.string.could_not_read_file),
                    fullFileName));
        } finally {
            // The lock is released first, and a failure to close the stream is only logged, so it
            // never hides the result or an exception already in flight.
            WakeLocker.releaseLock();

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LogHelper.logDebug("Could not close stream", e);
                }
            }
        }
    }

    /**
     * Retrieve the list of contacts which have messages in the backup file
     *
     * @throws CustomException
     */
    public List<MessageContactNumbers> getContactListUsingPullParser(
            Context context, BackupFile backupFile) throws CustomException {
        // Pull-parser version of getContactList, also reached from that method when SAX fails.
        KXmlParser parser = new KXmlParser();
        parser.setIgnoreBinaryData(true);

        String fullFileName = backupFile.getFullPath();

        // Counts every sms and mms element met, including ones skipped for a missing or bad date;
        // it is used only in the failure logs to show how far parsing got.
        int count = 0;

        List<MessageContact> contacts = new ArrayList<MessageContact>();

        InputStream anInputStream = null;
        boolean mUseTimeLocal = PreferenceHelper.getBooleanPreference(context, "On View");
        // The default zone is read once and reused for every message in the file.
        TimeZone localTimeZone = TimeZone.getDefault();

        try {
            anInputStream = BackupFileHelper.Instance().createInputStream(context, fullFileName);

            parser.setInput(anInputStream, null);

            // The event is advanced at the bottom of the loop, and a break inside the switch only
            // leaves the switch, so every skipped element still reaches parser.next() and the loop
            // cannot stall.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();

                        // Element names are compared without case, and sms and mms elements are
                        // treated alike here because only the address, body and date are needed
                        // for a contact summary.
                        if (name.equalsIgnoreCase("sms")
                                || name.equalsIgnoreCase("mms")) {
                            count++;

                            String date = parser.getAttributeValue("",
                                    "date");

                            // Elements without a date are skipped, after being counted above.
                            if (Common.isNullOrEmpty(date)) {
                                break;
                            }

                            try {
                                // The date attribute is treated as epoch milliseconds, which is
                                // what TimeZone.getOffset expects.
                                long aDate = Long.parseLong(date);

                                // Check if we should adjust timezone for incoming messages
                                if (mUseTimeLocal &&
                                        Common.isIncomingMessage(parser.getAttributeValue("",
                                                "type"))) {
                                    // The offset is taken at the message's own instant, so
                                    // daylight saving is respected; for a zone two hours ahead of
                                    // UTC the offset is 7,200,000, and a date of 1,700,000,000,000
                                    // becomes 1,699,992,800,000. Outgoing messages keep their
                                    // stored date.
                                    aDate = aDate - localTimeZone.getOffset(aDate);
                                }

                                // updateContactList ignores an empty address and otherwise adds
                                // the address or bumps its count and latest date.
                                updateContactList(context, contacts, parser.getAttributeValue("",
                                                "body"),
                                        parser.getAttributeValue("",
                                                "address"), aDate);
                            } catch (NumberFormatException ne) {
                                // A bad date only drops this one element; parsing carries on with
                                // the next.
                                LogHelper.logError("Couldn't parse date", ne);
                            }
                        }

                        break;
                }

                event = parser.next();
            }

            // Contacts are grouped by contact id only after the whole file has been read, because
            // numbers of the same contact can appear anywhere in the file.
            return mergeContacts(contacts);

        } catch (FileNotFoundException e) {
            LogHelper.logError("Could not read messages", e);
            LogHelper.logInfo("Count: " + count);
            // A missing file gets its own message naming the path, distinct from a file that
            // exists but cannot be parsed.
            throw new CustomException(String.format(context.getString(R.string.file_not_found),
                    fullFileName));
        }
        // A damaged file (e.g. a broken MMS entry) ends up here; give the user a meaningful error message
        catch (StringIndexOutOfBoundsException e) {
            LogHelper.logError("Could not read messages", e);
            LogHelper.logInfo("Count: " + count);
            throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
        }
        catch (XmlPullParserException e) {
            LogHelper.logError("Could not read messages", e);
            LogHelper.logInfo("Count: " + count);
            // Malformed XML gets the same corrupt-or-encrypted message as the damaged-entry case
            // above.
            throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
        } catch (Exception ex) {
            LogHelper.logError("Could not read messages", ex);
            LogHelper.logInfo("Count: " + count);
            // Anything else is reported as an unreadable file, with the path in the message.
            throw new CustomException(String.format(context.getString(R.string.could_not_read_file),
                    fullFileName));
        } finally {
            if (anInputStream != null) {
                try {
                    anInputStream.close();
                } catch (IOException e) {
                    LogHelper.logDebug("IOException " + e.getMessage());
                }
            }

            // This runs after the return value has been computed; mergeContacts builds new
            // MessageContactNumbers objects in a separate list, so clearing the working list does
            // not empty the result.
            contacts.clear();
        }
    }

    /**
     * Retrieve the list of messages from the backup file
     *
     * @throws CustomException
     */
    public ArrayList<Message> getMessageList(ContextWrapper context, BackupFile backupFile,
                                             MessageContactNumbers contactNumbers) throws CustomException {
        // Same structure as getContactList, but the handler keeps the messages of the given
        // contact instead of building contact summaries.
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        InputStream input = null;

        String fullFileName = backupFile.getFullPath();

        try {
            WakeLocker.acquireLock(context);

            SAXParser parser = saxFactory.newSAXParser();

            XMLReader reader = parser.getXMLReader();

            boolean mUseTimeLocal = PreferenceHelper.getBooleanPreference(context,
                    "On View");

            // The handler receives the contact's numbers so it can keep only that contact's
            // messages.
            MessagesSaxHandler handler = new MessagesSaxHandler(mUseTimeLocal, contactNumbers);

            reader.setContentHandler(handler);
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);

            input =
                    BackupFileHelper.Instance().createInputStream(context,
                            fullFileName);

            reader.parse(new InputSource(input));

            // The handler's list is returned as it is, with no grouping or sorting step.
            return handler.getResults();
        } catch (SAXException ex) {
            LogHelper.logError("Could not load Message list with Sax, now trying pull parser", ex);

            // As in getContactList, the fallback runs while this method still holds the wake lock
            // and the first stream, both released only when this catch has returned.
            return getMessageListUsingPullParser(context, backupFile, contactNumbers);
        } catch (Exception ex) {
            LogHelper.logError("Could not load Contacts list", ex);
            // Any other failure is reported as an unreadable file with the path in the message.
            throw new CustomException(String.format(context.getString(R.string.could_not_read_file),
                    fullFileName));
        } finally {
            WakeLocker.releaseLock();

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LogHelper.logDebug("Could not close stream", e);
                }
            }
        }
    }

    /**
     * Retrieve the list of messages from the backup file
     *
     * @throws CustomException
     */
    public ArrayList<Message> getMessageListUsingPullParser(ContextWrapper context,
                                                            BackupFile backupFile, MessageContactNumbers contactNumbers) throws CustomException {
        // Pull-parser version of getMessageList; it builds Message objects for one contact
        // directly from sms and mms elements.
        ArrayList<Message> messages = new ArrayList<Message>();
        KXmlParser parser = new KXmlParser();
        parser.setIgnoreBinaryData(true);

        String fullFileName = backupFile.getFullPath();

        InputStream anInputStream = null;
        // Counts every sms and mms element in the file, whichever contact it belongs to, and this
        // running total becomes each message's index.
        int count = 0;
        boolean mUseTimeLocal = PreferenceHelper.getBooleanPreference(context, "On View");
        TimeZone localTimeZone = TimeZone.getDefault();

        try {
            anInputStream = BackupFileHelper.Instance().createInputStream(context, fullFileName);

            parser.setInput(anInputStream, null);

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();

                        // SMS elements carry their text in the body attribute, so one start tag
                        // holds all the data needed.
                        if (name.equalsIgnoreCase("sms")) {
                            // Incremented before the contact filter, so the index is the element's
                            // 1-based position among all sms and mms elements in the file; for
                            // example the third such element gets index 3 even when the first two
                            // belong to other contacts.
                            count++;

                            String contactAddress = parser.getAttributeValue("",
                                    "address");

                            // Messages for other contacts are dropped here, after being counted.
                            if (!contactNumbers.containsNumber(contactAddress)) {
                                break;
                            }

                            String date = parser.getAttributeValue("",
                                    "date");

                            // A message without a date is skipped but has still used up its index
                            // number.
                            if (Common.isNullOrEmpty(date)) {
                                LogHelper.logDebug("Ignoring message due to null date");
                                break;
                            }

                            Message message = new Message();

                            message.setIndex(count);
                            message.setBody(parser.getAttributeValue("",
                                    "body"));
                            message.setMessageType(parser.getAttributeValue("",
                                    "type"));

                            // For SMS the incoming flag comes from the type attribute.
                            message.setIncoming(Common.isIncomingMessage(message.getMessageType()));

                            // Check if we should adjust timezone for incoming messages
                            if (mUseTimeLocal && message.getIncoming()) {
                                // This parse is not guarded, so a non-numeric date aborts the
                                // whole list through the general catch below rather than dropping
                                // a single message.
                                long aDate = Long.parseLong(date);
                                message.setDate(aDate - localTimeZone.getOffset(aDate));
                            } else {
                                message.setDate(Long.parseLong(date));
                            }

                            message.setNumber(contactAddress);

                            messages.add(message);
                        } else if (name.equalsIgnoreCase("mms")) {
                            count++;

                            // Address and date are read now, while the parser is still on the mms
                            // start tag; the helper calls below move the parser forward.
                            String contactAddress = parser.getAttributeValue("",
                                    "address");

                            if (!contactNumbers.containsNumber(contactAddress)) {
                                break;
                            }

                            String date = parser.getAttributeValue("",
                                    "date");

                            if (Common.isNullOrEmpty(date)) {
                                LogHelper.logDebug("Ignoring message due to null date");
                                break;
                            }

                            Message message = new Message();

                            message.setIndex(count);

                            // MMS uses the msg_box attribute, and its own test, for direction.
                            message.setMessageType(parser.getAttributeValue("",
                                    "msg_box"));
                            message.setIncoming(Common.isIncomingMmsMessage(message.getMessageType()));

                            // Reads the parts section and leaves the parser where that section
                            // ended; it must run before setMmsSender, which carries on from that
                            // position.
                            setMmsBody(context, parser, message);

                            // Check if we should adjust timezone for incoming messages
                            if (mUseTimeLocal && message.getIncoming()) {
                                long aDate = Long.parseLong(date);
                                message.setDate(aDate - localTimeZone.getOffset(aDate));
                            } else {
                                message.setDate(Long.parseLong(date));
                            }

                            // The address attribute is the default number; for incoming messages
                            // setMmsSender may replace it with the sender from the addrs section.
                            message.setNumber(contactAddress);

                            if (message.getIncoming()) // Incoming message
                            {
                                // Only incoming MMS look for a sender, since for outgoing ones the
                                // address attribute is kept.
                                setMmsSender(context, parser, message);
                            }

                            messages.add(message);
                        }

                        break;
                }

                // Also runs after the MMS helpers have moved the parser, continuing from where
                // they stopped.
                event = parser.next();
            }

        } catch (FileNotFoundException e) {
            LogHelper.logError("Could not read messages", e);
            LogHelper.logInfo("Count: " + count);

            throw new CustomException(String.format(context.getString(R.string.file_not_found),
                    fullFileName));
        }
        // A damaged file (e.g. a broken MMS entry) ends up here; give the user a meaningful error message
        catch (StringIndexOutOfBoundsException e) {
            LogHelper.logError("Could not read messages", e);
            LogHelper.logInfo("Count: " + count);
            // Existing text above already covers this case; it is reported with the same message
            // as malformed XML.
            throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
        }
        catch (XmlPullParserException e) {
            LogHelper.logError("Could not read messages", e);
            LogHelper.logInfo("Count: " + count);
            throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
        } catch (Exception ex) {
            LogHelper.logError("Could not read messages", ex);
            LogHelper.logInfo("Count: " + count);
            // Other failures, including a non-numeric date, are reported as an unreadable file.
            throw new CustomException(String.format(context.getString(R.string.could_not_read_file),
                    fullFileName));
        } finally {
            if (anInputStream != null) {
                try {
                    anInputStream.close();
                } catch (IOException e) {
                    LogHelper.logDebug("IOException ", e);
                }
            }
        }

        // Reached only when no exception escaped; an empty list means no sms or mms in the file
        // matched the contact.
        return messages;
    }

    /**
     * Retrieve the list of calls from the backup file
     *
     * @throws CustomException
     */
    public ArrayList<CallDetail> getCallList(ContextWrapper context, BackupFile backupFile,
                                             CallContactNumbers contactNumbers) throws CustomException {
        // Reads only the pull parser and keeps the call elements whose number belongs to the given
        // contact.
        ArrayList<CallDetail> calls = new ArrayList<>();
        KXmlParser parser = new KXmlParser();
        InputStream anInputStream = null;

        String fullFileName = backupFile.getFullPath();
        int count = 0;

        try {
            // Held until the nested finally blocks below release it.
            WakeLocker.acquireLock(context);

            anInputStream = BackupFileHelper.Instance().createInputStream(context, fullFileName);

            parser.setInput(anInputStream, null);

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();

                        // Only call elements are read; messages in the same file are passed over.
                        if (name.equalsIgnoreCase("call")) {
                            String date = parser.getAttributeValue("",
                                    "date");

                            // Calls without a date are skipped.
                            if (Common.isNullOrEmpty(date)) {
                                break;
                            }

                            String number = parser.getAttributeValue("",
                                    "number");

                            // count here counts only the kept calls, unlike the message methods
                            // that count every element.
                            if (contactNumbers.containsNumber(number)) {
                                count++;

                                CallDetail call = new CallDetail();
                                call.setDate(Long.parseLong(date));
                                // Duration and type are parsed without a guard, so a missing or
                                // non-numeric value fails the whole read through the general catch
                                // below.
                                call.setDuration(Long.parseLong(parser.getAttributeValue("",
                                        "duration")));
                                call.setCallType(Integer.parseInt(parser.getAttributeValue("",
                                        "type")));
                                call.setNumber(number);

                                calls.add(call);
                            }
                        }

                        break;
                }

                event = parser.next();
            }

        } catch (FileNotFoundException e) {
            LogHelper.logError("getCallList failed", e);

            throw new CustomException(String.format(context.getString(R.string.file_not_found),
                    fullFileName));
        } catch (XmlPullParserException e) {
            LogHelper.logError("getCallList failed", e);
            LogHelper.logInfo("Count: " + count);

            // Unlike the message paths, the call paths put the parser's own error text into the
            // message.
            throw new CustomException(String.format(context.getString(R.string.error_parsing_xml),
                    e.getMessage()));
        } catch (Exception ex) {
            LogHelper.logError("getCallList failed", ex);
            LogHelper.logInfo("Count: " + count);

            // Any other failure, including a bad number in an attribute, uses the restore error
            // message with the exception text.
            throw new CustomException(String.format(context.getString(R.string.error_during_restore),
                    ex.getMessage()));
        } finally {
            // The nested try-finally releases the lock whether closing succeeds or fails, and a
            // failed close is raised as a CustomException.
            if (anInputStream != null) {
                try {
                    anInputStream.close();
                } catch (IOException e) {
                    LogHelper.logDebug("IOException ", e);
                    throw new CustomException(String.format(context.getString(R.string.error_during_restore),
                            e.getMessage()));
                } finally {
                    WakeLocker.releaseLock();
                }
            } else {
                // No stream was opened, for example when creating it threw, but the lock was taken
                // and must still be released.
                WakeLocker.releaseLock();
            }
        }

        return calls;
    }

    /**
     * Search calls in the selected backup files
     *
     * @throws CustomException
     */
    public ArrayList<CallDetail> searchCalls(Context context, String searchText, int maxSearchResults)
            throws CustomException {
        // Scans every selected backup file for calls whose number or looked-up contact name
        // contains the search text.
        ArrayList<CallDetail> calls = new ArrayList<>();
        // The files come from the shared selection held by BackupFileHelper, not from a parameter.
        List<BackupFile> files = BackupFileHelper.Instance().getSelectedFiles();

        // With no selected files the method returns at once without taking the wake lock.
        if (files == null || files.size() == 0) {
            return calls;
        }

        // Caches address-to-name lookups for this one search, across all the files scanned.
        HashMap<String, String> contactDictionary = new HashMap<String, String>();
        // Lowercasing with a fixed locale makes matching case-insensitive in the same way whatever
        // the device language.
        searchText = searchText.toLowerCase(Locale.US);

        // Holds the file being read when an error happens, so the error message names that file.
        String fullFileName = null;
        KXmlParser parser;
        InputStream anInputStream = null;
        int count = 0;

        try {
            WakeLocker.acquireLock(context);

            // One wake lock covers the whole scan across all the files.
            for (int i = 0; i < files.size(); i++) {
                BackupFile currentFile = files.get(i);

                fullFileName = currentFile.getFullPath();

                // Closes the previous file's stream before the next is opened, and clears the
                // variable so the finally block never closes the same stream twice if opening the
                // next file throws.
                if (anInputStream != null) {
                    anInputStream.close();
                    anInputStream = null;
                }

                anInputStream = BackupFileHelper.Instance().createInputStream(context, fullFileName);

                // A fresh parser per file, so no state from the previous document carries over.
                parser = new KXmlParser();
                parser.setInput(anInputStream, null);

                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();

                            if (name.equalsIgnoreCase("call")) {
                                String date = parser.getAttributeValue("",
                                        "date");

                                if (Common.isNullOrEmpty(date)) {
                                    break;
                                }

                                String number = parser.getAttributeValue("",
                                        "number");
                                // The name is looked up for every dated call before matching,
                                // because a call can match on the name alone; the cache keeps this
                                // to one lookup per distinct number.
                                String contactName = getContactName(context, contactDictionary, number);

                                // For example, searching "ann" matches a call from a number whose
                                // contact name is Anna even though the number has no letters.
                                if (number.toLowerCase(Locale.US).contains(searchText) ||
                                        contactName.toLowerCase(Locale.US).contains(searchText)) {
                                    count++;

                                    CallDetail call = new CallDetail();

                                    call.setDate(Long.parseLong(date));
                                    call.setDuration(Long.parseLong(parser.getAttributeValue("",
                                            "duration")));
                                    call.setCallType(Integer.parseInt(parser.getAttributeValue("",
                                            "type")));
                                    call.setNumber(number);
                                    call.setName(contactName);
                                    // Each result remembers its source file, since results from
                                    // several files are mixed in one list.
                                    call.setBackupFile(currentFile);

                                    calls.add(call);

                                    // The list is returned once the count goes past the limit, so
                                    // a limit of 50 returns after the 51st match; the return still
                                    // runs the finally block, which closes the stream and releases
                                    // the lock.
                                    if (count > maxSearchResults) {
                                        return calls;
                                    }
                                }
                            }

                            break;
                    }

                    event = parser.next();
                }
            }
        } catch (FileNotFoundException e) {
            LogHelper.logError("Could not read messages", e);
            LogHelper.logInfo("Count: " + count);

            throw new CustomException(String.format(context.getString(R.string.file_not_found),
                    fullFileName));
        } catch (StringIndexOutOfBoundsException xmlException) {
            LogHelper.logError("Could not read messages", xmlException);
            LogHelper.logInfo("Count: " + count);

            throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
        } catch (XmlPullParserException xmlException) {
            LogHelper.logError("Could not read messages", xmlException);
            LogHelper.logInfo("Count: " + count);

            throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
        } catch (Exception ex) {
            LogHelper.logError("Could not read messages", ex);
            LogHelper.logInfo("Count: " + count);

            throw new CustomException(String.format(context.getString(R.string.could_not_read_file),
                    fullFileName));
        } finally {
            if (anInputStream != null) {
                try {
                    anInputStream.close();
                } catch (IOException e) {
                    LogHelper.logDebug("IOException " + e.getMessage());
                    throw new CustomException(String.format(context.getString(R.string.error_during_restore),
                            e.getMessage()));
                } finally {
                    WakeLocker.releaseLock();
                }
            } else {
                WakeLocker.releaseLock();
            }

        }

        // Reached when every selected file has been scanned without passing the limit.
        return calls;
    }

    /**
     * Search messages in the selected backup files
     *
     * @throws CustomException
     */
    public ArrayList<Message> searchMessages(Context context, String searchText, int maxSearchResults)
            throws CustomException {
        // Scans the selected files for SMS whose body, stored contact name or address contains the
        // search text; mms elements are not searched.
        ArrayList<Message> messages = new ArrayList<Message>();
        List<BackupFile> files = BackupFileHelper.Instance().getSelectedFiles();

        // As in searchCalls, no files means an empty result and no wake lock.
        if (files == null || files.size() == 0) {
            return messages;
        }

        HashMap<String, String> contactDictionary = new HashMap<String, String>();
        searchText = searchText.toLowerCase(Locale.US);

        String fullFileName = null;
        KXmlParser parser;
        InputStream anInputStream = null;
        int count = 0;
        // Same preference as the message list: incoming dates are shifted by the local offset when
        // it is set.
        boolean mUseTimeLocal = PreferenceHelper.getBooleanPreference(context, "On View");
        TimeZone localTimeZone = TimeZone.getDefault();

        try {
            WakeLocker.acquireLock(context);

            for (int i = 0; i < files.size(); i++) {
                BackupFile currentFile = files.get(i);

                fullFileName = currentFile.getFullPath();

                if (anInputStream != null) {
                    anInputStream.close();
                    anInputStream = null;
                }

                anInputStream = BackupFileHelper.Instance().createInputStream(context, fullFileName);

                parser = new KXmlParser();
                // Set here as in the message methods, but not in searchCalls.
                parser.setIgnoreBinaryData(true);
                parser.setInput(anInputStream, null);

                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();

                            if (name.equalsIgnoreCase("sms")) {
                                String date = parser.getAttributeValue("",
                                        "date");

                                if (Common.isNullOrEmpty(date)) {
                                    break;
                                }

                                String text = parser.getAttributeValue("",
                                        "body");
                                String address = parser.getAttributeValue("",
                                        "address");
                                // The contact_name attribute stored in the file is used only for
                                // matching; the name shown comes from the contact lookup below.
                                String contactName = parser.getAttributeValue("",
                                        "contact_name");

                                // Name and address are checked for empty before lowercasing, while
                                // the body is lowercased directly.
                                if (text.toLowerCase(Locale.US).contains(searchText) ||
                                        ((!TextUtils.isEmpty(contactName)) &&
                                                contactName.toLowerCase(Locale.US).contains(searchText)) ||
                                        ((!TextUtils.isEmpty(address)) &&
                                                address.toLowerCase(Locale.US).contains(searchText))) {
                                    count++;

                                    Message message = new Message();

                                    message.setBody(parser.getAttributeValue("",
                                            "body"));
                                    // The sender name is looked up through the cache by address,
                                    // so it reflects the device's contacts, not the name stored in
                                    // the file.
                                    message.setSenderName(getContactName(context, contactDictionary,
                                            address));
                                    message.setNumber(address);
                                    message.setIncoming(Common.isIncomingMessage(parser.getAttributeValue("",
                                            "type")));
                                    message.setBackupFile(currentFile);

                                    // Check if we should adjust timezone for incoming messages
                                    if (mUseTimeLocal && message.getIncoming()) {
                                        // Same shift as getMessageListUsingPullParser, applied
                                        // only to incoming messages.
                                        long aDate = Long.parseLong(date);
                                        message.setDate(aDate - localTimeZone.getOffset(aDate));
                                    } else {
                                        message.setDate(Long.parseLong(date));
                                    }

                                    messages.add(message);

                                    // Same limit rule as searchCalls: at most one result beyond
                                    // maxSearchResults is returned.
                                    if (count > maxSearchResults) {
                                        return messages;
                                    }
                                }
                            }

                            break;
                    }

                    event = parser.next();

                }

            }
        } catch (FileNotFoundException e) {
            LogHelper.logError("Could not read messages", e);
            LogHelper.logInfo("Count: " + count);

            throw new CustomException(String.format(context.getString(R.string.file_not_found),
                    fullFileName));
        } catch (XmlPullParserException e) {
            LogHelper.logError("Could not read messages", e);
            LogHelper.logInfo("Count: " + count);

            // Malformed XML in any selected file ends the whole search with the
            // corrupt-or-encrypted message.
            throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
        } catch (Exception ex) {
            LogHelper.logError("Could not read messages", ex);
            LogHelper.logInfo("Count: " + count);

            throw new CustomException(String.format(context.getString(R.string.could_not_read_file),
                    fullFileName));
        } finally {
            // Same nested cleanup as searchCalls: the lock is released whether or not closing the
            // last stream fails.
            if (anInputStream != null) {
                try {
                    anInputStream.close();
                } catch (IOException e) {
                    LogHelper.logDebug("IOException " + e.getMessage());
                    throw new CustomException(String.format(context.getString(R.string.error_during_restore),
                            e.getMessage()));
                } finally {
                    WakeLocker.releaseLock();
                }
            } else {
                WakeLocker.releaseLock();
            }

        }

        return messages;
    }

    public Intent exportBinaryContentAndCreateIntent(Context context, BackupFile backupFile,
                                                     int messageIndex, int partIndex)
            throws CustomException {
        // Kept only so that a failure message can name the backup file.
        String fullFileName = backupFile.getFullPath();

        try {
            WakeLocker.acquireLock(context);

            // The export and intent creation are done by PartsHelper while this method holds the
            // wake lock.
            return PartsHelper.exportFileAndCreateViewIntent(context, backupFile,
                    messageIndex, partIndex);
        } catch (Exception ex) {
            LogHelper.logError("Could not export binary content", ex);
            // Any failure during the export is reported as an unreadable file.
            throw new CustomException(String.format(context.getString(R.string.could_not_read_file),
                    fullFileName));
        } finally {
            WakeLocker.releaseLock();
        }
    }

    /**
     * Retrieve the list of call contacts which have calls in the backup file
     *
     * @throws CustomException
     */
    public List<CallContactNumbers> getCallContactList(Context context, BackupFile backupFile)
            throws CustomException {
        // Builds call contact summaries with the pull parser only; there is no SAX attempt for
        // calls.
        KXmlParser parser = new KXmlParser();

        InputStream anInputStream = null;

        String fullFileName = backupFile.getFullPath();
        int count = 0;

        List<CallContact> contacts = new ArrayList<CallContact>();

        try {
            WakeLocker.acquireLock(context);

            anInputStream = BackupFileHelper.Instance().createInputStream(context, fullFileName);

            parser.setInput(anInputStream, null);

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();

                        if (name.equalsIgnoreCase("call")) {
                            // Counts every call element, dated or not, for the failure logs.
                            count++;

                            String date = parser.getAttributeValue("",
                                    "date");

                            if (Common.isNullOrEmpty(date)) {
                                break;
                            }

                            // Number, date and type go to updateCallContactList; a non-numeric
                            // date or type fails the whole read through the general catch below.
                            updateCallContactList(context, contacts, parser.getAttributeValue("",
                                            "number"), Long.parseLong(date),
                                    Integer.parseInt(parser.getAttributeValue("",
                                            "type")));

                        }

                        break;
                }

                event = parser.next();
            }

            // Returns null rather than an empty list when the file holds no dated calls.
            return mergeCallContacts(contacts);
        } catch (FileNotFoundException e) {
            LogHelper.logError("getContactList failed", e);

            throw new CustomException(String.format(context.getString(R.string.file_not_found),
                    fullFileName));
        } catch (XmlPullParserException e) {
            LogHelper.logError("getContactList failed", e);
            LogHelper.logInfo("Count: " + count);

            // Parser failures put the parser's own error text into the message.
            throw new CustomException(String.format(context.getString(R.string.error_parsing_xml),
                    e.getMessage()));
        } catch (Exception ex) {
            LogHelper.logError("getContactList failed", ex);
            LogHelper.logInfo("Count: " + count);

            throw new CustomException(String.format(context.getString(R.string.error_during_restore),
                    ex.getMessage()));
        } finally {
            // Same nested cleanup as getCallList: the lock is released whether or not closing
            // fails.
            if (anInputStream != null) {
                try {
                    anInputStream.close();
                } catch (IOException e) {
                    LogHelper.logDebug("IOException ", e);
                    throw new CustomException(String.format(context.getString(R.string.error_during_restore),
                            e.getMessage()));
                } finally {
                    WakeLocker.releaseLock();
                }
            } else {
                WakeLocker.releaseLock();
            }

            // Runs after the result has been built into new CallContactNumbers objects, so
            // clearing the working list does not affect what is returned.
            contacts.clear();
        }
    }

    /*
     * Update the contact list
     * If the contact already exists, update the last message date and message count. Else, add it to contact list.
     */
    public static void updateContactList(Context context, List<MessageContact> contacts,
            String body, String number, long date) {
        // Entries with no address are dropped, so the summary never holds a blank contact.
        if (TextUtils.isEmpty(number)) {
            return;
        }
        
        // binarySearch needs the list sorted in MessageContact's compareTo order, which holds
        // because the list is re-sorted after every insert; for example, looking up B in [A, C]
        // returns -2, meaning not found.
        int index = Collections.binarySearch(contacts, new MessageContact(number));

        if (index < 0) {
            // The contact lookup runs only the first time a number is seen during a parse; later
            // messages from that number take the update branch.
            BackupContact contact = ContactsHelper.getContactForNumber(context, number, false);
            MessageContact messageContact = new MessageContact(contact);

            messageContact.setDate(date);
            messageContact.setBody(body);

            // The new contact starts with this message's date and body as its latest values.
            contacts.add(messageContact);
            // Re-sorting after each append keeps the binary search above valid for the next
            // message.
            Collections.sort(contacts);
        } else {
            // An existing number gets its date and body updated and its count incremented.
            contacts.get(index).updateDateAndIncrementCount(date, body);
        }
    }

    /**
     * Call version of updateContactList; unlike that method it has no empty-number check.
     */
    private static void updateCallContactList(Context context, List<CallContact> contacts,
                                             String number, long date, int callType) {
        // Relies on the list staying sorted in CallContact's compareTo order, kept by the sort
        // after each insert below.
        int index = Collections.binarySearch(contacts, new CallContact(number));

        if (index < 0) {
            BackupContact contact = ContactsHelper.getContactForNumber(context, number, false);
            CallContact callContact = new CallContact(contact);

            // A new contact starts with this call as its last call; later calls from the same
            // number go through addCall.
            CallDetail detail = new CallDetail();
            detail.setCallType(callType);
            detail.setDate(date);

            callContact.setLastCallDetail(detail);

            contacts.add(callContact);
            // Kept sorted so that the next binarySearch gives a correct answer.
            Collections.sort(contacts);
        } else {
            contacts.get(index).addCall(date, callType);
        }
    }

    /**
     * Returns the display name for an address, asking the contacts helper only for addresses not
     * yet in the per-search cache; a null address works as a HashMap key as well.
     */
    private static String getContactName(Context context,
                                         HashMap<String, String> contactDictionary, String contactAddress) {
        if (!contactDictionary.containsKey(contactAddress)) {
            BackupContact contact = ContactsHelper.getContactForNumber(context, contactAddress, false);

            // getNameOrNumber is stored, so a number without a saved contact can still be matched
            // and shown by its number.
            contactDictionary.put(contactAddress, contact.getNameOrNumber());
        }

        return contactDictionary.get(contactAddress);
    }

    /**
     * Groups per-number call summaries into one entry per contact id, or returns null when there
     * are none.
     */
    private static List<CallContactNumbers> mergeCallContacts(List<CallContact> callContacts) {
        if (callContacts == null || callContacts.size() == 0) {
            return null;
        }

        // Sorts the caller's list in place; grouping below only merges entries that are next to
        // each other after this sort, so it relies on ContactIdComparer putting equal ids
        // together.
        Collections.sort(callContacts, new CallContactIdComparer());

        List<CallContactNumbers> results = new ArrayList<CallContactNumbers>();

        // The first entry seeds the first group, which is why the empty case is handled above.
        CallContact contact = callContacts.get(0);

        CallContactNumbers contactData = new CallContactNumbers(contact.getName(),
                contact.getNumber(), contact.getCount(), contact.getLastCallDetail());

        results.add(contactData);

        String currentId = contact.getId();

        // Add the remaining numbers, grouping those with the same contact id
        for (int i = 1; i < callContacts.size(); i++) {
            contact = callContacts.get(i);

            // Ids are compared without case; for example entries with ids 7, 7 and 9 give two
            // results, the first holding both numbers of id 7 and named after the first of them.
            if (currentId.equalsIgnoreCase(contact.getId())) {
                contactData.addNumber(contact.getNumber(), contact.getCount(), contact.getLastCallDetail());
            } else {
                contactData = new CallContactNumbers(contact.getName(), contact.getNumber(),
                        contact.getCount(), contact.getLastCallDetail());

                currentId = contact.getId();

                results.add(contactData);
            }
        }

        return results;
    }

    /**
     * Message version of mergeCallContacts: groups per-number summaries into one entry per contact
     * id, or returns null when the list is empty.
     */
    private static List<MessageContactNumbers> mergeContacts(List<MessageContact> messageContacts) {
        if (messageContacts == null || messageContacts.size() == 0) {
            return null;
        }

        // Sorts in place by contact id so that numbers of one contact become adjacent for the
        // grouping loop.
        Collections.sort(messageContacts, new ContactIdComparer());

        List<MessageContactNumbers> results = new ArrayList<MessageContactNumbers>();

        MessageContact contact = messageContacts.get(0);

        // The group takes its name from its first entry after sorting; the entries after it add
        // only their number, body, count and date.
        MessageContactNumbers contactData =
                new MessageContactNumbers(contact.getName(), contact.getNumber(),
                        contact.getBody(), contact.getCount(), contact.getDate().longValue());

        results.add(contactData);

        String currentId = contact.getId();

        // Add the remaining numbers, grouping those with the same contact id
        for (int i = 1; i < messageContacts.size(); i++) {
            contact = messageContacts.get(i);

            // For example ids 12, 12 and 15 with numbers n1, n2 and n3 produce one entry for 12
            // holding n1 and n2, and one for 15 holding n3.
            if (currentId.equalsIgnoreCase(contact.getId())) {
                contactData.addNumber(contact.getNumber(), contact.getBody(),
                        contact.getCount(), contact.getDate());
            } else {
                contactData = new MessageContactNumbers(contact.getName(), contact.getNumber(),
                        contact.getBody(), contact.getCount(), contact.getDate().longValue());

                currentId = contact.getId();

                results.add(contactData);
            }
        }

        return results;
    }

    /**
     * Builds a self-contained HTML page, with inline styles and a titled table of type, date and
     * message per row, for printing one conversation.
     */
    public StringBuilder getMessageListToPrint(ContextWrapper context,
                                               ArrayList<Message> messages, String contactName) throws CustomException {
        // The heading text comes from the localized conversation_with string formatted with the
        // contact name.
        StringBuilder sb = new StringBuilder(
                "  <html>\t  <head><meta charset=\"utf-8\" />\t\t  <style type=\"text/css\">\t\t  body \t\t  {\t\t\tfont-family:arial,sans-serif;\t\t\tcolor:#000;\t\t\tfont-size:13px;\t\t\tcolor:#333;\t\t  }\t\t  table \t\t  {\t\t\tfont-size:1em;\t\t\tmargin:0 0 1em;\t\t\tborder-collapse:collapse;\t\t\tborder-width:0;\t\t\tempty-cells:show;\t\t  }\t\t  td,th \t\t  {\t\t\tborder:1px solid #ccc;\t\t\tpadding:6px 12px;\t\t\ttext-align:left;\t\t\tvertical-align:top;\t\t\tbackground-color:inherit;\t\t  }\t\t  th \t\t  {\t\t\tbackground-color:#dee8f1;\t\t  }\t\t  </style>\t  </head>\t  <body>\t  <h2>"
                        + String.format(context.getString(R.string.conversation_with), contactName) +
                        "</h2>\t  <table>\t\t<tr>\t\t  <th>Type</th>\t\t  <th>Date</th>\t\t  <th>Message</th>\t\t</tr>");

        DateFormat dateFormat = Common.getDateFormatToUse(context);
        Message message;

        // Sorting changes the order of the caller's list in place, not a copy.
        if (messages.size() > 0) {
            boolean mSortAscending = PreferenceHelper.getBooleanPreference(context,
                    "Sort Message Ascending");

            // The ascending preference selects MessageComparer; otherwise Message's own natural
            // ordering is used.
            if (mSortAscending) {
                Collections.sort(messages, new MessageComparer());
            } else {
                Collections.sort(messages);
            }
        }

        for (int i = 0; i < messages.size(); ++i) {
            message = messages.get(i);

            sb.append("<tr>");
            // The type code is turned into a localized label through getMessageType.
            sb.append("<td>" + context.getString(getMessageType(message.getMessageType())) +
                    "</td>");
            // Dates use the app's chosen DateFormat, not a fixed pattern.
            sb.append("<td>" + dateFormat.format(message.getDate()) + "</td>");

            String body = message.getBody();

            // A missing body prints as an empty cell instead of the word null.
            if (body == null) {
                body = "";
            }

            // Angle brackets in the text are escaped, so message text shows as text in the page
            // and is not read as tags.
            sb.append("<td>" + body.replace("<", "&lt;").replace(">", "&gt;") + "</td>");
            sb.append("</tr>\r\n");
        }

        sb.append("</table></body></html>");

        return sb;
    }

    /**
     * Maps a stored type code to a string resource: 1 is received, 2 sent, 3 draft, and anything
     * else, including null or empty, is unknown.
     */
    private int getMessageType(String typeValue) {
        int type = R.string.unknown;

        if (!Common.isNullOrEmpty(typeValue)) {
            if (typeValue.equalsIgnoreCase("1")) {
                type = R.string.message_type_received;
            } else if (typeValue.equalsIgnoreCase("3")) {
                type = R.string.message_type_draft;
            } else if (typeValue.equalsIgnoreCase("2")) {
                type = R.string.message_type_sent;
            }
        }

        return type;
    }

    /**
     * Moves the parser forward looking for an addr element whose type equals the sender constant,
     * and sets that address as the message number.
     */
    private void setMmsSender(Context context, KXmlParser parser, Message message)
            throws XmlPullParserException, IOException {

        // Starts from the event after the one where setMmsBody stopped, so the addrs section is
        // expected after parts.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT;) {

            // getName is read for every event and is null for text events, but it is only
            // dereferenced in the tag cases.
            String name = parser.getName();

            switch (event) {
                case XmlPullParser.START_TAG:
                    if (name.equalsIgnoreCase("addr")) {
                        String type = parser.getAttributeValue("",
                                "type");

                        // Address types other than the sender constant are passed over, and the
                        // search goes on.
                        if (!TextUtils.isEmpty(type) && type.equals(BackupRestoreConstants.ADDRESS_TYPE_SENDER)) {
                            message.setNumber(parser.getAttributeValue("",
                                    "address"));
                            // Returns leaving the parser on the addr start tag; the caller's loop
                            // then continues from there.
                            return;
                        }
                    } else if (name.equalsIgnoreCase("sms") ||
                            name.equalsIgnoreCase("mms")) {
                        // Unexpected element, the addrs section is missing
                        LogHelper.logDebug("Found " + name + " element when looking for Addrs. " +
                                "Xml seems corrupt or obsolete.");
                        // Reaching another message means no sender was found; the number keeps the
                        // address attribute set by the caller.
                        return;
                    }

                    break;

                case XmlPullParser.END_TAG:
                    // The end of the addrs section or of the mms element without a sender match
                    // leaves the number unchanged.
                    if (name.equalsIgnoreCase("mms") ||
                            name.equalsIgnoreCase("addrs")) {
                        return;
                    }

                    break;
            }

            event = parser.next();
        }
    }

    /**
     * Reads the parts of an MMS, joining plain-text parts into the body and recording every other
     * content type as an attachment under its part index.
     */
    private void setMmsBody(Context context, KXmlParser parser, Message message)
            throws XmlPullParserException, IOException {
        StringBuilder sb = new StringBuilder();
        // Starts at -1 so the first part gets index 0; every part is counted, including skipped
        // ones, so for parts smil, text/plain and image/jpeg the image is recorded at index 2.
        int partCount = -1;

        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT;) {
            String name = parser.getName();

            switch (event) {
                case XmlPullParser.START_TAG:
                    if (name.equalsIgnoreCase("part")) {
                        partCount++;

                        String contentType = parser.getAttributeValue("",
                                "ct");

                        // Empty and SMIL types are skipped; text/plain appends its text attribute
                        // plus a newline; any other type is recorded by the part before the slash,
                        // so image/jpeg gives image, and adds a space to the body. A type with no
                        // slash makes substring throw StringIndexOutOfBoundsException, which
                        // getMessageListUsingPullParser reports as a corrupt file.
                        if (TextUtils.isEmpty(contentType) ||
                                contentType.equalsIgnoreCase("application/smil")) {
                            // Skip
                        } else if (contentType.equalsIgnoreCase("text/plain")) {
                            // Valid Text content, add to body
                            sb.append(parser.getAttributeValue("",
                                    "text") + "\n");
                        } else {
                            // Non-text content, add text to content and add details to message
                            message.addAttachmentDetail(partCount,
                                    contentType.substring(0, contentType.indexOf('/')));

                            // Add a space for non-text content
                            sb.append(" ");
                        }
                    } else if (name.equalsIgnoreCase("sms") ||
                            name.equalsIgnoreCase("mms")) {
                        // Unexpected element, the parts section is missing
                        LogHelper.logDebug("Found " + name + " element when looking for Parts. " +
                                "Xml seems corrupt.");
                        // A new message began before the parts ended, so the body is set to the
                        // localized not-loaded text rather than left empty.
                        message.setBody(context.getString(R.string.mms_content_not_loaded));
                        return;
                    }

                    break;

                case XmlPullParser.END_TAG:
                    if (name.equalsIgnoreCase("mms") ||
                            name.equalsIgnoreCase("parts")) {
                        // A message with only SMIL parts ends with an empty builder and gets the
                        // not-loaded text, while an image-only message gets its single space as
                        // the body.
                        if (sb.length() == 0) {
                            message.setBody(context.getString(R.string.mms_content_not_loaded));
                        } else {
                            message.setBody(sb.toString());
                        }

                        return;
                    }

                    break;
            }

            event = parser.next();
        }

        // The document ended inside the message; the same empty-or-text rule sets the body.
        if (sb.length() == 0) {
            message.setBody(context.getString(R.string.mms_content_not_loaded));
        } else {
            message.setBody(sb.toString());
        }
    }
}
