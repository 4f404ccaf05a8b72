/*
 * Shows the backup settings screen. The base activity inflates the container and adds the fragment
 * returned here, and this class sets the title. When the activity pauses, it sends one preference
 * analytics event, but only if the shared flag asks for it. It then clears the flag, so a later
 * pause sends nothing until something sets it again.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.analytics.SnowplowHelper;
import com.mirazo.SMSBackupRestore.analytics.SnowplowTrackEvent;
import com.mirazo.SMSBackupRestore.fragments.BackupPreferencesFragment;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

/**
 * This class represents the backup preferences activity, most of the work in this class is done by
 * the {@link BackupPreferencesFragment}
 *
 */
public class BackupPreferencesActivity extends ActionBarPreferenceActivity {

   @Override
   protected PreferenceFragment getPreferenceFragment() {
      // A fresh fragment is built on each call. The base class calls this only on a first create,
      // because a restored activity gets its existing fragment back.
      return new BackupPreferencesFragment();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setTitle(R.string.backup_settings);
   }

   @Override
   protected void onPause() {
      super.onPause();
      if (SnowplowHelper.sendPreferenceEvent()) {
         SnowplowTrackEvent.trackFeatureEvent(this, SnowplowHelper.getPreferencesEventData(this));
         LogHelper.logInfo("Snowplow Preferences event sent: Backup Settings");
         // Clearing the flag after sending keeps repeated pauses from reporting the same
         // preference changes twice.
         SnowplowHelper.setSendPreferenceEvent(false);
      }
   }
}
