/*
 * Backs the backup preferences screen. It loads the preference XML, corrects archive file names as
 * they are entered, and wires up network backup options that depend on a separately installed
 * add-on package. Turning on the email, Dropbox or Drive checkbox goes through allowCheckChange.
 * That method compares the add-on's installed version with the connector's minimum, then either
 * opens the connector's setup screen in the add-on or offers to open the add-on's store page. The
 * public static helpers need only a Context, not this fragment. While resumed, the fragment
 * listens for shared preference changes and flags each one through SnowplowHelper.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.ConversationListActivity;
import com.mirazo.SMSBackupRestore.analytics.SnowplowHelper;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

public class BackupPreferencesFragment extends android.preference.PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Activity class names inside the add-on; createAddOnActivityIntent appends each to the add-on
     * package name to form the component.
     */
    public static final String EmailSetupActivityName = "EmailSetupActivity";
    /**
     * Package of the add-on, used as the component package, as the prefix of each activity class
     * name, and as the package isAddOnInstalled looks up.
     */
    private final static String AddOnPackageName = "com.mirazo.SMSBackupRestoreNetworkAddon";
    // Recognized Network connectors
    public static final int EmailLegacyConnector = 1;
    public static final int DriveLegacyConnector = 2;
    public static final int DropboxLegacyConnector = 3;
    public static final String DriveSetupActivityName = "DriveSetupActivity";
    public static final String DropboxSetupActivityName = "DropboxSetupActivity";
    // Minimum add-on versions that support each connector
    private static final int mMinimumVersionForDrive = 300;
    private static final int mMinimumVersionForDropBox = 200;

    /**
     * Maps a connector constant to its minimum add-on version, not-found message, setup intent and
     * display name, then applies the private overload. Email requires only version 1, so any
     * installed add-on with a version code of at least 1 qualifies. An unrecognised connector
     * returns false, which rejects the checkbox change. The setup intent is built on every call,
     * even when the box is being unchecked.
     */
    public static boolean allowCheckChange(final Context context, final boolean isChecked, final int connector) {
        switch (connector) {
            case EmailLegacyConnector:
                return allowCheckChange(context, isChecked, 1,
                        R.string.email_backup_cannot_be_enabled, createAddOnActivityIntent(context, EmailSetupActivityName),
                        R.string.send_backup_email_settings);

            case DriveLegacyConnector:
                return allowCheckChange(context, isChecked, mMinimumVersionForDrive,
                        R.string.drive_backup_cannot_be_enabled, createAddOnActivityIntent(context, DriveSetupActivityName),
                        R.string.send_backup_drive_settings);

            case DropboxLegacyConnector:
                return allowCheckChange(context, isChecked, mMinimumVersionForDropBox,
                        R.string.dropbox_backup_cannot_be_enabled, createAddOnActivityIntent(context, DropboxSetupActivityName),
                        R.string.send_backup_dropbox_settings);

            default:
                return false;
        }
    }

    public static Intent createAddOnActivityIntent(final Context context, final String activityName) {

        // The class name is the add-on package plus the activity name, e.g.
        // com.mirazo.SMSBackupRestoreNetworkAddon.EmailSetupActivity.
        final Intent intent = new Intent().setComponent(new ComponentName(AddOnPackageName, AddOnPackageName + "." + activityName));

        // The add-on receives two booleans: the app's logging flag under DebugEnabled, and whether
        // the dark theme preference is on under Theme.
        intent.putExtra("DebugEnabled", LogHelper.getLoggingEnabled());
        intent.putExtra("Theme", PreferenceHelper.getBooleanPreference(context, "use_dark_theme"));

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The findPreference results below are cast and used directly, so each key used here must
        // exist in backup_preferences with the matching preference type.
        addPreferencesFromResource(R.xml.backup_preferences);

        // The saved filenames might have been invalid
        // Display the validated filename instead of the entered one
        EditTextPreference archiveFileNamePref = (EditTextPreference) findPreference("Archive Filename");
        archiveFileNamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                ((EditTextPreference) preference).setText(BackupFileHelper.Instance().fixFileName(newValue.toString(),
                        getString(R.string.messages_archive_default_filename)));
                // Returning false stops the framework from saving the raw entry; setText above has
                // already saved the corrected name, with the default name string passed to
                // fixFileName.
                return false;
            }
        });

        EditTextPreference callsArchiveFileNamePref = (EditTextPreference) findPreference("calls_archive_filename");
        callsArchiveFileNamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                ((EditTextPreference) preference).setText(BackupFileHelper.Instance().fixFileName(newValue.toString(),
                        getString(R.string.calls_archive_default_filename)));
                return false;
            }
        });

        /* Following code handles Advanced Network Backup setup screen */
        final Preference emailSettings = findPreference("send_backup_email_settings");
        // The intent is attached so the click handler can read it back; the handler returns true
        // to mark the click handled, so Preference does not also launch the intent on its own.
        emailSettings.setIntent(createAddOnActivityIntent(getActivity(), EmailSetupActivityName));
        emailSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                try {
                    startActivity(preference.getIntent());

                } catch (final ActivityNotFoundException ex) {
                    // When no activity matches the add-on component, the same not-found dialog
                    // used for the checkbox is shown.
                    showAddOnNotFoundDialog(getActivity(), R.string.email_backup_cannot_be_enabled);
                }
                return true;
            }
        });

        final CheckBoxPreference sendBackupToEmailCheckBox = (CheckBoxPreference) findPreference("send_backup_email");
        sendBackupToEmailCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the checkbox's proposed state; the returned boolean decides whether
                // the framework saves it.
                final boolean isChecked = (Boolean) newValue;

                return allowCheckChange(getActivity(), isChecked, EmailLegacyConnector);
            }
        });

        final Preference dropboxSettings = findPreference("send_backup_dropbox_settings");
        dropboxSettings.setIntent(createAddOnActivityIntent(getActivity(), DropboxSetupActivityName));
        dropboxSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                try {
                    startActivity(preference.getIntent());

                } catch (final ActivityNotFoundException ex) {
                    showAddOnNotFoundDialog(getActivity(), R.string.dropbox_backup_cannot_be_enabled);
                }
                return true;
            }
        });

        final CheckBoxPreference sendBackupToDropboxCheckBox = (CheckBoxPreference) findPreference("send_backup_dropbox");
        sendBackupToDropboxCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final boolean isChecked = (Boolean) newValue;

                return allowCheckChange(getActivity(), isChecked, DropboxLegacyConnector);
            }
        });

        final Preference driveSettings = findPreference("send_backup_drive_settings");
        driveSettings.setIntent(createAddOnActivityIntent(getActivity(), DriveSetupActivityName));
        driveSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                try {
                    startActivity(preference.getIntent());

                } catch (final ActivityNotFoundException ex) {
                    showAddOnNotFoundDialog(getActivity(), R.string.drive_backup_cannot_be_enabled);
                }
                return true;
            }
        });

        final CheckBoxPreference sendBackupToDriveCheckBox = (CheckBoxPreference) findPreference("send_backup_drive");
        sendBackupToDriveCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final boolean isChecked = (Boolean) newValue;

                return allowCheckChange(getActivity(), isChecked, DriveLegacyConnector);
            }
        });

        // If add-on is not installed, then uncheck checkboxes
        if (!isAddOnInstalled(getActivity(), 1)) {
            // Version 1 is the lowest minimum, so all three boxes are unchecked unless some
            // version of the add-on with a version code of at least 1 is installed; setChecked
            // also persists the false value.
            sendBackupToEmailCheckBox.setChecked(false);
            sendBackupToDropboxCheckBox.setChecked(false);
            sendBackupToDriveCheckBox.setChecked(false);
        }
        /* End Advanced Network Backup setup screen */

        final String make = Build.MANUFACTURER;
        // The match is case-sensitive, so only a manufacturer string containing lower-case samsung
        // keeps the filter option enabled; an empty manufacturer also disables it.
        if (TextUtils.isEmpty(make) || !make.contains("samsung")) {
            findPreference("disable_samsung_filter").setEnabled(false);
        }

        final Preference selectedConversationsPreference = findPreference("select_conversations");
        // This explicit intent is read back by the checkbox listener below.
        selectedConversationsPreference.setIntent(new Intent(getActivity(), ConversationListActivity.class));

        final CheckBoxPreference selectedConversationsOnlyCheckBox = (CheckBoxPreference)
                findPreference("Selected Conversations Only");
        selectedConversationsOnlyCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                
                final boolean isChecked = (Boolean) newValue;
                // Checking the box also opens the conversation picker, while unchecking just
                // saves. Returning true saves the new state in both cases, right away, before the
                // picker has returned.
                if (isChecked) {
                    startActivity(selectedConversationsPreference.getIntent());
                }
                return true;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so the listener is registered only between resume and pause.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Changes written in onCreate happen before onResume registers this listener, so they do
        // not set the flag; every later change sets it, whatever the key or value.
        SnowplowHelper.setSendPreferenceEvent(true);
    }

    public static void showAddOnNotFoundDialog(final Context context, final int errorStringId) {
        // The Yes button opens the add-on's store page with ACTION_VIEW; the No button has no
        // listener.
        AlertDialogHelper.DisplayMessage(context, context.getString(errorStringId), R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Uri url = Uri.parse("https://market.android.com/details?id=com.mirazo.SMSBackupRestoreNetworkAddon");
                        context.startActivity(new Intent(Intent.ACTION_VIEW, url));
                    }
                }, R.string.button_no, null);
    }

    /**
     * Unchecking is always allowed. Checking is allowed only when the add-on meets minimumVersion;
     * then a message says the connector's settings screen will open, and its button starts
     * startActivityIntent. Otherwise the not-found dialog appears and false keeps the box
     * unchecked. Example: with the add-on at version 250, Drive is refused because 250 < 300,
     * while Dropbox is allowed because 250 >= 200.
     */
    private static boolean allowCheckChange(final Context context, final boolean isChecked, int minimumVersion,
                                            int errorStringId, final Intent startActivityIntent, final int connectorNameId) {

        if (isChecked) {
            final Boolean isAddOnInstalled = isAddOnInstalled(context, minimumVersion);
            if (isAddOnInstalled) {
                AlertDialogHelper.DisplayMessage(context, //
                        String.format(context.getString(R.string.connector_settings_screen_will_open), context.getString(connectorNameId)), //
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                try {
                                    context.startActivity(startActivityIntent);
                                } catch (final ActivityNotFoundException ex) {
                                    // A failed launch is only logged; the checkbox change was
                                    // already allowed when the dialog was shown.
                                    LogHelper.logError("Could not start " + context.getString(connectorNameId) + " settings screen", ex);
                                }
                            }
                        });
            } else {
                showAddOnNotFoundDialog(context, errorStringId);
            }

            return isAddOnInstalled;
        }
        return true;
    }

    private static boolean isAddOnInstalled(final Context context, final int minimumAddOnVersion) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            // GET_ACTIVITIES only adds activity details to the result, and only versionCode is
            // read. A missing package throws NameNotFoundException, which falls through to false.
            final PackageInfo packageInfo = packageManager.getPackageInfo(AddOnPackageName, PackageManager.GET_ACTIVITIES);

            // A version equal to the minimum passes.
            return packageInfo != null && packageInfo.versionCode >= minimumAddOnVersion;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }
}
