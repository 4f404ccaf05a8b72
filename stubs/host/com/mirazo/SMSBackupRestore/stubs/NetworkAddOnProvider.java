// Stand-in (test only) for the network add-on app's provider, which uploads backups.
package com.mirazo.SMSBackupRestore.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the network add-on app's provider
 * (content://com.mirazo.smsbackuprestorenetworkaddon.networkcontentprovider/), which uploads a
 * backup to Email, Dropbox or Google Drive. Here an upload is a copy of the backup file (and of
 * its ExtraFileName stylesheet, when sent) into uploadFolder(context, SendType). Register it
 * with HostStandIns.register().
 *
 * update answers as the app reads it: 0 when uploaded, -1 (settings incomplete) when the file
 * isn't there, the target is unknown or its upload folder, the target's destination, can't be
 * made (say a plain file stands in its place). query answers one row whose one column holds the log
 * lines.
 */
public class NetworkAddOnProvider extends ContentProvider {
    private static final List<String> TARGETS = Arrays.asList("Email", "Dropbox", "GoogleDrive");

    private final List<String> mLogLines = new ArrayList<>();

    /**
     * The folder that holds the uploads to one target.
     */
    public static File uploadFolder(Context context, String sendType) {
        return new File(new File(context.getFilesDir(), "network-addon-uploads"), sendType);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String sendType = values.getAsString("SendType");
        String fileName = values.getAsString("FileName");
        if (!TARGETS.contains(sendType)) {
            mLogLines.add("Unknown target " + sendType);
            return -1;
        }
        if (fileName == null || !new File(fileName).isFile()) {
            mLogLines.add(sendType + ": no file " + fileName);
            return -1;
        }
        File folder = uploadFolder(getContext(), sendType);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            mLogLines.add(sendType + ": no destination at " + folder);
            return -1;
        }
        upload(new File(fileName), folder);
        String extraFileName = values.getAsString("ExtraFileName");
        if (extraFileName != null && new File(extraFileName).isFile()) {
            upload(new File(extraFileName), folder);
        }
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"log"});
        cursor.addRow(new Object[]{TextUtils.join("\n", mLogLines)});
        return cursor;
    }

    private void upload(File file, File folder) {
        try {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            mLogLines.add("Uploaded " + file.getName() + " to " + folder.getName());
        } catch (IOException e) {
            mLogLines.add("Could not upload " + file.getName() + " to " + folder.getName() + ": " + e);
            throw new IllegalStateException("Could not upload " + file.getName(), e);
        }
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
    public String getType(Uri uri) {
        return null;
    }
}
