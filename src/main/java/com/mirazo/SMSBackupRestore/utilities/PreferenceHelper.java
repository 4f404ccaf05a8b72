/*
 * Thin static wrappers over the default SharedPreferences. Each getter returns a stored value or a
 * default, and each setter writes one key with commit().
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {
    public static int getIntPreference(Context context, String name) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Missing keys read as 0.
        return pref.getInt(name, 0);
    }

    public static int getIntPreference(Context context, String name, int defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        return pref.getInt(name, defaultValue);
    }

    public static Boolean getBooleanPreference(Context context, String name, boolean defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        return pref.getBoolean(name, defaultValue);
    }

    public static Boolean getBooleanPreference(Context context, String name) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Missing keys read as false.
        return pref.getBoolean(name, false);
    }

    public static String getStringPreference(Context context, String name) {
        return getStringPreference(context, name, "");
    }

    /**
     * A null context returns the literal text "Context is null" in place of the stored value or
     * the default.
     */
    public static String getStringPreference(Context context, String name, String defaultValue) {
        if (context == null) {
            return "Context is null";
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        return pref.getString(name, defaultValue);
    }

    public static String getStringPreference(Context context, String name,
            int defaultValueResourceId) {
        if (context == null) {
            return "Context is null";
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // The default comes from a string resource and is looked up even when the key exists.
        return pref.getString(name, context.getString(defaultValueResourceId));
    }


    public static long getLongPreference(Context context, String name) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        return pref.getLong(name, 0);
    }

    @SuppressLint("CommitPrefEdits")
    public static void setBooleanPreference(Context context, String name, Boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        // commit() writes synchronously before returning. Its boolean result is ignored.
        editor.putBoolean(name, value).commit();
    }

    @SuppressLint("CommitPrefEdits")
    public static void setIntPreference(Context context, String name, int value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(name, value).commit();
    }

    @SuppressLint("CommitPrefEdits")
    public static void setLongPreference(Context context, String name, long value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        editor.putLong(name, value).commit();
    }

    @SuppressLint("CommitPrefEdits")
    public static void setStringPreference(Context context, String name, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(name, value).commit();
    }

    @SuppressLint("CommitPrefEdits")
    public static void appendToStringPreference(Context context, String name, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String currentValue = pref.getString(name, "");
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(name, currentValue + value).commit();
    }
}
