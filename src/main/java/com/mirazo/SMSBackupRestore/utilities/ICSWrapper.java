/*
 * Asks the media scanner to index one file path, with no MIME type and no completion callback.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.media.MediaScannerConnection;

public class ICSWrapper extends Object {

    public static void ScanFileForEmulatedStorage(Context c, String filePath) {
        MediaScannerConnection.scanFile(c, new String[]{filePath}, null, null);
    }
}
