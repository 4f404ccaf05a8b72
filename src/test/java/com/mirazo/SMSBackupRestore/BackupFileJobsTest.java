package com.mirazo.SMSBackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.activities.ActionBarListActivity;
import com.mirazo.SMSBackupRestore.activities.CallsSearchResultActivity;
import com.mirazo.SMSBackupRestore.activities.CallsSummaryActivity;
import com.mirazo.SMSBackupRestore.activities.ContactListActivity;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.activities.MessageListActivity;
import com.mirazo.SMSBackupRestore.activities.MessagesSearchResultActivity;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.stubs.PrintFramework;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Work on backup files: print a conversation, act on a contact or message, remove a conversation
 * from a file, search files and delete files, run through the app's screens on files written here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintFramework.PrintManagerStandIn.class, PrintFramework.WebViewStandIn.class})
public class BackupFileJobsTest {
    // Prepended to both fixtures; write stores each fixture as UTF-8.
    private static final String HEADER = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n";
    // One MMS from 5551234 dated 3000, between Bob's SMS at 2000 and Ann's last at 4000. It has a
    // text part "Picture" and an image part. Its empty elements are written with a space before
    // "/>", while the removal test expects them back without it, the form of the rewritten file.
    private static final String MMS = "<mms date=\"3000\" address=\"5551234\" msg_box=\"1\" m_type=\"132\">"
            + "<parts><part seq=\"0\" ct=\"text/plain\" cl=\"text1.txt\" text=\"Picture\" />"
            + "<part seq=\"0\" ct=\"image/png\" cl=\"a.png\" data=\"iVBORw0KGgo=\" /></parts>"
            + "<addrs><addr address=\"5551234\" type=\"137\" charset=\"106\" /></addrs></mms>";
    /** Ann (5551234): two SMS and an MMS; Bob (5559999): one SMS. */
    private static final String MESSAGES = HEADER
            + "<smses count=\"4\" backup_set=\"set1\" backup_date=\"9000\">\n"
            + sms("5551234", 1000, 1, "Hello Ann &lt;3") + sms("5559999", 2000, 2, "Hi Bob") + MMS + "\n"
            + sms("5551234", 4000, 2, "Bye Ann") + "</smses>";
    // Two calls with count 2; only 5551234 is Ann's number, and 5550000 is the one the "0000"
    // search and the call removal target.
    private static final String CALLS = HEADER + "<calls count=\"2\" backup_set=\"set2\" backup_date=\"9000\">\n"
            + "<call number=\"5551234\" duration=\"30\" date=\"5000\" type=\"1\" />\n"
            + "<call number=\"5550000\" duration=\"10\" date=\"6000\" type=\"2\" />\n</calls>";

    // The folder the fixtures go into; listedFile finds them there through the default-folder
    // listing, which these tests rely on.
    private File mFolder;

    // The body goes into the attribute unescaped, so callers pass XML-escaped text: "Hello Ann
    // &lt;3" is read back as "Hello Ann <3".
    private static String sms(String address, long date, int type, String body) {
        return "<sms protocol=\"0\" address=\"" + address + "\" date=\"" + date + "\" type=\"" + type
                + "\" body=\"" + body + "\" read=\"1\" />\n";
    }

    @Before
    public void setUp() {
        mFolder = TestSupport.prepareHost();
        // These lists are static and outlive a test, so they are emptied to keep an earlier print
        // from satisfying this test's wait.
        PrintFramework.jobNames.clear();
        PrintFramework.documents.clear();
    }

    @Test
    public void printConversation() throws Exception {
        // Row 0 is Ann's conversation and row 1 is Bob's, as the later picks by row show.
        ContactListActivity contacts = openConversations(write("sms-1.xml", MESSAGES));

        pick(contacts.getListView(), 0, "Print");
        TestSupport.waitFor(() -> !PrintFramework.documents.isEmpty());

        assertEquals("SMS Backup Restore Document", PrintFramework.jobNames.get(0));
        String document = PrintFramework.documents.get(0);
        assertTrue(document.contains("Conversation with 5551234"));
        // Newest first, the MMS by its text part, and nothing of Bob's.
        assertTrue(document.matches("(?s).*Bye Ann.*Picture.*Hello Ann.*"));
        // The body parsed to "<3" is escaped again in the printed HTML.
        assertTrue(document.contains("<td>Hello Ann &lt;3</td>"));
        assertFalse(document.contains("Hi Bob"));
    }

