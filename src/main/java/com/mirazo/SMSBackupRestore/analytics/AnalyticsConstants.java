/*
 * Holds only fixed strings for analytics: screen name and screen id pairs, event categories,
 * action names and label values. There is no logic here; each value is literal text, so renaming a
 * constant keeps its text while editing a string changes the text every user of that constant
 * gets.
 */
package com.mirazo.SMSBackupRestore.analytics;

/**
 * Class containing Analytics constants.
 */
public class AnalyticsConstants {

    public final static String ANALYTICS_SCREEN_NAME_KEY = "&cd";

    /**
     * Screen constants come in NAME/ID pairs: the NAME is a readable title and the ID a lowercase
     * camel-case key, matching the name and id parameters of
     * SnowplowTrackEvent.trackScreenViewEvent.
     */
    public final static String CREATE_BACKUP_SCREEN_NAME = "Create Backup";
    public final static String CREATE_BACKUP_SCREEN_ID = "createBackup";

    public final static String RESTORE_SCREEN_NAME = "Restore Backup";
    public final static String RESTORE_SCREEN_ID = "restoreBackup";

    public final static String PREF_SCREEN_NAME = "Preferences";
    public final static String PREF_SCREEN_ID = "preferences";

    public final static String VIEW_BACKUPS_SCREEN_NAME = "View Backups";
    public final static String VIEW_BACKUPS_SCREEN_ID = "viewBackups";

    public final static String HOME_SCREEN_NAME = "Home";
    public final static String HOME_SCREEN_ID = "home";

    public final static String HELP_SCREEN_NAME = "Help";
    public final static String HELP_SCREEN_ID = "help";

    /**
     * Three fixed categories; the CAT_PREFIX_* values further down are separate fragments rather
     * than complete categories.
     */
    public final static String CAT_USER_ACTION = "User Action";
    public final static String CAT_PREFERENCE = "Preference";
    public final static String CAT_RESTORE = "Restore";



    // Actions
    public final static String ACTION_BACKUP_BUTTON_PRESSED = "Backup button pressed";
    /**
     * Each backup destination has its own action string, separate from
     * ACTION_BACKUP_BUTTON_PRESSED, which names the press itself.
     */
    public final static String ACTION_BACKUP_LOCAL_ONLY = "Local Backup only";
    public final static String ACTION_BACKUP_TO_EMAIL = "Backup to Email";
    public final static String ACTION_BACKUP_TO_GOOGLE = "Backup to Google";
    public final static String ACTION_BACKUP_TO_DROPBOX = "Backup to Dropbox";
    public final static String ACTION_TOTAL_BACKUP = "Total Backup";
    public final static String ACTION_BACKUP_CONFIGURATION = "Backup Configuration";
    public final static String ACTION_RESTORE_BUTTON_PRESSED = "Restore button pressed";
    public final static String ACTION_PREFERENCE_CONFIGURATION = "Preference Configuration";
    public final static String ACTION_SEARCH_BUTTON_PRESSED = "Search button pressed";
    public final static String ACTION_VIEW_BUTTON_PRESSED = "View button pressed";
    public final static String ACTION_DELETE_BACKUP_BUTTON_PRESSED = "Delete Backups button pressed";
    public final static String ACTION_DELETE_MESSAGES_BUTTON_PRESSED = "Delete Messages button pressed";
    /**
     * Kept distinct from the PRESSED action above so that a press and its confirmation are two
     * different actions.
     */
    public final static String ACTION_DELETE_MESSAGES_BUTTON_CONFIRMED = "Delete Messages button CONFIRMED";
    public final static String ACTION_RESTORE_OPTIONS = "Restore Options";
    public final static String ACTION_RESTORE_FROM_EMAIL_PRESSED = "Restore from Email pressed";
    public final static String ACTION_RESTORE_FROM_GOOGLE_PRESSED = "Restore from Google Drive pressed";
    public final static String ACTION_RESTORE_FROM_DROPBOX_PRESSED = "Restore from Dropbox pressed";

    // Values
    public static final String CAT_PREFIX_SMS = "SMS";
    public static final String CAT_PREFIX_CALL = "Call Logs";
    /**
     * The plain prefixes stand alone, while the AND_ variants begin with a space and an ampersand
     * so they can be appended: CAT_PREFIX_SMS + CAT_PREFIX_AND_MMS + CAT_PREFIX_AND_CALL gives
     * "SMS & MMS & Call Logs".
     */
    public static final String CAT_PREFIX_AND_CALL = " & Call Logs";
    public static final String CAT_PREFIX_AND_MMS = " & MMS";

    public static final String LABEL_SUCCESFULLY_BACKEDUP = "Succesfully backedup %";
    /**
     * Sizes under this label are in kilobytes, whereas BackupEvent.backupSizeBytes and
     * RestoreEvent.restoreSizeBytes hold bytes, so a byte count has to be converted before it is
     * used here.
     */
    public static final String LABEL_BACKUP_SIZE_KB = "Backup size (kb)";
    public static final String LABEL_SELECTED_CONVERSATIONS = "Selected Conversations";
    /**
     * Selected and all conversations are the two exclusive choices, in line with the
     * isSelectConversationsEn flag of BackupEvent.
     */
    public static final String LABEL_ALL_CONVERSATIONS = "All Conversations";
    public static final String LABEL_ARCHIVAL = "Archival";
    /**
     * Archival pairs with the isArchive and isArchiveBackupEn flags of the event classes.
     */
    public static final String LABEL_INCREMENTAL = "Incremental";

    /**
     * Restore labels: selective versus full, then include or don't-include pairs, so each yes/no
     * restore option maps to exactly one of its two strings.
     */
    public static final String LABEL_SELECTIVE_BACKUP = "Restore Selective Backup";
    public static final String LABEL_FULL_BACKUP = "Restore Full Backup";
    public static final String LABEL_INCLUDE_SMS = "Include SMS";
    public static final String LABEL_EXCLUDE_SMS = "Don't Include SMS";
    public static final String LABEL_INCLUDE_MMS = "Include MMS";
    public static final String LABEL_EXCLUDE_MMS = "Don't Include MMS";
    public static final String LABEL_INCLUDE_CALL_LOGS = "Include Call Logs";
    public static final String LABEL_EXCLUDE_CALL_LOGS = "Don't Include Call Logs";
    public static final String LABEL_INCLUDE_EMOJI = "Include Emoji";
    public static final String LABEL_DONT_INCLUDE_EMOJI = "Don't Include Emoji";
    /**
     * Like the include pairs above, these two labels are the yes and no wording of a single
     * option.
     */
    public static final String LABEL_USE_ALTERNATE_RESTORE = "Use Alternate Restore";
    public static final String LABEL_DONT_USE_ALTERNATE_RESTORE = "Don't use Alternate Restore";
}
