/*
 * Edits the scheduled-backup settings. onCreate selects each spinner item by matching the stored
 * text against its string array, while repeat type is restored by position. The toggle enables or
 * disables every other control. Save writes all values back, clears the last schedule date and
 * updates the alarm through AlarmProcessor before closing; Cancel closes without writing anything.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.analytics.SnowplowHelper;
import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

public class ScheduleSettingsActivity extends CustomActionBarActivity {
    private Spinner mBackupsToKeepSpinner;
    private CheckBox mNotificationCheckBox;
    private Spinner mRepeatSpinner;
    private Spinner mRepeatTypeSpinner;
    private CompoundButton mScheduleToggle;
    private Spinner mStartTimeSpinner;

    /**
     * Reloading the stored notification value means an unsaved change to that checkbox is lost
     * whenever the toggle flips.
     */
    private void ProcessScheduleCheckBoxCheckChanged(boolean isChecked) {
        mBackupsToKeepSpinner.setEnabled(isChecked);
        mStartTimeSpinner.setEnabled(isChecked);
        mRepeatSpinner.setEnabled(isChecked);
        mRepeatTypeSpinner.setEnabled(isChecked);
        mNotificationCheckBox.setEnabled(isChecked);
        mNotificationCheckBox.setChecked(PreferenceHelper.getBooleanPreference(this, "Disable Notifications"));
    }

    /**
     * Returns the first case-insensitive match, or 0 when nothing matches, so an unset or unknown
     * stored value selects the first item.
     */
    private int getArrayIndex(String[] array, String itemToFind) {
        int index = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i].equalsIgnoreCase(itemToFind)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Saves preferences and updates alarm immediately.
     */
    private void savePreferences() {
        PreferenceHelper
                .setBooleanPreference(this, "Use Scheduled Backups", mScheduleToggle.isChecked());
        // Saves the array text at the selected position, the same text getArrayIndex matches when
        // the screen next opens.
        PreferenceHelper.setStringPreference(this, "Time of Backup",
                getResources().getStringArray(R.array.schedule_hour)[mStartTimeSpinner.getSelectedItemPosition()]);
        PreferenceHelper.setStringPreference(this, "Repeat Every",
                (String) mRepeatSpinner.getSelectedItem());
        // Saved as a position and read back directly as a position in onCreate.
        PreferenceHelper.setIntPreference(this, "Repeat Type", mRepeatTypeSpinner.getSelectedItemPosition());
        PreferenceHelper.setStringPreference(this, "Keep Old Backups:",
                getResources().getStringArray(R.array.backups_to_keep)[mBackupsToKeepSpinner.getSelectedItemPosition()]);
        PreferenceHelper.setBooleanPreference(this, "Disable Notifications",
                mNotificationCheckBox.isChecked());
        // reset last schedule date before updating the alarm
        PreferenceHelper.setLongPreference(this, "Last Schedule Date", 0);
        updateAlarm();

        SnowplowHelper.setSendPreferenceEvent(true);
    }

    /**
     * Update alarm - immediately
     */
    private void updateAlarm() {
        new AlarmProcessor().updateAlarm(this);

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scheduler_preference);
        setTitle(R.string.schedule_settings);

        mStartTimeSpinner = (Spinner) findViewById(R.id.schedule_start_time_spinner);
        mStartTimeSpinner.setSelection(
                getArrayIndex(getResources().getStringArray(R.array.schedule_hour),
                        PreferenceHelper.getStringPreference(this, "Time of Backup")));

        mRepeatSpinner = (Spinner) findViewById(R.id.schedule_repeat_spinner);
        mRepeatSpinner.setSelection(getArrayIndex(getResources().getStringArray(R.array.schedule_interval),
                PreferenceHelper.getStringPreference(this, "Repeat Every")));

        mRepeatTypeSpinner = (Spinner) findViewById(R.id.schedule_repeat_type_spinner);
        mRepeatTypeSpinner.setSelection(PreferenceHelper.getIntPreference(this, "Repeat Type"));

        mBackupsToKeepSpinner = (Spinner) findViewById(R.id.schedule_backups_to_keep_spinner);
        mBackupsToKeepSpinner.setSelection(getArrayIndex(getResources().getStringArray(R.array.backups_to_keep),
                PreferenceHelper.getStringPreference(this, "Keep Old Backups:")));

        mNotificationCheckBox = (CheckBox) findViewById(R.id.schedule_disable_notification_checkbox);

        mScheduleToggle = (CompoundButton) findViewById(R.id.schedule_toggle);

        boolean isChecked = PreferenceHelper.getBooleanPreference(this, "Use Scheduled Backups");
        mScheduleToggle.setChecked(isChecked);
        // The listener is attached after setChecked, so the stored state is applied by the
        // explicit call at the end of onCreate.
        mScheduleToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ProcessScheduleCheckBoxCheckChanged(isChecked);
            }
        });

        findViewById(R.id.schedule_save_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saving comes before finish so the alarm is updated while this activity is still
                // available as the context.
                savePreferences();
                finish();
            }
        });

        findViewById(R.id.schedule_cancel_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        ProcessScheduleCheckBoxCheckChanged(isChecked);
    }
}
