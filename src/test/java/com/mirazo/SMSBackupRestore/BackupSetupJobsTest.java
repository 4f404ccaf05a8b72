/*
 * Robolectric tests for choosing where backups go and what they hold, and for sending a backup on.
 * Each test gets a context and folder from TestSupport, seeds messages, and drives the activities
 * by hand. Robolectric only records the activities an activity starts, so each test builds the
 * next activity from the recorded intent and hands results back with receiveResult. Preferences
 * are set directly to skip prompts such as the local-only warning. finishBackup and messageBackups
 * are package-visible, and the scheduled backup run goes through
 * ScheduledBackupJobsTest.runService.
 */
package com.mirazo.SMSBackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.mirazo.SMSBackupRestore.activities.BackupRestorePreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.ConversationListActivity;
import com.mirazo.SMSBackupRestore.activities.LocaleActivity;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.activities.SelectFileActivity;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.Conversation;
import com.mirazo.SMSBackupRestore.services.AlarmProcessorService;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Setting up what a backup holds and where it goes, and sending a backup on. */
@RunWith(RobolectricTestRunner.class)
public class BackupSetupJobsTest {

    @Test
    public void folderDialogChoicesSetTheBackupFolderThatTheNextBackupUses() throws Exception {
        Context context = TestSupport.context();
        File defaultFolder = TestSupport.prepareHost();
        // An empty Backup Folder means no folder is chosen yet, so Backup first asks for one.
        PreferenceHelper.setStringPreference(context, "Backup Folder", "");
        // Without this warning, OK on the backup dialog would be followed by one more
        // confirmation.
        PreferenceHelper.setBooleanPreference(context, "disable_local_only_backup_warning", true);
        TestSupport.insertSms("5550100", "see you at noon", 1500000000000L, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // No folder yet: Backup asks for one first; the default is offered and taken.
        main.findViewById(R.id.mBackupButton).performClick();
        AlertDialog folderDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) folderDialog.findViewById(R.id.backup_folder_dialog_default_location_radiobutton)).isChecked());
        folderDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The stored folder path ends with "/".
        assertEquals(defaultFolder.getAbsolutePath() + "/", PreferenceHelper.getStringPreference(context, "Backup Folder"));
        // After the folder is chosen, the latest dialog is the backup dialog itself.
        finishBackup((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(1, messageBackups(defaultFolder).length);

        // Preferences, Backup Folder, custom. This host has no tree picker, so the app's own
        // folder browser opens; the user goes up one level, into "MyBackups", and uses it.
        File customFolder = new File(Environment.getExternalStorageDirectory(), "MyBackups");
        customFolder.mkdirs();
        // Robolectric now fails starts of activities that nothing resolves, as on a host without a
        // tree picker, so the app falls back to its own browser.
        shadowOf((Application) context).checkActivities(true);
        BackupRestorePreferencesActivity preferences = Robolectric.buildActivity(BackupRestorePreferencesActivity.class).setup().get();
        clickPreference(preferences, "Backup Folder");
        ShadowDialog.getLatestDialog().findViewById(R.id.backup_folder_dialog_custom_location_radiobutton).performClick();
        // The browser is not really launched; it is built below from the intent the preferences
        // screen tried to start.
        ShadowActivity.IntentForResult browse = shadowOf(preferences).getNextStartedActivityForResult();
        assertEquals(SelectFileActivity.class.getName(), browse.intent.getComponent().getClassName());
        SelectFileActivity browser = Robolectric.buildActivity(SelectFileActivity.class, browse.intent).setup().get();
        ListView folders = browser.getListView();
        // The list fills asynchronously, so the test waits for the first entries.
        TestSupport.waitFor(() -> folders.getCount() > 0);
        browser.findViewById(R.id.select_file_activity_up_button).performClick();
        TestSupport.waitFor(() -> position(folders.getAdapter(), "MyBackups") >= 0);
        int position = position(folders.getAdapter(), "MyBackups");
        // Tapping a folder opens it rather than choosing it; OK chooses the folder being shown.
        folders.performItemClick(null, position, position);
        // Done once the list is empty (the new folder holds nothing) or no longer lists MyBackups.
        TestSupport.waitFor(() -> folders.getCount() == 0 || position(folders.getAdapter(), "MyBackups") < 0);
        browser.findViewById(R.id.select_file_activity_ok_button).performClick();
        // The browser's result is delivered back by hand, as the system would do on return.
        shadowOf(preferences).receiveResult(browse.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        // The folder dialog shows again with the custom option selected, and OK stores the path.
        folderDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) folderDialog.findViewById(R.id.backup_folder_dialog_custom_location_radiobutton)).isChecked());
        folderDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(customFolder.getAbsolutePath() + "/", PreferenceHelper.getStringPreference(context, "Backup Folder"));

        // The next backup must land in the custom folder.
        main.findViewById(R.id.mBackupButton).performClick();
        finishBackup((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(1, messageBackups(customFolder).length);
    }

    @Test
    public void backupOfSelectedConversationsHoldsOnlyTheirMessages() throws Exception {
        Context context = TestSupport.context();
        File folder = TestSupport.prepareHost();
        PreferenceHelper.setBooleanPreference(context, "disable_local_only_backup_warning", true);
        // Four messages across three numbers; two of them belong to the first number.
        TestSupport.insertSms("5550100", "alice one", 1500000000000L, 1);
        TestSupport.insertSms("5550100", "alice two", 1500000001000L, 2);
        TestSupport.insertSms("5550200", "bob one", 1500000002000L, 1);
        TestSupport.insertSms("5550300", "carol one", 1500000003000L, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Backup dialog, "selected conversations": the conversation list opens.
        main.findViewById(R.id.mBackupButton).performClick();
        AlertDialog backupDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        backupDialog.findViewById(R.id.sms_calllogs_backup_conversations_selected_radio).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ActivityController<ConversationListActivity> conversations =
                Robolectric.buildActivity(ConversationListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ListView list = conversations.get().getListView();
        // One row per number, so three rows.
        TestSupport.waitFor(() -> list.getCount() == 3);
        for (String number : new String[]{"5550100", "5550300"}) {
            int position = -1;
            for (int i = 0; i < list.getCount(); i++) {
                // Rows are found by header text because their order is not fixed by the test.
                if (((Conversation) list.getItemAtPosition(i)).getNameOrNumberForHeader().equals(number)) {
                    position = i;
                }
            }
            list.performItemClick(null, position, position);
        }
        // Leaving the list is when the picked conversations take effect for the backup dialog
        // below.
        conversations.pause().stop().destroy();

        // The original backup dialog is still open and runs the backup with the selection.
        finishBackup(backupDialog);
        String backup = new String(Files.readAllBytes(messageBackups(folder)[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(backup, backup.contains("alice one") && backup.contains("alice two") && backup.contains("carol one"));
        assertFalse(backup, backup.contains("bob one"));
    }

    @Test
    public void emailSharesThePickedBackupWithItsStylesheet() throws Exception {
        Context context = TestSupport.context();
        File folder = TestSupport.prepareHost();
        PreferenceHelper.setBooleanPreference(context, "disable_local_only_backup_warning", true);
        // The stylesheet is needed so that it can be shared along with the backup.
        PreferenceHelper.setBooleanPreference(context, "add_xsl_tag", true);
        TestSupport.insertSms("5550100", "see you at noon", 1500000000000L, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mBackupButton).performClick();
        finishBackup((AlertDialog) ShadowDialog.getLatestDialog());
        File backup = messageBackups(folder)[0];

        // Menu, e-mail: the file list opens; the user taps the backup.
        shadowOf(main).clickMenuItem(R.id.main_menu_email);
        SelectFileActivity select = Robolectric.buildActivity(SelectFileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView files = select.getListView();
        TestSupport.waitFor(() -> position(files.getAdapter(), backup.getName()) >= 0);
        int position = position(files.getAdapter(), backup.getName());
        files.performItemClick(null, position, position);

        // Picking a file starts a chooser that wraps the actual send intent.
        Intent chooser = shadowOf(select).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The list comparison is ordered: the backup first, then sms.xsl from the same folder.
        assertEquals(Arrays.asList(Uri.fromFile(backup), Uri.fromFile(new File(folder, "sms.xsl"))),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void conversationListKeepsItsSelectionAndAnEmptySelectionBacksUpNoMessage() throws Exception {
        Context context = TestSupport.context();
        File folder = TestSupport.prepareHost();
        // Both preferences are set directly, as if the user had already chosen selected
        // conversations for text messages.
        PreferenceHelper.setBooleanPreference(context, "backup_text_messages", true);
        PreferenceHelper.setBooleanPreference(context, "Selected Conversations Only", true);
        TestSupport.insertSms("5550100", "alice one", 1500000000000L, 1);
        TestSupport.insertSms("5550200", "bob one", 1500000002000L, 1);

        // Picked once, the conversation is still ticked when the list opens again; unticked, nothing is left.
        toggleConversationAt(0);
        ListView list = toggleConversationAt(0);
        assertFalse(list.isItemChecked(0));
        // With nothing ticked, the stored selection is the empty string.
        assertEquals("", PreferenceHelper.getStringPreference(context, "Selected Conversations"));

        // The backup runs through the alarm service, as a scheduled run would, with the backup
        // type passed as an extra.
        ScheduledBackupJobsTest.runService(new Intent(context, AlarmProcessorService.class)
                .putExtra("com.mirazo.SMSBackupRestoreBase.backup_type", LocaleActivity.BackupTypeNew));
        // No message file is written when no conversation is selected.
        assertEquals(0, messageBackups(folder).length);
    }

    @Test
    public void aFolderThatCannotBeMadeIsRefusedAndTheOldOneKept() throws Exception {
        Context context = TestSupport.context();
        File folder = TestSupport.prepareHost();
        // A regular file placed in the path makes "notes.txt/backups" impossible to create as a
        // folder.
        File plainFile = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        Files.write(plainFile.toPath(), new byte[]{1});
        shadowOf((Application) context).checkActivities(true);
        BackupRestorePreferencesActivity preferences = Robolectric.buildActivity(BackupRestorePreferencesActivity.class).setup().get();
        chooseCustomFolder(preferences, plainFile.getAbsolutePath() + "/backups");

        // The refusal uses the no-write-access message.
        assertEquals(context.getString(R.string.no_write_access_to_folder),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The previously stored folder from prepareHost is kept, trailing "/" included.
        assertEquals(folder.getAbsolutePath() + "/", PreferenceHelper.getStringPreference(context, "Backup Folder"));
    }

    /**
     * In archive mode a new folder takes the archives along, under the names never changed, also
     * when no folder was set yet and the default one was in use.
     */
    @Test
    public void archiveModeMovesTheArchivesToANewFolder() throws Exception {
        Context context = TestSupport.context();
        File defaultFolder = TestSupport.prepareHost();
        File customFolder = new File(Environment.getExternalStorageDirectory(), "MyBackups");
        customFolder.mkdirs();
        // The archive content is a marker string, so only its presence or absence is checked.
        Files.writeString(new File(customFolder, "sms.xml").toPath(), "archive");
        PreferenceHelper.setStringPreference(context, "Backup Folder", customFolder.getAbsolutePath() + "/");
        PreferenceHelper.setBooleanPreference(context, "Use Archive Mode", true);
        BackupRestorePreferencesActivity preferences = Robolectric.buildActivity(BackupRestorePreferencesActivity.class).setup().get();
        clickPreference(preferences, "Backup Folder");
        AlertDialog folderDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        folderDialog.findViewById(R.id.backup_folder_dialog_default_location_radiobutton).performClick();
        // Choosing the default folder while an archive exists brings up a further dialog, which is
        // accepted on the next line.
        folderDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The archive keeps its name, sms.xml, in the new folder and is gone from the old one.
        TestSupport.waitFor(() -> new File(defaultFolder, "sms.xml").exists());
        assertFalse(new File(customFolder, "sms.xml").exists());

        // No folder set yet, so the default one is in use: its archive moves to the folder picked.
        PreferenceHelper.setStringPreference(context, "Backup Folder", "");
        // Activity checks are turned on again before the picker is asked for.
        shadowOf((Application) context).checkActivities(true);
        chooseCustomFolder(preferences, customFolder.getAbsolutePath());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> new File(customFolder, "sms.xml").exists());
    }

    /** Backup Folder, custom: the folder picker hands back the path and the user presses OK. */
    private static void chooseCustomFolder(Activity preferences, String path) {
        clickPreference(preferences, "Backup Folder");
        ShadowDialog.getLatestDialog().findViewById(R.id.backup_folder_dialog_custom_location_radiobutton).performClick();
        ShadowActivity.IntentForResult browse = shadowOf(preferences).getNextStartedActivityForResult();
        shadowOf(preferences).receiveResult(browse.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(path)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the conversation list as the backup settings do, ticks or unticks one row, and leaves. */
    private static ListView toggleConversationAt(int position) throws Exception {
        ActivityController<ConversationListActivity> conversations = Robolectric.buildActivity(ConversationListActivity.class,
                new Intent(TestSupport.context(), ConversationListActivity.class)).setup();
        ListView list = conversations.get().getListView();
        TestSupport.waitFor(() -> list.getCount() == 2);
        list.performItemClick(null, position, position);
        // Leaving through pause, stop and destroy is what saves the ticked rows.
        conversations.pause().stop().destroy();
        return list;
    }

    /** Presses OK on the backup dialog and waits for the result dialog. */
    static void finishBackup(AlertDialog backupDialog) throws Exception {
        backupDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != backupDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.operation_result_row_1) != null);
    }

    static File[] messageBackups(File folder) {
        // File.listFiles returns null, not an empty array, if the folder is missing.
        return folder.listFiles((dir, name) -> name.startsWith("sms-") && name.endsWith(".xml"));
    }


    /**
     * Works for both the file list and the folder browser, whose items are BackupFile; returns -1
     * if no item has the name.
     */
    private static int position(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((BackupFile) adapter.getItem(i)).getFileName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the preference row by key in the screen's android.R.id.list and taps it; throws if no
     * row has that key.
     */
    private static void clickPreference(Activity screen, String key) {
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("No preference " + key);
    }
}
