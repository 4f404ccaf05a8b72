package com.mirazo.SMSBackupRestore.utilities;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the removable SD card before KitKat, when the platform has no API for it.
 * ExternalStorageHelperKitKat is the counterpart for KitKat and later.
 */
public class ExternalStorageHelper {

    /**
     * Mount points that devices commonly use for the removable card.
     */
    private static final String[] KnownCardPaths = {"/mnt/extSdCard", "/storage/extSdCard",
            "/storage/sdcard1", "/mnt/external_sd", "/mnt/sdcard/external_sd", "/storage/external_SD",
            "/mnt/sdcard-ext", "/storage/sdcard-ext"};

    /**
     * Returns the root folder of the removable card without a trailing slash, or "" when no card
     * is found.
     */
    public static String getExternalStorageCardPath() {
        List<String> candidates = new ArrayList<String>();
        // SECONDARY_STORAGE lists the secondary volumes separated by ':'; the first is the card.
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondaryStorage)) {
            candidates.add(secondaryStorage.split(":")[0]);
        }
        candidates.addAll(Arrays.asList(KnownCardPaths));

        String primaryStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        for (String candidate : candidates) {
            File folder = new File(candidate);
            String path = folder.getAbsolutePath();
            if (folder.isDirectory() && !path.equals(primaryStorage)) {
                LogHelper.logDebug("Found " + path + " as external storage card.");
                return path;
            }
        }

        LogHelper.logDebug("No external storage card found.");
        return "";
    }
}
