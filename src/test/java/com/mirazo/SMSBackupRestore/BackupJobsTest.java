/*
 * Robolectric tests that press the main screen's Backup button, walk through the dialogs that
 * follow, and then check the result dialog and the XML files left in the folder from
 * TestSupport.prepareHost. setUp seeds two text messages and one call, so every expected count
 * below starts from those three records. Every tap goes through click, which idles the main looper
 * so that posted work and newly shown dialogs are in place before the next step. waitForResult
 * polls until a dialog other than the progress dialog is showing. texts flattens that result
 * dialog into one "|"-joined string, and the backup files are read back with a DOM parser.
 */
package com.mirazo.SMSBackupRestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.controls.NonDismissingProgressDialog;
import com.mirazo.SMSBackupRestore.stubs.NetworkAddOnProvider;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A backup from the main screen, archive mode, and uploads through the network add-on. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    /**
     * String.matches must match the whole name, so "sms-12345678901234.xml" passes while
     * "sms-123.xml" or "sms-12345678901234.xml.bak" does not.
     */
    private static final String SMS_FILE = "sms-\\d{14}\\.xml";
    private static final String CALLS_FILE = "calls-\\d{14}\\.xml";

    /**
     * Both fields are set again in setUp before each test, so no state carries from one test to
     * the next.
     */
    private Context mContext;
    private File mFolder;

    @Before
    public void setUp() {
        mContext = TestSupport.context();
        mFolder = TestSupport.prepareHost();
        // The last argument differs between the two messages; the tests only depend on there being
        // two of them, in this order.
        TestSupport.insertSms("5551234", "hello there", 1600000000000L, 1);
        TestSupport.insertSms("5559876", "second", 1600000100000L, 2);
        TestSupport.insertCall("5551234", 1600000200000L, 42, 1);
    }

    @Test
    public void backupFromTheMainScreenWritesEveryMessageAndCall() throws Exception {
        // (byte) 200 wraps to -56, so the round trip is also checked for a byte with its high bit
        // set.
        byte[] picture = {1, 2, 3, 4, 5, (byte) 200};
        // The MMS date is passed in seconds, unlike the millisecond SMS and call dates; this MMS
        // is the third message in the expected count.
        insertMms("5551234", 1600000300L, picture);
        // With this preference on, the backup is expected to write sms.xsl and calls.xsl next to
        // the XML files.
        PreferenceHelper.setBooleanPreference(mContext, "add_xsl_tag", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = openBackupDialog(activity);
        // The MMS box starts unticked (see fileNamesFollowTheDateFormatAndMmsStaysOutWhenOff), so
        // this click ticks it.
        click(dialog.findViewById(R.id.sms_calllogs_backup_mms_checkbox));
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // Local only: the app asks once more before it starts.
        click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        AlertDialog result = waitForResult();

        // Messages count 3: the two SMS from setUp plus the MMS.
        assertEquals("Backup complete|Calls|1 successful|Messages|3 successful", texts(result));
        Document messages = parse(onlyFile(SMS_FILE));
        assertEquals("3", messages.getDocumentElement().getAttribute("count"));
        assertEquals("hello there", ((Element) messages.getElementsByTagName("sms").item(0)).getAttribute("body"));
        assertEquals("second", ((Element) messages.getElementsByTagName("sms").item(1)).getAttribute("body"));
        Element part = (Element) messages.getElementsByTagName("part").item(0);
        // The part's data attribute must Base64-decode to exactly the bytes written through
        // openOutputStream in insertMms.
        assertArrayEquals(picture, Base64.getDecoder().decode(part.getAttribute("data")));
        Element call = (Element) parse(onlyFile(CALLS_FILE)).getElementsByTagName("call").item(0);
        assertEquals("5551234", call.getAttribute("number"));
        assertTrue(new File(mFolder, "sms.xsl").isFile() && new File(mFolder, "calls.xsl").isFile());

        TextView lastBackup = activity.findViewById(R.id.main_status_textview);
        // The last-backup line stays hidden until the result dialog is dismissed with its positive
        // button.
        assertEquals(View.GONE, lastBackup.getVisibility());
        click(result.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(View.VISIBLE, lastBackup.getVisibility());
        assertTrue(lastBackup.getText().toString().startsWith("Last backup: "));
    }

    @Test
    public void archiveModeAddsOnlyTheNewRecords() throws Exception {
        // In archive mode the files use the fixed names sms.xml and calls.xml and grow with each
        // run.
        PreferenceHelper.setBooleanPreference(mContext, "Use Archive Mode", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Here the button leads straight to the result; if a backup dialog showed instead,
        // waitForResult would return it and the test would fail.
        click(activity.findViewById(R.id.mBackupButton));
        click(waitForResult().getButton(AlertDialog.BUTTON_POSITIVE));
        // New records get later dates than anything already archived.
        TestSupport.insertSms("5550000", "third", 1600000400000L, 1);
        TestSupport.insertCall("5550000", 1600000500000L, 7, 2);

        click(activity.findViewById(R.id.mBackupButton));

        // The second run counts only the records added since the first: one call and one message.
        assertEquals("Backup complete|Calls|1 successful|Messages|1 successful", texts(waitForResult()));
        // The archive still holds the earlier bodies, in order, with the new one after them.
        assertEquals("[hello there, second, third]", attributes(new File(mFolder, "sms.xml"), "sms", "body").toString());
        assertEquals("[5551234, 5550000]", attributes(new File(mFolder, "calls.xml"), "call", "number").toString());
        // Only the two archive files exist, so no timestamped files were written beside them.
        assertEquals(2, mFolder.list().length);
    }

    @Test
    public void eachBackupFileReachesEveryTickedUploadTarget() throws Exception {
        PackageInfo addOn = new PackageInfo();
        addOn.packageName = "com.mirazo.SMSBackupRestoreNetworkAddon";
        addOn.versionCode = 300;
        // Robolectric's package manager now reports the add-on as installed, which makes the
        // upload destinations available in the backup dialog.
        shadowOf(mContext.getPackageManager()).installPackage(addOn);
        // The add-on has no e-mail destination set up.
        File email = NetworkAddOnProvider.uploadFolder(mContext, "Email");
        // createNewFile needs the parent folders to exist first, or it throws.
        email.getParentFile().mkdirs();
        email.createNewFile();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = openBackupDialog(activity);
        // The local-plus option unlocks the Drive, Dropbox and e-mail checkboxes ticked below.
        click(dialog.findViewById(R.id.sms_calllogs_backup_destinations_local_plus_radio));
        click(dialog.findViewById(R.id.sms_calllogs_backup_drive_checkbox));
        click(dialog.findViewById(R.id.sms_calllogs_backup_dropbox_checkbox));
        click(dialog.findViewById(R.id.sms_calllogs_backup_email_checkbox));
        // Unlike the local-only case, no second confirmation is pressed before the backup starts.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        AlertDialog result = waitForResult();

        assertEquals("Backup complete|Calls|1 successful|Messages|2 successful|Email|Failed|Dropbox|Successful|Google Drive|Successful",
                texts(result));
        // The upload folder names passed to the stub are "Dropbox" and "GoogleDrive", not the
        // "Google Drive" label shown in the result.
        for (String target : new String[]{"Dropbox", "GoogleDrive"}) {
            File[] uploads = NetworkAddOnProvider.uploadFolder(mContext, target).listFiles();
            // Two uploads per target: the message file and the call file.
            assertEquals(target, 2, uploads.length);
            for (File upload : uploads) {
                // Each upload must be byte-identical to the local file of the same name.
                assertArrayEquals(Files.readAllBytes(new File(mFolder, upload.getName()).toPath()),
                        Files.readAllBytes(upload.toPath()));
            }
        }
        // The "Failed" text carries a ClickableSpan; clicking it opens a dialog that explains the
        // failure.
        TextView emailResult = (TextView) findText(result.getWindow().getDecorView(), "Failed");
        Spanned link = (Spanned) emailResult.getText();
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(emailResult);
        assertEquals("Email settings are not complete.", shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void backupDialogRefusesAnEmptySelectionAndAsksBeforeReplacingAFile() throws Exception {
        // The file is pre-created so that the call backup's name collides with it later.
        File oldCalls = new File(mFolder, "old_calls.xml");
        Files.write(oldCalls.toPath(), "old".getBytes());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = openBackupDialog(activity);

        // Both boxes start ticked, so these two clicks leave nothing selected.
        click(dialog.findViewById(R.id.sms_calllogs_backup_call_logs_checkbox));
        click(dialog.findViewById(R.id.sms_calllogs_backup_text_messages_checkbox));
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Choose call logs, text messages or both.", shadowOf(latestDialog()).getMessage().toString());
        // This dismisses the error; the backup dialog stays usable.
        click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));

        // A name with a character a file name can't hold is mended; an empty name gets the default.
        click(dialog.findViewById(R.id.sms_calllogs_backup_call_logs_checkbox));
        // Example: "old:calls" is expected to become "old_calls", which collides with the file
        // made above, while the empty SMS name falls back to a default that matches SMS_FILE.
        click(dialog.findViewById(R.id.sms_calllogs_backup_text_messages_checkbox));
        ((EditText) dialog.findViewById(R.id.sms_calllogs_backup_call_logs_name_edittext)).setText("old:calls");
        ((EditText) dialog.findViewById(R.id.sms_calllogs_backup_text_messages_name_edittext)).setText("");
        // First pass: answer No to the replace prompt and come back; second pass: answer Yes so
        // that the backup runs.
        for (int which : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            // This is the local-only confirmation; the replace prompt follows it.
            click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
            assertEquals("old_calls.xml already exists. Replace it?", shadowOf(latestDialog()).getMessage().toString());
            click(latestDialog().getButton(which));
        }
        waitForResult();

        // Only the replaced old_calls.xml and the new message file exist.
        assertEquals(2, mFolder.list().length);
        // The call backup overwrote the "old" placeholder text.
        assertEquals("[5551234]", attributes(oldCalls, "call", "number").toString());
        onlyFile(SMS_FILE);
    }

    @Test
    public void fileNamesFollowTheDateFormatAndMmsStaysOutWhenOff() throws Exception {
        insertMms("5551234", 1600000300L, new byte[]{7});
        // The date format set here decides the date part of the default file names.
        PreferenceHelper.setStringPreference(mContext, "Filename Date Format", "yyyy-MM-dd");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Today's date is formatted the same way so that the expected default names can be built.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        AlertDialog dialog = openBackupDialog(activity);
        assertEquals("sms-" + today + ".xml",
                ((EditText) dialog.findViewById(R.id.sms_calllogs_backup_text_messages_name_edittext)).getText().toString());
        // MMS is off by default, so the MMS inserted above must not reach the file.
        assertFalse(((CompoundButton) dialog.findViewById(R.id.sms_calllogs_backup_mms_checkbox)).isChecked());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));

        // Only the two SMS count; the MMS is left out.
        assertEquals("Backup complete|Calls|1 successful|Messages|2 successful", texts(waitForResult()));
        Document messages = parse(new File(mFolder, "sms-" + today + ".xml"));
        assertEquals("2", messages.getDocumentElement().getAttribute("count"));
        assertEquals(0, messages.getElementsByTagName("mms").getLength());
        assertTrue(new File(mFolder, "calls-" + today + ".xml").isFile());
    }

    @Test
    public void archiveModeSaysWhenNothingIsNewAndStartsOverWhenItsFileIsGone() throws Exception {
        // With archive mode on, the first run creates the archive; its result is then dismissed.
        PreferenceHelper.setBooleanPreference(mContext, "Use Archive Mode", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity.findViewById(R.id.mBackupButton));
        click(waitForResult().getButton(AlertDialog.BUTTON_POSITIVE));
        // A snapshot taken so the run below can be shown to leave the archive untouched.
        byte[] archive = Files.readAllBytes(new File(mFolder, "sms.xml").toPath());

        click(activity.findViewById(R.id.mBackupButton));
        AlertDialog result = waitForResult();
        // With no new records, a plain message dialog appears instead of the result rows.
        assertEquals("Nothing new to back up.", shadowOf(result).getMessage().toString());
        assertArrayEquals(archive, Files.readAllBytes(new File(mFolder, "sms.xml").toPath()));
        click(result.getButton(AlertDialog.BUTTON_POSITIVE));

        // Only the message archive is removed; calls.xml stays.
        assertTrue(new File(mFolder, "sms.xml").delete());
        click(activity.findViewById(R.id.mBackupButton));
        // Calls report 0 because calls.xml already holds the call, while messages start over from
        // both SMS.
        assertEquals("Backup complete|Calls|0 successful|Messages|2 successful", texts(waitForResult()));
        assertEquals("[hello there, second]", attributes(new File(mFolder, "sms.xml"), "sms", "body").toString());
    }

    /**
     * Inserts an MMS row, then a part and an address under the returned MMS URI. The row must be
     * inserted first, because both child URIs are built from mmsUri.
     */
    private void insertMms(String address, long dateSeconds, byte[] data) throws Exception {
        ContentValues mms = new ContentValues();
        mms.put("thread_id", 1);
        mms.put("date", dateSeconds);
        mms.put("msg_box", 1);
        mms.put("m_type", 132);
        Uri mmsUri = mContext.getContentResolver().insert(Uri.parse("content://mms"), mms);
        ContentValues part = new ContentValues();
        part.put("ct", "image/png");
        Uri partUri = mContext.getContentResolver().insert(Uri.parse(mmsUri + "/part"), part);
        // The bytes go into the part through the resolver's stream rather than as a column value.
        try (OutputStream out = mContext.getContentResolver().openOutputStream(partUri)) {
            out.write(data);
        }
        ContentValues addr = new ContentValues();
        addr.put("address", address);
        addr.put("type", 137);
        mContext.getContentResolver().insert(Uri.parse(mmsUri + "/addr"), addr);
    }

    /**
     * Expects the button to open the backup dialog; in archive mode it does not, so those tests
     * click the button directly.
     */
    private static AlertDialog openBackupDialog(MainActivity activity) {
        click(activity.findViewById(R.id.mBackupButton));
        return latestDialog();
    }

    /**
     * Idling after each click runs whatever the click posted, such as showing the next dialog.
     */
    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * ShadowDialog tracks the most recently created dialog, which may already be dismissed.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits (bounded) until the backup's progress dialog is gone, and returns the dialog shown then. */
    private static AlertDialog waitForResult() throws Exception {
        // At most 1200 rounds of 50 ms, which is about a minute, before the test fails.
        for (int i = 0; i < 1200; i++) {
            ShadowLooper.idleMainLooper();
            Dialog latest = ShadowDialog.getLatestDialog();
            // A dialog that is not showing, or that is still the progress dialog, means the backup
            // has not ended.
            if (latest.isShowing() && !(latest instanceof NonDismissingProgressDialog)) {
                return (AlertDialog) latest;
            }
            // A real sleep lets work outside the main looper move on between idles.
            Thread.sleep(50);
        }
        fail("The backup did not end");
        // fail throws, so this return only satisfies the compiler.
        return null;
    }

    /**
     * Fails if no file or more than one file in the folder matches the pattern, so every caller
     * gets exactly one file.
     */
    private File onlyFile(String pattern) {
        File found = null;
        for (File file : mFolder.listFiles()) {
            if (file.getName().matches(pattern)) {
                assertTrue("one file " + pattern, found == null);
                found = file;
            }
        }
        assertNotNull(pattern, found);
        return found;
    }

    private static Document parse(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    /**
     * Values are collected in document order, which is why the tests can compare them as ordered
     * lists.
     */
    private static List<String> attributes(File file, String tag, String attribute) throws Exception {
        List<String> values = new ArrayList<>();
        Document document = parse(file);
        for (int i = 0; i < document.getElementsByTagName(tag).getLength(); i++) {
            values.add(((Element) document.getElementsByTagName(tag).item(i)).getAttribute(attribute));
        }
        return values;
    }

    /** The visible texts of a result dialog's rows, joined by "|". */
    private static String texts(AlertDialog dialog) {
        List<String> texts = new ArrayList<>();
        // The walk starts at the root of the view that holds the first result row, so the dialog
        // must contain that row.
        collectTexts(dialog.findViewById(R.id.operation_result_row_1).getRootView(), texts);
        return String.join("|", texts);
    }

    /**
     * A depth-first walk in view order. A view that is not VISIBLE is skipped with its whole
     * subtree, as are the title and buttons. Empty TextViews add nothing.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE || view.getId() == android.R.id.title
                || view instanceof android.widget.Button) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Returns the first TextView, depth-first, whose text equals the given text exactly, or null
     * if there is none.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
