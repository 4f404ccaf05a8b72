/*
 * Sets up the main settings entries. Three entries open other settings screens through Intents.
 * The backup folder entry opens a folder dialog and refreshes its summary when that dialog calls
 * back. The password entry stores a salted hash instead of the typed text. The host activity must
 * be a BackupRestorePreferencesActivity, because the folder click and the theme change both cast
 * to it. The change listener only hears changes made while the fragment is resumed.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;

import com.mirazo.SMSBackupRestore.IStringCallBack;
import com.mirazo.SMSBackupRestore.PreferenceKeys;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.BackupPreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.BackupRestorePreferencesActivity;
import com.mirazo.SMSBackupRestore.activities.LanguageSelectionActivity;
import com.mirazo.SMSBackupRestore.activities.ScheduleSettingsActivity;
import com.mirazo.SMSBackupRestore.analytics.SnowplowHelper;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.PasswordHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

/**
 * Main settings screen. It opens the other settings screens and, while it is resumed, flags any
 * shared preference change for analytics.
 */
public class BackupRestorePreferencesFragment extends android.preference.PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before any findPreference call, because until the XML is added each lookup
        // finds nothing.
        addPreferencesFromResource(R.xml.preferences);

        findPreference(PreferenceKeys.BackupPreferences).setIntent(new Intent(getActivity(), BackupPreferencesActivity.class));
        findPreference(PreferenceKeys.SchedulePreferences).setIntent(new Intent(getActivity(), ScheduleSettingsActivity.class));
        final Preference languagePreference = findPreference(PreferenceKeys.LanguagePreferences);
        languagePreference.setIntent(new Intent(getActivity(), LanguageSelectionActivity.class));
        languagePreference.setSummary(PreferenceHelper.getStringPreference(getActivity(), PreferenceKeys.SelectedLanguageName));

        final Preference backupFolderPreference = findPreference(PreferenceKeys.BackupFolder);
        // The summary is read once here, so it can only change later through the dialog callback
        // below.
        backupFolderPreference.setSummary(BackupFileHelper.Instance().getBackupFolder(getActivity()));
        backupFolderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                final BackupRestorePreferencesActivity activity = (BackupRestorePreferencesActivity) getActivity();
                BackupFileHelper.Instance().showBackupFolderDialog(activity, activity.createSelectFileActivityIntent(), new IStringCallBack() {
                    @Override
                    public void invoke(String param) {
                        // The folder is read back from BackupFileHelper rather than taken from
                        // param, so the summary shows whatever folder was actually stored.
                        backupFolderPreference.setSummary(BackupFileHelper.Instance().getBackupFolder(activity));
                    }
                });
                return true;
            }
        });

        // Only the hash with its own random salt is stored: PasswordHelper compares the hash of
        // what is typed, with that salt, with it.
        // The dialog opens with that hash in its field, so handed back unchanged it stays as it is.
        findPreference(PreferenceKeys.Password).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // Newly typed text differs from the stored hash, so only that text is hashed.
                    // Passing a null salt leaves the choice of salt to getSaltedHash.
                    if (!newValue.equals(((EditTextPreference) preference).getText())) {
                        ((EditTextPreference) preference).setText(PasswordHelper.getSaltedHash(getActivity(), newValue.toString(), null));
                    }
                } catch (CustomException e) {
                    // getSaltedHash has already shown the error.
                }
                // Returning false stops the preference from saving newValue itself. The only value
                // that can be stored is the hash written by setText above, and after a
                // CustomException the old value stays.
                return false;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the register call in onResume. Without it the listener would keep
        // firing, and keep casting getActivity(), after the screen has left the front.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        SnowplowHelper.setSendPreferenceEvent(true);
        // A theme change must reach the host activity, which applies the new theme by refreshing
        // itself.
        if (PreferenceKeys.UseDarkTheme.equals(key)) {
            ((BackupRestorePreferencesActivity) getActivity()).refreshTheme();
        }
    }
}
