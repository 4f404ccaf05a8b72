package com.mirazo.SMSBackupRestore.activities;

import android.app.Activity;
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
    * default SMS app).
    */
   static final int PASSWORD_REQUEST_CODE = 4000;

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      closeUnlessLoggedOn(this, requestCode, resultCode);
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      askForPasswordIfLoggedOff(this);
   }

   /**
    * The gate of both protected bases: while the user is not logged on, opens PasswordActivity.
    */
   static void askForPasswordIfLoggedOff(Activity activity)
   {
      if (!activity.isFinishing() && !PasswordHelper.isUserLoggedOn(activity))
      {
         activity.startActivityForResult(new Intent(activity, PasswordActivity.class), PASSWORD_REQUEST_CODE);
      }
   }

   /**
    * Closes the screen when PasswordActivity came back without the right password.
    */
   static void closeUnlessLoggedOn(Activity activity, int requestCode, int resultCode)
   {
      if (requestCode == PASSWORD_REQUEST_CODE && resultCode != RESULT_OK)
      {
         activity.finish();
      }
   }
}
