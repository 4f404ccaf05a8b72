/*
 * Robolectric tests that drive MainActivity, RestoreActivity and SelectFileActivity through their
 * dialogs, against content providers filled by TestSupport and a Pro app registered in the shadow
 * package manager. Each test follows the same order: put data in place, build the activity, click
 * a dialog button, idle the main looper, then assert on providers, preferences or started intents.
 * The default SMS package is shared state: setUp gives it to another package, and tests switch it
 * to this app's package to stand for a granted role. Work that ends later is awaited by polling,
 * through waitForDialogWithMessage, waitForDialogWithText and TestSupport.waitFor, until a result
 * dialog or preference appears.
 */
package com.mirazo.SMSBackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.activities.CallsSummaryActivity;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.activities.RestoreActivity;
import com.mirazo.SMSBackupRestore.activities.SelectFileActivity;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.stubs.SharingAppProvider;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.SettingsTransferTask;
import com.mirazo.SMSBackupRestore.utilities.SmsCompat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

/** Changes to the phone's data and parts taken over from another app: delete, default SMS app, Pro import, a handed-over backup. */
@RunWith(RobolectricTestRunner.class)
public class PhoneDataJobsTest {
    @Before
    public void setUp() {
        TestSupport.prepareHost();
        // Set before each test, so the app never starts as the default SMS app and a test must
        // take the role itself where it needs it.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
    }

    @Test
    public void deleteRemovesTheTickedRecordsAfterTheUserMakesTheAppTheDefaultSmsApp() throws Exception {
        TestSupport.insertSms("5551234", "hello", 1000L, 1);
        TestSupport.insertSms("5559876", "bye", 2000L, 2);
        TestSupport.insertCall("5551234", 3000L, 60, CallLog.Calls.INCOMING_TYPE);
        ContentValues mms = new ContentValues();
        mms.put("thread_id", 1);
        mms.put("date", 4L);
        mms.put("msg_box", 1);
        TestSupport.context().getContentResolver().insert(Uri.parse("content://mms"), mms);
        // setup() runs the activity through create, start and resume, so its buttons respond to
        // performClick.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.mDeleteButton).performClick();
        AlertDialog deleteDialog = latestDialog();
        ((CheckBox) deleteDialog.findViewById(R.id.delete_dialog_sms_checkbox)).setChecked(true);
        deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive click posted; here that is the role question, not the
        // delete.
        ShadowLooper.idleMainLooper();

        // The app asks to become the default SMS app; the user agrees in the system's dialog.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The role request must go out as ACTION_CHANGE_DEFAULT with the app's request code;
        // Robolectric shows no system dialog, so the result is delivered by hand below.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.intent.getAction());
        assertEquals(SmsCompat.CHANGE_SMS_APP_REQUEST_CODE, request.requestCode);
        // The default package is switched before RESULT_OK is delivered so that, when the activity
        // handles the result, it already finds itself the default SMS app.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(main.getPackageName());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);

        // A showing dialog whose positive button reads button_close marks the end of the delete;
        // the counts are read only after it appears.
        waitForDialogWithText(main.getString(R.string.button_close));
        // Only messages were ticked, so SMS, MMS and the conversation list are empty while the one
        // call log row stays.
        assertEquals(0, count(Uri.parse("content://sms")));
        assertEquals(0, count(Uri.parse("content://mms")));
        assertEquals(0, count(Uri.parse("content://mms-sms/conversations?simple=true")));
        assertEquals(1, count(CallLog.Calls.CONTENT_URI));
    }