    @Test
    public void actOnContactOrMessage() throws Exception {
        ContactListActivity contacts = openConversations(write("sms-1.xml", MESSAGES));
        ListView rows = contacts.getListView();

        // Row 1 is Bob, so each action carries 5559999.
        pick(rows, 1, "Call");
        Intent intent = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:5559999", intent.getDataString());
        pick(rows, 1, "Send message");
        intent = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("sms:5559999", intent.getDataString());
        pick(rows, 1, "Share");
        // Share sends the bare number as plain text through a chooser.
        assertSends(shadowOf(contacts).getNextStartedActivity(), "5559999");
        pick(rows, 1, "Copy");
        assertEquals("5559999", clipboardText());

        // Ann's conversation: forward and copy a message.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // The row click only records a started intent; it is replayed here to build the message
        // screen.
        MessageListActivity messages = open(MessageListActivity.class, shadowOf(contacts).getNextStartedActivity());
        // Messages are listed newest first, dates 4000, 3000 (the MMS), 1000, so row 0 is "Bye
        // Ann" and row 2 is "Hello Ann <3".
        pick(messages.getListView(), 0, "Forward");
        assertSends(shadowOf(messages).getNextStartedActivity(), "Bye Ann");
        pick(messages.getListView(), 2, "Copy");
        // The clipboard holds the decoded body, not the escaped XML.
        assertEquals("Hello Ann <3", clipboardText());
    }

    @Test
    public void removeConversationFromBackupFile() throws Exception {
        File file = write("sms-1.xml", MESSAGES);
        ContactListActivity contacts = openConversations(file);

        // Removes Bob's single SMS, so the count attribute should drop from 4 to 3.
        pick(contacts.getListView(), 1, "Remove from backup");
        button(AlertDialog.BUTTON_POSITIVE).performClick();
        closeResult();
        // The conversation list reloads after the removal; only Ann's row should remain.
        TestSupport.waitFor(() -> contacts.getListView().getAdapter().getCount() == 1);

        String content = Files.readString(file.toPath());
        assertFalse(content.contains("5559999"));
        assertTrue(content.contains("count=\"3\""));
        assertTrue(content.contains("Hello Ann") && content.contains("Bye Ann"));
        // The MMS parts and address must survive the rewrite with every attribute in its original
        // order.
        assertTrue(content.contains("<part seq=\"0\" ct=\"text/plain\" cl=\"text1.txt\" text=\"Picture\"/>"));
        assertTrue(content.contains("<part seq=\"0\" ct=\"image/png\" cl=\"a.png\" data=\"iVBORw0KGgo=\"/>"));
        assertTrue(content.contains("<addr address=\"5551234\" type=\"137\" charset=\"106\"/>"));
        // The file still reads as a backup: its listing and the refreshed conversations.
        assertEquals("3 messages", listedFile("sms-1.xml").getRecordsCountForDisplay());
        // Two SMS plus the MMS make Ann's count 3.
        assertEquals("3", ((TextView) contacts.getListView().getChildAt(0).findViewById(R.id.contact_message_count)).getText());
    }

    @Test
    public void searchBackups() throws Exception {
        write("sms-1.xml", MESSAGES);
        write("calls-1.xml", CALLS);
        TestSupport.insertContact("Ann", "5551234");
        // The search screen is the one the main screen's button starts.
        Activity search = open(mainScreenButton(R.id.mSearchButton));
        ListView files = ((ActionBarListActivity) search).getListView();
        // Both files are ticked, so their order in the list does not matter here.
        files.setItemChecked(0, true);
        files.setItemChecked(1, true);
        ((EditText) search.findViewById(R.id.search_view_search_edittext)).setText("ANN");
        search.findViewById(R.id.search_view_search_button).performClick();

        Activity results = open(shadowOf(search).getNextStartedActivity());
        ListView rows = ((ActionBarListActivity) results).getListView();
        // Only Ann's two SMS are listed, newest first; Bob's SMS and the MMS are not.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Bye Ann", ((Message) rows.getAdapter().getItem(0)).getBody());
        assertEquals("Hello Ann <3", ((Message) rows.getAdapter().getItem(1)).getBody());

        pick(rows, 1, "View conversation");
        Intent conversation = shadowOf(results).getNextStartedActivity();
        // The picked result is row 1, "Hello Ann <3", so the conversation is asked to scroll to
        // its date, 1000.
        assertEquals(1000L, conversation.getLongExtra(MessageListActivity.ScrollToDateBundleName, 0));
        MessageListActivity messages = open(MessageListActivity.class, conversation);
        assertEquals(3, messages.getListView().getAdapter().getCount());
        assertEquals("Ann (5551234)", messages.getTitle().toString());
        // Position 2 is the oldest of the three messages, the one dated 1000.
        assertEquals(2, messages.getListView().getSelectedItemPosition());

        // The calls of the ticked calls file, found by the contact's name.
        results.findViewById(R.id.search_results_list_view_other_button).performClick();
        Activity calls = open(shadowOf(results).getNextStartedActivity());
        ListAdapter callRows = ((ActionBarListActivity) calls).getListView().getAdapter();
        assertEquals(1, callRows.getCount());
        // Only the call to 5551234 matches; 5550000 has no contact.
        assertEquals("5551234", ((CallDetail) callRows.getItem(0)).getNumber());
    }

