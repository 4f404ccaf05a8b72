package com.mirazo.SMSBackupRestore.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.models.BackupContact;

public class ContactsHelper {
    private final static String CONTACT_NAME_COLUMN_NAME = ContactsContract.PhoneLookup.DISPLAY_NAME;
    private final static String CONTACT_ID_COLUMN_NAME = ContactsContract.PhoneLookup._ID;
    private final static Uri CONTACT_URI = Uri.parse("content://com.android.contacts/phone_lookup");

    /**
     * Returns a contact that starts as "(Unknown)" with id "(Unknown)" plus the number. When
     * returnNullIfContactNotFound is set, null is returned unless a single number matches a
     * contact.
     */
    public static BackupContact getContactForNumber(Context c, String number, boolean returnNullIfContactNotFound) {
        BackupContact contact = new BackupContact();
        contact.setId("(Unknown)" + number);
        contact.setName("(Unknown)");
        contact.setNumber(number);

        // Whether to return this contact, default to true to avoid NULL values
        boolean returnContact = !returnNullIfContactNotFound;

        // Check for a valid number first
        if (!TextUtils.isEmpty(number)) {
            // Several addresses joined by "~", e.g. "123~456", are looked up one by one. Only the
            // names are merged, so the id keeps its "(Unknown)" form and returnContact is not
            // changed.
            if (number.contains("~")) {
                // Cleared so the appended names don't start with "(Unknown)".
                contact.setName("");
                String[] numbers = number.split("~");
                for (String num : numbers) {
                    // Look up the details for each of the numbers in the multivalue address field, and append the retrieved contact names
                    BackupContact foundContact = lookupContactForNumber(c, num);
                    if (foundContact != null)
                        contact.appendName(foundContact.getName());
                }
            } else {
                BackupContact foundContact = lookupContactForNumber(c, number);
                if (foundContact != null) {
                    returnContact = true;
                    contact.setName(foundContact.getName());
                    contact.setId(foundContact.getId());
                }
            }
        }

        // The count is set before the null decision, so every returned contact has count 1.
        contact.setCount(1);
        if (!returnContact)
            contact = null;
        return contact;
    }

    /**
     * Checks the Android Contacts for the associated name and ID for the supplied number
     *
     * @return A BackupContact containing the details for the number. Null if the number couldn't be found in Contacts
     */
    private static BackupContact lookupContactForNumber(Context context, String number) {
        if (!TextUtils.isEmpty(number)) {
            // Skip numbers that consist of nothing but separators
            String modifiedNumber = PhoneNumberUtils.stripSeparators(number);
            // The stripped number is used only for this emptiness check; the query below uses the
            // original number.
            if (!TextUtils.isEmpty(modifiedNumber)) {
                Cursor cursor = null;
                try {
                    String[] projection = new String[]{CONTACT_NAME_COLUMN_NAME, CONTACT_ID_COLUMN_NAME};

                    ContentResolver cr = context.getContentResolver();
                    // Uri.encode keeps characters such as '+' or '#' from breaking the lookup
                    // path.
                    cursor = cr.query(Uri.withAppendedPath(CONTACT_URI, Uri.encode(number)), projection, null, null, null);
                    if ((cursor != null) && (cursor.moveToFirst())) {
                        BackupContact contact = new BackupContact();
                        // The column indexes follow the projection order: 0 is the name and 1 is
                        // the id.
                        String contactName = cursor.getString(0);
                        if (TextUtils.isEmpty(contactName))
                            contactName = "(Unknown)";
                        contact.setName(contactName);
                        contact.setId(cursor.getString(1));
                        return contact;
                    }
                } catch (SQLiteException e) {
                    LogHelper.logError("Could not find contact for a number", e);
                } finally {
                    // This runs on every path, including the early return, so the cursor is always
                    // closed once it has been opened.
                    if (cursor != null)
                        cursor.close();
                    else
                        LogHelper.logInfo("Could not find contact for: a number, cursor was null");
                }
            }
        }

        return null;
    }
}
