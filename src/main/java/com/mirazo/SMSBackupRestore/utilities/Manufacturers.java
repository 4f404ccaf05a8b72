/*
 * Lowercase manufacturer names kept as constants for string comparisons.
 */
package com.mirazo.SMSBackupRestore.utilities;

public class Manufacturers {
    public static final String Samsung = "samsung";
    public static final String Sony = "sony";
}
