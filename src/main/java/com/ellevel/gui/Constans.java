/*
 * Gathers the fixed values that the backup, restore, preview and settings code share: section and
 * file names, preference keys, record delimiters, HTML fragments for the preview pages,
 * network-block tokens and numeric thresholds. It holds no state and has nothing to call, and
 * other classes read the fields directly. The String and int fields are compile-time constants, so
 * the compiler copies their values into each class that reads them, and a changed value only takes
 * effect once those classes are recompiled. The byte arrays and Integer fields are instead created
 * when this class is first loaded.
 */
package com.ellevel.gui;

public class Constans {
    public final static String TAG = "ElleVel";
    public final static int BUFFER_SIZE = 2048;

    /**
     * The levels are ranked 0 to 3 in declaration order, so a numeric test such as level >=
     * SAFETY_LEFEL_GREEN_EXCL matches both 2 and 3.
     */
    public static final int SAFETY_LEFEL_RED = 0;
    public static final int SAFETY_LEFEL_YELLOW = 1;
    public static final int SAFETY_LEFEL_GREEN_EXCL = 2;
    public static final int SAFETY_LEFEL_GREEN = 3;
    /**
     * A text key, separate from the numeric levels above; its value is not one of them.
     */
    public static final String SAFETY_LEVEL = "safety_Level";

    /**
     * getBytes() with no charset uses the platform default. Every delimiter here is ASCII, so
     * under UTF-8 each character becomes one byte and DELIMITER is the three bytes of "<;>". These
     * arrays are the byte form of the *_STRING constants further down and must hold the same text,
     * or data written with one form and split with the other will not match. final fixes only the
     * reference, so callers must treat the array contents as read-only.
     */
    public final static byte[] DELIMITER = "<;>".getBytes();
    public final static byte[] BRACES_DELIMITER = "<>".getBytes();
    public final static byte[] BRACES_N_COMMA_DELIMITER = "<,>".getBytes();
    public final static byte[] COMMA_DELIMITER = ",".getBytes();
    public final static byte[] SEMICOLON_DELIMITER = ";".getBytes();
    public final static byte[] BRACES_N_HASH_DELIMITER = "<#>".getBytes();

    /**
     * END is 3 bytes (E, CR, LF) and END_SAFE is 5 bytes; END_SAFE wraps the E in the same <x>
     * pattern as the delimiters above. Both end with the CR LF pair of END_STRING.
     */
    public final static byte[] END = "E\r\n".getBytes();
    public final static byte[] END_SAFE = "<E>\r\n".getBytes();

    /**
     * Each backed-up section has a name and a .bkp file name, and most also have an HTML preview
     * file name and a preview number. The preview numbers in this class (1 to 11, and 44) are all
     * distinct, so a new section needs a number not yet taken.
     */
    public final static String BOOKMARKS = "bookmarks";
    public final static String BOOKMARKS_FILE = "bookmarks.bkp";
    public final static String BOOKMARKS_PREVIEW_FILE = "bookmarks.html";
    public final static int BOOKMARKS_PREVIEW = 4;
    public final static String SMS = "sms";
    public final static String SMS_FILE = "sms.bkp";
    public final static String SMS_PREVIEW_FILE = "sms.html";
    public final static int SMS_PREVIEW = 3;
    public final static String CALLLOG = "callLog";
    public final static String CALL_LOG_FILE = "calllog.bkp";
    public final static String CALL_LOG_PREVIEW_FILE = "calllog.html";
    /**
     * Holds the same text as CALL_LOG_PREVIEW_FILE, so both names refer to one file; change them
     * together.
     */
    public final static String CALLS_PREVIEW_FILE = "calllog.html";
    public final static int CALLS_PREVIEW = 2;
    public final static String CONTACTS = "contacts";
    public final static String CONTACTS_FILE = "contacts.bkp";
    public final static int CONTACTS_PREVIEW = 1;
    public final static String CONTACTS_PREVIEW_FILE = "contacts.html";
    public final static String CONTACT_GROUPS = "contactGroups";
    public final static String CONTACT_GROUPS_FILE = "contactGroups.bkp";
    /**
     * Contact groups and contact photos have no preview number or preview file here.
     */
    public final static String CONTACT_PHOTO = "contactPhoto";