    @Test
    public void deleteBackupFiles() throws Exception {
        write("sms-1.xml", MESSAGES);
        write("sms-2.xml", MESSAGES);
        write("calls-1.xml", CALLS);
        Activity delete = open(mainScreenButton(R.id.mDeleteBackupsButton));
        ListView rows = ((ActionBarListActivity) delete).getListView();

        // Select all ticks all three files; unselect all must clear them again.
        shadowOf(delete).clickMenuItem(R.id.menu_select_all);
        assertEquals(3, rows.getCheckedItemCount());
        shadowOf(delete).clickMenuItem(R.id.menu_unselect_all);
        assertEquals(0, rows.getCheckedItemCount());

        // Row order is not fixed, so rows are ticked by file name: all but sms-2.xml.
        for (int i = 0; i < 3; i++) {
            rows.setItemChecked(i, !((BackupFile) rows.getItemAtPosition(i)).getFileName().equals("sms-2.xml"));
        }
        delete.findViewById(R.id.delete_files_ok).performClick();
        button(AlertDialog.BUTTON_POSITIVE).performClick();
        closeResult();
        // After the deletion and its result dialog, the screen finishes itself.
        assertTrue(delete.isFinishing());

        assertFalse(new File(mFolder, "sms-1.xml").exists());
        assertFalse(new File(mFolder, "calls-1.xml").exists());
        assertTrue(new File(mFolder, "sms-2.xml").exists());
    }

    /** Declining keeps the file; a contact's numbers go together; a calls file keeps its count. */
    @Test
    public void removeConversationRules() throws Exception {
        TestSupport.insertContact("Ann", "5551234");
        // The count goes to 5 and a fifth SMS comes from "555-1234", Ann's number written with a
        // dash.
        File file = write("sms-1.xml", MESSAGES.replace("count=\"4\"", "count=\"5\"")
                .replace("</smses>", sms("555-1234", 5000, 1, "Ann again") + "</smses>"));
        ContactListActivity contacts = openConversations(file);
        // Ann's row counts 4: two SMS, the MMS and "Ann again", so the dashed number is grouped
        // with 5551234.
        assertEquals("4", ((TextView) contacts.getListView().getChildAt(0).findViewById(R.id.contact_message_count)).getText());
        pick(contacts.getListView(), 0, "Remove from backup");
        // Declining must leave the file untouched.
        button(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Files.readString(file.toPath()).contains("Ann again"));

        pick(contacts.getListView(), 0, "Remove from backup");
        button(AlertDialog.BUTTON_POSITIVE).performClick();
        closeResult();
        String content = Files.readString(file.toPath());
        // Confirming removes every message of Ann's numbers, the MMS included; only Bob's SMS and
        // its count of 1 remain.
        assertFalse(content.contains("Ann"));
        assertFalse(content.contains("<mms"));
        assertTrue(content.contains("count=\"1\"") && content.contains("Hi Bob"));

        File calls = write("calls-1.xml", CALLS);
        // The calls summary is opened directly with the listed file, as the file picker would.
        Activity summary = open(CallsSummaryActivity.class, new Intent().putExtra("CurrentBackupFile", listedFile("calls-1.xml")));
        pick(((ActionBarListActivity) summary).getListView(), 0, "Remove from backup");
        button(AlertDialog.BUTTON_POSITIVE).performClick();
        closeResult();
        // Row 0 of the summary holds 5550000, and removing it drops that call from the file.
        assertFalse(Files.readString(calls.toPath()).contains("5550000"));
        // The listing reads the rewritten count, 2 calls down to 1.
        assertEquals("1 calls", listedFile("calls-1.xml").getRecordsCountForDisplay());
    }

