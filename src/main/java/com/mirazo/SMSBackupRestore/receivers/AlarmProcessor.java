/*
 * Handles four broadcasts: boot, its own scheduled-backup alarm, a plugin host's fire-setting
 * action and time zone changes. Each one starts a backup, reschedules the alarm, or does both.
 * updateAlarm cancels the pending alarm and, when scheduled backups are enabled, registers one
 * wakeup alarm computed from stored preferences. Because nothing repeats automatically, each
 * scheduled fire must call updateAlarm again to keep the chain alive. Scheduled and plugin runs
 * store the fire time and time zone ID, and the next updateAlarm uses them as its base.
 */
package com.mirazo.SMSBackupRestore.receivers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mirazo.SMSBackupRestore.activities.LocaleActivity;
import com.mirazo.SMSBackupRestore.services.AlarmProcessorService;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;
import com.mirazo.SMSBackupRestore.utilities.WakeLocker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class AlarmProcessor extends BroadcastReceiver {
    /**
     * The action put on the alarm's own intent in updateAlarm; matching it in onReceive sends an
     * alarm fire down the scheduled-backup path.
     */
    private static final String mAlarmActionName = "com.mirazo.BackupRestore.Backup";
    private static final String mLocaleFireActionName = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";

    /**
     * Values stored in the "Repeat Type" preference; updateAlarm maps each one to an interval
     * unit, and any other stored value leaves the interval at 0.
     */
    public static final int HOURLY_BACKUP = 0;
    public static final int DAILY_BACKUP = 1;
    public static final int MINUTE_BACKUP = 2;
    public static final String MINUTES_BACKUP_STR = "minutes";
    public static final String HOURLY_BACKUP_STR = "hours";
    public static final String DAILY_BACKUP_STR = "days";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            LogHelper.logDebug("AlarmProcessor.onReceive called with null intent.");
            return;
        } else {
            LogHelper.logDebug("AlarmProcessor.onReceive called with intentAction: " + intent.getAction());
        }

        try {
            String action = intent.getAction();
            // The action is first reduced to a mode number; an unrecognised action leaves mode at
            // -1, so no case of the second switch runs.
            int mode = -1;
            // A null action makes this string switch throw NullPointerException, which the catch
            // at the end of the method logs.
            switch (action) {
                case Intent.ACTION_BOOT_COMPLETED:
                    mode = 0;
                    break;
                case mAlarmActionName:
                    mode = 1;
                    break;
                case mLocaleFireActionName:
                    mode = 2;
                    break;
                case Intent.ACTION_TIMEZONE_CHANGED:
                    mode = 3;
                    break;
            }
            switch (mode) {
                case 0:
                    // starting the service for the first time:
                    updateAlarm(context);
                    // Alarms registered with AlarmManager are cleared by a reboot, so the boot
                    // path rebuilds the schedule before running the boot hook.
                    performActionsOnBoot(context);
                    break;
                case 1:
                    // The lock taken here is released in the finally block of
                    // AlarmProcessorService.processBackup, which keeps the device awake across the
                    // hand-off to the service.
                    WakeLocker.acquireLock(context);

                    // starting a scheduled backup
                    startAlarmProcessorService(context, LocaleActivity.BackupTypeAppSetting);
                    // This must be stored before updateAlarm runs, because updateAlarm adds the
                    // interval to this value; the next alarm is therefore measured from this fire.
                    PreferenceHelper.setLongPreference(context, "Last Schedule Date", System.currentTimeMillis());
                    PreferenceHelper.setStringPreference(context, "last_scheduled_backup_timezone", TimeZone.getDefault().getID());

                    // setting up the next alarm:
                    updateAlarm(context);
                    break;
                case 2:
                    // 1 selects new file names and 2 selects archive file names. Any other value
                    // falls back to the "Use Archive Mode" preference in the service. This path
                    // does not reschedule the alarm.
                    // The host sends the bundle LocaleActivity returned as its EXTRA_BUNDLE.
                    Bundle localeBundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
                    int backupType = localeBundle == null ? LocaleActivity.BackupTypeAppSetting : localeBundle.getInt("com.mirazo.SMSBackupRestoreBase.backup_type", LocaleActivity.BackupTypeAppSetting);
                    LogHelper.logDebug("Received Locale BackupType Extra: " + backupType);
                    startAlarmProcessorService(context, backupType);
                    PreferenceHelper.setLongPreference(context, "Last Schedule Date", System.currentTimeMillis());
                    PreferenceHelper.setStringPreference(context, "last_scheduled_backup_timezone", TimeZone.getDefault().getID());
                    break;
                case 3:
                    // Rescheduling here lets updateAlarm compare the stored time zone ID with the
                    // new default and shift the next alarm.
                    LogHelper.logInfo("Time Zone Changed, Updating the Backup Alarms");
                    updateAlarm(context);
                    break;
            }
        } catch (NullPointerException npe) {
            LogHelper.logError("AlarmProcessor.onReceive called with null intent.", npe);
        }
    }

    /**
     * Always cancels the current alarm first, so calling this with scheduled backups disabled
     * simply removes any pending alarm.
     */
    public void updateAlarm(Context context) {
        Intent newIntent = createAlarmProcessorIntent(context);
        newIntent.setAction(AlarmProcessor.mAlarmActionName);
        // The same component, action and request code 0 make this PendingIntent match the one from
        // earlier calls, which is what lets cancel find the old alarm.
        PendingIntent processorIntent = PendingIntent.getBroadcast(context, 0, newIntent, 0);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(processorIntent);

        boolean useBackup = PreferenceHelper.getBooleanPreference(context, "Use Scheduled Backups");

        if (useBackup) {
            // scheduled backups are enabled, schedule the next one:
            long numberToAdd = 0;

            // Parsed as a count of the chosen unit; an empty value counts as 1.
            String time = PreferenceHelper.getStringPreference(context, "Repeat Every");
            if (time.length() == 0) {
                time = "1";
            }
            int timeval = Integer.parseInt(time);

            long lastScheduledDate = PreferenceHelper.getLongPreference(context, "Last Schedule Date");
            String lastScheduledBackupTimezoneId = PreferenceHelper.getStringPreference(context, "last_scheduled_backup_timezone", TimeZone.getDefault().getID());
            int repeatType = PreferenceHelper.getIntPreference(context, "Repeat Type");
            switch (repeatType) {
                case DAILY_BACKUP:
                    // The 1000L literal keeps the arithmetic in long, so large counts don't
                    // overflow int. For example, daily with "2" gives 172,800,000 ms.
                    numberToAdd = 1000L * 60 * 60 * 24 * timeval;
                    break;
                case HOURLY_BACKUP:
                    numberToAdd = 1000L * 60 * 60 * timeval;
                    break;
                case MINUTE_BACKUP:
                    numberToAdd = 1000L * 60 * timeval;
                    break;
            }

            GregorianCalendar newCal = new GregorianCalendar();
            // Zero means no backup time has been stored yet. Example: with "Time of Backup" "3" at
            // 14:20, 03:20 today is before now, so a day is added; minute and second are then
            // cleared, giving 03:00:00 tomorrow.
            if (lastScheduledDate == 0) {
                String backupTime = PreferenceHelper.getStringPreference(context, "Time of Backup");
                if (backupTime.length() == 0) {
                    backupTime = "0";
                }
                int backupTimeHour = Integer.parseInt(backupTime);
                newCal.set(Calendar.HOUR_OF_DAY, backupTimeHour);
                GregorianCalendar currentDate = new GregorianCalendar();
                if (currentDate.after(newCal)) {
                    newCal.add(Calendar.DATE, 1);
                }
                newCal.set(Calendar.MINUTE, 0);
            } else {
                long adjustInterval = 0;
                if (!lastScheduledBackupTimezoneId.equals(TimeZone.getDefault().getID())) {
                    // Raw offsets exclude daylight saving. Example: last zone UTC+1 (3,600,000)
                    // and current zone UTC-5 (-18,000,000) give +21,600,000 ms. A 03:00 run then
                    // lands again at 03:00 local clock time after the zone change.
                    adjustInterval = TimeZone.getTimeZone(lastScheduledBackupTimezoneId).getRawOffset() - TimeZone.getDefault().getRawOffset();
                }
                long nextAlarm = lastScheduledDate + numberToAdd + adjustInterval;
                newCal.setTimeInMillis(nextAlarm);
            }
            // Hourly and daily alarms snap to the top of the hour, minute alarms keep their
            // minute, and seconds are cleared for all types.
            if (repeatType != MINUTE_BACKUP) {
                newCal.set(Calendar.MINUTE, 0);
            }
            newCal.set(Calendar.SECOND, 0);

            setAlarm(processorIntent, alarmMgr, newCal);
        }
    }

    /**
     * Protected factories, so subclasses can point the alarm and the service start at other
     * component classes.
     */
    protected Intent createAlarmProcessorIntent(Context context) {
        return new Intent(context, AlarmProcessor.class);
    }

    protected Intent createAlarmProcessorServiceIntent(Context context) {
        return new Intent(context, AlarmProcessorService.class);
    }

    /**
     * Boot hook, run after the alarm is rebuilt; it clears the "restart_required" flag.
     */
    protected void performActionsOnBoot(Context context) {
        PreferenceHelper.setBooleanPreference(context, "restart_required", false);
    }

    @SuppressLint("NewApi")
    private void setAlarm(PendingIntent processorIntent, AlarmManager alarmMgr, GregorianCalendar newCal) {
        LogHelper.logDebug("Setting next backup for " + SimpleDateFormat.getDateTimeInstance().format(newCal.getTimeInMillis()));
        // From KitKat the system may defer alarms set with set(), so setExact is used to fire at
        // the computed time.
        if (SdkHelper.hasKitKat()) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, newCal.getTimeInMillis(), processorIntent);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, newCal.getTimeInMillis(), processorIntent);
        }
    }

    /**
     * onStart in the service reads this extra and falls back to BackupTypeAppSetting when it is
     * absent.
     */
    private void startAlarmProcessorService(Context context, int backupType) {
        Intent intentToSend = createAlarmProcessorServiceIntent(context);
        intentToSend.putExtra("com.mirazo.SMSBackupRestoreBase.backup_type", backupType);
        context.startService(intentToSend);
    }
}
