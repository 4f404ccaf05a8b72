/*
 * Hosts the main preferences screen inside the base activity's fragment container. It records a
 * screen view on each start. Activity results, such as a picked file, go to the backup file helper
 * together with the intent that reopens the file picker. On pause it sends the preference
 * analytics event once when the shared flag asks for it. refreshTheme rebuilds the activity so
 * that a changed theme setting takes effect.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.mirazo.SMSBackupRestore.PreferenceKeys;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.analytics.SnowplowHelper;
import com.mirazo.SMSBackupRestore.analytics.SnowplowTrackEvent;
import com.mirazo.SMSBackupRestore.fragments.BackupRestorePreferencesFragment;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

/**
 * This class represents the other preferences activity, most of the work in this class is done by
 * the {@link BackupRestorePreferencesFragment}
 *
 */
public class BackupRestorePreferencesActivity extends ActionBarPreferenceActivity {

	  @Override
	protected PreferenceFragment getPreferenceFragment() {
		return new BackupRestorePreferencesFragment();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.preferences);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	    
	    // This runs on every start, so returning from another screen counts as a new view.
	    SnowplowTrackEvent.trackScreenViewEvent(this, "Preferences", "preferences");
	}

   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Every result, whatever its request code, goes to the backup file helper without calling
      // the superclass handler. The helper also gets an intent to restart file selection if it
      // needs one.
      BackupFileHelper.Instance().processActivityResult(this, requestCode, resultCode, data, createSelectFileActivityIntent());
   }

   @Override
   protected void onPause() {
      super.onPause();
      if (SnowplowHelper.sendPreferenceEvent()) {
         SnowplowTrackEvent.trackFeatureEvent(this, SnowplowHelper.getPreferencesEventData(this));
         LogHelper.logInfo("Snowplow Preferences event sent: Main preferences");
         SnowplowHelper.setSendPreferenceEvent(false);
      }
   }

   /**
    * The intent targets this app's own file selection activity, and any caller can use it to open
    * the picker.
    */
   public Intent createSelectFileActivityIntent() {
      return new Intent(this, SelectFileActivity.class);
   }

   public void refreshTheme() {
      // The log line records the dark theme value at the moment of the refresh, which helps to
      // check what the recreated screen will show.
      LogHelper.logDebug("refreshThemeCalled UseDarkTheme:" + (PreferenceHelper.getBooleanPreference(this, PreferenceKeys.UseDarkTheme)));
      recreateActivity();
   }

}