    public final static String MMS_FILE = "mms.bkp";
    public final static String MMS_PART = "mms";
    /**
     * The two attachment names differ only by the trailing slash: the second can have a file name
     * appended directly, so "attachments/" + "a.jpg" gives "attachments/a.jpg".
     */
    public final static String ATTACHMENTS_DIRECTORY = "attachments";
    public final static String ATTACHMENTS_DIRECTORY_FOR_PREVIEW = "attachments/";
    /**
     * Four spaces.
     */
    public final static String FORMAT_LINE = "    ";

    public final static String VERSION_FILE = "version.bkp";
    public final static String BACKUP_FILE_PREFIX = "backup_";
    /**
     * Both patterns use the 24-hour HH. The file form has no spaces or colons, so it can go into a
     * file name, while the label form keeps them for display and drops seconds. In BKP_DATE_FROMAT
     * the underscores are not pattern letters, so java.text.SimpleDateFormat copies each one
     * literally and the result starts with an underscore.
     */
    public final static String BACKUP_FILE_DATE_FROMAT = "yyyy-MM-dd-HH-mm-ss";
    public final static String BACKUP_LABEL_DATE_FROMAT = "yyyy-MM-dd HH:mm";
    public final static String BKP_DATE_FROMAT = "_yyyy_MM_dd_HH_mm_ss";
    public final static String BACKUP_FILE_EXT = ".bkp";
    /**
     * A fixed count, separate from the PREFERENCES_MAX_BACKUPS_NUMBER key below.
     */
    public final static int MAX_BACKUPS = 15;
    /**
     * 5 × 1024 × 1024 = 5,242,880, which is 5 MiB when counted in bytes; the product fits easily
     * in an int.
     */
    public final static int LOW_SPACE_SIZE_WARNING = (1024 * 1024 * 5);

    /**
     * Application sections come in pairs of current and _OLD list names. APPS_DATA_DIRECTORY is a
     * subdirectory of APPS_DIRECTORY, written with a forward slash.
     */
    public final static String APPS = "apps";
    public final static String APPS_FILE = "apps.bkp";
    public final static String APPS_DIRECTORY = "applications";
    public final static String APPS_PREVIEW_FILE = "apps.html";
    public final static int APPS_PREVIEW = 10;
    public final static String APPS_LIST = "apps_list";
    public final static String APPS_LIST_OLD = "apps_list_old";
    public final static String APPS_DATA = "apps_data";
    public final static String APPS_DATA_DIRECTORY = "applications/data";
    public final static String APPS_DATA_FILE = "appsdata.bkp";
    public final static String APPS_DATA_PREVIEW_FILE = "appsData.html";
    public final static int APPS_DATA_PREVIEW = 11;
    public final static String APPS_DATA_LIST = "apps_data_list";
    public final static String APPS_DATA_LIST_OLD = "apps_data_list_old";

    public final static int APNS_PREVIEW = 5;
    public final static String APNS_PREVIEW_FILE = "apns.html";
    public final static String APNS = "apns";
    public final static String APNS_FILE = "apns.bkp";
    /**
     * Any lookup of this file must use the spelling "apnsPreffered.bkp" exactly as written.
     */
    public final static String APNS_PREFFERED_FILE = "apnsPreffered.bkp";

