/*
 * String keys under which settings and saved state are stored and looked up, collected in one
 * class so every screen and helper uses the same spelling. The string values, not the field names,
 * identify each entry. Changing a value makes anything saved under the old string unreachable
 * through that constant. The values mix two styles, lowercase with underscores and capitalized
 * words with spaces. Each must be kept exactly as written, spaces and punctuation included.
 */
package com.mirazo.SMSBackupRestore;

public class PreferenceKeys {

   /**
    * Password group: the screen key, whether password protection is on, and the stored password
    * value.
    */
   public static final String PasswordPreferences = "password_preferences";
   public static final String PasswordEnabled = "password_enabled";
   public static final String Password = "password";
   /**
    * Scheduled backup group: the screen key, the on/off switch, the time, the repeat type and
    * interval, and the date of the last scheduled run.
    */
   public static final String SchedulePreferences = "schedule_preferences";
   public static final String UseScheduledBackups = "Use Scheduled Backups";
   public static final String ScheduleTimeofBackup = "Time of Backup";
   public static final String ScheduleRepeatType = "Repeat Type";
   public static final String ScheduleRepeatEvery = "Repeat Every";
   public static final String LastScheduleDate = "Last Schedule Date";
   public static final String LastBackupDate = "last_backup_date";
   public static final String UseDarkTheme = "use_dark_theme";
   public static final String AddContactNames = "add_contact_names";
   /**
    * Backup options: the destination folder, which content types to back up (texts, MMS, call
    * logs), and how timezones, archive mode and warnings are handled.
    */
   public static final String BackupPreferences = "backup_preferences";
   public static final String BackupFolder = "Backup Folder";
   public static final String BackupTextMessages = "backup_text_messages";
   public static final String EnableMmsBackup = "enable_mms_backup";
   public static final String BackupCallLogs = "backup_call_logs";
   public static final String AdjustTimezoneOnBackup = "adjust_timezone_backup";
   /**
    * These two short values sit beside the timezone backup key and are matched verbatim, so they
    * must not collide with any other key stored alongside them.
    */
   public static final String AdjustTimezoneOnRestore = "On Restore";
   public static final String AdjustTimezoneOnView = "On View";
   public static final String UseArchiveMode = "Use Archive Mode";
   public static final String DisableSamsungFilter = "disable_samsung_filter";
   public static final String DisableInternalStorageWarning = "disable_internal_storage_warning";
   public static final String DisableLargeFileWarning = "disable_large_file_warning";
   public static final String StoreInvalidCharacters = "store_invalid_characters";
   public static final String AddReadableDate = "add_readable_date";
   /**
    * Two separate entries: the stored set of chosen conversations and the key of the screen item
    * that opens the selection.
    */
   public static final String SelectedConversations = "Selected Conversations";
   public static final String SelectConversations = "select_conversations";
   public static final String AddXslTag = "add_xsl_tag";
   public static final String BackupSelectedConversationsOnly = "Selected Conversations Only";
   /**
    * Each destination has a pair of keys: an on/off flag for sending the backup there, and a key
    * for that destination's own settings entry.
    */
   public static final String SendBackupToEmail = "send_backup_email";
   public static final String SendBackupToEmailSettings = "send_backup_email_settings";
   public static final String SendBackupToDrive = "send_backup_drive";
   public static final String SendBackupToDriveSettings = "send_backup_drive_settings";
   public static final String SendBackupToDropBox = "send_backup_dropbox";
   public static final String SendBackupToDropboxSettings = "send_backup_dropbox_settings";
   /**
    * The last backed-up message and call, kept both by id and by date.
    */
   public static final String LastBackupMessageId = "pref_last_backup_message_id";
   public static final String LastBackupCallId = "pref_last_backup_call_id";
   public static final String LastBackupCallDate = "Last Backup Call Date";
   public static final String LastBackupMessageDate = "Last Backup Message Date";
   public static final String DisableNotifications = "Disable Notifications";
   public static final String DisableVerification = "Disable Verification";
   public static final String DisableVibration = "Disable Vibration";
   public static final String BackupFileSortOrder = "backup_file_sort_order";
   /**
    * The trailing colon is part of the stored key and has to stay.
    */
   public static final String ScheduleBackupsToKeep = "Keep Old Backups:";
   public static final String SortMessageAscending = "Sort Message Ascending";
   public static final String FilenameDateFormat = "Filename Date Format";
   public static final String ReadableDateFormat = "Readable Date Format";
   public static final String DisclaimerShown = "disclaimer_shown";
   /**
    * The archive filename for messages and the one for calls are kept under separate keys.
    */
   public static final String MESSAGES_ARCHIVE_FILENAME = "Archive Filename";
   public static final String CALLS_ARCHIVE_FILENAME = "calls_archive_filename";

   public static final String ERROR_LOG = "ErrorLog";
   public static final String LastMmsId = "last_mms_id";
   public static final String EnableLogging = "Enable Logging";
   public static final String UseAlternateThreadProcessing = "alternate_thread_processing";

   /**
    * Flags for one-time state and for reminders the user can turn off, including whether a
    * scheduled backup or a restore has started and the timezone of the last scheduled backup.
    */
   public static final String RestartRequired = "restart_required";
   public static final String DisableSlowMessageWarning = "disable_slow_message_warning";
   public static final String ScheduledBackupStarted = "Scheduled Backup Started";
   public static final String RestoreStarted = "restore_started";
   public static final String DoNotRemindAboutTextra = "disable_textra_warning";
   public static final String DisableLocalOnlyBackupWarning = "disable_local_only_backup_warning";
   public static final String LAST_SCHEDULE_BACKUP_TIMEZONE = "last_scheduled_backup_timezone";
   public static final String SMS_CALL_LOGS_MERGE_NOTIFICATION_SHOWN = "sms_call_logs_merge_notification_shown";

   public static final String DoNotRemindaboutDefaultSMSApp = "disable_default_sms_app_reminder";
   public static final String PreviousDefaultSMSApp = "previous_sms_app";

   /**
    * The options of the most recent restore: file name, minimum date, record count, duplicate
    * checking and which content types were enabled.
    */
   public static final String LastRestoreFileName = "last_restore_filename";
   public static final String LastRestoreMinimumDate = "last_restore_minimum_date";
   public static final String LastRestoreRecordCount = "last_restore_record_count";
   public static final String LastRestoreCheckDuplicates = "last_restore_check_duplicates";
   public static final String LastRestoreCallLogsEnabled = "last_restore_calls_enabled";
   public static final String LastRestoreMmsEnabled = "last_restore_mms_enabled";
   public static final String LastRestoreSmsEnabled = "last_restore_sms_enabled";

   /**
    * Keys for analytics consent and its initial event, the language screen and the chosen
    * language, and the licence and legal screen entries.
    */
   public static final String GOOGLE_ANALYTICS_PREF = "google_analytics_pref";
   public static final String INITIAL_PREFERENCE_EVENT_SENT = "initial_preference_event_sent";
   public static final String LanguagePreferences = "language_preferences";
   public static final String Licenses = "licenses";
   public static final String EULA = "legal_privacy_eula";
   public static final String SelectedLanguage = "selected_language";
   public static final String SelectedLanguageName = "selected_language_name";

   public static final String Version = "Version";

   /**
    * The log and status entries for moving settings between installs.
    */
   public static final String SETTINGS_TRANSFER_LOG = "settings_transfer_log";
   public static final String SETTINGS_TRANSFER_STATUS = "settings_transfer_status";

}
