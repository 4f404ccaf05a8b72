// Stand-in (test only) for the Pro app's settings provider.
package com.mirazo.SMSBackupRestore.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the Pro app's settings provider
 * (content://com.mirazo.smsbackuprestorepro.settingsprovider/): a query answers every setting as
 * a row of two columns, key and value, kept in SQLite. The Pro app fills them from its own
 * preferences; here a test inserts key and value rows. Register it with HostStandIns.register().
 */
public class ProSettingsProvider extends ContentProvider {
    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = getContext().openOrCreateDatabase("pro-settings.db", Context.MODE_PRIVATE, null);
        mDatabase.execSQL("CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return mDatabase.query("settings", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Stores one setting; a key stored again takes the new value.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = mDatabase.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return rowId > 0 ? ContentUris.withAppendedId(uri, rowId) : null;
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
