/*
 * Drives the backup viewer end to end. Each test writes XML backups into the folder prepareHost
 * sets, opens the file picker from the main screen, and moves on by clicking list rows and
 * building each activity that a click starts. Rows are read back as the visible, non-empty texts
 * of each row view joined by "|", so assertions compare what a user would read. Lists fill from
 * worker threads, so every step waits through TestSupport.waitFor until the next list has rows.
 * Dates are formatted with the app's own format, so expectations follow the test's locale and time
 * zone.
 */
package com.mirazo.SMSBackupRestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.activities.ActionBarListActivity;
import com.mirazo.SMSBackupRestore.activities.CallsListActivity;
import com.mirazo.SMSBackupRestore.activities.CallsSummaryActivity;
import com.mirazo.SMSBackupRestore.activities.ContactListActivity;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.activities.MessageListActivity;
import com.mirazo.SMSBackupRestore.activities.SelectFileActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Viewing a backup's conversations and call logs, picking files, opening an MMS attachment. */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {
    private static final String HEADER = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n";
    /** Ann (5551111): an incoming sms, an incoming mms with a picture, an outgoing sms; Bob (5552222), no contact. */
    private static final String SMS_FILE = HEADER
            + "<smses count=\"4\" backup_set=\"s1\" backup_date=\"1700000000000\">\n"
            + sms("5551111", 1000, 1, "hi ann") + sms("5552222", 2000, 1, "hello bob")
            + "<mms date=\"2500\" msg_box=\"1\" address=\"5551111\" m_type=\"132\"><parts>"
            + "<part seq=\"-1\" ct=\"application/smil\" cl=\"smil.xml\" text=\"&lt;smil/&gt;\" />"
            + "<part seq=\"0\" ct=\"text/plain\" cl=\"txt0\" text=\"a picture\" />"
            + "<part seq=\"0\" ct=\"image/png\" cl=\"a.png\" text=\"null\" data=\"AQIDBAU=\" /></parts>"
            + "<addrs><addr address=\"5551111\" type=\"137\" charset=\"106\" /></addrs></mms>\n"
            + sms("5551111", 3000, 2, "bye ann") + "</smses>";
    /**
     * Ann has a type 1 call of 125 s at 1000 and a type 3 call of 0 s at 4000; Bob has a type 2
     * call of 60 s. call() takes type before duration.
     */
    private static final String CALLS_FILE = HEADER
            + "<calls count=\"3\" backup_set=\"c1\" backup_date=\"1600000000000\">\n"
            + call("5551111", 1000, 1, 125) + call("5552222", 2000, 2, 60) + call("5551111", 4000, 3, 0)
            + "</calls>";

    /**
     * Backup folder returned by prepareHost; every file in these tests is written there.
     */
    private File mFolder;

    @Before
    public void setUp() throws Exception {
        mFolder = TestSupport.prepareHost();
        // Ann is a contact, so her rows show her name; 5552222 has no contact and shows bare.
        TestSupport.insertContact("Ann", "5551111");
        write("sms-1.xml", SMS_FILE);
        write("calls-1.xml", CALLS_FILE);
    }

    @Test
    public void viewConversations() throws Exception {
        ContactListActivity contacts = pickFile("sms-1.xml", ContactListActivity.class);
        // Ann's row counts 3 messages (two sms and the mms) and shows the newest body.
        // Conversations are listed newest first.
        assertEquals(List.of("Ann (5551111)|3|bye ann", "5552222|1|hello bob"), rows(contacts));

        MessageListActivity messages = next(contacts, 0, MessageListActivity.class);
        // Messages are newest first by default. The mms row shows its text part followed by the
        // image prompt, and the smil part adds no text.
        assertEquals(List.of("Me: |bye ann|", "Ann: |a picture\n|Tap to open image|", "Ann: |hi ann|"), withoutDates(rows(messages)));
        // Sorting by date turns the order to oldest first.
        shadowOf(messages).clickMenuItem(R.id.menu_sort_date);
        assertEquals(List.of("Ann: |hi ann|", "Ann: |a picture\n|Tap to open image|", "Me: |bye ann|"), withoutDates(rows(messages)));
    }

    @Test
    public void viewCallLogs() throws Exception {
        CallsSummaryActivity summary = pickFile("calls-1.xml", CallsSummaryActivity.class);
        // Ann's row shows the date of her latest call, at 4000, and a count of 2.
        assertEquals(List.of("Ann (5551111)|" + date(4000) + "|2 calls", "5552222|" + date(2000) + "|1 calls"), rows(summary));
        // Ann's latest call has type 3 and her row shows the missed-call icon.
        assertIcon(R.drawable.ic_call_log_list_missed_call, row(summary, 0), R.id.calls_summary_contact_call_type_imageview);

        CallsListActivity calls = next(summary, 0, CallsListActivity.class);
        // Calls are newest first, with durations as mm:ss: 0 s gives 00:00, and 125 s gives 02:05.
        assertEquals(List.of("5551111|" + date(4000) + "|00:00", "5551111|" + date(1000) + "|02:05"), rows(calls));
        assertIcon(R.drawable.ic_call_log_list_missed_call, row(calls, 0), R.id.call_details_type_imageview);
        assertIcon(R.drawable.ic_call_log_list_incoming_call, row(calls, 1), R.id.call_details_type_imageview);

        // A row that showed an incoming call, reused for a rejected one, shows no icon.
        write("calls-2.xml", HEADER + "<calls count=\"2\" backup_set=\"c2\" backup_date=\"1600000000001\">\n"
                + call("5551111", 1000, 1, 5) + call("5551111", 2000, 5, 0) + "</calls>");
        // Newest first, so row 0 is the type 5 call at 2000 and row 1 is the incoming call at
        // 1000.
        ListView list = next(pickFile("calls-2.xml", CallsSummaryActivity.class), 0, CallsListActivity.class).getListView();
        // The incoming row is built first and then passed as convertView for the type 5 call, so
        // any icon left on it would show.
        View reused = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
        assertNull(((ImageView) reused.findViewById(R.id.call_details_type_imageview)).getDrawable());
    }

    @Test
    public void pickFilesSortThemAndMoveBetweenFolders() throws Exception {
        File archive = new File(mFolder, "archive");
        archive.mkdirs();
        // An older backup in a subfolder, with its backup_date moved to 1500000000000.
        Files.writeString(new File(archive, "sms-0.xml").toPath(), SMS_FILE.replace("1700000000000", "1500000000000"));
        // The folder's time, 1650000000000, lies between the two files' backup dates
        // (1600000000000 and 1700000000000), which places it in the middle of every date sort.
        archive.setLastModified(1650000000000L);
        SelectFileActivity picker = openPicker();
        TextView folderText = picker.findViewById(R.id.select_file_activity_current_folder_textview);
        String folderShown = folderText.getText().toString();
        // The first listing is newest first. Files show their backup_date, size and item count,
        // while the folder shows just Folder.
        assertEquals(List.of("sms-1.xml|" + date(1700000000000L) + "|" + size("sms-1.xml") + "|4 messages", "archive|Folder",
                "calls-1.xml|" + date(1600000000000L) + "|" + size("calls-1.xml") + "|3 calls"), rows(picker));

        // Each click on a sort item reverses the order: the first alphabetical click sorts
        // ascending and the second descending, and the date item then goes oldest first, then
        // newest first.
        shadowOf(picker).clickMenuItem(R.id.select_file_menu_sort_alphabetically);
        assertEquals(List.of("archive", "calls-1.xml", "sms-1.xml"), names(picker));
        shadowOf(picker).clickMenuItem(R.id.select_file_menu_sort_alphabetically);
        assertEquals(List.of("sms-1.xml", "calls-1.xml", "archive"), names(picker));
        shadowOf(picker).clickMenuItem(R.id.select_file_menu_sort_date);
        assertEquals(List.of("calls-1.xml", "archive", "sms-1.xml"), names(picker));
        shadowOf(picker).clickMenuItem(R.id.select_file_menu_sort_date);
        assertEquals(List.of("sms-1.xml", "archive", "calls-1.xml"), names(picker));

        // Row 1 is the archive after the last sort; its listing loads off the UI thread, hence the
        // wait.
        click(picker, 1);
        TestSupport.waitFor(() -> names(picker).equals(List.of("sms-0.xml")));
        assertTrue(folderText.getText().toString().endsWith("archive"));
        picker.findViewById(R.id.select_file_activity_up_button).performClick();
        TestSupport.waitFor(() -> names(picker).size() == 3);
        // The up button returns to the starting folder, shown without the trailing slash the
        // stored setting carries.
        assertEquals(folderShown.replaceAll("/$", ""), folderText.getText().toString());
    }

    @Test
    public void openMmsAttachment() throws Exception {
        // 20000 seeded random bytes replace the small data attribute, so the extracted file must
        // match byte for byte.
        byte[] picture = new byte[20000];
        new Random(1).nextBytes(picture);
        write("sms-1.xml", SMS_FILE.replace("AQIDBAU=", Base64.getEncoder().encodeToString(picture)));
        MessageListActivity messages = next(pickFile("sms-1.xml", ContactListActivity.class), 0, MessageListActivity.class);
        // Row 1 is the mms, the middle message in newest-first order.
        click(messages, 1);
        TestSupport.waitFor(() -> shadowOf(messages).peekNextStartedActivity() != null);
        Intent view = shadowOf(messages).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // The view intent's data path names the extracted file.
        assertArrayEquals(picture, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
    }

    /**
     * One contact's numbers, however written, make one conversation (a group mms its own); numbers
     * without a contact show bare, an sms without address is left out; unknown call numbers show
     * as "Unknown".
     */
    @Test
    public void conversationsGroupAContactsNumbersAndKeepUnknownNumbersApart() throws Exception {
        // Cal's number is written three ways in the sms below; each spelling must land in his one
        // conversation.
        TestSupport.insertContact("Cal", "6505551234");
        write("sms-2.xml", HEADER + "<smses count=\"6\" backup_set=\"s2\" backup_date=\"1700000000001\">\n"
                + sms("6505551234", 1000, 1, "one") + sms("+1 650-555-1234", 2000, 1, "two") + sms("650.555.1234", 3000, 2, "three")
                + sms("", 2500, 1, "nobody") + sms("5559999", 500, 1, "stranger")
                + "<mms date=\"4000\" msg_box=\"1\" address=\"6505551234~5559999\" m_type=\"132\"><parts>"
                + "<part seq=\"0\" ct=\"text/plain\" cl=\"txt0\" text=\"group\" /></parts>"
                + "<addrs><addr address=\"5559999\" type=\"137\" charset=\"106\" /></addrs></mms>\n</smses>");
        ContactListActivity contacts = pickFile("sms-2.xml", ContactListActivity.class);
        // The group mms, the newest at 4000, comes first and is labelled Cal with both numbers
        // joined by "~" as in its address.
        assertTrue(rows(contacts).get(0).startsWith("Cal (6505551234~5559999)|1"));
        // Three spellings of Cal's number merge into one row of 3 labelled by one of them. The sms
        // without an address forms no row, and 5559999 shows bare.
        assertEquals(List.of("Cal (+1 650-555-1234)|3|three", "5559999|1|stranger"), rows(contacts).subList(1, 3));
        // The group conversation's only message is labelled with the number from its addr element.
        assertEquals(List.of("5559999|group\n|"), withoutDates(rows(next(contacts, 0, MessageListActivity.class))));
        assertEquals(List.of("Me: |three|", "Cal: |two|", "Cal: |one|"), withoutDates(rows(next(contacts, 1, MessageListActivity.class))));

        write("calls-2.xml", HEADER + "<calls count=\"6\" backup_set=\"c2\" backup_date=\"1600000000001\">\n"
                + call("-2", 1000, 1, 5) + call("", 2000, 3, 0) + "<call duration=\"7\" date=\"3000\" type=\"1\" />\n"
                + call("6505551234", 100, 2, 1) + call("+16505551234", 200, 2, 1) + "</calls>");
        CallsSummaryActivity summary = pickFile("calls-2.xml", CallsSummaryActivity.class);
        // "-2" gets an Unknown row of its own. The empty number and the call with no number
        // attribute share the other Unknown row, dated by the newer call at 3000. Cal's two
        // spellings merge under the +1 form.
        assertEquals(List.of("Unknown|" + date(3000) + "|2 calls", "Unknown|" + date(1000) + "|1 calls",
                "Cal (+16505551234)|" + date(200) + "|2 calls"), rows(summary));
        assertEquals(List.of("Unknown|" + date(3000) + "|00:07", "Unknown|" + date(2000) + "|00:00"), rows(next(summary, 0, CallsListActivity.class)));
    }

    /** An empty file is marked invalid in the picker and opens nothing; a broken one tells why. */
    @Test
    public void emptyAndMalformedFilesGetTheirMessage() throws Exception {
        write("empty.xml", "");
        // The sms file is cut off inside an attribute, so parsing fails partway through.
        write("sms-bad.xml", SMS_FILE.substring(0, SMS_FILE.indexOf("<mms")) + "<sms address=\"5551111\" da");
        write("calls-bad.xml", CALLS_FILE.substring(0, CALLS_FILE.lastIndexOf("<call")) + "<call number=");
        SelectFileActivity picker = openPicker();
        // The empty file sorts first because its modification time, set when the test wrote it, is
        // newer than every backup_date; it shows 0 B and the invalid-file text.
        assertEquals("empty.xml|" + date(new File(mFolder, "empty.xml").lastModified()) + "|0 B|Not a valid backup file", rows(picker).get(0));
        click(picker, 0);
        // Clicking an invalid file starts nothing.
        assertNull(shadowOf(picker).getNextStartedActivity());

        click(picker, names(picker).indexOf("sms-bad.xml"));
        // The damaged sms file still opens its screen, which then reports the failure in an alert.
        assertEquals("The file is damaged or encrypted.", messageOf(ContactListActivity.class, shadowOf(picker).getNextStartedActivity()));
        click(picker, names(picker).indexOf("calls-bad.xml"));
        assertTrue(messageOf(CallsSummaryActivity.class, shadowOf(picker).getNextStartedActivity()).startsWith("Could not parse the file: "));
    }

    // ---- the app's screens, joined as the user goes through them

    private SelectFileActivity openPicker() throws Exception {
        // The View button on a fresh main screen starts the picker; its listing fills
        // asynchronously.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mViewButton).performClick();
        SelectFileActivity picker = Robolectric.buildActivity(SelectFileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.waitFor(() -> picker.getListView().getCount() > 0);
        return picker;
    }

    /**
     * Opens a new picker and clicks the row whose first text equals the file name.
     */
    private <T extends ActionBarListActivity> T pickFile(String name, Class<T> screen) throws Exception {
        SelectFileActivity picker = openPicker();
        return next(picker, names(picker).indexOf(name), screen);
    }

    /**
     * Clicks a row, checks the class of the started screen, builds it from the intent and waits
     * until its list has rows. A screen whose list stays empty fails the wait.
     */
    private static <T extends ActionBarListActivity> T next(ActionBarListActivity from, int position, Class<T> screen) throws Exception {
        click(from, position);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestSupport.waitFor(() -> activity.getListView().getCount() > 0);
        return activity;
    }

    private static String messageOf(Class<? extends Activity> screen, Intent intent) throws Exception {
        // Reset first so an alert from an earlier screen cannot match. The wait skips the
        // ProgressDialog shown while loading, which is an AlertDialog too, until the message alert
        // appears.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(screen, intent).setup();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }


    private static void click(ActionBarListActivity activity, int position) {
        ListView list = activity.getListView();
        // Passes a freshly built row view; the item click listener receives the position as both
        // position and id.
        list.performItemClick(row(activity, position), position, position);
    }

    private static View row(ActionBarListActivity activity, int position) {
        ListView list = activity.getListView();
        // Builds the row from the adapter with no convertView, independent of what the ListView
        // has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** The visible, non-empty texts of each row, joined by "|". */
    private static List<String> rows(ActionBarListActivity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.getListView().getCount(); i++) {
            StringBuilder text = new StringBuilder();
            texts(row(activity, i), text);
            // Drops the trailing "|"; Math.max keeps a row with no text as an empty string.
            rows.add(text.substring(0, Math.max(0, text.length() - 1)));
        }
        return rows;
    }

    private static List<String> names(ActionBarListActivity activity) {
        List<String> names = new ArrayList<>();
        for (String row : rows(activity)) {
            // The first field is the file, folder or contact name; "|" is escaped because split
            // takes a regex.
            names.add(row.split("\\|")[0]);
        }
        return names;
    }

    private static void texts(View view, StringBuilder text) {
        // Hidden and gone views add nothing, and neither do their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped so unset fields leave no empty fields between the separators.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Message rows end with their date, which depends on the time zone. */
    private static List<String> withoutDates(List<String> rows) {
        List<String> result = new ArrayList<>();
        for (String row : rows) {
            // Keeps everything up to and including the last "|", so "Me: |bye ann|<date>" becomes
            // "Me: |bye ann|".
            result.add(row.substring(0, row.lastIndexOf('|') + 1));
        }
        return result;
    }

    private static void assertIcon(int drawable, View row, int imageViewId) {
        ImageView icon = row.findViewById(imageViewId);
        // Compares the drawable by the resource id it was created from.
        assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private static String date(long date) {
        // Uses the app's own date format, so the expected text matches what the rows show.
        return com.mirazo.SMSBackupRestore.utilities.Common.getDateFormatToUse(TestSupport.context()).format(date);
    }

    private String size(String name) {
        // The size text the app's helper builds from the file's length on disk.
        return com.mirazo.SMSBackupRestore.utilities.BackupFileHelper.getFileSizeKBString(new File(mFolder, name).length());
    }


    private void write(String name, String xml) throws Exception {
        // UTF-8, the encoding HEADER declares.
        Files.write(new File(mFolder, name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds one sms element; type 1 shows under the contact's name and type 2 as "Me" in the
     * message list.
     */
    private static String sms(String address, long date, int type, String body) {
        return "<sms protocol=\"0\" address=\"" + address + "\" date=\"" + date + "\" type=\"" + type
                + "\" subject=\"null\" body=\"" + body + "\" read=\"1\" status=\"-1\" locked=\"0\" />\n";
    }

    /**
     * Builds one call element with number, duration in seconds, date and type.
     */
    private static String call(String number, long date, int type, int duration) {
        return "<call number=\"" + number + "\" duration=\"" + duration + "\" date=\"" + date + "\" type=\"" + type
                + "\" presentation=\"1\" />\n";
    }
}