    @Test
    public void incomingSmsIsStoredWhileDefaultAndBackRemindsToSwitchBack() throws Exception {
        // The app already holds the role and has a stored previous SMS app, whose package name the
        // back reminder must quote.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(TestSupport.context().getPackageName());
        PreferenceHelper.setStringPreference(TestSupport.context(), "previous_sms_app", "com.android.messaging");
        // A GSM SMS-DELIVER from 5551234 saying "hi": no SMSC, OA, PID, DCS, time stamp, 2 septets.
        byte[] pdu = {0x00, 0x04, 0x07, (byte) 0x81, 0x55, 0x15, 0x32, (byte) 0xF4, 0x00, 0x00,
                0x52, 0x10, 0x12, 0x31, 0x54, 0x00, 0x00, 0x02, (byte) 0xE8, 0x34};
        // On Android, SMS_DELIVER goes to the default SMS app, which must write the message to the
        // provider itself; the cursor below checks that the app's receiver did so.
        TestSupport.context().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
        // Idling lets the broadcast reach its receiver before the provider is queried.
        ShadowLooper.idleMainLooper();

        try (Cursor cursor = TestSupport.context().getContentResolver().query(Uri.parse("content://sms"),
                new String[]{"address", "body", "type", "read"}, null, null, null)) {
            // Exactly one row, stored as an inbox message with read = 0, so a delivered message
            // counts as unread.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("5551234", cursor.getString(0));
            assertEquals("hi", cursor.getString(1));
            assertEquals(Telephony.Sms.MESSAGE_TYPE_INBOX, cursor.getInt(2));
            assertEquals(0, cursor.getInt(3));
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pressBack(main);
        AlertDialog reminder = latestDialog();
        assertTrue(reminder.isShowing());
        assertTrue(((TextView) reminder.findViewById(R.id.alert_with_checkbox_textview)).getText().toString()
                .contains("com.android.messaging"));
        // The reminder holds back the finish until its positive button is pressed.
        assertFalse(main.isFinishing());
        reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    @Test
    public void startPromptImportsTheProAppsSettingsAndBackups() throws Exception {
        // A Pro install at exactly the required version code makes MainActivity offer the import
        // when it starts.
        installProApp(SettingsTransferTask.SMS_BACKUP_RESTORE_PRO_VERSION);
        // Pro settings go in as key/value text rows; "true" must come out as a boolean preference
        // and "5" stays a string.
        putProSetting("send_backup_email", "true");
        putProSetting("Keep Old Backups:", "5");
        putProSetting("Archive Filename", "pro-archive");
        File proFolder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.mirazo.SMSBackupRestorePro/files/");
        write(new File(proFolder, "sms-pro.xml"), BACKUP);
        // Backup Folder is set to the Pro folder holding sms-pro.xml, with a trailing slash.
        putProSetting("Backup Folder", proFolder.getPath() + "/");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The first dialog on start is the import offer; its positive button starts the copy.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForDialogWithMessage(main.getString(R.string.transfer_success_message));
        assertTrue(PreferenceHelper.getBooleanPreference(main, "send_backup_email"));
        assertEquals("5", PreferenceHelper.getStringPreference(main, "Keep Old Backups:"));
        assertEquals("pro-archive", PreferenceHelper.getStringPreference(main, "Archive Filename"));
        assertEquals(SettingsTransferTask.TRANSFER_STATUS_DONE,
                PreferenceHelper.getStringPreference(main, "settings_transfer_status"));
        // The imported Backup Folder is not the Pro path; it becomes this app's default folder,
        // and sms-pro.xml is copied there with identical content.
        String folder = PreferenceHelper.getStringPreference(main, "Backup Folder");
        assertEquals(BackupFileHelper.Instance().getDefaultBackupFolder(), folder);
        assertEquals(BACKUP, read(new File(folder, "sms-pro.xml")));
    }

    /** The main screen closes while the Pro app's backups are copied: the copy still ends and is recorded. */
    @Test
    public void proImportEndsAlsoWhenTheMainScreenClosesDuringTheCopy() throws Exception {
        installProApp(SettingsTransferTask.SMS_BACKUP_RESTORE_PRO_VERSION);
        File proFolder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.mirazo.SMSBackupRestorePro/files/");
        write(new File(proFolder, "sms-pro.xml"), BACKUP);
        putProSetting("Backup Folder", proFolder.getPath() + "/");
        // The controller is kept so that the activity can be destroyed while the copy is under
        // way.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File copy = new File(BackupFileHelper.Instance().getDefaultBackupFolder(), "sms-pro.xml");
        // Runs main-looper tasks one at a time with a 25 ms sleep between them until the copy
        // exists, giving up after 400 rounds (about 10 s of sleep).
        for (int i = 0; i < 400 && !copy.exists(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(25);
        }
        // Destroying the activity right after the file appears leaves the status still to be
        // written; the wait below requires it to reach DONE anyway.
        controller.destroy();
        TestSupport.waitFor(() -> SettingsTransferTask.TRANSFER_STATUS_DONE.equals(
                PreferenceHelper.getStringPreference(TestSupport.context(), "settings_transfer_status")));
        assertEquals(BACKUP, read(copy));
    }

    @Test
    public void aBackupHandedOverOffersRestoreOrViewAndDoesTheOneChosen() throws Exception {
        // The file lies in the app's own external files directory and is handed over as a file
        // Uri, so it can be read in place.
        File shared = new File(TestSupport.context().getExternalFilesDir(null), "sms-shared.xml");
        write(shared, BACKUP);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(shared), "text/xml");

        // The positive button of the Restore/View question chooses Restore.
        Intent restore = chooseInHandOverDialog(view, AlertDialog.BUTTON_POSITIVE);
        assertEquals(RestoreActivity.class.getName(), restore.getComponent().getClassName());
        // For a file Uri the BackupFile points at the shared file itself, with no copy made.
        assertEquals(shared.getPath(), ((BackupFile) restore.getSerializableExtra("CurrentBackupFile")).getFullPath());
        // Restoring messages needs the default SMS role, so it is granted before the restore
        // screen opens.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(TestSupport.context().getPackageName());
        RestoreActivity restoreScreen = Robolectric.buildActivity(RestoreActivity.class, restore).setup().get();
        restoreScreen.findViewById(R.id.restore_options_dialog_restore_button).performClick();
        waitForDialogWithText(restoreScreen.getString(R.string.button_close));
        // BACKUP holds one SMS, so after the restore the provider has exactly one row.
        assertEquals(1, count(Uri.parse("content://sms")));

        // Through another app's provider, with a backup of that name already in the backup folder:
        // that one stays, the copy gets "new_".
        File backupFolder = new File(BackupFileHelper.Instance().getBackupFolder(TestSupport.context()));
        // The two files share a name but not their content: the one in the backup folder holds SMS
        // and the one in the sharing app's folder holds a call, so they can be told apart after
        // the copy.
        write(new File(backupFolder, "calls-shared.xml"), BACKUP);
        write(new File(SharingAppProvider.folder(TestSupport.context()), "calls-shared.xml"), CALLS_BACKUP);
        Intent viewer = chooseInHandOverDialog(new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("content://" + SharingAppProvider.AUTHORITY + "/calls-shared.xml"), "text/xml"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(CallsSummaryActivity.class.getName(), viewer.getComponent().getClassName());
        File copy = new File(((BackupFile) viewer.getSerializableExtra("CurrentBackupFile")).getFullPath());
        // calls-shared.xml is already taken, so the copy is named new_calls-shared.xml and holds
        // the call content, while the older file keeps the SMS content.
        assertEquals(new File(backupFolder, "new_calls-shared.xml"), copy);
        assertEquals(CALLS_BACKUP, read(copy));
        assertEquals(BACKUP, read(new File(backupFolder, "calls-shared.xml")));
    }

    // Edge cases of the work above.

    @Test
    public void deleteNeedsATickAndForMessagesTheDefaultSmsAppRole() throws Exception {
        // A single SMS and a single call, so each step below can show which kind went and which
        // stayed.
        TestSupport.insertSms("5551234", "hello", 1000L, 1);
        TestSupport.insertCall("5551234", 3000L, 60, CallLog.Calls.INCOMING_TYPE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Nothing ticked: the user is told, nothing goes.
        main.findViewById(R.id.mDeleteButton).performClick();
        AlertDialog deleteDialog = latestDialog();
        // With no box ticked, positive only shows delete_selection_invalid, and the delete dialog
        // stays open so a box can still be ticked.
        deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForDialogWithMessage(main.getString(R.string.delete_selection_invalid));
        assertTrue(deleteDialog.isShowing());

        // Messages ticked but the user refuses the role: nothing goes.
        ((CheckBox) deleteDialog.findViewById(R.id.delete_dialog_sms_checkbox)).setChecked(true);
        deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This positive is in the app's role question; the system request that follows is then
        // answered with RESULT_CANCELED.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        // A refused role deletes nothing at all: the SMS stays, and so does the call, which was
        // not ticked.
        assertEquals(1, count(Uri.parse("content://sms")));
        assertEquals(1, count(CallLog.Calls.CONTENT_URI));

        // Only calls ticked: no role asked, the calls go, the messages stay.
        main.findViewById(R.id.mDeleteButton).performClick();
        deleteDialog = latestDialog();
        ((CheckBox) deleteDialog.findViewById(R.id.delete_dialog_calls_checkbox)).setChecked(true);
        deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForDialogWithText(main.getString(R.string.button_close));
        // Calls need no role, so no activity is started for a result, and the delete ends with the
        // button_close dialog.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(0, count(CallLog.Calls.CONTENT_URI));
        assertEquals(1, count(Uri.parse("content://sms")));

        // Messages ticked, and the screen is made anew while the user is in the system's dialog:
        // the choice survives and the messages go once the role is granted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.mDeleteButton).performClick();
        deleteDialog = latestDialog();
        ((CheckBox) deleteDialog.findViewById(R.id.delete_dialog_sms_checkbox)).setChecked(true);
        deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // recreate() destroys the activity and builds a new instance; the choice of messages must
        // live through this for the delete to happen.
        controller.recreate();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(main.getPackageName());
        // The result goes straight to the new instance's onActivityResult with the app's request
        // code, as the system would deliver it.
        shadowOf(controller.get()).callOnActivityResult(SmsCompat.CHANGE_SMS_APP_REQUEST_CODE, Activity.RESULT_OK, null);
        waitForDialogWithText(main.getString(R.string.button_close));
        assertEquals(0, count(Uri.parse("content://sms")));
    }

    @Test
    public void backRemindsOnlyWhileDefaultAndUntilTheUserSaysDoNotRemind() throws Exception {
        // Not the default app here (setUp), so back finishes at once; the latest dialog staying
        // the same object shows that no reminder was made.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog before = ShadowDialog.getLatestDialog();
        pressBack(main);
        assertTrue(main.isFinishing());
        assertSame(before, ShadowDialog.getLatestDialog());

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(TestSupport.context().getPackageName());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pressBack(main);
        AlertDialog reminder = latestDialog();
        ((CheckBox) reminder.findViewById(R.id.alert_with_checkbox_checkbox)).setChecked(true);
        // With the checkbox ticked, the positive button records that the reminder should not be
        // shown again, and then finishes.
        reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());

        // Still the default app, but after that choice back finishes directly, and the earlier
        // reminder is still the latest dialog.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pressBack(main);
        assertTrue(main.isFinishing());
        assertSame(reminder, ShadowDialog.getLatestDialog());
    }

    @Test
    public void proImportKeepsItsVersionCheckAndStopsAtABadValue() throws Exception {
        // The Pro setting is in place first, so a skipped import shows as send_backup_email
        // staying false.
        putProSetting("send_backup_email", "true");
        // One below the required version code: no offer dialog, and the status becomes
        // NOT_REQUIRED.
        installProApp(SettingsTransferTask.SMS_BACKUP_RESTORE_PRO_VERSION - 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(SettingsTransferTask.TRANSFER_STATUS_NOT_REQUIRED,
                PreferenceHelper.getStringPreference(main, "settings_transfer_status"));
        assertFalse(PreferenceHelper.getBooleanPreference(main, "send_backup_email"));

        // A Pro version that passes, but a setting that is no number: the import fails and is offered again.
        PreferenceHelper.setStringPreference(main, "settings_transfer_status", SettingsTransferTask.TRANSFER_STATUS_NONE);
        installProApp(SettingsTransferTask.SMS_BACKUP_RESTORE_PRO_VERSION);
        // A Repeat Type that is no number makes the import fail; send_backup_email, though valid,
        // is still not kept, and the status goes back to NONE.
        putProSetting("Repeat Type", "weekly");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForDialogWithMessage(main.getString(R.string.transfer_failure_message));
        assertFalse(PreferenceHelper.getBooleanPreference(main, "send_backup_email"));
        assertEquals(SettingsTransferTask.TRANSFER_STATUS_NONE,
                PreferenceHelper.getStringPreference(main, "settings_transfer_status"));
    }

    @Test
    public void aHandedOverFileThatIsNoBackupOrCannotBeReadIsRefused() throws Exception {
        File notABackup = new File(TestSupport.context().getExternalFilesDir(null), "notes.xml");
        // Well-formed XML whose root is no backup root, so it must be refused after it is read.
        write(notABackup, "<notes><note>hi</note></notes>");
        SelectFileActivity screen = Robolectric.buildActivity(SelectFileActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(notABackup), "text/xml")).setup().get();
        // The error message contains the file name; after OK the screen finishes and starts no
        // other activity.
        waitForDialogWithMessage("notes.xml").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // This test writes no gone.xml into the sharing provider's folder, so reading the Uri
        // fails and could_not_retrieve_attachment is shown.
        screen = Robolectric.buildActivity(SelectFileActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("content://" + SharingAppProvider.AUTHORITY + "/gone.xml"), "text/xml")).setup().get();
        waitForDialogWithMessage(screen.getString(R.string.could_not_retrieve_attachment))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    /**
     * One SMS from 5551234 with the body hello; a restore of it adds exactly one row.
     */
    private static final String BACKUP = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n"
            + "<smses count=\"1\"><sms protocol=\"0\" address=\"5551234\" date=\"1000\" type=\"1\" "
            + "body=\"hello\" read=\"1\" status=\"-1\" locked=\"0\" /></smses>";
    /**
     * One call, with content unlike BACKUP, so files holding either can be told apart after a
     * copy.
     */
    private static final String CALLS_BACKUP = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n"
            + "<calls count=\"1\"><call number=\"5551234\" duration=\"60\" date=\"3000\" type=\"1\" /></calls>";

    /** Opens SelectFileActivity as another app's VIEW would, picks a button of its Restore/View question, returns what it started. */
    private static Intent chooseInHandOverDialog(Intent view, int button) throws InterruptedException {
        // First checks that the package manager resolves the VIEW intent to SelectFileActivity, so
        // the test starts where another app's VIEW intent would land.
        assertEquals(SelectFileActivity.class.getName(),
                TestSupport.context().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        SelectFileActivity screen = Robolectric.buildActivity(SelectFileActivity.class, view).setup().get();
        // Only the first ten characters of ask_file_action are matched, so the check passes
        // whatever the shown message has after them; the string must be at least ten characters
        // long or substring throws.
        String question = screen.getString(R.string.ask_file_action).substring(0, 10);
        AlertDialog dialog = waitForDialogWithMessage(question);
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        // Either choice ends SelectFileActivity, and the activity it started is returned for the
        // caller to check.
        assertTrue(screen.isFinishing());
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    private static AlertDialog latestDialog() {
        // Idles first so that dialogs posted by earlier clicks exist; it fails when there is none,
        // and the cast throws if the newest is not an AlertDialog.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    private static void installProApp(int versionCode) {
        // A package with the Pro app's name and the given version code; the version check test
        // installs it twice, once below the required code and once at it.
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.mirazo.SMSBackupRestorePro";
        pro.versionCode = versionCode;
        pro.applicationInfo = new ApplicationInfo();
        pro.applicationInfo.packageName = pro.packageName;
        shadowOf(TestSupport.context().getPackageManager()).installPackage(pro);
    }

    private static void putProSetting(String key, String value) {
        ContentValues row = new ContentValues();
        row.put("key", key);
        row.put("value", value);
        // Adds one key/value row to the provider at the Pro URI that the import reads; both values
        // are strings, so numbers and booleans are given as text.
        TestSupport.context().getContentResolver().insert(Uri.parse(SettingsTransferTask.SMS_BACKUP_RESTORE_PRO_URI), row);
    }

    private static void pressBack(Activity activity) {
        // A full down/up pair is sent, because an Activity handles back on key up after a tracked
        // key down; idling afterwards lets the finish or the reminder dialog happen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    private static void write(File file, String text) throws IOException {
        // Missing parent folders are created first; Files.write with default options replaces an
        // existing file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Waits (bounded) until the latest dialog shows, in its message, that text. */
    private static AlertDialog waitForDialogWithMessage(String text) throws InterruptedException {
        // Only a showing AlertDialog counts, and a substring of its message is enough; after the
        // wait the latest dialog is returned, which a later dialog could replace.
        TestSupport.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            CharSequence message = dialog instanceof AlertDialog && dialog.isShowing() ? shadowOf((AlertDialog) dialog).getMessage() : null;
            return message != null && message.toString().contains(text);
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits (bounded) until the latest dialog shows a button with that text. */
    private static AlertDialog waitForDialogWithText(String buttonText) throws InterruptedException {
        // The positive button's text must equal buttonText exactly, compared through contentEquals
        // on the CharSequence.
        TestSupport.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView button = dialog instanceof AlertDialog && dialog.isShowing() ? ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE) : null;
            return button != null && buttonText.contentEquals(button.getText());
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static int count(Uri uri) {
        // Counts every row the provider returns for the URI with no projection or selection, query
        // parameters such as simple=true included.
        try (Cursor cursor = TestSupport.context().getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