    public final static int SETTINGS_PREVIEW = 6;
    public final static String SETTINGS_PREVIEW_FILE = "settings.html";
    public final static String SETTINGS = "settings";
    public final static String SETTINGS_FILE = "settings.bkp";
    /**
     * Secure settings keep their own file, preview file and preview number (9), apart from the
     * plain settings (6).
     */
    public final static String SECURE_SETTINGS_FILE = "secure.bkp";
    public final static String SECURE_SETTINGS = "secure";
    public final static String SECURE_SETTINGS_PREVIEW_FILE = "secure.html";
    public final static int SECURE_SETTINGS_PREVIEW = 9;
    public final static String PREFERENCES_DEFAULT_SECURE_SETTINGS = "default_secure_settings";
    public final static String PREFERENCES_PERFORM_SECURE_SETTINGS = "perform_secure_settings";

    /**
     * An absolute path ending in a slash, so a package name can be appended directly:
     * "/data/data/" + "com.example.app" gives "/data/data/com.example.app".
     */
    public final static String APPS_DATA_REMOTE_ROOT = "/data/data/";

    public final static String PREFERENCES_FILE_NAME = "ElleVelPreferences";

    /**
     * The key text does not always match the field name: PREFERENCES_DEFAULT_CALLLOG is
     * "default_calllogs" and PREFERENCES_DEFAULT_SMS is "default_smses". Code that reads or writes
     * these values goes by the string, so changing a string here loses values kept under the old
     * text.
     */
    public final static String PREFERENCES_DEFAULT_SETTINGS = "default_settings";
    public final static String PREFERENCES_DEFAULT_APNS = "default_apns";
    public final static String PREFERENCES_DEFAULT_CALLLOG = "default_calllogs";
    public final static String PREFERENCES_DEFAULT_SMS = "default_smses";
    public final static String PREFERENCES_DEFAULT_CONTACTS = "default_contacts";
    public final static String PREFERENCES_DEFAULT_CALENDAR = "default_calendar";
    public final static String PREFERENCES_DEFAULT_WIFI = "default_wifi";
    public final static String PREFERENCES_DEFAULT_WORDS = "default_words";
    public final static String PREFERENCES_DEFAULT_BOOKMARKS = "default_bookmarks";

    /**
     * The perform_ keys cover more than the default_ keys above: backup, time, apps and apps data
     * have no matching default_ key.
     */
    public final static String PREFERENCES_PERFORM_BACKUP = "perform_backups";
    public final static String PREFERENCES_PERFORM_TIME = "perform_time_string";
    public final static String PREFERENCES_PERFORM_APNS = "perform_apns";
    public final static String PREFERENCES_PERFORM_SETTINGS = "perform_settings";
    public final static String PREFERENCES_PERFORM_CALLLOG = "perform_calllogs";
    public final static String PREFERENCES_PERFORM_SMS = "perform_smses";
    public final static String PREFERENCES_PERFORM_CONTACTS = "perform_contacts";
    public final static String PREFERENCES_PERFORM_CALENDAR = "perform_calendar";
    public final static String PREFERENCES_PERFORM_WIFI = "perform_wifi";
    public final static String PREFERENCES_PERFORM_WORDS = "perform_words";
    public final static String PREFERENCES_PERFORM_BOOKMARKS = "perform_bookmarks";
    public final static String PREFERENCES_PERFORM_APPS = "perform_apps";
    public final static String PREFERENCES_PERFORM_APPS_DATA = "perform_apps_data";

    public final static String PREFERENCES_DEFAULT_BACKUP_OPTIONS = "default_backup_options";
    public final static String PREFERENCES_BACKUP_OPTIONS = "backup_options";

    public final static String PREFERENCES_BACKUP_LAST_TIME_RUN = "backups_last_time_run";
    public final static String PREFERENCES_BACKUP_INTERVAL = "backups_interval";
    public final static String PREFERENCES_BACKUP_SYNC_NEEDED = "backup_sync_needed";
    public final static String PREFERENCES_BACKUP_SYNC_ATTEMPTS = "backup_sync_attempts";

    public static final String DIRECTORY = "directory";

    public final static String FILE_MARKER = "file://";

