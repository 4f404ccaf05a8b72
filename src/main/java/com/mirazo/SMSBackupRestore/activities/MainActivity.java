/*
 * Runs the app's home screen: six buttons start the backup, restore, view, search, delete-records
 * and delete-backups flows, and startup shows any pending messages. At startup it may prompt for a
 * settings transfer, handle a version change or an unfinished scheduled backup, show a
 * notification payload and offer to resume an interrupted restore. A manual backup goes through a
 * dialog whose BackupFileDialogViewHolder rides in the view's tag. Its choices are written to
 * preferences, then each selected file name is checked for overwrite in turn before a TaskRunner
 * starts the backup. Deleting records and resuming a restore may need a default SMS app switch;
 * mDeleteOptions is kept across that switch and across recreation, and onActivityResult uses it to
 * pick which flow continues. onResume rebuilds the activity when the theme preference changes, and
 * button text sizes are equalized once after each layout.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mirazo.SMSBackupRestore.BackupFileDialogViewHolder;
import com.mirazo.SMSBackupRestore.CustomApplication;
import com.mirazo.SMSBackupRestore.IRefreshView;
import com.mirazo.SMSBackupRestore.IStringCallBack;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.analytics.SnowplowHelper;
import com.mirazo.SMSBackupRestore.analytics.SnowplowTrackEvent;
import com.mirazo.SMSBackupRestore.controls.NonDismissingAlertDialog;
import com.mirazo.SMSBackupRestore.fragments.BackupPreferencesFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.DeleteOptions;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RestoreOptions;
import com.mirazo.SMSBackupRestore.receivers.AlarmProcessor;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.ApplicationHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.BackupProcessor;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LanguageHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PasswordHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;
import com.mirazo.SMSBackupRestore.utilities.SettingsTransferTask;
import com.mirazo.SMSBackupRestore.utilities.SmsBackupProcessor;
import com.mirazo.SMSBackupRestore.utilities.SmsCompat;
import com.mirazo.SMSBackupRestore.utilities.TaskRunner;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Home activity; IRefreshView is served by refreshing only the last-backup status line.
 */
