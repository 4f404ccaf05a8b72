package com.mirazo.SMSBackupRestore.activities;

import android.content.Intent;

import com.mirazo.SMSBackupRestore.utilities.PasswordHelper;

/**
 * A screen behind the app password. While the user is not logged on it opens PasswordActivity,
 * and it closes unless the right password was entered there.
 */
public abstract class ProtectedActivity extends CustomActionBarActivity
{
   /**
    * Kept apart from the other request codes of the screens (1, 2, 3, 9, 10, 11 and 5000 for the
    * default SMS app). ProtectedListActivity uses it too.
    */
   static final int PASSWORD_REQUEST_CODE = 4000;

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == PASSWORD_REQUEST_CODE && resultCode != RESULT_OK)
      {
         finish();
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      if (!isFinishing() && !PasswordHelper.isUserLoggedOn(this))
      {
         startActivityForResult(new Intent(this, PasswordActivity.class), PASSWORD_REQUEST_CODE);
      }
   }
}
