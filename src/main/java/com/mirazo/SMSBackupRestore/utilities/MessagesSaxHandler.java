/*
 * A SAX handler that turns a backup XML stream of sms and mms elements into a list of Message
 * objects. startElement opens a Message only when the address passes the contact-number filter and
 * a date is present. While a message is open, mms child part elements add text to a shared body
 * buffer or record attachment details, and sender addr elements set the number. endElement then
 * attaches the buffered body and adds the message to the list, which getResults returns after
 * parsing.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.MessageContactNumbers;

import java.util.ArrayList;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

public class MessagesSaxHandler extends DefaultHandler implements LexicalHandler {
    /**
     * The default time zone is captured when the handler is created and used for every message.
     */
    TimeZone mCurrentTimeZone = TimeZone.getDefault();
    private boolean mAdjustTimeZone;
    private MessageContactNumbers mContactNumbers;
    /**
     * Counts every sms and mms element, filtered ones included, so each message's index is its
     * one-based position in the file.
     */
    private int mTotalCount = 0;
    private ArrayList<Message> mMessages;
    /**
     * Non-null only between a matched opening tag and its closing tag; child elements are ignored
     * while it is null.
     */
    private Message mCurrentMessage;
    /**
     * Reused for every mms element and cleared at the start of each one.
     */
    private StringBuilder mCurrentMmsBody = new StringBuilder();
    /**
     * Starts at -1 for each mms message, so its first part gets ordinal 0.
     */
    private int mCurrentMessagePartOrdinal;

    public MessagesSaxHandler(boolean adjustTimeZoneForIncomingMessages, MessageContactNumbers contactNumbers) {
        super();
        mMessages = new ArrayList<Message>();
        mAdjustTimeZone = adjustTimeZoneForIncomingMessages;
        mContactNumbers = contactNumbers;
    }

    /**
     * The lexical callbacks are no-ops, and characters is not overridden, so text content is never
     * collected; all data comes from attributes.
     */
    public void comment(char[] ch, int start, int length) throws SAXException {
    }

    public void endCDATA() throws SAXException {
    }

    public void endDTD() throws SAXException {
    }

    public void endElement(String uri, String name, String qName) throws SAXException {
        // A reader that is not namespace aware passes an empty local name.
        name = name.length() > 0 ? name : qName;
        // Filtered or dateless messages leave this null, so their closing tags add nothing.
        if ((mCurrentMessage != null)
                && ((name.equalsIgnoreCase("sms") || (name.equalsIgnoreCase("mms"))))) {
            // An mms body is set only when text parts were found; each part adds a trailing
            // newline, so parts "Hi" and "there" give "Hi\nthere\n".
            if (name.equalsIgnoreCase("mms") && (mCurrentMmsBody.length() > 0))
                mCurrentMessage.setBody(mCurrentMmsBody.toString());

            mMessages.add(mCurrentMessage);
            // We're done with this message. Reset this for any subsequent text.)
            mCurrentMessage = null;
        }
    }

    public void endEntity(String name) throws SAXException {
    }

    public ArrayList<Message> getResults() {
        return mMessages;
    }

    public void startCDATA() throws SAXException {
    }

    public void startDTD(String name, String publicId, String systemId) throws SAXException {
    }

    public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
        name = name.length() > 0 ? name : qName;
        if ((name.equalsIgnoreCase("sms"))) {
            // Counted before filtering, so skipped messages still use up an index.
            mTotalCount++;

            // Check if we are filtering the messages based on a specific number
            String number = atts.getValue("address");
            if (mContactNumbers.containsNumber(number)) {
                String dateString = atts.getValue("date");
                if (Common.isNullOrEmpty(dateString)) {
                    LogHelper.logDebug("Ignoring message due to null date");
                } else {
                    mCurrentMessage = new Message();
                    mCurrentMessage.setIndex(mTotalCount);
                    mCurrentMessage.setBody(atts.getValue("body"));
                    mCurrentMessage.setMessageType(atts.getValue("type"));
                    mCurrentMessage.setIncoming(Common.isIncomingMessage(mCurrentMessage.getMessageType()));

                    // Subtracts the zone's offset at that instant; in UTC+2 the offset is
                    // 7,200,000 ms, so 10:00 becomes 08:00. A date that isn't numeric makes
                    // parseLong throw, which stops the parse.
                    if (mAdjustTimeZone && mCurrentMessage.getIncoming()) {
                        // Apply the timezone difference only for incoming messages.
                        long date = Long.parseLong(dateString);
                        mCurrentMessage.setDate(date - mCurrentTimeZone.getOffset(date));
                    } else {
                        mCurrentMessage.setDate(Long.parseLong(dateString));
                    }

                    mCurrentMessage.setNumber(number);
                }
            }
        } else if (name.equalsIgnoreCase("mms")) {
            // Cleared even when this mms is filtered out, so text from an earlier message can't
            // carry over.
            mCurrentMmsBody.setLength(0);

            mTotalCount++;
            // Check if we are filtering the messages based on specific numbers
            String number = atts.getValue("address");
            if (mContactNumbers.containsNumber(number)) {
                String dateString = atts.getValue("date");
                if (Common.isNullOrEmpty(dateString)) {
                    LogHelper.logDebug("Ignoring message due to null date");
                } else {
                    mCurrentMessage = new Message();
                    mCurrentMessagePartOrdinal = -1;
                    mCurrentMessage.setIndex(mTotalCount);
                    // mms messages take their type from msg_box and use a separate check to decide
                    // if they are incoming.
                    mCurrentMessage.setMessageType(atts.getValue("msg_box"));

                    mCurrentMessage.setIncoming(Common.isIncomingMmsMessage(mCurrentMessage.getMessageType()));

                    if (mAdjustTimeZone && mCurrentMessage.getIncoming()) { // Similar to the SMS Messages case
                        // Apply the timezone difference only for incoming messages.
                        long date = Long.parseLong(dateString);
                        mCurrentMessage.setDate(date - mCurrentTimeZone.getOffset(date));
                    } else {
                        mCurrentMessage.setDate(Long.parseLong(dateString));
                    }

                    mCurrentMessage.setNumber(number);
                }
            }
        } else {
            // parts and addrs of filtered messages, or outside any message, are skipped.
            if (mCurrentMessage == null)
                return;

            if (name.equalsIgnoreCase("part")) {
                // The ordinal advances for every part, including smil parts and parts with no
                // content type, so it matches the part's position in the message.
                mCurrentMessagePartOrdinal++;
                String contentType = atts.getValue("ct");
                // smil layout parts carry no content; text/plain parts are added to the body, and
                // other parts are recorded by ordinal and major type, so "image/jpeg" gives
                // "image". The content type must contain '/'.
                if (!TextUtils.isEmpty(contentType) && !contentType.equalsIgnoreCase("application/smil")) {
                    if (contentType.equalsIgnoreCase("text/plain"))
                        mCurrentMmsBody.append(atts.getValue("text") + "\n");
                    else
                        mCurrentMessage.addAttachmentDetail(mCurrentMessagePartOrdinal, contentType.substring(0, contentType.indexOf('/')));
                }
            } else if (name.equalsIgnoreCase("addr")) {
                String addressType = atts.getValue("type");
                // Only a sender-type addr replaces the number; the filter was already applied to
                // the mms element's own address.
                if (!TextUtils.isEmpty(addressType) && addressType.equals(BackupRestoreConstants.ADDRESS_TYPE_SENDER))
                    mCurrentMessage.setNumber(atts.getValue("address"));
            }
        }
    }

    public void startEntity(String name) throws SAXException {
    }
}
