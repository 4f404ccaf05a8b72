/*
 * Drives the settings, password, language, help, log-mail and contact flows through Robolectric,
 * each test starting from a freshly set-up main screen with the host prepared and the user logged
 * out. Tests move between screens the way a user does. A menu or preference click records an
 * intent, startedBy takes it from the shadow after idling the main looper, and the test builds the
 * target activity from that same intent. Dialogs are answered through ShadowAlertDialog's latest
 * dialog, so each step that opens a dialog must come right before the press that answers it.
 * Results from worker threads reach the UI through the main looper, which idleMainLooper and
 * TestSupport.waitFor pump.
 */
package com.mirazo.SMSBackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.CallLog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.mirazo.SMSBackupRestore.activities.BackupPreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.BackupRestorePreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.HelpActivity;
import com.mirazo.SMSBackupRestore.activities.LanguageSelectionActivity;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.activities.PasswordActivity;
import com.mirazo.SMSBackupRestore.activities.ScheduleSettingsActivity;
import com.mirazo.SMSBackupRestore.activities.SearchActivity;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PasswordHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen, the password, the language, help, logs and feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Main screen built in startMain; tests pause and resume it so it reacts to changed settings
     * or a newly set password.
     */
    private ActivityController<MainActivity> mainController;

    @Before
    public void startMain() {
        // The backup folder preference must exist before MainActivity is created, so that the main
        // screen and the backups it runs find the folder.
        TestSupport.prepareHost();
        // Every test starts logged out, so a password gate appears on the first resume whenever
        // protection is on.
        PasswordHelper.logOut(TestSupport.context());
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs tasks posted during setup before any test inspects the screen.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the next intent the activity started, or null when it started none. The looper is
     * idled first so posted starts have happened. The list is cleared afterwards, so a later call
     * sees only newer starts.
     */
    private static Intent startedBy(Activity activity) {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).clearNextStartedActivities();
        return intent;
    }

    private static void assertStarts(Class<?> screen, Intent intent) {
        // Only the component's class name is compared; the intent's extras are not checked here.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /**
     * Clicks the menu item, checks that it started the expected screen and builds that screen from
     * the very intent, so any extras the caller added reach the new activity.
     */
    private static <T extends Activity> ActivityController<T> openFromMenu(Activity main, int menuItem, Class<T> screen) {
        shadowOf(main).clickMenuItem(menuItem);
        Intent intent = startedBy(main);
        assertStarts(screen, intent);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static Preference preference(Activity settings, String key) {
        // Looks in the PreferenceFragment hosted in the shared fragment container; both the main
        // settings screen and BackupPreferencesActivity are searched this way in these tests.
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.preference_activity_fragment_container)).findPreference(key);
    }

    private static Intent click(Activity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.preference_activity_fragment_container);
        // Clicking through the fragment's PreferenceScreen follows the same path as a tap.
        // Checkbox preferences toggle and persist, dialog preferences open their dialog, and
        // preferences with an intent start their screen. The result is null when nothing was
        // started.
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        return startedBy(settings);
    }

    /** Types the text into the password preference's own dialog and presses OK. */
    private static void typePassword(Activity settings, String password) {
        // The preference's dialog and edit text are only in use after the click, so the text is
        // set after the dialog opens. Pressing OK is what hands the text to the preference.
        EditTextPreference preference = (EditTextPreference) preference(settings, PreferenceKeys.Password);
        click(settings, PreferenceKeys.Password);
        preference.getEditText().setText(password);
        ((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void pressLatestDialogButton(int which) {
        // Presses a button on the most recent alert dialog, then idles so the handler's follow-up
        // is in place for the next step, whether that is a new dialog or a started activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The e-mail intent inside the chooser the main menu item starts after its confirmation. */
    private static Intent emailFromMenu(Activity main, int menuItem) {
        // The menu item first shows a confirmation; only OK makes the main screen start the
        // chooser.
        shadowOf(main).clickMenuItem(menuItem);
        pressLatestDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent chooser = startedBy(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        // Both mail items must address LogHelper.CONTACT_EMAIL first in EXTRA_EMAIL.
        assertEquals(LogHelper.CONTACT_EMAIL, email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        return email;
    }

    @Test
    public void preferencesOpenTheirScreensAndChangeTheSettings() throws Exception {
        // The folder prepareHost stored; the backup written later must be the only file in it.
        File folder = new File(PreferenceHelper.getStringPreference(TestSupport.context(), PreferenceKeys.BackupFolder));
        // One message and one incoming call share a timestamp. The call must not reach the backup
        // once call logs are off, and the message's timestamp is checked in readable form.
        TestSupport.insertSms("5550101", "hello", 1500000000000L, 1);
        TestSupport.insertCall("5550101", 1500000000000L, 30, CallLog.Calls.INCOMING_TYPE);
        MainActivity main = mainController.get();
        ActivityController<BackupRestorePreferencesActivity> controller = openFromMenu(main, R.id.main_menu_preferences, BackupRestorePreferencesActivity.class);
        BackupRestorePreferencesActivity settings = controller.get();

        // The schedule and language entries only start screens, while the backup folder entry
        // opens a dialog holding the folder field.
        assertStarts(ScheduleSettingsActivity.class, click(settings, PreferenceKeys.SchedulePreferences));
        assertStarts(LanguageSelectionActivity.class, click(settings, PreferenceKeys.LanguagePreferences));
        click(settings, PreferenceKeys.BackupFolder);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.backup_folder_dialog_folder_edittext));
        ShadowDialog.getLatestDialog().dismiss();

        // The dark theme: the settings screen is recreated in it at once, the main screen on its return.
        click(settings, PreferenceKeys.UseDarkTheme);
        // Reads the theme through the controller, which holds the recreated activity once the
        // screen restarts in the dark theme.
        assertEquals(R.style.BackupRestoreAppThemeDark, controller.get().getThemeResId());
        // Pausing and resuming makes the main screen apply the new theme. It is rebuilt as well,
        // so main is fetched from the controller again.
        mainController.pause().resume();
        ShadowLooper.idleMainLooper();
        main = mainController.get();
        assertEquals(R.style.BackupRestoreAppThemeDark, main.getThemeResId());

        // Backup settings: no call logs, and the next backup writes only the messages.
        Intent backupSettingsIntent = click(controller.get(), PreferenceKeys.BackupPreferences);
        assertStarts(BackupPreferencesActivity.class, backupSettingsIntent);
        BackupPreferencesActivity backupSettings = Robolectric.buildActivity(BackupPreferencesActivity.class, backupSettingsIntent).setup().get();
        // Clicking the checkbox turns call-log backups off; the backup dialog must then show its
        // call-log box unchecked.
        click(backupSettings, "backup_call_logs");
        // Readable dates in the Short format.
        click(backupSettings, PreferenceKeys.AddReadableDate);
        click(backupSettings, PreferenceKeys.ReadableDateFormat);
        // Item 1 of the format list is the Short date-time form that the expected text below is
        // built with.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The backup starts from the main screen, whose dialog must reflect the preferences just
        // changed.
        main.findViewById(R.id.mBackupButton).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog backupDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(((CheckBox) backupDialog.findViewById(R.id.sms_calllogs_backup_call_logs_checkbox)).isChecked());
        pressLatestDialogButton(AlertDialog.BUTTON_POSITIVE);
        pressLatestDialogButton(AlertDialog.BUTTON_POSITIVE); // "only on this phone": yes
        String close = main.getString(R.string.button_close);
        // The backup runs off the main thread. Its progress dialog changes the positive button's
        // text to Close when done, and waitFor polls for that while pumping the looper.
        TestSupport.waitFor(() -> close.equals(String.valueOf(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText())));
        pressLatestDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_status_textview).getVisibility());
        String[] files = folder.list();
        // Exactly one file, named with the sms- prefix, shows that no call-log file was written.
        assertEquals(1, files.length);
        assertTrue(files[0], files[0].startsWith("sms-"));
        // The expected text uses the same DateFormat call in the test JVM's default locale and
        // time zone. The sms timestamp of 1500000000000 ms is formatted with the Short style for
        // both date and time.
        String readableDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(1500000000000L));
        String backup = new String(Files.readAllBytes(new File(folder, files[0]).toPath()), StandardCharsets.UTF_8);
        // The quotes around the value keep a partial date from passing.
        assertTrue(backup, backup.contains("readable_date=\"" + readableDate + "\""));
    }

    @Test
    public void passwordSetInTheSettingsGuardsTheProtectedScreens() throws Exception {
        MainActivity main = mainController.get();
        BackupRestorePreferencesActivity settings = openFromMenu(main, R.id.main_menu_preferences, BackupRestorePreferencesActivity.class).get();
        // The password is typed before protection is switched on; the reverse order is refused, as
        // passwordCanNeitherLockTheUserOutNorLetAnotherIn checks.
        typePassword(settings, "secret");
        click(settings, PreferenceKeys.PasswordEnabled);
        // The stored value differs from the typed text, because only a hash is kept.
        assertNotEquals("secret", PreferenceHelper.getStringPreference(settings, PreferenceKeys.Password));

        // Back on the main screen the password is asked for: a wrong one shows its message and
        // opens nothing, and leaving the password screen closes the main screen.
        mainController.pause().resume();
        // The gate is started for a result, so the main screen can react to how the password
        // screen returns.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertStarts(PasswordActivity.class, request.intent);
        PasswordActivity passwordScreen = enterPassword(request.intent, "wrong");
        assertFalse(passwordScreen.isFinishing());
        // A wrong password keeps the password screen open and shows password_incorrect in an
        // alert.
        assertEquals(main.getString(R.string.password_incorrect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Delivering RESULT_CANCELED, as leaving the password screen does, makes the main screen
        // finish.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());

        // The app started again: the right password opens it, and the next screens ask no more.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        request = shadowOf(main).getNextStartedActivityForResult();
        passwordScreen = enterPassword(request.intent, "secret");
        // The right password finishes the password screen. Its own result code is handed back so
        // the main screen sees exactly what that screen set.
        assertTrue(passwordScreen.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(passwordScreen).getResultCode(), null);
        controller.pause().resume();
        assertFalse(main.isFinishing());
        // After the successful logon, the resume starts no further gate.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        main.findViewById(R.id.mSearchButton).performClick();
        Intent search = startedBy(main);
        SearchActivity searchScreen = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        // The search screen also asks nothing while the session is open.
        assertNull(shadowOf(searchScreen).getNextStartedActivityForResult());

        // Back on the main screen logs out: the next protected screen asks again.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // After Back on the main screen, a new search screen built from the same intent starts the
        // password gate again.
        searchScreen = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        assertStarts(PasswordActivity.class, shadowOf(searchScreen).getNextStartedActivityForResult().intent);
    }

    /**
     * Builds the password screen from the gate's intent, types the text and presses OK. Idling
     * lets the result take effect, either the error alert or finishing. Callers tell right from
     * wrong by isFinishing.
     */
    private static PasswordActivity enterPassword(Intent intent, String password) {
        PasswordActivity passwordScreen = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        ((EditText) passwordScreen.findViewById(R.id.password_activity_password_edittext)).setText(password);
        passwordScreen.findViewById(R.id.password_activity_ok_button).performClick();
        ShadowLooper.idleMainLooper();
        return passwordScreen;
    }

    /** Lets LanguageSelectionActivity's System.exit(0) end the test's step instead of the test JVM. */
    private static void chooseLanguage(Activity languageScreen, int position) {
        ListView list = languageScreen.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(position), position, position);
        // Choosing a row opens a confirmation dialog; idling lets it appear before OK is pressed.
        ShadowLooper.idleMainLooper();
        // This manager allows every permission but turns System.exit into a SecurityException that
        // carries the status. The exit therefore unwinds to the catch below instead of ending the
        // JVM.
        SecurityManager exitStopper = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        // Installed only around the OK press and removed in finally, so later tests run with no
        // security manager.
        System.setSecurityManager(exitStopper);
        try {
            pressLatestDialogButton(AlertDialog.BUTTON_POSITIVE);
            // Reached only if OK returned normally, meaning the app stored the choice without
            // exiting.
            throw new AssertionError("The app did not end after storing the language");
        } catch (SecurityException expected) {
            // Status 0 in the message shows that the app exited normally.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** The next start: the process begins in the phone's language and CustomApplication starts. */
    private static Locale languageAtNextStart(Application application) {
        // Resets the base resources to French, as a new process on a French phone would begin. Any
        // English seen afterwards must then come from the application applying the stored choice.
        Resources resources = application.getBaseContext().getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(Locale.FRENCH);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        // The JVM default is set to French as well; callers restore the original default in
        // finally.
        Locale.setDefault(Locale.FRENCH);
        // Running onCreate again repeats the application's start-up against the prepared
        // configuration.
        application.onCreate();
        return application.getResources().getConfiguration().locale;
    }

    @Test
    @Config(qualifiers = "fr")
    public void chosenLanguageIsStoredAndAppliedAtTheNextStart() {
        // Saved because languageAtNextStart changes the JVM default locale; the finally block puts
        // it back for later tests.
        Locale systemLocale = Locale.getDefault();
        try {
            BackupRestorePreferencesActivity settings = openFromMenu(mainController.get(), R.id.main_menu_preferences, BackupRestorePreferencesActivity.class).get();
            Intent intent = click(settings, PreferenceKeys.LanguagePreferences);
            LanguageSelectionActivity languageScreen = Robolectric.buildActivity(LanguageSelectionActivity.class, intent).setup().get();
            ListView list = languageScreen.findViewById(android.R.id.list);
            String[] names = settings.getResources().getStringArray(R.array.language_names);
            // One row per language_names entry. Row 1 is English, and row 0 is the phone-default
            // entry that languageKeptUnlessConfirmedAndPhoneDefaultFollowsThePhone picks.
            assertEquals(names.length, list.getAdapter().getCount());
            assertEquals("English", list.getAdapter().getItem(1));

            chooseLanguage(languageScreen, 1);
            // Both the language code and the display name are stored.
            assertEquals("en", PreferenceHelper.getStringPreference(settings, PreferenceKeys.SelectedLanguage));
            assertEquals("English", PreferenceHelper.getStringPreference(settings, PreferenceKeys.SelectedLanguageName));
            assertEquals("en", languageAtNextStart(settings.getApplication()).getLanguage());
            // The JVM default locale follows the stored choice as well.
            assertEquals("en", Locale.getDefault().getLanguage());
        } finally {
            Locale.setDefault(systemLocale);
        }
    }

    @Test
    public void helpShowsTheHelpPageFromTheAssets() throws Exception {
        HelpActivity help = openFromMenu(mainController.get(), R.id.main_menu_help, HelpActivity.class).get();
        WebView webView = help.findViewById(R.id.help_webview);
        // The WebView loads the asset URL, and the asset itself is read to check that it exists
        // and holds an HTML page.
        assertEquals("file:///android_asset/Help.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = help.getAssets().open("Help.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
        }
    }

    @Test
    public void sendLogMailsDeviceDetailsMaskedSettingsAndTheLog() throws Exception {
        MainActivity main = mainController.get();
        // A password hash is stored so the mailed settings dump can be checked to mask it.
        PreferenceHelper.setStringPreference(main, PreferenceKeys.Password, PasswordHelper.getSHA1Hash(main, "secret"));
        // An error logged now must appear in the mail text.
        LogHelper.logError("Test error for the log");
        String text = emailFromMenu(main, R.id.main_menu_send_log).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Device: "));
        // The password key stays in the dump, but its value is replaced by four asterisks and the
        // hash appears nowhere.
        assertTrue(text, text.contains("\npassword: ****\n"));
        assertFalse(text, text.contains(PasswordHelper.getSHA1Hash(main, "secret")));
        // The backup folder is printed inside brackets, the trailing slash from prepareHost
        // included.
        assertTrue(text, text.contains("Backup Folder: [" + PreferenceHelper.getStringPreference(main, PreferenceKeys.BackupFolder) + "]"));
        assertTrue(text, text.contains("Test error for the log"));
    }

    @Test
    public void contactOpensTheFeedbackMail() {
        MainActivity main = mainController.get();
        Intent email = emailFromMenu(main, R.id.main_menu_contact);
        // The subject is the app name followed by " Feedback", and the body carries the device
        // details.
        assertEquals(main.getString(R.string.app_name) + " Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Device: "));
    }

    @Test
    public void passwordCanNeitherLockTheUserOutNorLetAnotherIn() throws Exception {
        BackupRestorePreferencesActivity settings = openFromMenu(mainController.get(), R.id.main_menu_preferences, BackupRestorePreferencesActivity.class).get();
        // No password stored yet: protection can't be switched on (no password could pass the gate).
        click(settings, PreferenceKeys.PasswordEnabled);
        // The preference stays false after the click.
        assertFalse(PreferenceHelper.getBooleanPreference(settings, PreferenceKeys.PasswordEnabled));

        // The non-ASCII password used throughout this test; a later check uses one that differs
        // only in its last digit.
        typePassword(settings, "\u043f\u0430\u0440\u043e\u043b\u044c12");
        click(settings, PreferenceKeys.PasswordEnabled);
        assertTrue(PreferenceHelper.getBooleanPreference(settings, PreferenceKeys.PasswordEnabled));
        // The stored salted hash is kept to compare against after each later change.
        String stored = PreferenceHelper.getStringPreference(settings, PreferenceKeys.Password);
        // The dialog opened again and confirmed as it is keeps the password.
        typePassword(settings, ((EditTextPreference) preference(settings, PreferenceKeys.Password)).getText());
        // The preference's own text is the stored value, so confirming it unchanged must leave
        // that value exactly as it was.
        assertEquals(stored, PreferenceHelper.getStringPreference(settings, PreferenceKeys.Password));
        // A non-ASCII password: another one with the same beginning is refused.
        assertTrue(PasswordHelper.checkUserLogOn(settings, "\u043f\u0430\u0440\u043e\u043b\u044c12"));
        // The two passwords share every character but the last digit, and only the exact one
        // passes.
        assertFalse(PasswordHelper.checkUserLogOn(settings, "\u043f\u0430\u0440\u043e\u043b\u044c13"));
        // Each password is hashed with a salt of its own: set again, it is stored otherwise.
        typePassword(settings, "\u043f\u0430\u0440\u043e\u043b\u044c12");
        assertNotEquals(stored, PreferenceHelper.getStringPreference(settings, PreferenceKeys.Password));
        // A hash an earlier version stored still opens the app, and is then stored salted.
        String earlier = PasswordHelper.getSHA1Hash(settings, "secret");
        PreferenceHelper.setStringPreference(settings, PreferenceKeys.Password, earlier);
        // The first logon accepts the unsalted hash and rewrites it salted; the second logon
        // proves the rewritten value still matches.
        assertTrue(PasswordHelper.checkUserLogOn(settings, "secret"));
        assertNotEquals(earlier, PreferenceHelper.getStringPreference(settings, PreferenceKeys.Password));
        assertTrue(PasswordHelper.checkUserLogOn(settings, "secret"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void languageKeptUnlessConfirmedAndPhoneDefaultFollowsThePhone() {
        Locale systemLocale = Locale.getDefault();
        try {
            // Built without an intent, straight on the language list.
            Activity languageScreen = Robolectric.buildActivity(LanguageSelectionActivity.class).setup().get();
            ListView list = languageScreen.findViewById(android.R.id.list);
            list.performItemClick(list.getChildAt(1), 1, 1);
            ShadowLooper.idleMainLooper();
            // Cancel leaves SelectedLanguage absent. Reading it with the default "unset" tells an
            // absent value apart from an empty one.
            pressLatestDialogButton(AlertDialog.BUTTON_NEGATIVE);
            assertEquals("unset", PreferenceHelper.getStringPreference(languageScreen, PreferenceKeys.SelectedLanguage, "unset"));

            // Row 0 stores the empty string, and the next start then follows the phone, which the
            // fr qualifier makes French.
            chooseLanguage(languageScreen, 0);
            assertEquals("", PreferenceHelper.getStringPreference(languageScreen, PreferenceKeys.SelectedLanguage, "unset"));
            assertEquals("fr", languageAtNextStart(languageScreen.getApplication()).getLanguage());
        } finally {
            Locale.setDefault(systemLocale);
        }
    }
}