    /** No text searches nothing; no ticked file asks for one; a calls file alone; a file gone since. */
    @Test
    public void searchRules() throws Exception {
        File messages = write("sms-1.xml", MESSAGES);
        write("calls-1.xml", CALLS);
        Activity search = open(mainScreenButton(R.id.mSearchButton));
        ListView rows = ((ActionBarListActivity) search).getListView();
        EditText text = search.findViewById(R.id.search_view_search_edittext);
        View searchButton = search.findViewById(R.id.search_view_search_button);

        rows.setItemChecked(position(rows, "sms-1.xml"), true);
        // With no text typed, the click starts nothing even though a file is ticked.
        searchButton.performClick();
        assertNull(shadowOf(search).getNextStartedActivity());
        rows.setItemChecked(position(rows, "sms-1.xml"), false);
        // "0000" matches only the call to 5550000.
        text.setText("0000");
        searchButton.performClick();
        assertEquals("Tick the files to search.", message());
        assertNull(shadowOf(search).getNextStartedActivity());

        rows.setItemChecked(position(rows, "calls-1.xml"), true);
        searchButton.performClick();
        // With only a calls file ticked, the calls results open directly.
        Activity calls = open(shadowOf(search).getNextStartedActivity());
        assertTrue(calls instanceof CallsSearchResultActivity);
        ListAdapter callRows = ((ActionBarListActivity) calls).getListView().getAdapter();
        assertEquals(1, callRows.getCount());
        assertEquals("5550000", ((CallDetail) callRows.getItem(0)).getNumber());

        rows.setItemChecked(position(rows, "calls-1.xml"), false);
        rows.setItemChecked(position(rows, "sms-1.xml"), true);
        // The file is deleted after the listing was loaded, so the results screen meets a missing
        // file.
        messages.delete();
        searchButton.performClick();
        // Built without open(), whose wait for rows would never end on an empty result.
        Robolectric.buildActivity(MessagesSearchResultActivity.class, shadowOf(search).getNextStartedActivity()).setup();
        // The error dialog names the missing file's path.
        TestSupport.waitFor(() -> ("File not found: " + messages.getPath()).equals(message()));
    }

    /** Nothing ticked asks for files; declining deletes nothing. */
    @Test
    public void deleteRules() throws Exception {
        File file = write("sms-1.xml", MESSAGES);
        Activity delete = open(mainScreenButton(R.id.mDeleteBackupsButton));
        // Nothing is ticked yet, so the click only asks for files.
        delete.findViewById(R.id.delete_files_ok).performClick();
        assertEquals("Tick the files to delete.", message());

        ((ActionBarListActivity) delete).getListView().setItemChecked(0, true);
        delete.findViewById(R.id.delete_files_ok).performClick();
        button(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(file.exists());
        // Declining keeps the screen open as well as the file.
        assertFalse(delete.isFinishing());

        // Loaded again once the file is gone: no row of it is left to tick.
        assertTrue(file.delete());
        ((IRefreshView) delete).refreshView();
        ListView rows = ((ActionBarListActivity) delete).getListView();
        TestSupport.waitFor(() -> rows.getCount() == 0);
    }

    // Finds a file's row by name, since the listing order is not fixed; a missing row fails the
    // test.
    private static int position(ListView rows, String fileName) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((BackupFile) rows.getItemAtPosition(i)).getFileName().equals(fileName)) {
                return i;
            }
        }
        throw new AssertionError("No row for " + fileName);
    }

    // Idles first so a dialog posted by the last click exists; returns null when no alert is
    // showing, else its message text.
    private static String message() {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    // Creates or overwrites the fixture in the backup folder.
    private File write(String name, String content) throws Exception {
        File file = new File(mFolder, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }


    // Looks the file up in the app's listing of the default folder and returns that BackupFile, or
    // null if absent; screens take it as the CurrentBackupFile extra.
    private static BackupFile listedFile(String name) {
        for (BackupFile file : BackupFileHelper.Instance().getBackupFilesInDefaultFolder(TestSupport.context(), false).Files) {
            if (file.getFileName().equals(name)) {
                return file;
            }
        }
        return null;
    }

    /** The conversations screen as the file picker opens it for a listed messages file. */
    private static ContactListActivity openConversations(File file) throws Exception {
        return open(ContactListActivity.class, new Intent().putExtra("CurrentBackupFile", listedFile(file.getName())));
    }

    // A fresh main screen per call; the click records the intent of the screen it starts.
    private static Intent mainScreenButton(int buttonId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(buttonId).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static Activity open(Intent intent) throws Exception {
        // Starts whatever activity class the app put in the intent's component.
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Starts the screen and waits until its list is loaded. */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ListView list = ((ActionBarListActivity) activity).getListView();
        // Waits for both adapter rows and laid-out child views, since pick and the count checks
        // use getChildAt.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
        return activity;
    }

    /** Long-presses the row and picks the item of its context menu. */
    private static void pick(ListView list, int row, String item) {
        // The long press shows the row's context menu as an AlertDialog, whose items are matched
        // by label.
        list.getChildAt(row).performLongClick();
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(item)) {
                shadowOf(menu).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("No menu item " + item);
    }

    private static Button button(int which) {
        // Idles so the newest dialog is the latest before its button is taken.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog().getButton(which);
    }

    /** Waits for the operation's result dialog and closes it. */
    private static void closeResult() throws Exception {
        // The confirm dialog's positive button is also non-null, so waiting on the "Close" label
        // tells the result dialog apart.
        TestSupport.waitFor(() -> button(AlertDialog.BUTTON_POSITIVE) != null
                && "Close".contentEquals(button(AlertDialog.BUTTON_POSITIVE).getText()));
        button(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void assertSends(Intent chooser, String text) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) TestSupport.context().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip, where Copy puts its text.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

}