    public static final String PREFERENCES_ENABLE_WIFI = "enable_wifi";
    public static final String PREFERENCES_SCREEN_ON = "screen_on";
    public static final String PREFERENCES_SHOW_NOTIFICATION = "show_notification";
    public static final String PREFERENCES_ONLY_WIFI = "only_wifi";
    public static final String PREFERENCES_MAX_BACKUPS_NUMBER = "max_backups_number";
    public static final String PREFERENCES_OVERWRITE = "restore_overwrite";
    public final static String PREFERENCES_ENCRYPTION = "encrypt_backups";
    public final static String PREFERENCES_ENCRYPTION_PASSWORD = "encrypt_password";
    public final static String PREFERENCES_ENCRYPTION_STRENGHT = "encrypt_strenght";
    public static final String PREFERENCES_DOWNSCALE_IMAGES_IN_PREVIEW = "downscale_images_in_preview";
    public static final String PREFERENCES_SHOW_IMAGES_IN_PREVIEW = "show_images_in_preview";
    public static final String PREFERENCES_RUN_COUNTER = "run_counter";
    public static final String PREFERENCES_REMOVE_ADS_SHOWN_TIMES = "remove_ads_shown_times";
    public static final String PREFERENCES_UNGRUPED = "contacts_ungruped";
    public static final String PREFERENCES_BYM_CP = "bym_cp";

    public static final String PREFERENCES_APPS_RESTORE_VIEW_WARNING_SHOWN = "apps_restore_view";

    public static final String PREFERENCES_SCREEN_APP_INFO_SHOWN = "screenAppInfo";

    public static final String PREFERENCES_TRANSLATION_INFO_SHOWN = "translationInfo";

    public static final String PREFERENCES_NO_CLOUD_WARNING_SHOWN = "noCloudWarning";

    public static final String PREFERENCES_APPS_MOVED_WARNING_SHOWN = "apps_moved";

    public static final String PREFERENCES_KITKAT_SDCARD_INFO_SHOWN = "kitkatSdcardInfo";

    public static final String PREFERENCES_DROPBOX_CONFIGURED_INFO_SHOWN = "dropboxConfiguredInfo";

    public static final String PREFERENCES_DRIVE_CONFIGURED_INFO_SHOWN = "driveConfiguredInfo";

    public static final String PREFERENCES_ONEDRIVE_CONFIGURED_INFO_SHOWN = "onedriveConfiguredInfo";

    public static final String PREFERENCES_BID_APP_INFO_SHOWN = "bidAppInfo";

    public static final String PREFERENCES_APPS_SORT_DIRECTION_UP = "apps_sort_direction_up";

    public static final String PREFERENCES_APPS_SORT_DIRECTION_DOWN = "apps_sort_direction_down";

    public static final String PREFERENCES_APPS_SORT_KIND_NAME = "apps_sort_kind_name";

    public static final String PREFERENCES_APPS_SORT_DIRECTION_BACKUP = "apps_sort_direction_backup";

    public static final String PREFERENCES_APPS_SORT_KIND_BACKUP = "apps_sort_kind_backup";

    public static final String PREFERENCES_APPS_SORT_DIRECTION_RESTORE = "apps_sort_direction_restore";

    public static final String PREFERENCES_APPS_SORT_KIND_INSTALLED = "apps_sort_kind_installed";

    public static final String PREFERENCES_APPS_SORT_KIND_RESTORE = "apps_sort_kind_restore";

    public static final String PREFERENCES_APP_LIMITED_WARNING_SHOWN = "appLimitedWarning";

    /**
     * The key text is "app_driectory", which does not match the field name; lookups must use it as
     * written.
     */
    public static final String PREFERENCES_APP_CATALOG = "app_driectory";

