/*
 * Finds a secondary storage volume, such as a removable card, from the app-specific folders the
 * platform reports, and also gives the public pictures folder and logs storage properties.
 * getExternalStorageCardPaths takes the second entry of getExternalFilesDirs and walks up from it
 * to the volume root. It returns a two-element array holding that root and the app folder, or null
 * when there is no second entry or any step fails.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ExternalStorageHelperKitKat {

    public static File[] getExternalStorageCardPaths(Context c) {
        LogHelper.logDebug("Trying to find external storage card...");
        try {
            // Slot 0 will hold the volume root and slot 1 the app-specific folder; callers get
            // either both or null.
            File[] paths = new File[2];
            File[] folderToStorageCard = c.getExternalFilesDirs(null);
            // Index 0 is always the primary storage, so a length of 1 or less means there is no
            // secondary volume, and the method falls through to return null.
            if (folderToStorageCard.length <= 1)
                LogHelper.logDebug("No external storage card found.");

            else {
                LogHelper.logDebug("Found " + folderToStorageCard.length + " folders");
                // This will be our beginning point in the file tree
                File cardFolder = folderToStorageCard[1];
                LogHelper.logDebug("Got " + cardFolder + " as external app folder.");

                // Go back in file path to get our way back to mounted path:
                // /storage/ABCD-1234/Android/data/com.mirazo.SMSBackupRestore/files
                for (int index = 1; index <= 4; index++) {
                    cardFolder = cardFolder.getParentFile();
                }

                paths[0] = cardFolder;
                LogHelper.logDebug("Found " + cardFolder + " as External Storage root");

                paths[1] = folderToStorageCard[1];
                LogHelper.logDebug("Found " + paths[1] + " as External Storage app folder.");
                return paths;
            }
        } catch (Exception e) {
            LogHelper.logDebug("Couldn't parse external app folder to get external SD Card.");
        }

        return null;
    }

    public static File getFolderForAttachments() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * The removable flag describes the primary external storage, while the state is read for the
     * volume holding the given folder.
     */
    public static void logExternalStorageProperties(File externalStorageFolder) {

        boolean removable = Environment.isExternalStorageRemovable();
        LogHelper.logDebug("Storage Removable: " + removable);

        String state = Environment.getStorageState(externalStorageFolder);
        LogHelper.logDebug("Storage State: " + state);
    }
}
