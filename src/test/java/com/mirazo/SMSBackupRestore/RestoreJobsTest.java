/*
 * Drives the restore screens end to end under Robolectric and checks what lands in the emulated
 * call log, SMS and MMS providers. Each test writes backup XML into the folder that
 * TestSupport.prepareHost returns and opens an activity on it. It then clicks through the buttons
 * and dialogs and waits for the result dialog's text before querying the providers through count
 * and longValue. The record constants make up the backup bodies built by calls and messages, so
 * every expected count can be traced record by record. The dialog helpers read ShadowDialog's
 * latest or shown dialogs and idle the main looper after each click, so handlers run before the
 * next step.
 */
package com.mirazo.SMSBackupRestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.SpannedString;
import android.view.View;
import android.widget.ListView;

import com.mirazo.SMSBackupRestore.activities.CallsSummaryActivity;
import com.mirazo.SMSBackupRestore.activities.ContactListActivity;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.activities.RestoreActivity;
import com.mirazo.SMSBackupRestore.activities.SelectFileActivity;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.SmsCompat;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

/** Restore, resuming a restore and restoring one conversation. */
@RunWith(RobolectricTestRunner.class)
public class RestoreJobsTest {
    /**
     * Each record ends in its own newline, so calls and messages can join them with an empty
     * separator.
     */
    private static final String CALL_1 = "<call number=\"5551001\" duration=\"30\" date=\"1600000000000\" type=\"1\" presentation=\"1\" />\n";
    private static final String CALL_2 = "<call number=\"5551002\" duration=\"0\" date=\"1600000100000\" type=\"3\" presentation=\"1\" />\n";
    private static final String SMS_1 = "<sms protocol=\"0\" address=\"555-1001\" date=\"1600000000000\" type=\"1\" body=\"hello\" read=\"1\" />\n";
    private static final String SMS_2 = "<sms protocol=\"0\" address=\"5551002\" date=\"1600000100000\" type=\"2\" body=\"hi there\" read=\"1\" />\n";
    /**
     * Its single part holds base64 data that the first test expects to read back as the four bytes
     * 0, 1, 2, 3, and its address matches SMS_2, so the two must end up in one thread.
     */
    private static final String MMS = "<mms date=\"1600000200000\" msg_box=\"1\" m_id=\"mid1\" tr_id=\"tr1\" m_type=\"132\" read=\"1\" address=\"5551002\">"
            + "<parts><part seq=\"0\" ct=\"image/png\" cl=\"a.png\" data=\"AAECAw==\" /></parts>"
            + "<addrs><addr address=\"5551002\" type=\"137\" charset=\"106\" /></addrs></mms>\n";
    /**
     * SMS_3 is the last record of MESSAGES; the resume test cuts the file just before it, so it is
     * the one record left for the resumed run.
     */
    private static final String SMS_3 = "<sms address=\"5551002\" date=\"1600000300000\" type=\"1\" body=\"later\" read=\"0\" />\n";
    /**
     * Two calls, and four messages made of three SMS and one MMS; the "successful" counts asserted
     * in the result dialogs are taken against these totals.
     */
    private static final String CALLS = calls(CALL_1, CALL_2);
    private static final String MESSAGES = messages(SMS_1, SMS_2, MMS, SMS_3);

    /**
     * Backup folder prepared afresh for each test; write and backupFile both resolve file names
     * against it.
     */
    private File mFolder;

    @Before
    public void setUp() {
        mFolder = TestSupport.prepareHost();
    }

    @Test
    public void restoreFromMainScreen() throws Exception {
        // Expected outcome: CALL_1 and SMS_2 are also inserted below as already on the phone, so
        // the providers end with 2 calls (the inserted one plus CALL_2) and 3 SMS (the inserted
        // one plus SMS_1 and SMS_3), while the dialog still reports 2 and 4 successful.
        write("calls-1.xml", CALLS);
        write("sms-1.xml", MESSAGES);
        // An older backup, which the screen does not offer.
        write("sms-0.xml", messages("<sms address=\"5559999\" date=\"1500000000000\" type=\"1\" body=\"old\" />")
                .replace("1700000000000", "1690000000000"));
        // Already on the phone: the duplicate check skips them.
        TestSupport.insertCall("5551001", 1600000000000L, 30, 1);
        TestSupport.insertSms("5551002", "hi there", 1600000100000L, 2);

        // The Restore button only starts RestoreActivity, and Robolectric records started intents
        // instead of launching them, so the test builds the activity from the captured intent
        // itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mRestoreButton).performClick();
        Intent restoreIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(RestoreActivity.class.getName(), restoreIntent.getComponent().getClassName());
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class, restoreIntent).setup().get();
        View restoreButton = restore.findViewById(R.id.restore_options_dialog_restore_button);
        // The restore button is enabled only once the screen has finished loading the backups, so
        // the test waits for that before clicking.
        TestSupport.waitFor(restoreButton::isEnabled);

