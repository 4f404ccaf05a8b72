/*
 * Shared constants for code in several places: integer result codes, keys for values passed in
 * intents and bundles, names of the cloud destinations a backup can be sent to, the content URI of
 * a separate network provider, and selection names used with that provider.
 */
package com.mirazo.SMSBackupRestore;

import android.net.Uri;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Class to hold the definitions used commonly in multiple files
 */
public class Definitions {

   /**
    * Each result code has its own value: success is 0 and failure is -1, while the positive values
    * separate a network error from a skipped upload.
    */
   public static final int RESULT_SUCCESS = 0;
   public static final int RESULT_FAILURE = -1;
   public static final int RESULT_NETWORK_ERROR = 1;
   public static final int RESULT_UPLOAD_SKIPPED = 2;

   public static final String SendTypeKey = "SendType";
   public static final String FileNameKey = "FileName";
   public static final String ExtraFileNameKey = "ExtraFileName";
   public static final String DebugEnabledKey = "DebugEnabled";
   public static final String UseDarkThemeKey = "Theme";

   // Expected cloud services
   public static final String CLOUD_GOOGLE_DRIVE = "GoogleDrive";
   public static final String CLOUD_DROPBOX = "Dropbox";
   public static final String CLOUD_EMAIL = "Email";
   public static final Uri ContentProviderUri = Uri.parse("content://com.mirazo.smsbackuprestorenetworkaddon.networkcontentprovider/");
   public static final String SETTINGS_TRANSFER_STATUS_SELECTION_NAME = "SettingsTransferStatus";
   public static final String SETTINGS_SELECTION_NAME = "Settings";

   /**
    * With source retention the compiler discards this annotation, so it marks cloud type values
    * for tooling and has no effect at runtime.
    */
   @Retention(RetentionPolicy.SOURCE)
   public @interface CloudType {
   }
}
