/*
 * Checks backups that run without the main screen's button. Saving the schedule screen sets an
 * alarm whose broadcast reaches AlarmProcessor; AlarmProcessor starts AlarmProcessorService, which
 * writes the backup, deletes old files and posts a notification. runService runs that service
 * directly and takes the first posted notification as the sign that the run has finished, so a
 * test clears notifications before a second run. Other tests reschedule through a boot broadcast
 * under a fixed default time zone, and drive LocaleActivity and LocaleHost as an automation app
 * would, with choices set up beforehand through PreferenceHelper.
 */
package com.mirazo.SMSBackupRestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.mirazo.SMSBackupRestore.activities.LocaleActivity;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.activities.ScheduleSettingsActivity;
import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;
import com.mirazo.SMSBackupRestore.services.AlarmProcessorService;
import com.mirazo.SMSBackupRestore.stubs.LocaleHost;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Backups made without the main screen's Backup button: on a schedule, and from an automation app. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledBackupJobsTest {

    @Test
    public void scheduleSetsTheAlarmWhoseBroadcastBacksUpPrunesAndNotifies() throws Exception {
        Context context = TestSupport.context();
        File folder = TestSupport.prepareHost();
        PreferenceHelper.setBooleanPreference(context, "backup_text_messages", true);
        PreferenceHelper.setBooleanPreference(context, "backup_call_logs", true);
        TestSupport.insertSms("5550100", "see you at noon", 1500000000000L, 1);
        TestSupport.insertCall("5550111", 1500000100000L, 42, 2);
        // With 7 days kept, the 8-day-old file must be deleted and the 6-day-old one kept; the
        // filter in backups leaves both names out of its count.
        File oldBackup = oldFile(folder, "sms-old.xml", 8);
        File recentBackup = oldFile(folder, "calls-recent.xml", 6);

        // Schedule: on, at 3, every 2 days, keep 7 days.
        ScheduleSettingsActivity screen = Robolectric.buildActivity(ScheduleSettingsActivity.class).setup().get();
        ((CompoundButton) screen.findViewById(R.id.schedule_toggle)).performClick();
        ((Spinner) screen.findViewById(R.id.schedule_start_time_spinner)).setSelection(3);
        ((Spinner) screen.findViewById(R.id.schedule_repeat_spinner)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.schedule_repeat_type_spinner)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.schedule_backups_to_keep_spinner)).setSelection(5);
        // Saving finishes the screen and stores the keep setting, which spinner position 5 turns
        // into the string 7.
        screen.findViewById(R.id.schedule_save_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("7", PreferenceHelper.getStringPreference(context, "Keep Old Backups:"));

        // Expected first trigger: today at 03:00, or tomorrow if that has passed; the milliseconds
        // stay as they are now, so the comparison drops them by dividing both sides by 1000.
        GregorianCalendar expected = new GregorianCalendar();
        expected.set(Calendar.HOUR_OF_DAY, 3);
        if (new GregorianCalendar().after(expected)) {
            expected.add(Calendar.DATE, 1);
        }
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(expected.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
        // The alarm's PendingIntent must be a broadcast, so the run goes through AlarmProcessor
        // and not straight to the service.
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());

        // The alarm goes off: its broadcast reaches AlarmProcessor, which starts the service.
        alarm.operation.send();
        // Idling delivers the broadcast; the receiver only starts the service, which Robolectric
        // records rather than runs, so runService runs it.
        ShadowLooper.idleMainLooper();
        Intent serviceIntent = shadowOf((Application) context).getNextStartedService();
        assertEquals(AlarmProcessorService.class.getName(), serviceIntent.getComponent().getClassName());
        runService(serviceIntent);

        // One new sms- and one new calls- backup appear, and the SMS backup contains the inserted
        // message body.
        assertEquals(1, backups(folder, "sms-").length);
        assertEquals(1, backups(folder, "calls-").length);
        String messages = new String(Files.readAllBytes(backups(folder, "sms-")[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(messages, messages.contains("see you at noon"));
        assertFalse(oldBackup.exists());
        assertTrue(recentBackup.exists());
        assertFalse(PreferenceHelper.getBooleanPreference(context, "Scheduled Backup Started"));

        // The next alarm is two days after this run.
        GregorianCalendar next = new GregorianCalendar();
        // Rescheduling counts from the stored Last Schedule Date: two days is 172 800 000 ms, and
        // then the minute and second are zeroed.
        next.setTimeInMillis(PreferenceHelper.getLongPreference(context, "Last Schedule Date") + 2 * 24 * 3600 * 1000L);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        assertEquals(next.getTimeInMillis(), alarms.getNextScheduledAlarm().triggerAtTime);

        // The notification opens the main screen with the result.
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification's content intent is replayed into MainActivity, whose
        // result dialog must mention the deleted files.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, opened).setup();
        ShadowLooper.idleMainLooper();
        Dialog result = ShadowDialog.getLatestDialog();
        assertNotNull(result);
        String shown = TestSupport.texts(result.getWindow().getDecorView());
        assertTrue(shown, shown.contains(context.getString(R.string.files_deleted)));
    }

    @Test
    public void automationAppFiresTheBackupTypeChosenOnTheLocaleScreen() throws Exception {
        Context context = TestSupport.context();
        File folder = TestSupport.prepareHost();
        PreferenceHelper.setBooleanPreference(context, "backup_text_messages", true);
        TestSupport.insertSms("5550100", "see you at noon", 1500000000000L, 1);

        // The automation app opens the plug-in screen; the user picks archive mode.
        Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING");
        // The plug-in screen opens on the edit action; choosing archive mode and OK finishes it
        // with RESULT_OK and a result intent that keeps the choice.
        LocaleActivity screen = Robolectric.buildActivity(LocaleActivity.class, edit).setup().get();
        screen.findViewById(R.id.locale_activity_backup_type_archive_mode_radio).performClick();
        screen.findViewById(R.id.locale_activity_ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Later its condition is met and it fires the setting it kept.
        LocaleHost.fireSetting(context, shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
        runService(shadowOf((Application) context).getNextStartedService());

        // Archive mode writes a fixed sms.xml, and that file must contain the inserted message.
        String archive = new String(Files.readAllBytes(new File(folder, "sms.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(archive, archive.contains("see you at noon"));

        // Opening the setting again shows the choice kept in the bundle.
        edit.putExtras(shadowOf(screen).getResultIntent());
        // Reopening with the result extras merged into the edit intent must restore the archive
        // radio button from that bundle.
        screen = Robolectric.buildActivity(LocaleActivity.class, edit).setup().get();
        assertEquals(R.id.locale_activity_backup_type_archive_mode_radio,
                ((RadioGroup) screen.findViewById(R.id.locale_activity_backup_type_radiogroup)).getCheckedRadioButtonId());
    }

    @Test
    public void afterARebootTheNextAlarmFollowsTheRepeatTypeAndAZoneMove() throws Exception {
        Context context = TestSupport.context();
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so the finally block restores it to keep other tests
        // unaffected; UTC makes the expected calendars and the app's clock agree.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // Months count from zero, so this is 15 January 2030 at 10:17:42, stored as the last
            // run.
            GregorianCalendar lastRun = new GregorianCalendar(2030, 0, 15, 10, 17, 42);
            PreferenceHelper.setBooleanPreference(context, "Use Scheduled Backups", true);
            PreferenceHelper.setLongPreference(context, "Last Schedule Date", lastRun.getTimeInMillis());
            PreferenceHelper.setStringPreference(context, "last_scheduled_backup_timezone", "UTC");

            // Every 3 hours: on the hour. Every 15 minutes: the minute is kept, the seconds not.
            assertEquals(new GregorianCalendar(2030, 0, 15, 13, 0, 0).getTimeInMillis(),
                    nextAlarmAfterReboot(context, "3", AlarmProcessor.HOURLY_BACKUP));
            // Traced: 10:17:42 plus 3 hours is 13:17:42, which becomes 13:00:00; plus 15 minutes
            // is 10:32:42, which becomes 10:32:00.
            assertEquals(new GregorianCalendar(2030, 0, 15, 10, 32, 0).getTimeInMillis(),
                    nextAlarmAfterReboot(context, "15", AlarmProcessor.MINUTE_BACKUP));
            // The last run was at 12:17 on the clock in UTC+2; now in UTC the next is at 15:00 on the clock.
            PreferenceHelper.setStringPreference(context, "last_scheduled_backup_timezone", "GMT+02:00");
            // Traced: 10:17:42 UTC was 12:17 in GMT+02:00; 3 hours later is 15:17 on that clock,
            // rounded to 15:00, and that clock time is used as 15:00 in the current UTC zone.
            assertEquals(new GregorianCalendar(2030, 0, 15, 15, 0, 0).getTimeInMillis(),
                    nextAlarmAfterReboot(context, "3", AlarmProcessor.HOURLY_BACKUP));

            // Switching schedules off on the screen clears the alarm.
            ScheduleSettingsActivity screen = Robolectric.buildActivity(ScheduleSettingsActivity.class).setup().get();
            ((CompoundButton) screen.findViewById(R.id.schedule_toggle)).performClick();
            // Saving with the switch off must cancel the pending alarm, leaving none in the shadow
            // AlarmManager.
            screen.findViewById(R.id.schedule_save_button).performClick();
            assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void scheduledRunPrunesOnlyOldBackupFilesAndOnlyWhenItBackedSomethingUp() throws Exception {
        Context context = TestSupport.context();
        File folder = TestSupport.prepareHost();
        PreferenceHelper.setBooleanPreference(context, "backup_text_messages", true);
        // Keep 7 days; all three files are backdated 10 days, so only their names decide which are
        // deleted.
        PreferenceHelper.setStringPreference(context, "Keep Old Backups:", "7");
        File oldBackup = oldFile(folder, "sms-old.xml", 10);
        File oldKept = oldFile(folder, "_sms-kept.xml", 10);
        File oldNotes = oldFile(folder, "notes.txt", 10);
        // An explicit service intent carrying the archive backup type, so this test skips the
        // alarm and the receiver.
        Intent archiveRun = new Intent(context, AlarmProcessorService.class)
                .putExtra("com.mirazo.SMSBackupRestoreBase.backup_type", LocaleActivity.BackupTypeArchive);

        // An archive run with nothing new deletes nothing and says so.
        runService(archiveRun);
        // With no records on the phone the only notification says there is nothing new, and the
        // old backup stays because pruning follows only a run that wrote something.
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(context.getString(R.string.no_new_records_to_backup),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        assertTrue(oldBackup.exists());

        // Once a message has come in, the next run deletes old .xml backups but no "_" file or other file.
        TestSupport.insertSms("5550100", "see you at noon", 1500000000000L, 1);
        // runService waits for a non-empty notification list, so without this the first run's
        // notification would end the second wait at once.
        notifications.cancelAll();
        runService(archiveRun);
        assertFalse(oldBackup.exists());
        assertTrue(oldKept.exists() && oldNotes.exists() && new File(folder, "sms.xml").exists());
    }

    /**
     * Stores the repeat settings, sends BOOT_COMPLETED to this package so its receiver
     * reschedules, and idles the looper to deliver it before reading the next alarm's trigger
     * time.
     */
    private static long nextAlarmAfterReboot(Context context, String repeatEvery, int repeatType) {
        PreferenceHelper.setStringPreference(context, "Repeat Every", repeatEvery);
        PreferenceHelper.setIntPreference(context, "Repeat Type", repeatType);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime;
    }

    /**
     * Writes a minimal empty smses body and backdates the modified time; the long literal keeps
     * days times milliseconds out of int arithmetic, which would overflow past about 24 days.
     */
    private static File oldFile(File folder, String name, int daysOld) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), "<smses count=\"0\"/>".getBytes(StandardCharsets.UTF_8));
        file.setLastModified(System.currentTimeMillis() - daysOld * 24L * 3600 * 1000);
        return file;
    }

    /**
     * Lists new backup files only: the old and recent fixtures also end in .xml, so names
     * containing those words are excluded.
     */
    private static File[] backups(File folder, String prefix) {
        return folder.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".xml")
                && !name.contains("old") && !name.contains("recent"));
    }

    /**
     * Creates the service, delivers one start command, then blocks until any notification exists;
     * a notification left from an earlier run satisfies the wait at once.
     */
    static void runService(Intent serviceIntent) throws Exception {
        Robolectric.buildService(AlarmProcessorService.class, serviceIntent).create().startCommand(0, 1);
        Context context = TestSupport.context();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