    public static final String PREFERENCES_DRIVE_ACCOUNT = "drive_account";
    public static final String PREFERENCES_DRIVE_FOLDER_ID = "drive_folder_id";
    public static final String PREFERENCES_DROPBOX_AUTOUPLOAD = "dropbox_auto_upload";
    public static final String PREFERENCES_DRIVE_AUTOUPLOAD = "drive_auto_upload";
    public static final String PREFERENCES_ORANGE_AUTOUPLOAD = "orange_auto_upload";
    public static final String PREFERENCES_ONEDRIVE_AUTOUPLOAD = "onedrive_auto_upload";

    public static final String PREFERENCES_ONEDRIVE_FOLDER_ID = "onedrive_folder_id";
    public static final String PREFERENCES_ORANGE_FOLDER_ID = "orange_folder_id";

    /**
     * A plain folder name that contains spaces, not a preference key.
     */
    public static final String DRIVE_FOLDER_NAME = "Backup Your Mobile";

    public static final String PREFERENCES_ROOT = "root_access";
    public static final String PREFERENCES_ROOT_DENIED = "root_access_denied";

    public static final String PROGRESS_MAX = "max";
    public static final String PROGRESS_TOTAL = "total";
    public static final String PROGRESS_RESTORED = "restored";
    public static final String PROGRESS_ERROR = "error";

    /**
     * The two ids differ, so they can be told apart wherever both are used.
     */
    public static final int SERVICE_ID = 445321;

    public static final int SERVICE_RESTART_ID = 555321;

    public static final String LOG_FILE = "log.txt";
    public static final String ERROR_PROVIDER_NOT_WORK = "provider_not_work";
    public static final String ERROR_WIFI_CONFIG_NOT_FOUND = "wifi_config_not_found";
    public static final String ERROR_WIFI_FILE_NOT_EXIST = "wifi_file_not_exist";
    /**
     * Held as the exact sentence, with a capital N and single spaces, so any comparison against it
     * depends on both.
     */
    public static final String ERROR_IOEXCEPTION_NO_SPACE = "No space left on device";

    /**
     * All three are relative paths with no leading slash. The KITKAT form nests com.ellevel under
     * Android/data, and the _OLD form is the bare folder name.
     */
    public static final String WORKING_DIRECTORY = "ElleVel";
    public static final String WORKING_DIRECTORY_KITKAT = "Android/data/com.ellevel";
    public static final String WORKING_DIRECTORY_KITKAT_OLD = "com.ellevel";

    /**
     * Ends in an underscore, so prepending it to a name such as "sms.bkp" gives
     * "unzipped_sms.bkp".
     */
    public static final String UNZIPPED_FILE_PREFIX = "unzipped_";
    public static final String TMP_DIRECTORY = "tmp";

    public static final String WIFI = "wifi";
    public static final String WIFI_FILE = "wifi.bkp";
    public static final String WIFI_PREVIEW_FILE = "wifi.html";
    public static final int WIFI_PREVIEW = 8;
    public static final String WORDS = "words";
    public static final String WORDS_FILE = "words.bkp";
    public static final String WORDS_PREVIEW_FILE = "words.html";
    public static final int WORDS_PREVIEW = 7;
    public static final String CALENDAR = "calendar";
    public static final String CALENDARS_FILE = "calendars.bkp";
    /**
     * CALENDARS_FILE and CALENDAR_FILE differ by one letter and name two separate files.
     */
    public static final String CALENDAR_FILE = "calendar.bkp";
    public static final String CALENDAR_PREVIEW_FILE = "calendar.html";
    public static final int CALENDAR_PREVIEW = 44;

    /**
     * CR LF, the same pair that closes END and END_SAFE; UNIX_EOL_STRING below is the LF-only
     * form.
     */
    public static final String END_STRING = "\r\n";

    public static final String CONTENT_TYPE_TEXT = "text/plain";
    /**
     * Only the "image/" prefix, so a startsWith test matches full types such as "image/png", while
     * the text and smil types are complete values.
     */
    public static final String CONTENT_TYPE_IMAGE = "image/";
    public static final String CONTENT_TYPE_SMIL = "application/smil";

