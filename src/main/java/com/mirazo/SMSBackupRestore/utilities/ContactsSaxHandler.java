package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;

import com.mirazo.SMSBackupRestore.models.MessageContact;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that lists the contacts having sms or mms elements in a backup file, with the
 * date and body of their last message. It reads the file as
 * BackupContentHelper.getContactListUsingPullParser does, which is the fallback when SAX fails.
 * The lexical callbacks do nothing.
 */
public class ContactsSaxHandler extends DefaultHandler implements LexicalHandler {
    TimeZone mCurrentTimeZone = TimeZone.getDefault();
    private Context mContext;
    private boolean mAdjustTimeZone;
    private int mTotalCount = 0;
    private List<MessageContact> mContacts;

    public ContactsSaxHandler(Context context, boolean adjustTimeZoneForIncomingMessages) {
        super();
        mContext = context;
        mAdjustTimeZone = adjustTimeZoneForIncomingMessages;
        mContacts = new ArrayList<MessageContact>();
    }

    public void comment(char[] ch, int start, int length) throws SAXException {
    }

    public void endCDATA() throws SAXException {
    }

    public void endDTD() throws SAXException {
    }

    public void endEntity(String name) throws SAXException {
    }

    public List<MessageContact> getResults() {
        return mContacts;
    }

    public void startCDATA() throws SAXException {
    }

    public void startDTD(String name, String publicId, String systemId) throws SAXException {
    }

    public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
        // A reader that is not namespace aware may pass an empty local name.
        String elementName = name.length() > 0 ? name : qName;

        if (elementName.equalsIgnoreCase("sms") || elementName.equalsIgnoreCase("mms")) {
            mTotalCount++;

            String dateString = atts.getValue("date");
            // An sms or mms without a date is counted but adds no contact.
            if (Common.isNullOrEmpty(dateString)) {
                return;
            }

            try {
                long date = Long.parseLong(dateString);

                // Apply the timezone difference only for incoming messages.
                if (mAdjustTimeZone && Common.isIncomingMessage(atts.getValue("type"))) {
                    date = date - mCurrentTimeZone.getOffset(date);
                }

                BackupContentHelper.updateContactList(mContext, mContacts, atts.getValue("body"),
                        atts.getValue("address"), date);
            } catch (NumberFormatException ne) {
                LogHelper.logError("Couldn't parse date of message " + mTotalCount, ne);
            }
        }
    }

    public void startEntity(String name) throws SAXException {
    }
}
