/*
 * Sets up the app process: on creation it runs the parent setup, starts logging under the app tag
 * and turns on local logging, applies the chosen app language, then initializes the shared backup
 * file helper. On every configuration change it reapplies the language using the new
 * configuration.
 */
package com.mirazo.SMSBackupRestore;

import android.content.res.Configuration;

import com.mirazo.SMSBackupRestore.analytics.AnalyticsApplication;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.LanguageHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

public class CustomApplication extends AnalyticsApplication {

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);

      LanguageHelper.updateAppLanguage(this, getBaseContext().getResources(), newConfig, Boolean.FALSE);

   }

   @Override
   public void onCreate() {
      super.onCreate();

      LogHelper.initialize(getBaseContext(), "SMSBackupRestore");

      LogHelper.enableLocalLogging();

      LanguageHelper.updateAppLanguage(this, getBaseContext().getResources(), Boolean.FALSE);

      BackupFileHelper.Instance().initialize("SMSBackupRestore");
   }
}