    /**
     * A boxed Character; concatenated to a String it adds one double quote. The src and href
     * fragments below stop before the value, so callers use this to quote it.
     */
    public static final Character HTML_QUOTATION = '"';
    /**
     * Text twins of the byte-array delimiters above; each pair must hold identical characters.
     */
    public static final String DELIMITER_STRING = "<;>";
    public static final String BRACES_DELIMITER_STRING = "<>";
    public static final String COMMA_DELIMITER_STRING = ",";
    public static final String BRACES_N_COMMA_DELIMITER_STRING = "<,>";
    /**
     * The meta tags sit inside HEADER, and the two style blocks are separate strings that can be
     * added after it.
     */
    public static final String HTML_HTML_HEADER = "<HEADER><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" >"
            + "<meta name=\"viewport\" content=\"target-densitydpi=medium-dpi\" /></HEADER>";
    public static final String HTML_CSS_TABLE_HEADER =
            "<style type=\"text/css\"> table, table td, table th {padding: 2px;} </style>";
    public static final String HTML_CSS_H1_HEADER =
            "<style type=\"text/css\"> h1 {font-size:150%} </style>";
    public static final String HTML_BODY_START = "<BODY>";
    public static final String HTML_BODY_END = "</BODY>";
    public static final String HTML_HTML_START = "<HTML>";
    /**
     * Open-ended fragments: HTML_IMAGE_START + '"' + "a.jpg" + '"' + HTML_TAG_END gives <img
     * src="a.jpg">, and HTML_A_HREF_START is built up the same way.
     */
    public static final String HTML_IMAGE_START = "<img src=";
    public static final String HTML_H1_START = "<H1>";
    public static final String HTML_H1_END = "</H1>";
    public static final String HTML_TABLE_START = "<TABLE>";
    public static final String HTML_TABLE_END = "</TABLE>";
    public static final String HTML_TD_START = "<TD style=\"white-space: nowrap\">";
    public static final String HTML_TD_END = "</TD>";
    public static final String HTML_TR_START = "<TR>";
    /**
     * Odd rows get a light blue background, so alternating this with HTML_TR_START gives a striped
     * table.
     */
    public static final String HTML_TR_START_ODD = "<TR style=\"background-color:lightblue;\">";
    public static final String HTML_TR_END = "</TR>";
    /**
     * These two leave the style attribute and the tag open: START_BG_IMG + url + END_BG_IMG must
     * be followed by a size value, a closing quote and HTML_TAG_END before the cell content.
     */
    public static final String HTML_TD_START_BG_IMG = "<TD style=\"background: #339999;background: url(";
    public static final String HTML_TD_END_BG_IMG = ") no-repeat;background-size:";
    public static final String HTML_A_HREF_START = "<a href=";
    public static final String HTML_A_HREF_END = "</a>";
    public static final String HTML_HTML_END = "</HTML>";
    public static final String HTML_TAG_END = ">";
    /**
     * Starts with a space, so it can follow the quoted href value directly inside the opening tag.
     */
    public static final String HTML_TARGET_BLANK = " target=\"_blank\"";

    /**
     * Joined as name, number and unit: HTML_WIDTH + 120 + HTML_PX gives "width=120px".
     */
    public static final String HTML_WIDTH = "width=";
    public static final String HTML_HEIGHT = "height=";
    public static final String HTML_PX = "px";

    /**
     * Positions 0 to 5 each pick one backup file. BACKUP_FILES_AMOUNT is derived from the last
     * position (5 + 1 = 6), so a new position must come last or the count must be recomputed.
     */
    public static final int BACKUP_CONTACTS_FILE_POS = 0;
    public static final int BACKUP_CALLS_FILE_POS = 1;
    public static final int BACKUP_SMS_FILE_POS = 2;
    public static final int BACKUP_MMS_FILE_POS = 3;
    public static final int BACKUP_CALENDARS_FILE_POS = 4;
    public static final int BACKUP_CONTACT_GROUPS_FILE_POS = 5;
    public static final int BACKUP_FILES_AMOUNT = BACKUP_CONTACT_GROUPS_FILE_POS + 1;

