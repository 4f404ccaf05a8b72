/*
 * Base activity that sets the light or dark theme from the "use_dark_theme" preference before the
 * activity is built. It remembers the theme id, opens the options menu on key up for LG-branded
 * devices and offers a way to recreate the activity. Other objects can register listeners that
 * onDestroy calls, and stillExists reports whether destruction has begun.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;

import java.util.ArrayList;

public abstract class CustomActionBarActivity extends AppCompatActivity
{
   public interface ActivityDestroyedListener
   {
      void performActionsOnParentActivityDestroyed();
   }

   /**
    * Cleared in onDestroy before listeners run. A listener checking stillExists therefore already
    * sees false.
    */
   private boolean mStillExists = true;
   private int mThemeId;

   /**
    * Listeners are kept until removed. Each one is called once, in registration order, when this
    * activity is destroyed.
    */
   private ArrayList<ActivityDestroyedListener> mActivityDestroyedListeners = new ArrayList<ActivityDestroyedListener>();

   public void addActivityDestroyedListener(ActivityDestroyedListener listener)
   {
      mActivityDestroyedListeners.add(listener);
   }

   @Override
   public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
   {
      // LG devices: swallow the menu key here and open the menu on key up
      boolean result = true;
      if (!(keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(android.os.Build.BRAND)))
      {
         result = super.onKeyDown(keyCode, event);
      }

      return result;
   }

   @Override
   public boolean onKeyUp(int keyCode, android.view.KeyEvent event)
   {
      boolean result = false;
      // Pairs with onKeyDown, which swallowed the matching key-down for these devices.
      if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(android.os.Build.BRAND))
      {
         openOptionsMenu();
         result = true;
      }
      else
      {
         result = super.onKeyUp(keyCode, event);
      }

      return result;
   }

   @SuppressLint("NewApi")
   public void recreateActivity()
   {
      // From Honeycomb on, the platform recreate is used. Earlier versions finish this instance
      // and start a new one of the same class, with clear-top and new-task flags.
      if (SdkHelper.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
      {
         recreate();
      }
      else
      {
         finish();

         Intent intent = new Intent(this, this.getClass());
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         startActivity(intent);
      }
   }

   public void removeActivityDestroyedListener(ActivityDestroyedListener listener)
   {
      mActivityDestroyedListeners.remove(listener);
   }

   @Override
   public void setTheme(int resid)
   {
      super.setTheme(resid);
      // Records the id so getThemeId can report which theme onCreate applied.
      mThemeId = resid;
   }

   public boolean stillExists()
   {
      return mStillExists;
   }

   protected int getThemeId()
   {
      return mThemeId;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      // The theme is set before super.onCreate so it is in place before any views are built from
      // it.
      if (PreferenceHelper.getBooleanPreference(this, "use_dark_theme"))
      {
         setTheme(R.style.BackupRestoreAppThemeDark);
      }
      else
      {
         setTheme(R.style.BackupRestoreAppThemeLight);
      }

      super.onCreate(savedInstanceState);
   }

   @Override
   protected void onDestroy()
   {
      mStillExists = false;

      for (int i = 0; i < mActivityDestroyedListeners.size(); i++)
      {
         mActivityDestroyedListeners.get(i).performActionsOnParentActivityDestroyed();
      }

      super.onDestroy();
   }
}
