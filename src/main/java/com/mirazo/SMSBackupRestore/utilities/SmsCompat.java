/*
 * Handles the default SMS app switch that Android KitKat and later require before an app writes
 * messages. checkAndChangeToDefaultApp records the current default in "previous_sms_app" and asks
 * the user to make this app the default. After a restore, notifyAboutDefaultSmsApp reminds the
 * user to switch back to that recorded app. On older versions every check treats this app as
 * already the default.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class SmsCompat {

	/**
	 * Passed to startActivityForResult. The calling activity matches it in onActivityResult to
	 * learn the outcome of the change request.
	 */
	public static final int CHANGE_SMS_APP_REQUEST_CODE = 5000;

	/**
	 * Returns true when the operation may go ahead now. Otherwise it shows a dialog whose OK
	 * button starts the change request and returns false, so the caller must wait for the switch.
	 */
	public static boolean checkAndChangeToDefaultApp(final Activity activity, final String operation) {
		if (!isDefaultSmsApp(activity)) {
			String previousApp = Telephony.Sms.getDefaultSmsPackage(activity);
			PreferenceHelper.setStringPreference(activity, "previous_sms_app", previousApp);

			DialogInterface.OnClickListener onOkClicked = new DialogInterface.OnClickListener() {
                @Override
				public void onClick(DialogInterface dialog, int which) {
					setDefaultSmsApp(activity);
				}
			};            
			
			AlertDialogHelper.DisplayMessage(activity, String.format(activity.getString(R.string.change_default_messaging_app_before_restore), 
					activity.getString(R.string.app_name), operation, 
					TextUtils.isEmpty(previousApp) ? "Messaging" : getAppName(activity, previousApp)), onOkClicked);

			return false;
		}
		else {
			return true;
		}
	}

	public static String getDefaultSmsAppDetails(Context context) {
		if (!SdkHelper.hasKitKat()) {
			return "n/a";
		}
		else {
			String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);

			return getAppName(context, defaultSmsPackage) + " (" + defaultSmsPackage + ")"; 
		}
	}

	public static boolean isDefaultSmsApp(Context context) {
		if (!SdkHelper.hasKitKat()) {
			// Versions before KitKat have no default SMS app, so this app can always write
			// messages there.
			return true;
		}
		else {
			return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
		}
	}

	public static void notifyAboutDefaultSmsApp(Context context) {
		notifyAboutDefaultSmsApp(context, null);
	}

	/**
	 * Returns false when a reminder dialog is shown. In that case activityToFinish is finished
	 * only after OK is pressed, and ticking the checkbox turns the reminder off. Otherwise the
	 * activity is finished at once and the method returns true.
	 */
	public static boolean notifyAboutDefaultSmsApp(final Context context, final Activity activityToFinish) {
        if (isDefaultSmsApp(context) && !PreferenceHelper.getBooleanPreference(context, "disable_default_sms_app_reminder")) {
            String previousSmsApp = PreferenceHelper.getStringPreference(context, "previous_sms_app");

            AlertDialogHelper.CheckboxDialogOnClickListener onOkClicked = new AlertDialogHelper.CheckboxDialogOnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id, boolean checkboxChecked) {
					if (checkboxChecked) {
						PreferenceHelper.setBooleanPreference(context, "disable_default_sms_app_reminder", true);
					}
					if (activityToFinish != null) {
						activityToFinish.finish();
					}                                  
				}
			};

			AlertDialogHelper.DisplayMessageWithCheckBox(context, 
					String.format(context.getString(R.string.change_default_messaging_app_after_restore), 
							context.getString(R.string.app_name), 
							TextUtils.isEmpty(previousSmsApp) ? "Messaging" : getAppName(context, previousSmsApp)), 
					R.string.button_ok, onOkClicked, 0, null, R.string.do_not_remind, false);
            return false;
        } else {
            if (activityToFinish != null) {
                activityToFinish.finish();
            }
            return true;
        }
	}


	public static void setDefaultSmsApp(Activity activity) {
		if (SdkHelper.hasKitKat()) {
			// The current default is recorded again so a later reminder can name the app to return
			// to.
			PreferenceHelper.setStringPreference(activity, "previous_sms_app", Telephony.Sms.getDefaultSmsPackage(activity));

			Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
			try {
				// The system dialog asks the user to confirm. The result arrives in the activity's
				// onActivityResult with CHANGE_SMS_APP_REQUEST_CODE.
				activity.startActivityForResult(intent, SmsCompat.CHANGE_SMS_APP_REQUEST_CODE);
			}
			catch (ActivityNotFoundException e) {
				LogHelper.logError("Could not change default SMS app", e);
				AlertDialogHelper.DisplayMessage(activity, e.getMessage());
			}
		}
	}
	
	private static String getAppName(Context context, String appPackageName) {
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = null;
		try {
		    ai = pm.getApplicationInfo(appPackageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
		    ai = null;
		}
		// Falls back to the raw package name when the package is not installed.
		return ai != null ? pm.getApplicationLabel(ai).toString() : appPackageName;
	}
}
