// Stand-in (test only) for another app that hands a file over through its content provider.
package com.mirazo.SMSBackupRestore.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for another app (a file manager or a mail app) that hands a file over through its
 * content provider, for Robolectric: content://AUTHORITY/NAME serves the file NAME of
 * folder(context), read only; a query gives its OpenableColumns.DISPLAY_NAME, and no row when
 * there is no such file. A test puts the file into that folder. Register it with
 * HostStandIns.register().
 */
public class SharingAppProvider extends ContentProvider {
    public static final String AUTHORITY = "com.example.sharingapp.files";

    public static File folder(Context context) {
        return context.getDir("sharing-app", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
        File file = getFile(uri);
        if (file.isFile()) {
            cursor.addRow(new Object[]{file.getName()});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not used by the app: " + uri);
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
        return "text/xml";
    }

    private File getFile(Uri uri) {
        return new File(folder(getContext()), uri.getLastPathSegment());
    }
}
