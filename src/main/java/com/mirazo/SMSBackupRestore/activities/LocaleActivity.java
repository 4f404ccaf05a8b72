package com.mirazo.SMSBackupRestore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.mirazo.SMSBackupRestore.R;

/**
 * Lets the caller pick a backup type. The choice goes back in the result intent's plug-in bundle,
 * which the host hands to AlarmProcessor with FIRE_SETTING, together with a short summary text.
 */
public class LocaleActivity extends CustomActionBarActivity {
    /**
     * The same key is used to read the initial choice and to return the result. Its values are the
     * three constants below.
     */
    public static final String BackupTypeExtraName = "com.mirazo.SMSBackupRestoreBase.backup_type";
    public static final int BackupTypeAppSetting = 0;
    public static final int BackupTypeNew = 1;
    public static final int BackupTypeArchive = 2;
    /**
     * Key for the short summary text of the chosen option, returned with the result.
     */
    private static final String mLocaleBlurbExtraName = "com.twofortyfouram.locale.intent.extra.BLURB";
    /**
     * Key for the bundle the host keeps and sends back with FIRE_SETTING.
     */
    private static final String mLocaleBundleExtraName = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    private RadioGroup mRadioGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locale_activity);

        mRadioGroup = (RadioGroup) findViewById(R.id.locale_activity_backup_type_radiogroup);

        Intent thisIntent = this.getIntent();
        // The host hands back the bundle that the screen returned. A missing bundle or extra gives
        // 0. It and any value other than 1 or 2 select the app-settings option.
        Bundle savedBundle = thisIntent.getBundleExtra(mLocaleBundleExtraName);
        int backupType = savedBundle == null ? 0 : savedBundle.getInt(BackupTypeExtraName, 0);
        switch (backupType) {
            case BackupTypeNew:
                mRadioGroup.check(R.id.locale_activity_backup_type_new_backup_radio);
                break;

            case BackupTypeArchive:
                mRadioGroup.check(R.id.locale_activity_backup_type_archive_mode_radio);
                break;

            default:
                mRadioGroup.check(R.id.locale_activity_backup_type_app_settings_radio);
                break;
        }

        Button okButton = (Button) findViewById(R.id.locale_activity_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent resultIntent = new Intent();

                String blurb;
                int radioId = mRadioGroup.getCheckedRadioButtonId();
                int backupType;
                if (radioId == R.id.locale_activity_backup_type_new_backup_radio) {
                    blurb = LocaleActivity.this.getString(R.string.create_new_backup);
                    backupType = BackupTypeNew;
                }
                else if (radioId == R.id.locale_activity_backup_type_archive_mode_radio) {
                    blurb = LocaleActivity.this.getString(R.string.create_archive_mode_backup);
                    backupType = BackupTypeArchive;
                }
                else {
                    // Also taken when no radio button is checked.
                    blurb = LocaleActivity.this.getString(R.string.create_backup_as_per_app_settings);
                    backupType = BackupTypeAppSetting;
                }
                Bundle resultBundle = new Bundle();
                resultBundle.putInt(BackupTypeExtraName, backupType);
                resultIntent.putExtra(mLocaleBundleExtraName, resultBundle);
                resultIntent.putExtra(mLocaleBlurbExtraName, blurb);
                // The result carries both extras, then the screen closes and returns to the
                // caller.
                setResult(RESULT_OK, resultIntent);
                LocaleActivity.this.finish();
            }
        });
    }
}
