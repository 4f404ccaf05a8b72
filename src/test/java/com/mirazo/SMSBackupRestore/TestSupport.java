package com.mirazo.SMSBackupRestore;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.stubs.HostStandIns;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/** What the tests share: the host's stand-ins, mounted storage, a backup folder, and data in the stores. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Registers the stand-ins, mounts external storage and sets the backup folder; returns the folder. */
    public static File prepareHost() {
        HostStandIns.register();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "SMSBackupRestore");
        folder.mkdirs();
        PreferenceHelper.setStringPreference(context(), PreferenceKeys.BackupFolder, folder.getAbsolutePath() + "/");
        return folder;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static Uri insertSms(String address, String body, long date, int type) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("type", type);
        values.put("read", 1);
        return context().getContentResolver().insert(Uri.parse("content://sms"), values);
    }

    public static Uri insertCall(String number, long date, int duration, int type) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.TYPE, type);
        return context().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /** A contact as the contacts stand-in takes it: a name and one number. */
    public static void insertContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("number", number);
        context().getContentResolver().insert(Uri.parse("content://com.android.contacts/phone_lookup"), values);
    }

    /** Runs the main looper until done holds (the app's worker threads report through it), 10 s at most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("waited too long", done.getAsBoolean());
    }

    /** Every text below the view, each followed by "|". */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
