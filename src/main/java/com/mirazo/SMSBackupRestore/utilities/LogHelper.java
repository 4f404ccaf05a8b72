/*
 * Central logging: each call goes to logcat only if the "Enable Logging" preference was on at
 * initialize, and to an in-memory buffer only after enableLocalLogging. Error calls also prepend
 * to a short log kept in the "ErrorLog" preference. initialize should run first, because it sets
 * the tag, the context and the enabled flag; before it, logToPreferences does nothing. sendLogs
 * and contactMe ask for confirmation and then open an email chooser whose body is built from
 * getDeviceDetails, the sorted preferences and getLocalLog.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.mirazo.SMSBackupRestore.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class LogHelper {
    public static final String CONTACT_EMAIL = "feedback@mail.example";
    /**
     * Upper bound in characters for the in-memory buffer; text beyond it, which is the oldest, is
     * cut off.
     */
    private static final int Capacity = 50000;
    /**
     * Upper bound in characters for the error log stored in preferences.
     */
    private static final int PreferenceLogCapacity = 5000;
    /**
     * Newest entries are kept at the front.
     */
    private static StringBuilder mLogBuilder = new StringBuilder();
    /**
     * Stays false until enableLocalLogging; while false, appendToLocal discards everything.
     */
    private static boolean mLocalMode = false;
    /**
     * The pattern has no padding and no date, so 9:05:03 is written as "9:5:3".
     */
    private static DateFormat mDateFormat = new SimpleDateFormat("H:m:s", Locale.US);
    private static String mTag = "";
    /**
     * Read once in initialize; a later change to the preference has no effect until initialize
     * runs again.
     */
    private static boolean mLoggingEnabled;
    /**
     * Stays null until initialize; logToPreferences checks this before writing.
     */
    private static Context mApplicationContext;

    /**
     * On the positive button, builds an email with a blank area for the user's text followed by
     * the device details.
     */
    public static void contactMe(final Context context) {
        AlertDialogHelper.DisplayMessage(context, context.getString(R.string.confirm_feedback)
                , R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getText(R.string.app_name) + " Feedback");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "\nWrite your message here.\n(Press the back button to leave without sending.)\n\n" + LogHelper.getDeviceDetails(context));
                        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{LogHelper.CONTACT_EMAIL});
                        // The rfc822 type limits the chooser to apps that handle email.
                        sendIntent.setType("message/rfc822");
                        context.startActivity(Intent.createChooser(sendIntent, context.getText(R.string.select_email_app)));
                    }
                }
                , R.string.button_no, null);
    }

    public static void enableLocalLogging() {
        mLocalMode = true;
    }

    public static String getLocalLog() {
        String totalLog = "";
        try {
            // Any exception from this read falls back to the in-memory log alone.
            String loggedErrors = PreferenceHelper.getStringPreference(mApplicationContext, "ErrorLog");
            totalLog = mLogBuilder.toString() + "\n\nStored Logs:\n" + loggedErrors;
        } catch (Exception e) {
            // Getting error log shouldn't possibly cause a crash.
            totalLog = mLogBuilder.toString() + "\n\nCould not load stored logs.";
        }
        return totalLog;
    }

    public static boolean getLoggingEnabled() {
        return mLoggingEnabled;
    }

    /**
     * Sets the flag, tag and context used by every other method, then passes the tag on to
     * ApplicationHelper.
     */
    public static void initialize(Context context, String tag) {
        mLoggingEnabled = PreferenceHelper.getBooleanPreference(context, "Enable Logging");
        mTag = tag;
        mApplicationContext = context;
        ApplicationHelper.initialize(mTag);
    }

    public static void logDebug(String message) {
        if (mLoggingEnabled) {
            Log.d(mTag, message);
        }

        appendToLocal(message);
    }

    public static void logDebug(String message, Exception e) {
        if (mLoggingEnabled) {
            Log.d(mTag, message, e);
        }

        // The exception must be non-null, since its message and stack trace are both read here.
        appendToLocal(message + " : " + e.getMessage() + ": " + Log.getStackTraceString(e));
    }

    /**
     * Writes to logcat if enabled, to the local buffer if local mode is on, and to the preference
     * log once initialized.
     */
    public static void logError(String message, Throwable t) {
        if (mLoggingEnabled) {
            Log.e(mTag, message, t);
        }

        // Always store error data.
        String messageToLog = message + " : " + t.getMessage() + ": " + Log.getStackTraceString(t);
        appendToLocal("ERROR! " + messageToLog);
        logToPreferences(messageToLog);
    }

    public static void logError(String message) {
        if (mLoggingEnabled) {
            Log.e(mTag, message);
        }

        // Always store error data.
        appendToLocal("ERROR! " + message + ": ");
        // Unlike the variant above, only the message is stored, with no stack trace.
        logToPreferences(message);
    }

    public static void logInfo(String message) {
        if (mLoggingEnabled) {
            Log.i(mTag, message);
        }

        appendToLocal(message);
    }

    public static void logWarn(String message) {
        if (mLoggingEnabled) {
            Log.w(mTag, message);
        }

        appendToLocal(message);
    }

    /**
     * The email body is the device details, then the settings, then the local log, which itself
     * ends with the stored error log.
     */
    public static void sendLogs(final Context context) {
        AlertDialogHelper.DisplayMessage(context, context.getString(R.string.confirm_send_log)
                , R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getText(R.string.app_name) + " Error Log");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, LogHelper.getDeviceDetails(context) + LogHelper.getStoredPreferencesForLogs(context) + LogHelper.getLocalLog());
                        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{LogHelper.CONTACT_EMAIL});
                        sendIntent.setType("message/rfc822");
                        context.startActivity(Intent.createChooser(sendIntent, context.getText(R.string.select_email_app)));
                    }
                }
                , R.string.button_no, null);
    }

    /**
     * Inserting at index 0 keeps the newest entry first, so trimming to Capacity drops the oldest
     * text; a buffer of 50,020 characters loses its last 20.
     */
    private static void appendToLocal(String data) {
        if (mLocalMode) {
            mLogBuilder.insert(0, "\n" + mDateFormat.format(new Date()) + ": " + data);
            if (mLogBuilder.length() > Capacity) {
                mLogBuilder.setLength(Capacity);
            }
        }
    }

    /**
     * Each property that is missing or can't be read shows as "n/a".
     */
    private static String getDeviceDetails(Context context) {
        return "Device: " + Build.BRAND + " " + Build.MODEL + " (" + Build.PRODUCT + ")\n"
                + "OS: " + Build.VERSION.RELEASE + "\n"
                + "Kernel: " + System.getProperty("os.version") + "\n"
                + "Software: " + getProp("ro.product.version", "n/a") + "\n"
                + "Description: " + getProp("ro.build.description", "n/a") + "\n"
                + "Characteristics: " + getProp("ro.build.characteristics", "n/a") + "\n"
                + "App: " + ApplicationHelper.getVersion(context) + "\n";
    }

    private static String getProp(String name, String defaultValue) {
        Process process = null;
        try {
            // Runs the shell getprop command and reads only the first line of its output.
            process = Runtime.getRuntime().exec("getprop " + name);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line = bufferedReader.readLine();
            // An unset property prints an empty line, which maps to the default.
            if (TextUtils.isEmpty(line)) {
                return defaultValue;
            }

            return line;
        } catch (Exception e) {
            return defaultValue;
        } finally {
            // The child process is destroyed whatever the outcome, including an early return.
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Copying the entries into a TreeMap gives the keys in sorted order.
     */
    private static StringBuilder getStoredPreferencesForLogs(Context context) {
        StringBuilder preferencesToSend = new StringBuilder("== Settings Start ==\n");
        preferencesToSend.append("Default SMS App: [").append(SmsCompat.getDefaultSmsAppDetails(context)).append("]\n");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, ?> allEntries = prefs.getAll();

        // Always send preferences sorted by keys.
        TreeMap<String, ?> allSortedEntries = new TreeMap<String, Object>(allEntries);
        for (String keyForLogs : allSortedEntries.keySet()) {
            Object value = allSortedEntries.get(keyForLogs);

            // All the credentials and logs need to be filtered/ appropriately treated.
            switch (keyForLogs) {
                // Add statements to exclude preferences from logs
                case "ErrorLog":
                // ErrorLog is left out because getLocalLog already appends it; Version is left out
                // as well.
                case "Version":
                    // Remove certain keys entirely.
                    break;
                case "password":
                    // The key is listed but its value is masked.
                    preferencesToSend.append(keyForLogs).append(": ****\n");
                    break;
                default:
                    // The value is converted with string concatenation, so a null value appears as
                    // [null].
                    preferencesToSend.append(keyForLogs).append(": [").append(value).append("]\n");
            }

        }
        preferencesToSend.append("== Settings End ==\n");

        return preferencesToSend;
    }

    /**
     * Prepends the newest entry and keeps only the first 4,999 characters, so a 5,200-character
     * log is cut to 4,999 and the oldest text is lost.
     */
    private static void logToPreferences(String data) {
        // Keeps a short log of the last few messages in the preferences.
        // Note: this simply maintains the last few log messages. This is not same as storing all traces/ log levels
        if (mApplicationContext != null) {
            try {
                String logEntry = PreferenceHelper.getStringPreference(mApplicationContext, "ErrorLog");
                logEntry = mDateFormat.format(new Date()) + ": " + data + "\n" + logEntry;

                if (logEntry.length() > PreferenceLogCapacity) {
                    logEntry = logEntry.substring(0, PreferenceLogCapacity - 1);
                }
                PreferenceHelper.setStringPreference(mApplicationContext, "ErrorLog", logEntry);
            } catch (Exception e) {
                // Logs through Log directly, because logError would call back into this method.
                Log.e(mTag, "Could not store log to Preferences", e);
            }

        }
    }
}
