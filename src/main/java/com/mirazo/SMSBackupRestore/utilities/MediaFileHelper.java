package com.mirazo.SMSBackupRestore.utilities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes, deletes and renames files through the MediaStore files provider. It serves files on the
 * external SD card that the app may not write directly (KitKat), since the provider writes there
 * on the app's behalf.
 */
public class MediaFileHelper {
    private static MediaFileHelper mInstance = new MediaFileHelper();

    public static MediaFileHelper Instance() {
        return mInstance;
    }

    /**
     * Creates or overwrites the file and returns an open stream to it, or null when the provider
     * could not create it.
     */
    public OutputStream createOutputStream(Context context, File file) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        Uri filesUri = getFilesUri();
        String path = file.getAbsolutePath();

        // A row left for this path would keep the old file, so it is removed first.
        resolver.delete(filesUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        Uri fileUri = resolver.insert(filesUri, values);
        if (fileUri == null) {
            LogHelper.logError("Could not create " + path + " through the media store");
            return null;
        }

        return resolver.openOutputStream(fileUri);
    }

    /**
     * Returns true when the file is gone afterwards.
     */
    public boolean delete(Context context, File file) throws IOException {
        String path = file.getAbsolutePath();
        context.getContentResolver().delete(getFilesUri(), MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        return !file.exists();
    }

    /**
     * Copies the file to its new name, then deletes the old one. A missing source renames nothing
     * and returns false.
     */
    public boolean rename(Context context, File from, File to) throws IOException {
        if (!from.exists()) {
            return false;
        }

        InputStream input = null;
        OutputStream output = null;
        try {
            output = createOutputStream(context, to);
            if (output == null) {
                return false;
            }

            input = new FileInputStream(from);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }

        return delete(context, from);
    }

    private static Uri getFilesUri() {
        return MediaStore.Files.getContentUri("external");
    }
}
