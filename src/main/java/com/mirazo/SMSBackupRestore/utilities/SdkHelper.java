/*
 * Answers platform version questions by comparing the running device's Build.VERSION.SDK_INT, read
 * through getSdkVersion, with the KitKat and Lollipop version codes.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.os.Build;

/**
 * Platform version checks.
 */
public final class SdkHelper {

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean hasKitKat() {
        return getSdkVersion() >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP;
    }
}