public class MainActivity extends ProtectedActivity implements
		IRefreshView {
	/**
	 * Bundle key for mDeleteOptions, so a delete that is waiting on the default SMS app change
	 * survives activity recreation.
	 */
	private static final String DELETE_OPTIONS_KEY = "delete_options";
	private CustomApplication mApplication;
	/**
	 * Non-null only from the delete dialog's confirmation until performDeleteRecords runs or the
	 * SMS app change is refused; onActivityResult uses its nullness to choose between deleting and
	 * resuming a restore.
	 */
	private DeleteOptions mDeleteOptions;
	/**
	 * Assigned only when isSmsBackupRestoreProInstalled returns true during the startup checks;
	 * onDestroy calls blockUiTasks on it when set.
	 */
	private SettingsTransferTask mSettingsTransferTask = null;
	/**
	 * Stays null until setupView finds it, and updateBackupStatus does nothing while it is null.
	 */
	private TextView mBackupStatusTextView;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);   
        LanguageHelper.updateAppLanguage(this, getResources(), newConfig, false);
        setupView();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Defaults from backup_preferences are registered before setupView and the message checks,
		// which read those preferences.
		super.onCreate(savedInstanceState);
		// Cached for the analytics sendEvent calls made by the main buttons.
		mApplication = (CustomApplication) getApplication();
		PreferenceManager.setDefaultValues(this, R.xml.backup_preferences, true);
		setupView();
		checkForMessagesToDisplay();
        showSMSMergeNotificationDialog();
	    // One-time analytics event: the flag is set only after sending, so later launches skip it.
	    if (!PreferenceHelper.getBooleanPreference(this, "initial_preference_event_sent", false)) {
			SnowplowTrackEvent.trackFeatureEvent(this, SnowplowHelper.getPreferencesEventData(this));
			LogHelper.logInfo("Sending the initial Snowplow Preference Event for this User ID");
	        PreferenceHelper.setBooleanPreference(this, "initial_preference_event_sent", true);
	    }
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
    		LogHelper.logDebug("Back button pressed in Main.");
    		if (!processBackButtonPress(this)) {
    			return true;
    		}
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.main_menu_help) {
			openHelp();
		} else if (item.getItemId() == R.id.main_menu_preferences) {
			openPreferences();
		} else if (item.getItemId() == R.id.main_menu_email) {
			askForFileNameToLoad(1);
		} else if (item.getItemId() == R.id.main_menu_contact) {
			LogHelper.contactMe(this);
		} else if (item.getItemId() == R.id.main_menu_send_log) {
			LogHelper.sendLogs(this);
		} else {
			result = false;
		}
		return result;
	}
    @Override
    public void onResume() {
        super.onResume();
    	if (PreferenceHelper.getBooleanPreference(this, "use_dark_theme")) {
    		if (getThemeId() != R.style.BackupRestoreAppThemeDark) {
    			recreateActivity();
    		}
    	} else {
    		if (getThemeId() != R.style.BackupRestoreAppThemeLight) {
    			recreateActivity();
    		}
    	}
    }
	/**
	 * Failures to start the preferences screen are logged, not thrown.
	 */
	public void openPreferences() {
		try
		{
			startActivity(new Intent(this, BackupRestorePreferencesActivity.class));
		}
		catch(Exception ex)
		{
			LogHelper.logError("Could not open Preferences Activity", ex);
		}
	}
	@Override
	public void refreshView() {
		updateBackupStatus();
	}
	/**
	 * Re-registers the backup alarm through AlarmProcessor; called on startup when the stored
	 * version differs from the current one.
	 */
	public void updateAlarm()
	{
		(new AlarmProcessor()).updateAlarm(this);
	}
	/**
	 * Empty here; setupView calls it after the status line is filled and before button font sizing
	 * is registered.
	 */
	protected void addAdditionalControls() {	
	}
	/**
	 * Opens file selection with fileOperation passed as the "FileOperation" extra (3 for the view
	 * button, 1 for the email menu item). When no backup folder is set, the folder dialog is shown
	 * first.
	 */
	protected void askForFileNameToLoad(final int fileOperation)
	{
		if (TextUtils.isEmpty(PreferenceHelper.getStringPreference(this, "Backup Folder")))
		{
			BackupFileHelper.Instance().showBackupFolderDialog(this, createSelectFileActivityIntent(), new IStringCallBack() {
				@Override
				public void invoke(String param) {
					// An empty result from the folder dialog means no folder was chosen, so
					// nothing is opened.
					if (!TextUtils.isEmpty(param))
					{
						startActivity(createSelectFileActivityIntent().putExtra("FileOperation", fileOperation));
					}
				}
			});
		}
		else
		{
			startActivity(createSelectFileActivityIntent().putExtra("FileOperation", fileOperation));
		}
	}
	/**
	 * Startup checks, in order: the settings transfer prompt, the version-change or
	 * unfinished-scheduled-backup check, the notification intent, and the restore-resume prompt.
	 * Several of these can show dialogs in the same launch.
	 */
	protected void checkForMessagesToDisplay()
	{
		String currentVersion = ApplicationHelper.getVersion(this);
		showSettingsTransferRequestDialog();
		// The version comparison ignores case; a mismatch means first launch after an install or
		// update of this build.
		if (!PreferenceHelper.getStringPreference(this, "Version").equalsIgnoreCase(currentVersion))
		{
			updateAlarm();
			PreferenceHelper.setStringPreference(this, "Version", currentVersion);
			// A stored filename date format containing "j" is replaced by the default format.
			if (PreferenceHelper.getStringPreference(this, "Filename Date Format").contains("j"))
			{
				PreferenceHelper.setStringPreference(this, "Filename Date Format", getString(R.string.default_date_format));
			}
		}
		else
		{
			// When this flag is still set on a normal launch, a scheduled backup was started and
			// did not clear it. The message is shown once and the flag is cleared straight away,
			// not when the dialog closes.
			if (PreferenceHelper.getBooleanPreference(this, "Scheduled Backup Started"))
			{
				AlertDialogHelper.DisplayMessage(this, getString(R.string.scheduled_backup_did_not_complete), R.string.button_ok,
						null, R.string.button_help, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						openHelp();
					}
				});
				PreferenceHelper.setBooleanPreference(this, "Scheduled Backup Started", false);
			}
		}
		Intent intent = this.getIntent();
		if (intent != null)
		{
			processNotificationIntent(intent);
			// restore_started still set means an earlier restore did not finish. Yes requires this
			// app to be the default SMS app: if the check passes, the restore resumes at once.
			// Otherwise onActivityResult handles CHANGE_SMS_APP_REQUEST_CODE and, with no delete
			// pending, resumes it there. No just clears the flag.
			if (PreferenceHelper.getBooleanPreference(this, "restore_started"))
			{
				AlertDialogHelper.DisplayMessage(this, getString(R.string.try_resume_restore), R.string.button_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						final MainActivity activity = MainActivity.this;
						if (SmsCompat.checkAndChangeToDefaultApp(activity, getString(R.string.restore)))
						{
							resumeRestore(activity);
						}
					}
				}, R.string.button_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						PreferenceHelper.setBooleanPreference(MainActivity.this, "restore_started", false);
					}
				});
			}
		}
	}
	/**
	 * Builds the new-backup dialog body with every control initialized from preferences. Nothing
	 * is saved here; updateBackupSettings writes the choices only after OK. The holder is stored
	 * as the view's tag for the OK handlers.
	 */
	protected View createViewForNewBackupDialog(final Context context) {
        final View view = LayoutInflater.from(context).inflate(R.layout.sms_calllogs_backup_dialog, null);
        final BackupFileDialogViewHolder viewHolder = new BackupFileDialogViewHolder();
    	viewHolder.CallLogsFileNameEditText = (EditText) view.findViewById(R.id.sms_calllogs_backup_call_logs_name_edittext);
    	// Both name fields are pre-filled with the suggested name for their backup mode;
    	// validateBackupFileNamesAndStartBackup later passes the typed text through fixFileName.
    	viewHolder.CallLogsFileNameEditText.setText(BackupFileHelper.Instance().getBackupFileName(this, BackupProcessor.BACKUP_MODE_CALLS));
    	viewHolder.TextMessagesFileNameEditText = (EditText) view.findViewById(R.id.sms_calllogs_backup_text_messages_name_edittext);
    	viewHolder.TextMessagesFileNameEditText.setText(BackupFileHelper.Instance().getBackupFileName(this, BackupProcessor.BACKUP_MODE_MESSAGES));
    	viewHolder.MmsCheckBox = (CheckBox) view.findViewById(R.id.sms_calllogs_backup_mms_checkbox);
    	// MMS defaults to off when the preference was never set.
    	viewHolder.MmsCheckBox.setChecked(PreferenceHelper.getBooleanPreference(context, "enable_mms_backup", false));
    	viewHolder.EmojiCheckBox = (CheckBox) view.findViewById(R.id.sms_calllogs_backup_emoji_checkbox);
    	viewHolder.EmojiCheckBox.setChecked(PreferenceHelper.getBooleanPreference(context, "store_invalid_characters"));
    	// Checking the emoji box asks for confirmation: No unchecks it again and Yes leaves it
    	// checked. Unchecking shows no dialog.
    	viewHolder.EmojiCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
    			if (isChecked)
    			{
    				AlertDialogHelper.DisplayMessage(
    						context,
    						context.getString(R.string.include_emoji_warning), R.string.button_yes, null, R.string.button_no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								buttonView.setChecked(false);
							}
						});
    			}
    		}
    	});
    	viewHolder.AllConversationsRadioButton = (RadioButton) view.findViewById(R.id.sms_calllogs_backup_conversations_all_radio);
    	viewHolder.SelectedConversationsRadioButton = (RadioButton) view.findViewById(R.id.sms_calllogs_backup_conversations_selected_radio);
    	// Exactly one of the two conversation radios is checked, based on "Selected Conversations
    	// Only".
    	if (PreferenceHelper.getBooleanPreference(context, "Selected Conversations Only"))
    	{
    		viewHolder.SelectedConversationsRadioButton.setChecked(true);
    	}
    	else
    	{
    		viewHolder.AllConversationsRadioButton.setChecked(true);
    	}
    	// This listener is on clicks, not on checked changes, so the notice and conversation list
    	// open on every click, even when this radio is already selected.
    	viewHolder.SelectedConversationsRadioButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialogHelper.DisplayMessage(context, context.getString(R.string.conversation_selection_screen_will_open), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton){
						try
						{
							context.startActivity(createSelectConversationsActivityIntent());
						}
						catch(Exception ex)
						{
							LogHelper.logError("Could not start Conversation View", ex);
						}
				    }
				});
			}
		});
    	viewHolder.DriveImageButton = (ImageButton) view.findViewById(R.id.sms_calllogs_backup_drive_imagebutton);
    	// The image buttons call allowCheckChange with true and ignore its result, unlike the
    	// checkboxes below, which act on it.
    	viewHolder.DriveImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BackupPreferencesFragment.allowCheckChange(context, true, BackupPreferencesFragment.DriveLegacyConnector);
			}
		});
    	viewHolder.DriveCheckBox = (CheckBox) view.findViewById(R.id.sms_calllogs_backup_drive_checkbox);
    	viewHolder.DriveCheckBox.setChecked(PreferenceHelper.getBooleanPreference(context, "send_backup_drive"));
    	// A false from allowCheckChange reverts the box to unchecked; that setChecked call fires
    	// this listener again with false.
    	viewHolder.DriveCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

    		public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
				if (!BackupPreferencesFragment.allowCheckChange(context, isChecked, BackupPreferencesFragment.DriveLegacyConnector))
				{
					buttonView.setChecked(false);
				}
    		}
    	});
    	viewHolder.DropBoxImageButton = (ImageButton) view.findViewById(R.id.sms_calllogs_backup_dropbox_imagebutton);
    	viewHolder.DropBoxImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BackupPreferencesFragment.allowCheckChange(context, true, BackupPreferencesFragment.DropboxLegacyConnector);
			}
		});
    	viewHolder.DropBoxCheckBox = (CheckBox) view.findViewById(R.id.sms_calllogs_backup_dropbox_checkbox);
    	viewHolder.DropBoxCheckBox.setChecked(PreferenceHelper.getBooleanPreference(context, "send_backup_dropbox"));
    	viewHolder.DropBoxCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

    		public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
				if (!BackupPreferencesFragment.allowCheckChange(context, isChecked, BackupPreferencesFragment.DropboxLegacyConnector))
				{
					buttonView.setChecked(false);
				}
    		}
    	});
    	viewHolder.EmailImageButton = (ImageButton) view.findViewById(R.id.sms_calllogs_backup_email_imagebutton);
    	viewHolder.EmailImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BackupPreferencesFragment.allowCheckChange(context, true, BackupPreferencesFragment.EmailLegacyConnector);
			}
		});
    	viewHolder.EmailCheckBox = (CheckBox) view.findViewById(R.id.sms_calllogs_backup_email_checkbox);
    	viewHolder.EmailCheckBox.setChecked(PreferenceHelper.getBooleanPreference(context, "send_backup_email"));
    	viewHolder.EmailCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
				if (!BackupPreferencesFragment.allowCheckChange(context, isChecked, BackupPreferencesFragment.EmailLegacyConnector))
				{
					buttonView.setChecked(false);
				}
    		}
    	});
    	viewHolder.LocalOnlyRadioButton = (RadioButton) view.findViewById(R.id.sms_calllogs_backup_destinations_local_radio);
    	viewHolder.LocalPlusUploadRadioButton = (RadioButton) view.findViewById(R.id.sms_calllogs_backup_destinations_local_plus_radio);
    	// The destination radio starts on local-only when none of the three upload boxes is
    	// checked, and upload box visibility is set to match.
    	if (!viewHolder.DriveCheckBox.isChecked() && !viewHolder.DropBoxCheckBox.isChecked() && !viewHolder.EmailCheckBox.isChecked())
    	{
    		viewHolder.LocalOnlyRadioButton.setChecked(true);
    		toggleUploadCheckBoxes(viewHolder, false);
    	}
    	else
    	{
    		viewHolder.LocalPlusUploadRadioButton.setChecked(true);
    		toggleUploadCheckBoxes(viewHolder, true);
    	}
    	// The two radio listeners compute the same visibility from opposite sides (local-only
    	// unchecked or upload checked means show), so the upload boxes end up consistent whichever
    	// fires.
    	viewHolder.LocalOnlyRadioButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
    			toggleUploadCheckBoxes(viewHolder, !isChecked);
    		}
    	});
    	viewHolder.LocalPlusUploadRadioButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {    		
    		public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
    			toggleUploadCheckBoxes(viewHolder, isChecked);
    		}
    	});
    	viewHolder.CallLogsCheckBox = (CheckBox) view.findViewById(R.id.sms_calllogs_backup_call_logs_checkbox);
    	// Call logs and text messages both default to included. Each section's visibility is
    	// applied once here, before its listener is attached.
    	viewHolder.CallLogsCheckBox.setChecked(PreferenceHelper.getBooleanPreference(context, "backup_call_logs", true));
    	toggleBackupCallLogOptions(viewHolder, view, viewHolder.CallLogsCheckBox.isChecked());
    	viewHolder.CallLogsCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

    		public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
    			toggleBackupCallLogOptions(viewHolder, view, isChecked);
    		}
    	});
    	viewHolder.TextMessagesCheckBox = (CheckBox) view.findViewById(R.id.sms_calllogs_backup_text_messages_checkbox);
    	viewHolder.TextMessagesCheckBox.setChecked(PreferenceHelper.getBooleanPreference(context, "backup_text_messages", true));
    	toggleBackupTextMessagesOptions(viewHolder, view, viewHolder.TextMessagesCheckBox.isChecked());
    	viewHolder.TextMessagesCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
    			toggleBackupTextMessagesOptions(viewHolder, view, isChecked);
    		}
    	});
    	// isBackupDialogValid, updateBackupSettings and processBackupDialogContinued all read the
    	// holder back from this tag.
    	view.setTag(viewHolder);
    	return view;
    }
	/**
	 * Uses the same folder-first pattern as askForFileNameToLoad, but the delete screen is opened
	 * without a file operation extra; launch failures are logged.
	 */
	protected void deleteBackupFiles()
	{
		try
		{
			if (TextUtils.isEmpty(PreferenceHelper.getStringPreference(this, "Backup Folder")))
			{
				BackupFileHelper.Instance().showBackupFolderDialog(this, createSelectFileActivityIntent(), new IStringCallBack() {
					@Override
					public void invoke(String param) {
						if (!TextUtils.isEmpty(param))
						{
								startActivity(createDeleteFileActivityIntent());
						}
					}
				});
			}
			else
			{
					startActivity(createDeleteFileActivityIntent());
			}
		}
		catch(Exception ex)
		{
			LogHelper.logError("Could not open Delete Files View", ex);
		}
	}
	/**
	 * True only when all three upload preferences are false. It is read after
	 * updateBackupSettings, so it reflects the dialog's choices.
	 */
	protected boolean isLocalOnlyBackup()
	{
		return !PreferenceHelper.getBooleanPreference(this, "send_backup_drive")
			&& !PreferenceHelper.getBooleanPreference(this, "send_backup_dropbox")
			&& !PreferenceHelper.getBooleanPreference(this, "send_backup_email");
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		BackupFileHelper.Instance().processActivityResult(this, requestCode, resultCode, data, createSelectFileActivityIntent());
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SmsCompat.CHANGE_SMS_APP_REQUEST_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				if (mDeleteOptions != null)
				{
					performDeleteRecords();
				}
				else 
				{
					resumeRestore(this);
				}
			}
			else
			{
				mDeleteOptions = null;
			}
		}
	}
	@Override
	protected void onDestroy()
	{
		// A settings transfer task that is still running is told to stop touching the UI once this
		// activity is gone.
		super.onDestroy();
		if (mSettingsTransferTask != null)
		{
			mSettingsTransferTask.blockUiTasks();
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
        // Restores a delete that was waiting on the SMS app change when the activity was
        // recreated.
        if (savedInstanceState.containsKey(DELETE_OPTIONS_KEY))
        {
        	mDeleteOptions = (DeleteOptions) savedInstanceState.getSerializable(DELETE_OPTIONS_KEY);
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Saved only while a delete is pending; the restore side checks for the key before reading
		// it.
		if (mDeleteOptions != null)
		{
			savedInstanceState.putSerializable(DELETE_OPTIONS_KEY, mDeleteOptions);
		}
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		// Send out screen view event to Snowplow analytics.
		SnowplowTrackEvent.trackScreenViewEvent(this, "Home", "home");
	}
	protected void openHelp() {
		try {
			startActivity(new Intent(this, HelpActivity.class));
		} catch (Exception e) {
			Log.e("", e.getMessage());
		}
	}
	/**
	 * Entry for the Backup button: makes sure a backup folder is set first, and does nothing if
	 * the folder dialog returns empty.
	 */
	protected void performBackup() {
		if (TextUtils.isEmpty(PreferenceHelper.getStringPreference(this, "Backup Folder")))
		{
			BackupFileHelper.Instance().showBackupFolderDialog(this, createSelectFileActivityIntent(), new IStringCallBack() {
				@Override
				public void invoke(String param) {
					if (!TextUtils.isEmpty(param))
					{
						askForBackupFileNameAndProcess();
					}
				}
			});
		}
		else
		{
			askForBackupFileNameAndProcess();
		}
	}
	/**
	 * Always logs the password session out. Before KitKat it returns true (allow back); otherwise
	 * notifyAboutDefaultSmsApp decides, and false keeps the activity open.
	 */
	protected boolean processBackButtonPress(Context context) {
		PasswordHelper.logOut(this);
		return !SdkHelper.hasKitKat() || SmsCompat.notifyAboutDefaultSmsApp(context, this);
    }
	/**
	 * Registers a one-shot layout listener. Button widths are only known after layout, and
	 * removing the listener in its first callback makes the resizing run once per setupView.
	 */
	protected void registerToUpdateButtonFontSize(final ViewGroup parent, final List<Button> buttonsToUseForResizing, final List<Button> otherButtonsToResize)
	{
		final OnGlobalLayoutListener listener = new OnGlobalLayoutListener() {
	        @SuppressLint("NewApi")
            public void onGlobalLayout() {
                // Jelly Bean renamed the removal method; older versions use
                // removeGlobalOnLayoutListener.
                if (SdkHelper.getSdkVersion() >= VERSION_CODES.JELLY_BEAN) {
                    parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                updateButtonFontSize(buttonsToUseForResizing, otherButtonsToResize);
            }
	    };
		parent.getViewTreeObserver().addOnGlobalLayoutListener(listener);
	}

	protected void updateBackupStatus()
	{
		if (mBackupStatusTextView != null)
		{
			long lastBackupDate = PreferenceHelper.getLongPreference(this, "last_backup_date");
			// A stored value of zero or less means no backup has been recorded, so the status line
			// is hidden.
			if (lastBackupDate <= 0)
			{
				mBackupStatusTextView.setVisibility(View.GONE);
			}
			else
			{
				mBackupStatusTextView.setVisibility(View.VISIBLE);
				DateFormat df = Common.getDateFormatToUse(this);
				mBackupStatusTextView.setText(String.format(getString(R.string.last_backup_performed_on), df.format(lastBackupDate)));
		    }
		}
	}
	/**
	 * Archive mode skips the dialog and backs up straight into the fixed archive file names for
	 * the content types enabled in preferences; a null file means that type is skipped. Otherwise
	 * the new-backup dialog is shown.
	 */
	private void askForBackupFileNameAndProcess()
	{
		if (PreferenceHelper.getBooleanPreference(this, "Use Archive Mode"))
		{
			BackupFile callBackupFile = null;
			BackupFile textMessageBackupFile = null;
			if (PreferenceHelper.getBooleanPreference(this, "backup_call_logs"))
			{
				callBackupFile = new BackupFile(BackupFileHelper.Instance().getBackupFolder(this), BackupFileHelper.Instance().getBackupArchiveFileName(this, BackupProcessor.BACKUP_MODE_CALLS));
				// If the archive file is gone but the processor has a record of an earlier backup
				// for that mode, the last-backup details are reset so the next backup starts a new
				// archive.
				if (!BackupFileHelper.Instance().backupExists(this, callBackupFile.getFullPath()) && getBackupProcessor().haveBackedUpBefore(this, BackupProcessor.BACKUP_MODE_CALLS))
				{
					LogHelper.logError("Could not find existing Archive file \"" + callBackupFile.getFileName() + "\" starting a new one.");
					getBackupProcessor().resetLastBackupDetails(this, BackupProcessor.BACKUP_MODE_CALLS);
				}
			}
			if (PreferenceHelper.getBooleanPreference(this, "backup_text_messages"))
			{
				textMessageBackupFile = new BackupFile(BackupFileHelper.Instance().getBackupFolder(this), BackupFileHelper.Instance().getBackupArchiveFileName(this, BackupProcessor.BACKUP_MODE_MESSAGES));
				if (!BackupFileHelper.Instance().backupExists(this, textMessageBackupFile.getFullPath()) && getBackupProcessor().haveBackedUpBefore(this, BackupProcessor.BACKUP_MODE_MESSAGES))
				{
					LogHelper.logError("Could not find existing Archive file \"" + textMessageBackupFile.getFileName() + "\" starting a new one.");
					getBackupProcessor().resetLastBackupDetails(this, BackupProcessor.BACKUP_MODE_MESSAGES);
				}
			}
			
			// There is no dialog in archive mode, so startBackup gets a null alert and dismisses
			// nothing.
			startBackup(null, callBackupFile, textMessageBackupFile);
		}
		else
		{
			// NonDismissingAlertDialog stays open after a button press. It closes only through
			// dismissManually: in startBackup once a backup starts, or on Cancel. An invalid
			// selection or a declined warning leaves it on screen.
			final NonDismissingAlertDialog alert = NonDismissingAlertDialog.createDialog(this);
			alert.setTitle(R.string.create_new_backup);
			alert.setIcon(R.drawable.ic_home);
			final View view = createViewForNewBackupDialog(this);
			alert.setView(view);
			alert.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.button_ok), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton){
			    	// Order matters: the choices are saved first because isLocalOnlyBackup reads
			    	// them from preferences to decide whether to warn.
			    	if (isBackupDialogValid(view))
			    	{
			    		updateBackupSettings(MainActivity.this, view);
						if (!PreferenceHelper.getBooleanPreference(MainActivity.this, "disable_local_only_backup_warning") && isLocalOnlyBackup())
						{
							AlertDialogHelper.DisplayMessageWithCheckBox(MainActivity.this,
									getString(R.string.local_only_backup_warning),
									R.string.button_yes, new AlertDialogHelper.CheckboxDialogOnClickListener() {								
										@Override
										public void onClick(DialogInterface dialog, int whichButton, boolean checkBoxChecked) {
											// The do-not-remind box is honoured on both Yes and
											// No. Only Yes continues to the file name checks; No
											// leaves the dialog open for changes.
											if (checkBoxChecked)
											{
												PreferenceHelper.setBooleanPreference(MainActivity.this, "disable_local_only_backup_warning", true);
											}
											processBackupDialogContinued(alert, view);
										}
									},
									R.string.button_no, new AlertDialogHelper.CheckboxDialogOnClickListener() {								
										@Override
										public void onClick(DialogInterface dialog, int whichButton, boolean checkBoxChecked) {
											if (checkBoxChecked)
											{
												PreferenceHelper.setBooleanPreference(MainActivity.this, "disable_local_only_backup_warning", true);
											}
										}
									},
									R.string.do_not_remind, false);
						}
						else
						{
							processBackupDialogContinued(alert, view);
						}
			    	}
					else
					{
						AlertDialogHelper.DisplayMessage(MainActivity.this, getString(R.string.backup_content_selection_invalid)); 
					}
			    }
			});
			alert.setButton(AlertDialog.BUTTON_NEUTRAL, getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton){
			    	alert.dismissManually();
			    }
			});
	        SnowplowTrackEvent.trackScreenViewEvent(this, "Create Backup", "createBackup");
			alert.show();
		}
	}
	private Intent createDeleteFileActivityIntent() {
		return new Intent(this, DeleteFilesActivity.class);
	}
	private Intent createSelectConversationsActivityIntent() {
		return new Intent(this, ConversationListActivity.class);
	}
	private Intent createSelectFileActivityIntent() {
		return new Intent(this, SelectFileActivity.class);
	}
	/**
	 * Each operation gets its own TaskRunner bound to this activity.
	 */
	private TaskRunner createTaskRunner() {
		return new TaskRunner(this);
	}
	private BackupProcessor getBackupProcessor() {
		return SmsBackupProcessor.Instance();
	}
	/**
	 * Measures with a copy of the paint so trying smaller sizes never changes the button's own
	 * paint.
	 */
	private float getTextWidth(String text, TextPaint oldPaint, float newSize)
	{
	    TextPaint newPaint = new TextPaint(oldPaint);
	    newPaint.setTextSize(newSize);
	    return newPaint.measureText(text);
	}
	/**
	 * A backup needs at least one of call logs or text messages selected; the other options do not
	 * affect validity.
	 */
	private boolean isBackupDialogValid(final View view)
	{
		BackupFileDialogViewHolder viewHolder = (BackupFileDialogViewHolder) view.getTag();
		return viewHolder.CallLogsCheckBox.isChecked() || viewHolder.TextMessagesCheckBox.isChecked();
	}
	private void openSearch()
	{
		try
		{
			startActivity(new Intent(this, SearchActivity.class));
		}
		catch(Exception ex)
		{
			LogHelper.logError("Could not open Search Activity", ex);
		}
	}
	/**
	 * Runs the delete as TaskRunner action 5, then clears the pending options so a later SMS app
	 * change result goes to the restore branch.
	 */
	private void performDeleteRecords()
	{
		if (mDeleteOptions != null)
		{
			TaskRunner taskRunner = createTaskRunner();
			taskRunner.setDeleteOptions(mDeleteOptions);
	    	taskRunner.performAction(5, false);
	    	mDeleteOptions = null;
		}
	}
	/**
	 * Starts the file name checks with neither step done and no files chosen yet.
	 */
	private void processBackupDialogContinued(final NonDismissingAlertDialog alert,
			final View view) {
		final BackupFileDialogViewHolder viewHolder = (BackupFileDialogViewHolder) view.getTag();
        validateBackupFileNamesAndStartBackup(false, false, alert, viewHolder, null, null);
	}
	/**
	 * Shows a dialog only when the launching intent carries a result or a message. A non-empty
	 * message wins; the result view is used only when the message is empty and a result exists.
	 * The title falls back to the app name.
	 */
	private void processNotificationIntent(Intent intent)
	{
		final OperationResult operationResult = (OperationResult) intent.getSerializableExtra("NotificationIntentOperationResult");
		final String message = intent.getStringExtra("NotificationMessage");
		if (operationResult != null || !TextUtils.isEmpty(message))
		{
			String title = intent.getStringExtra("NotificationTitle");
			if (TextUtils.isEmpty(title))
			{
				title = getString(R.string.app_name);
			}
			AlertDialog.Builder builder = new AlertDialog
				.Builder(this)
				.setTitle(title)
				.setPositiveButton(R.string.button_ok, null);
			if (!TextUtils.isEmpty(message) || operationResult == null)
			{
				builder.setMessage(message);
			}
			else
			{
				builder.setView(operationResult.generateOperationResultDialogView(this, 4));
			}
			// An optional embedded intent adds a second button, labelled from the intent's extras,
			// that launches that intent.
			final Intent settingsIntent = intent.getParcelableExtra("NotificationIntent");
			if (settingsIntent != null)
			{
				builder.setNegativeButton(intent.getStringExtra("NotificationIntentButtonText"), new DialogInterface.OnClickListener() {
				    @Override
					public void onClick(DialogInterface dialog, int which) {
				    	try
						{
				    		// The four URI grant flags are cleared so launching the embedded
				    		// intent grants no URI read or write access from this app.
				    		settingsIntent.setFlags(settingsIntent.getFlags()
				    				& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
				    				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				    				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
				    				| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
				    		if (isNotificationIntentTargetAllowed(settingsIntent))
				    		{
				    			startActivity(settingsIntent);
				    		}
				    		else
				    		{
				    			LogHelper.logError("Could not start activity from intent, target is not exported");
				    		}
						}
				    	catch(Exception ex)
				    	{
				    		LogHelper.logError("Could not start activity from intent", ex);	
				    	}
					}
				});
			}
			builder.show();
		}
	}
	/**
	 * Returns true when the intent resolves to no activity; startActivity then fails inside the
	 * caller's try and is logged. It also returns true for a target in another package. For a
	 * target in this package, it returns true only when that activity is exported.
	 */
	private boolean isNotificationIntentTargetAllowed(Intent intent)
	{
		ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, 0);
		if (resolveInfo == null || resolveInfo.activityInfo == null)
		{
			return true;
		}
		return !getPackageName().equals(resolveInfo.activityInfo.packageName) || resolveInfo.activityInfo.exported;
	}
	/**
	 * Rebuilds the interrupted restore from the last_restore_* preferences. The single saved file
	 * is passed as the call file when call logs were enabled, and as the message file otherwise,
	 * even if SMS was enabled too. The saved record count is passed to the runner as the number of
	 * records to skip.
	 */
	private void resumeRestore(CustomActionBarActivity activity) {
		File backupFile = new File(BackupFileHelper.Instance().getDirectFilePath(activity, PreferenceHelper.getStringPreference(activity, "last_restore_filename")));
		BackupFile bf = new BackupFile(backupFile.getParent(), backupFile.getName());
		RestoreOptions restoreOptions = new RestoreOptions();
		restoreOptions.MinimumDate = PreferenceHelper.getLongPreference(activity, "last_restore_minimum_date");
		restoreOptions.CheckDuplicates = PreferenceHelper.getBooleanPreference(activity, "last_restore_check_duplicates");
		restoreOptions.Mms = PreferenceHelper.getBooleanPreference(activity, "last_restore_mms_enabled");
		restoreOptions.Sms = PreferenceHelper.getBooleanPreference(activity, "last_restore_sms_enabled");
		restoreOptions.CallLogs = PreferenceHelper.getBooleanPreference(activity, "last_restore_calls_enabled");
		BackupFile callFile = null;
		BackupFile messageFile = null;
		if (restoreOptions.CallLogs)
		{
			callFile = bf;
		}
		else
		{
			messageFile = bf;
		}
		TaskRunner taskRunner = createTaskRunner();
		taskRunner.setRecordsToSkipForRestore(PreferenceHelper.getIntPreference(activity, "last_restore_record_count"));
		taskRunner.performRestore(callFile, messageFile, restoreOptions, null, false);
	}
	/**
	 * Called from onCreate and again on every configuration change; setContentView replaces the
	 * old views, so every listener and mBackupStatusTextView are bound anew.
	 */
	private void setupView() {
		setContentView(R.layout.main);
		final Button backupButton = (Button) findViewById(R.id.mBackupButton);
		backupButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mApplication.sendEvent("User Action", "Backup button pressed");
				performBackup();
			}
		});
		final Button restoreButton = (Button) findViewById(R.id.mRestoreButton);
		restoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mApplication.sendEvent("User Action", "Restore button pressed");
				startRestoreActivity();
			}
		});
		final Button deleteButton = (Button) findViewById(R.id.mDeleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				mApplication.sendEvent("User Action", "Delete Messages button pressed");				
				final NonDismissingAlertDialog alert = NonDismissingAlertDialog.createDialog(MainActivity.this);
				alert.setTitle(R.string.app_name);
				alert.setIcon(R.drawable.ic_home);
		        View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.delete_dialog, null);
		        alert.setView(view);
		        final CheckBox callsCheckBox = (CheckBox) view.findViewById(R.id.delete_dialog_calls_checkbox);
		        final CheckBox smsCheckBox = (CheckBox) view.findViewById(R.id.delete_dialog_sms_checkbox);
		        alert.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.button_yes), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton){
				    	// At least one of calls or SMS must be checked; otherwise a message is
				    	// shown and the dialog stays open.
				    	if (!(callsCheckBox.isChecked() || smsCheckBox.isChecked()))
				    	{
				    		AlertDialogHelper.DisplayMessage(MainActivity.this, getString(R.string.delete_selection_invalid));
				    	}
				    	else
				    	{
				    		mDeleteOptions = new DeleteOptions();
				    		mDeleteOptions.CallLogs = callsCheckBox.isChecked();
				    		mDeleteOptions.Messages = smsCheckBox.isChecked();
				    		// The dialog is dismissed before any SMS app prompt. The options stay
				    		// in mDeleteOptions so the delete can continue after the switch.
				    		alert.dismissManually();
				    		if (mDeleteOptions.Messages)
				    		{
								// Deleting messages requires being the default SMS app: if the
								// check passes the delete runs now, otherwise onActivityResult
								// runs it after a successful switch. Call logs alone need no
								// switch.
								if (SmsCompat.checkAndChangeToDefaultApp(MainActivity.this, getString(R.string.delete)))
								{
						    		performDeleteRecords();
								}
				    		}
				    		else
				    		{
				    			performDeleteRecords();
				    		}
				    	}
				    }
				});
			    alert.setButton(AlertDialog.BUTTON_NEUTRAL, getText(R.string.button_no), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton){
				    	alert.dismissManually();
				    }
				});
			    alert.show();
			}
		});
		final Button deleteBackupsButton = (Button) findViewById(R.id.mDeleteBackupsButton);
		deleteBackupsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mApplication.sendEvent("User Action", "Delete Backups button pressed");
				deleteBackupFiles();
			}
		});
		final Button searchButton = (Button) findViewById(R.id.mSearchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mApplication.sendEvent("User Action", "Search button pressed");
				openSearch();
			}
		});
		final Button viewButton = (Button) findViewById(R.id.mViewButton);
		viewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mApplication.sendEvent("User Action", "View button pressed");
				askForFileNameToLoad(3);
			}
		});
		mBackupStatusTextView = (TextView)this.findViewById(R.id.main_status_textview);
		updateBackupStatus();
		addAdditionalControls();
		// The six main buttons are measured together so they share one text size; the second list
		// is empty here, so only these six are resized.
		final List<Button> buttonsToUseForResizing = new ArrayList<Button>();
		buttonsToUseForResizing.add(backupButton);
		buttonsToUseForResizing.add(restoreButton);
		buttonsToUseForResizing.add(viewButton);
		buttonsToUseForResizing.add(searchButton);
		buttonsToUseForResizing.add(deleteBackupsButton);
		buttonsToUseForResizing.add(deleteButton);
		final List<Button> otherButtons = new ArrayList<Button>();
		registerToUpdateButtonFontSize((ViewGroup)this.findViewById(R.id.mMainLayout), buttonsToUseForResizing, otherButtons);
	}
	/**
	 * The merge notice is shown only when disclaimer_shown is already true. Otherwise the notice
	 * is just marked as shown, so it never appears later for that install.
	 */
	private void showSMSMergeNotificationDialog() {
		boolean disclaimerShown = PreferenceHelper.getBooleanPreference(this, "disclaimer_shown");
		boolean notificationShown = PreferenceHelper.getBooleanPreference(this, "sms_call_logs_merge_notification_shown");
		if (!notificationShown) {
			if (disclaimerShown) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.sms_call_merge_dialog_message).setTitle(R.string.app_name).setIcon(R.drawable.ic_home)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogInterface, int i) {
									}
								});
				AlertDialog notificationDialog = builder.create();
				notificationDialog.show();
				PreferenceHelper.setBooleanPreference(this, "sms_call_logs_merge_notification_shown", true);
			} else {
				PreferenceHelper.setBooleanPreference(this, "sms_call_logs_merge_notification_shown", true);
			}
		}
	}
	/**
	 * Acts on settings_transfer_status. With NONE it prompts: Yes runs the full transfer task, No
	 * only checks the external SD card folder. With SETTING_STATUS_NOTIFIED or DECLINED it only
	 * does the folder check. When isSmsBackupRestoreProInstalled is false, the status is set to
	 * NOT_REQUIRED, which no branch here acts on again. Errors are logged.
	 */
	private void showSettingsTransferRequestDialog() {
		final String settingsTransferStatus = PreferenceHelper.getStringPreference(this, "settings_transfer_status", "NONE");
		if(settingsTransferStatus.equals("SETTING_STATUS_NOTIFIED") || settingsTransferStatus.equals("DECLINED"))
		{
			try {
				if (SettingsTransferTask.isSmsBackupRestoreProInstalled(this)) {
					mSettingsTransferTask = new SettingsTransferTask(this);
					mSettingsTransferTask.checkAndTransferFilesFromExternalSdCardFolder();
				} else {
					PreferenceHelper.setStringPreference(this, "settings_transfer_status",
							"NOT_REQUIRED");
				}
			} catch (Exception ex) {
				LogHelper.logError("Error creating Settings transfer Task", ex);
			}
		}
		else if(settingsTransferStatus.equals("NONE"))
		{
			try {
				if (SettingsTransferTask.isSmsBackupRestoreProInstalled(this)) {
					mSettingsTransferTask = new SettingsTransferTask(this);
					AlertDialogHelper.DisplayMessage(this, getString(R.string.transfer_request_dialog), R.string.button_yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									SettingsTransferTask.logPromptAndResponse(MainActivity.this, "Want to transfer Pro settings?", "Yes");
									mSettingsTransferTask.execute();
								}
							}, R.string.button_no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int i) {
									SettingsTransferTask.logPromptAndResponse(MainActivity.this, "Want to transfer Pro settings?", "No");
									LogHelper.logInfo("User has decided to not import settings from Paid App.");
									mSettingsTransferTask.checkAndTransferFilesFromExternalSdCardFolder();
								}
							}
					);
				} else {
					PreferenceHelper.setStringPreference(this, "settings_transfer_status", "NOT_REQUIRED");
				}
			} catch (Exception ex) {
				LogHelper.logError("Error creating Settings transfer Task", ex);
			}
		}
	}
	/**
	 * Starts the backup first and then closes the dialog if one is showing; alert is null for
	 * archive mode.
	 */
	private void startBackup(final NonDismissingAlertDialog alert, BackupFile callBackupFile, BackupFile textMessageBackupFile)
	{
		createTaskRunner().performBackup(callBackupFile, textMessageBackupFile, this);
		if (alert != null && alert.isShowing())
		{
			alert.dismissManually();
		}
	}
	private void startRestoreActivity() {
		try
		{
			startActivity(new Intent(this, RestoreActivity.class));
		}
		catch(Exception ex)
		{
			LogHelper.logError("Could not open Restore Activity", ex);
		}
	}
	/**
	 * Shows or hides the call log name field and its label together.
	 */
	private void toggleBackupCallLogOptions(BackupFileDialogViewHolder viewHolder, View view, boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		viewHolder.CallLogsFileNameEditText.setVisibility(visibility);
		view.findViewById(R.id.sms_calllogs_backup_call_logs_name_textview).setVisibility(visibility);
	}
	private void toggleBackupTextMessagesOptions(BackupFileDialogViewHolder viewHolder, View view, boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		viewHolder.MmsCheckBox.setVisibility(visibility);
		viewHolder.EmojiCheckBox.setVisibility(visibility);
		viewHolder.AllConversationsRadioButton.setVisibility(visibility);
		viewHolder.SelectedConversationsRadioButton.setVisibility(visibility);
		viewHolder.TextMessagesFileNameEditText.setVisibility(visibility);
		view.findViewById(R.id.sms_calllogs_backup_text_messages_name_textview).setVisibility(visibility);
	}
	/**
	 * Only hides the upload controls and never unchecks them; updateBackupSettings ignores their
	 * state when local-only is selected.
	 */
	private void toggleUploadCheckBoxes(BackupFileDialogViewHolder viewHolder, boolean visible) {
		if (visible)
		{
    		viewHolder.DriveCheckBox.setVisibility(View.VISIBLE);
    		viewHolder.DropBoxCheckBox.setVisibility(View.VISIBLE);
    		viewHolder.EmailCheckBox.setVisibility(View.VISIBLE);
    		viewHolder.DriveImageButton.setVisibility(View.VISIBLE);
    		viewHolder.DropBoxImageButton.setVisibility(View.VISIBLE);
    		viewHolder.EmailImageButton.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.DriveCheckBox.setVisibility(View.GONE);
    		viewHolder.DropBoxCheckBox.setVisibility(View.GONE);
    		viewHolder.EmailCheckBox.setVisibility(View.GONE);
    		viewHolder.DriveImageButton.setVisibility(View.GONE);
    		viewHolder.DropBoxImageButton.setVisibility(View.GONE);
    		viewHolder.EmailImageButton.setVisibility(View.GONE);
		}
    }
	/**
	 * Local-only forces all three upload preferences to false whatever their boxes show. Every
	 * other dialog choice is saved as shown.
	 */
	private void updateBackupSettings(Context context, View view)
	{
		BackupFileDialogViewHolder viewHolder = (BackupFileDialogViewHolder) view.getTag();
		if (viewHolder.LocalOnlyRadioButton.isChecked())
		{
			PreferenceHelper.setBooleanPreference(context, "send_backup_drive", false);
			PreferenceHelper.setBooleanPreference(context, "send_backup_dropbox", false);
			PreferenceHelper.setBooleanPreference(context, "send_backup_email", false);
		}
		else
		{
			PreferenceHelper.setBooleanPreference(context, "send_backup_drive", viewHolder.DriveCheckBox.isChecked());
			PreferenceHelper.setBooleanPreference(context, "send_backup_dropbox", viewHolder.DropBoxCheckBox.isChecked());
			PreferenceHelper.setBooleanPreference(context, "send_backup_email", viewHolder.EmailCheckBox.isChecked());
		}
		PreferenceHelper.setBooleanPreference(context, "enable_mms_backup", viewHolder.MmsCheckBox.isChecked());
		PreferenceHelper.setBooleanPreference(context, "store_invalid_characters", viewHolder.EmojiCheckBox.isChecked());
		PreferenceHelper.setBooleanPreference(context, "Selected Conversations Only", viewHolder.SelectedConversationsRadioButton.isChecked());
		PreferenceHelper.setBooleanPreference(context, "backup_text_messages", viewHolder.TextMessagesCheckBox.isChecked());
		PreferenceHelper.setBooleanPreference(context, "backup_call_logs", viewHolder.CallLogsCheckBox.isChecked());
	}
	/**
	 * Gives all buttons one text size at which the widest label fits. The label of the first
	 * button is tested for an all-caps transformation, and the result is applied to every label.
	 * The widest label and the inner width of its button set the target. The size drops 2 px at a
	 * time until that label fits, and the final size goes to both lists.
	 */
	private void updateButtonFontSize(List<Button> buttonsToUseForResizing, List<Button> otherButtonsToResize)
	{
        int buttonCount = buttonsToUseForResizing.size();
        float maxStringWidth = 0;
        TextPaint biggestPaint = null;
        float biggestSize = 0;
        String longestString = "";
        int paddingToSubtract = 0;
        boolean isChecked = false;
        boolean toUpper = false;
        for(int ctr = 0; ctr < buttonCount; ctr++)
        {
            Button childView = buttonsToUseForResizing.get(ctr);
            if (!isChecked)
            {
				// Only the first button's transformation is checked, and isChecked stops the check
				// after it.
				TransformationMethod method = childView.getTransformationMethod();
				if (method != null && method.toString().contains("AllCaps"))
				{
					toUpper = true;
				}
	            isChecked = true;
            }
            String str = childView.getText().toString();
            if (toUpper)
            {
            	str = str.toUpperCase(getResources().getConfiguration().locale);
            }
            float width = getTextWidth(str, childView.getPaint(), childView.getTextSize());
            if (width > maxStringWidth)
            {
                maxStringWidth = width;
                longestString = str;
                // Despite its name, this holds the button's width minus its left and right
                // padding, i.e. the room available for text.
                paddingToSubtract = childView.getWidth() - childView.getPaddingLeft() - childView.getPaddingRight();
                // A width of zero or less means the button is not laid out yet, so the method
                // returns and leaves every size unchanged.
                if (paddingToSubtract <= 0)
                {
                	return;
                }
                biggestSize = childView.getTextSize();
                biggestPaint = childView.getPaint();
            }
        }
        if (maxStringWidth > paddingToSubtract)
        {
            // For example, if the widest label measures 300 px at size 40 and the room is 270 px,
            // it is re-measured at 38, 36 and so on until it fits. The fit is checked only against
            // the button holding that label.
            while (maxStringWidth > paddingToSubtract)
            {
                biggestSize -= 2;
                maxStringWidth = getTextWidth(longestString, biggestPaint, biggestSize);
            }
        }
        // When no shrinking was needed, biggestSize is still the widest label's original size, and
        // every button gets it.
        for(int ctr = 0; ctr < buttonCount; ctr++)
        {
        	buttonsToUseForResizing.get(ctr).setTextSize(TypedValue.COMPLEX_UNIT_PX, biggestSize);
        }
        for(int ctr = 0; ctr < otherButtonsToResize.size(); ctr++)
        {
        	otherButtonsToResize.get(ctr).setTextSize(TypedValue.COMPLEX_UNIT_PX, biggestSize);
        }
	}
	/**
	 * Checks the selected file names one step at a time: call logs first, then text messages, each
	 * flag marking a finished step. An existing file asks before overwriting; No stops the chain
	 * with the dialog still open. The last step calls startBackup with the files gathered so far.
	 */
	private void validateBackupFileNamesAndStartBackup(final boolean callLogsCheckCompleted, final boolean textMessagesCheckCompleted, final NonDismissingAlertDialog alert, final BackupFileDialogViewHolder viewHolder, final BackupFile callBackupFile, BackupFile textMessageBackupFile)
	{
		if (!callLogsCheckCompleted && viewHolder.CallLogsCheckBox.isChecked())
		{
			// A typed name is passed through fixFileName together with a fresh default name for
			// that mode, and the result is placed in the backup folder.
			String backupFileName = BackupFileHelper.Instance().fixFileName(viewHolder.CallLogsFileNameEditText.getText().toString(), BackupFileHelper.Instance().getBackupNewFileName(MainActivity.this, BackupProcessor.BACKUP_MODE_CALLS));
			final BackupFile currentCallBackupFile = new BackupFile(BackupFileHelper.Instance().getBackupFolder(MainActivity.this), backupFileName);
			if (BackupFileHelper.Instance().backupExists(MainActivity.this, currentCallBackupFile.getFullPath()))
			{
				AlertDialogHelper.DisplayMessage(MainActivity.this,
						String.format(getString(R.string.backup_confirm_text), currentCallBackupFile.getFileName()),
						R.string.button_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								validateBackupFileNamesAndStartBackup(true, false, alert, viewHolder, currentCallBackupFile, null);
							}
						}, R.string.button_no, null);
			}
			else
			{
				// Moves on to the text message step carrying the chosen call file; the message
				// file is still null at this point.
				validateBackupFileNamesAndStartBackup(true, false, alert, viewHolder, currentCallBackupFile, null);
			}
		}
		else if (!textMessagesCheckCompleted && viewHolder.TextMessagesCheckBox.isChecked())
		{
			String backupFileName = BackupFileHelper.Instance().fixFileName(viewHolder.TextMessagesFileNameEditText.getText().toString(), BackupFileHelper.Instance().getBackupNewFileName(MainActivity.this, BackupProcessor.BACKUP_MODE_MESSAGES));
			final BackupFile currentTextMessageBackupFile = new BackupFile(BackupFileHelper.Instance().getBackupFolder(MainActivity.this), backupFileName);
			if (BackupFileHelper.Instance().backupExists(MainActivity.this, currentTextMessageBackupFile.getFullPath()))
			{
				AlertDialogHelper.DisplayMessage(MainActivity.this,
						String.format(getString(R.string.backup_confirm_text), currentTextMessageBackupFile.getFileName()),
						R.string.button_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								startBackup(alert, callBackupFile, currentTextMessageBackupFile);
							}
						}, R.string.button_no, null);
			}
			else
			{
				startBackup(alert, callBackupFile, currentTextMessageBackupFile);
			}
		}
		else
		{
			// Reached when text messages are not selected, or after both steps; an unselected type
			// keeps a null file.
			startBackup(alert, callBackupFile, textMessageBackupFile);
		}
	}
}
