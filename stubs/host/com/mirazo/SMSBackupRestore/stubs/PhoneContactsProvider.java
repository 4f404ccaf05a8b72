// Stand-in (test only) for the phone's contacts provider (phone lookup); Robolectric has none.
package com.mirazo.SMSBackupRestore.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

/**
 * Stand-in for the phone's contacts (authority "com.android.contacts"), for Robolectric: answers
 * content://com.android.contacts/phone_lookup/<number> with the contact whose number matches
 * (PhoneNumberUtils.compare), giving _id, display_name and number. A phone fills its contacts
 * from its contacts app; here a test inserts display_name and number at
 * content://com.android.contacts/phone_lookup. Register it with HostStandIns.register().
 */
public class PhoneContactsProvider extends ContentProvider {
    private static final int PHONE_LOOKUP = 1;
    private static final int PHONE_LOOKUP_NUMBER = 2;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "phone_lookup", PHONE_LOOKUP);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP_NUMBER);
    }

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = getContext().openOrCreateDatabase("phone-contacts.db", Context.MODE_PRIVATE, null);
        mDatabase.execSQL("CREATE TABLE IF NOT EXISTS contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "display_name TEXT, number TEXT)");
        return true;
    }

    /**
     * Answers the first contact whose number matches the one in the path, or no row.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (sUriMatcher.match(uri) != PHONE_LOOKUP_NUMBER) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String number = uri.getLastPathSegment();
        String contactId = "-1";
        try (Cursor contacts = mDatabase.query("contacts", new String[]{"_id", "number"}, null, null,
                null, null, "_id")) {
            while (contacts.moveToNext()) {
                if (PhoneNumberUtils.compare(number, contacts.getString(1))) {
                    contactId = contacts.getString(0);
                    break;
                }
            }
        }
        return mDatabase.query("contacts", projection, PhoneMessageStoreProvider.whereId("_id", selection),
                PhoneMessageStoreProvider.argsWithId(contactId, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sUriMatcher.match(uri) != PHONE_LOOKUP) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long rowId = mDatabase.insert("contacts", null, values);
        return rowId > 0 ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, rowId) : null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not used by the app: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not used by the app: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
