// Stand-in (test only) for the phone's call log provider; Robolectric has none.
package com.mirazo.SMSBackupRestore.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

/**
 * Stand-in for the phone's call log (authority "call_log"), for Robolectric: the calls of
 * content://call_log/calls and content://call_log/calls/#, kept in SQLite. Register it with
 * HostStandIns.register().
 */
public class PhoneCallLogProvider extends ContentProvider {
    private static final int CALLS = 1;
    private static final int CALLS_ID = 2;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only calls and calls/# are matched, so getMatch throws for any other path, such as
        // calls/filter/<text>, which the phone's call log accepts.
        sUriMatcher.addURI(CallLog.AUTHORITY, "calls", CALLS);
        sUriMatcher.addURI(CallLog.AUTHORITY, "calls/#", CALLS_ID);
    }

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = getContext().openOrCreateDatabase("phone-calls.db", Context.MODE_PRIVATE, null);
        mDatabase.execSQL("CREATE TABLE IF NOT EXISTS calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "number TEXT, date INTEGER, duration INTEGER, type INTEGER, presentation INTEGER DEFAULT 1)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (getMatch(uri) == CALLS_ID) {
            selection = PhoneMessageStoreProvider.whereId("_id", selection);
            selectionArgs = PhoneMessageStoreProvider.argsWithId(uri.getLastPathSegment(), selectionArgs);
        }
        return mDatabase.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (getMatch(uri) != CALLS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long rowId = mDatabase.insert("calls", null, values);
        return rowId > 0 ? ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, rowId) : null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (getMatch(uri) == CALLS_ID) {
            selection = PhoneMessageStoreProvider.whereId("_id", selection);
            selectionArgs = PhoneMessageStoreProvider.argsWithId(uri.getLastPathSegment(), selectionArgs);
        }
        return mDatabase.delete("calls", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (getMatch(uri) == CALLS_ID) {
            selection = PhoneMessageStoreProvider.whereId("_id", selection);
            selectionArgs = PhoneMessageStoreProvider.argsWithId(uri.getLastPathSegment(), selectionArgs);
        }
        return mDatabase.update("calls", values, selection, selectionArgs);
    }

    /**
     * Gives null for every URI, unlike the phone's call log provider, which returns the MIME types
     * of the calls directory and of a single call.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static int getMatch(Uri uri) {
        int match = sUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }
}