    public final static String HELP = "help";
    public final static String ABOUT = "about";
    public final static String BACKUP = "backup";
    public final static String WEB_PREVIEW = "web_preview";
    public final static String TAB_BACKUP = "tab_backup";
    public final static String TAB_RESTORE = "tab_restore";
    public final static String DROPBOX_BROWSE = "dropbox_browse";
    public final static String DRIVE_BROWSE = "drive_browse";
    public final static String ONEDRIVE_BROWSE = "onedrive_browse";
    public final static String DROPBOX_BACKUPS_NO = "dropbox_backups_no";
    public final static String GOOGLE_DRIVE_BACKUPS_NO = "google_drives_backups_no";
    public final static String ONEDRIVE_BACKUPS_NO = "onedrive_backups_no";
    public final static String ORANGE_CLOUD_BACKUPS_NO = "orange_cloud_backups_no";
    /**
     * Same text as COMMA_DELIMITER_STRING.
     */
    public static final String COMMA = ",";
    public final static String SCHEDULE_ALARM = "scheduleAlarm";
    public final static String CANCEL_ALARM = "cancelAlarm";

    /**
     * Tokens for network blocks made of key=value entries between NETWORK_START_FULL ("network={")
     * and NETWORK_END ("}"), with ssid, psk, key_mgmt and priority as the keys. NETWORK_START is
     * only the leading word, without "={".
     */
    public static final String NETWORK_START = "network";
    public static final String NETWORK_SSID = "ssid";
    public static final String NETWORK_PSK = "psk";
    public static final String NETWORK_KEY_MGMT = "key_mgmt";
    public static final String NETWORK_PRIORITY = "priority";
    public static final String OVERWRITE = "overwrite";
    public static final String NETWORK_END = "}";
    public static final String EQUALS_MARK = "=";
    public static final String SPACE = " ";
    /**
     * LF alone, unlike the CR LF of END_STRING.
     */
    public static final String UNIX_EOL_STRING = "\n";

    /**
     * The two subscription strings differ only in letter case, so a case-sensitive comparison
     * tells them apart.
     */
    public final static String NO_ADS_SUBSCRIPTION = "NO_ADS_YEARLY";
    public final static String NO_ADS_SUBSCRIPTION_SKU = "no_ads_yearly";
    public final static String PAYMENT_PAYLOAD = "p_p";
    public final static String VALID_TO = "v_l";
    public static final String PREFERENCES_ADS_FUL_SKRIN = "ads_ful_skrin";
    public static final String LAST_FULL_AD_SHOWN_TIME = "last_full_ad_shown_time";
    public static final String PREFERENCES_SUPPORT_SHOWED = "support_showed";
    public static final String SUBS_END_NOTIFICATION_SHOWN = "subs_end_shown";

    /**
     * Equals NETWORK_START + EQUALS_MARK + "{".
     */
    public static final String NETWORK_START_FULL = "network={";

    /**
     * A boxed Integer rather than an int. Comparing it with an int such as Build.VERSION.SDK_INT
     * unboxes it, but == between two Integer objects compares references, so use equals or
     * intValue there.
     */
    public static final Integer KIT_KAT_SDK_VERSION = 19;

    // SDK version codes kept as plain numbers
    public static final Integer JELLY_BEAN_MR1_SDK_VERSION = 17;
    public static final Integer ICE_CREAM_SANDWICH_SDK_VERSION = 14;
    public static final Integer GINGERBREAD_SDK_VERSION = 10;
    public static final Integer FROYO_SDK_VERSION = 8;
    public static final Integer ECLAIR_SDK_VERSION = 5;
}
