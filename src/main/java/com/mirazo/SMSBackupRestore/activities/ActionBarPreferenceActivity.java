package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.mirazo.SMSBackupRestore.R;

public abstract class ActionBarPreferenceActivity extends CustomActionBarActivity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Set up the content view.
      setContentView(R.layout.preference_activity);

      // The fragment is only added when the layout provides the container; otherwise no preference
      // fragment is shown.
      if (findViewById(R.id.preference_activity_fragment_container) != null) {

         // Check if we're being restored from a previous state and if so we don't need to do anything
         // and fragment will automatically be re-attached.
         if (savedInstanceState == null) {
            // Create the preference fragment and add it to the activity
            // using a fragment transaction.
            PreferenceFragment firstFragment = getPreferenceFragment();
            // The launching intent's extras become the fragment's arguments.
            firstFragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction()
                  .add(R.id.preference_activity_fragment_container, firstFragment).commit();
         }
      }
   }

   /**
    * Called only on a fresh start, never on recreation, and it must return a new instance.
    */
   protected abstract PreferenceFragment getPreferenceFragment();
}