        // Not the default SMS app: the restore asks for the role first, naming the messaging app
        // in use, whose name is styled text.
        PackageInfo messaging = new PackageInfo();
        messaging.packageName = "com.example.messaging";
        messaging.applicationInfo = new ApplicationInfo();
        messaging.applicationInfo.packageName = messaging.packageName;
        messaging.applicationInfo.nonLocalizedLabel = new SpannedString("Texts");
        // Installing the package and making it the default SMS app puts the restore on the path
        // that asks for the SMS role and names the current app by its label.
        shadowOf(restore.getPackageManager()).installPackage(messaging);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(messaging.packageName);
        restoreButton.performClick();
        waitForDialogShowing("Texts");
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // Accepting the dialog must start the system request to change the default SMS app with
        // the app's request code; nothing is written before a result comes back, so only the one
        // pre-inserted SMS exists.
        ShadowActivity.IntentForResult roleRequest = shadowOf(restore).getNextStartedActivityForResult();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, roleRequest.intent.getAction());
        assertEquals(SmsCompat.CHANGE_SMS_APP_REQUEST_CODE, roleRequest.requestCode);
        assertEquals(1, count("content://sms"));

        // The app is made the default package before RESULT_OK is delivered for the same request,
        // so when the restore goes on it finds it holds the role.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(restore.getPackageName());
        shadowOf(restore).receiveResult(roleRequest.intent, Activity.RESULT_OK, null);
        waitForDialogShowing("Calls|2 successful|Messages|4 successful|");

        assertEquals(2, count("content://call_log/calls"));
        assertEquals(3, count("content://sms"));
        assertEquals(1, count("content://mms"));
        // An SMS and the MMS with the same address must share a thread id; longValue reads the
        // first matching row.
        long smsThread = longValue("content://sms", "thread_id", "address = '5551002'");
        assertEquals(smsThread, longValue("content://mms", "thread_id", "m_id = 'mid1'"));
        long mmsId = longValue("content://mms", "_id", null);
        assertEquals(1, count("content://mms/" + mmsId + "/addr", "address = '5551002' AND type = 137"));
        // Reads the image part back through its content URI to check that the base64 data was
        // decoded and stored as raw bytes.
        long partId = longValue("content://mms/" + mmsId + "/part", "_id", "ct = 'image/png'");
        try (InputStream in = TestSupport.context().getContentResolver()
                .openInputStream(Uri.parse("content://mms/part/" + partId))) {
            assertArrayEquals(new byte[]{0, 1, 2, 3}, in.readAllBytes());
        }

        // Closing the result reminds the user to switch the default messaging app back.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        waitForDialogShowing(restore.getString(R.string.app_name) + " is still the default messaging app.");
    }

    /** The file list opened for restore hands the tapped backup to the restore screen. */
    @Test
    public void restoreFileListOpensTheRestoreScreenForTheTappedBackup() throws Exception {
        write("sms-1.xml", MESSAGES);
        // The FileOperation extra set to 2 opens the list in the restore mode this test covers;
        // rows fill in asynchronously, hence the wait before tapping row 0.
        SelectFileActivity files = Robolectric.buildActivity(SelectFileActivity.class,
                new Intent().putExtra("FileOperation", 2)).setup().get();
        ListView rows = files.getListView();
        TestSupport.waitFor(() -> rows.getCount() > 0);
        rows.performItemClick(null, 0, 0);
        Intent restore = shadowOf(files).getNextStartedActivity();
        assertEquals(RestoreActivity.class.getName(), restore.getComponent().getClassName());
        // The started intent carries the whole BackupFile as a serializable extra under
        // CurrentBackupFile, the same key the other tests use to open a screen on a chosen file.
        assertEquals("sms-1.xml", ((BackupFile) restore.getSerializableExtra("CurrentBackupFile")).getFileName());
    }

    @Test
    public void resumeRestoreAfterItStopped() throws Exception {
        // Making the app the default SMS package up front skips the role request that the first
        // test walks through.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(TestSupport.context().getPackageName());
        // A copy that ends after the MMS: the restore stops there with the file's error.
        write("sms-1.xml", MESSAGES.substring(0, MESSAGES.indexOf(SMS_3)) + "<sms addr");
        // The written file holds the header, SMS_1, SMS_2 and the MMS, then a cut-off tag and no
        // closing smses element, so parsing fails after three records with the
        // corrupt-or-encrypted message, leaving 2 SMS and 1 MMS restored.
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class,
                new Intent().putExtra("CurrentBackupFile", backupFile("sms-1.xml"))).setup().get();
        restore.findViewById(R.id.restore_options_dialog_restore_button).performClick();
        waitForDialogShowing(restore.getString(R.string.file_corrupt_or_encrypted));
        assertEquals(2, count("content://sms"));
        assertEquals(1, count("content://mms"));

        // The whole file is back; the next start offers to go on.
        write("sms-1.xml", MESSAGES);
        // A fresh main screen offers to resume; the dialog is looked up by its text with
        // findDialog rather than taken as the latest, since another dialog may have been shown
        // after it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        findDialog(main.getString(R.string.try_resume_restore)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click handler, so the resumed restore has started before the wait
        // begins.
        ShadowLooper.idleMainLooper();
        // Only the record after the three already restored was handled.
        waitForDialogShowing("Messages|1 successful|");
        assertEquals(3, count("content://sms"));
        assertEquals(1, count("content://mms"));
        // The restore_started preference must be false after the resumed run completes.
        assertFalse(PreferenceHelper.getBooleanPreference(main, "restore_started"));
    }

    @Test
    public void restoreOneConversationFromViewedBackup() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(TestSupport.context().getPackageName());
        // MMS handling is enabled before the list opens; the 5551002 conversation covers SMS_2,
        // the MMS and SMS_3, so the dialog reports 3 successful, the provider gets 2 SMS and 1
        // MMS, and the 555-1001 message is left out.
        PreferenceHelper.setBooleanPreference(TestSupport.context(), "enable_mms_backup", true);
        write("sms-1.xml", MESSAGES);
        write("calls-1.xml", CALLS);

        ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class,
                new Intent().putExtra("CurrentBackupFile", backupFile("sms-1.xml"))).setup().get();
        chooseFromContextMenu(contacts.getListView(), "5551002", contacts.getString(R.string.menu_restore_conversation));
        waitForDialogShowing("Messages|3 successful|");
        assertEquals(2, count("content://sms"));
        assertEquals(2, count("content://sms", "address = '5551002'"));
        assertEquals(1, count("content://mms"));

        // The calls summary applies the same context-menu action to the call log: only CALL_2 has
        // number 5551002, so exactly one call is written and nothing else.
        CallsSummaryActivity calls = Robolectric.buildActivity(CallsSummaryActivity.class,
                new Intent().putExtra("CurrentBackupFile", backupFile("calls-1.xml"))).setup().get();
        chooseFromContextMenu(calls.getListView(), "5551002", calls.getString(R.string.menu_restore_conversation));
        waitForDialogShowing("Calls|1 successful|");
        assertEquals(1, count("content://call_log/calls", "number = '5551002'"));
        assertEquals(1, count("content://call_log/calls"));
    }

    @Test
    public void sinceDateFilterAndDuplicateCheck() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(TestSupport.context().getPackageName());
        // Besides the records of 13 September 2020, a call, an SMS and an MMS without ids of the 15th.
        write("calls-1.xml", calls(CALL_1, CALL_2,
                "<call number=\"5551003\" duration=\"5\" date=\"1600200000000\" type=\"2\" />\n"));
        write("sms-1.xml", messages(SMS_1, SMS_2, MMS, SMS_3,
                "<sms address=\"555-1003\" date=\"1600200000000\" type=\"1\" body=\"new\" />\n",
                "<mms date=\"1600200000000\" msg_box=\"2\" m_type=\"128\" address=\"5551003\" />\n"));
        // Opened without a CurrentBackupFile extra, the screen finds the folder's backups itself,
        // and it enables the restore button once they are loaded.
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        View restoreButton = restore.findViewById(R.id.restore_options_dialog_restore_button);
        TestSupport.waitFor(restoreButton::isEnabled);

        restore.findViewById(R.id.restore_options_dialog_restore_since_radio).performClick();
        restore.findViewById(R.id.restore_options_dialog_date_button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so this picks 14 September 2020; only the three
        // records dated 1600200000000 fall on or after it.
        picker.updateDate(2020, 8, 14);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        restoreButton.performClick();
        // Calls 1 and Messages 2 match the three records of the 15th; the SMS written as 555-1003
        // is found as 5551003, so the dash in the address is dropped on restore.
        waitForDialogShowing("Calls|1 successful|Messages|2 successful|");
        assertEquals(1, count("content://call_log/calls", "number = '5551003'"));
        assertEquals(1, count("content://sms", "address = '5551003'"));
        assertEquals(1, count("content://mms", "m_id IS NULL"));
        assertEquals(3, count("content://call_log/calls") + count("content://sms") + count("content://mms"));

        // Restoring all of it again adds only what is not on the phone yet.
        restore.findViewById(R.id.restore_options_dialog_restore_all_radio).performClick();
        // With restore all, every record counts as successful (3 calls, 6 messages), yet the
        // duplicate check keeps the providers at 3 calls, 4 SMS and 2 MMS, because the three
        // records restored a moment ago are not added twice.
        restoreButton.performClick();
        waitForDialogShowing("Calls|3 successful|Messages|6 successful|");
        assertEquals(3, count("content://call_log/calls"));
        assertEquals(4, count("content://sms"));
        assertEquals(2, count("content://mms"));
    }

    /**
     * Builds a call log backup whose count attribute is the number of records passed and whose
     * backup_date is fixed; the records are concatenated exactly as given.
     */
    private static String calls(String... records) {
        return "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<calls count=\"" + records.length
                + "\" backup_set=\"c1\" backup_date=\"1700000000000\">\n" + String.join("", records) + "</calls>";
    }

    /**
     * Same layout as calls but with an smses root; the first test rewrites the fixed backup_date
     * string to make one file older than another.
     */
    private static String messages(String... records) {
        return "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<smses count=\"" + records.length
                + "\" backup_set=\"m1\" backup_date=\"1700000000000\">\n" + String.join("", records) + "</smses>";
    }

    /**
     * Builds the model the screens expect in the CurrentBackupFile extra; the folder path needs
     * its trailing separator, and the tests call this only after the file has been written, before
     * BackupFileHelper fills in the details.
     */
    private BackupFile backupFile(String name) {
        BackupFile file = new BackupFile(mFolder.getAbsolutePath() + "/", name);
        BackupFileHelper.Instance().setFileDetails(TestSupport.context(), file);
        return file;
    }

    /** Long-presses the row that shows the number and picks the item from its context menu. */
    private static void chooseFromContextMenu(ListView list, String number, String item) throws Exception {
        // Rows fill in asynchronously, so this waits until some laid-out row shows the number and
        // then looks the row up again.
        TestSupport.waitFor(() -> rowShowing(list, number) != null);
        View row = rowShowing(list, number);
        assertTrue(list.showContextMenuForChild(row));
        // Idling lets the context menu, shown as an AlertDialog, appear before it is read as the
        // latest dialog.
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by their exact text; the idle after the click lets the chosen
            // action start before the caller waits on its result.
            if (item.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, 0);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no item text matches, so a renamed menu string fails the test here
        // rather than later.
        throw new AssertionError("no menu item " + item);
    }

    /**
     * Checks only the children the ListView currently has laid out, so a row out of view is not
     * found; returns null when no row shows the number.
     */
    private static View rowShowing(ListView list, String number) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestSupport.texts(list.getChildAt(i)).contains(number)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static int count(String uri) {
        return count(uri, null);
    }

    /**
     * Queries all columns with an optional SQL selection; a null selection counts every row under
     * the URI.
     */
    private static int count(String uri, String selection) {
        try (Cursor cursor = TestSupport.context().getContentResolver().query(Uri.parse(uri), null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Returns the chosen column of the first matching row as a long, and fails the test with the
     * URI and selection when no row matches.
     */
    private static long longValue(String uri, String column, String selection) {
        try (Cursor cursor = TestSupport.context().getContentResolver()
                .query(Uri.parse(uri), new String[]{column}, selection, null, null)) {
            assertTrue(uri + " " + selection, cursor.moveToFirst());
            return cursor.getLong(0);
        }
    }

    /**
     * Creates or overwrites the named file in the test folder, so a test can replace a backup's
     * content between steps.
     */
    private void write(String name, String xml) throws Exception {
        try (FileWriter writer = new FileWriter(new File(mFolder, name))) {
            writer.write(xml);
        }
    }


    /**
     * The latest dialog must be an AlertDialog; idling afterwards runs the click's handlers, such
     * as starting the role request or the restore.
     */
    private static void clickLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches every dialog shown so far and takes the first one still showing whose text contains
     * the message.
     */
    private static AlertDialog findDialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && TestSupport.texts(dialog.getWindow().getDecorView()).contains(message)) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no dialog " + message);
    }

    /** Waits until the latest dialog shows the text (the result after a progress dialog). */
    private static void waitForDialogShowing(String text) throws InterruptedException {
        // Polls through TestSupport.waitFor until the whole expected string, such as the
        // multi-part result summaries, occurs as one substring of the latest dialog's texts.
        TestSupport.waitFor(() -> latestDialogTexts().contains(text));
    }

    private static String latestDialogTexts() {
        // Collects the texts under the latest dialog's decor view, so at least one dialog must
        // have been shown.
        return TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }
}
