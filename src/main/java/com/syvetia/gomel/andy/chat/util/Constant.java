/*
 * Holds the app's shared keys as compile-time constants: SharedPreferences key and default pairs
 * read by PreferencesUtil, Intent action and extra names, and small integer codes. It has no state
 * or behavior. Preference key strings are persisted on the device, so changing one makes existing
 * saved settings unreachable, and PreferencesUtil then falls back to the matching _DEF value.
 * Action and extra strings are a contract between sender and receiver, so a constant's name can be
 * renamed freely but its value cannot.
 */
package com.syvetia.gomel.andy.chat.util;

public class Constant {

	public final static int ANDY_REQUEST_ID = 1;
	public final static int CHATS_ID = 1;

	/**
	 * Each _DEF boolean is what PreferencesUtil returns while its key has never been written; here
	 * offline contacts stay visible until the user turns hiding on.
	 */
	public static final boolean HIDE_OFFLINE_CONTACTS_DEF = false;
	public static final String HIDE_OFFLINE_CONTACTS = "hide-offline-contacts";
	/**
	 * Besides its own getter, this default also steers PreferencesUtil.getStatus: with no stored
	 * STATUS_TYPE and presence on, the status falls back to 544, otherwise to 32.
	 */
	public static final boolean SHOW_MOBILE_PRESENCE_DEF = true;
	public static final String SHOW_MOBILE_PRESENCE = "show-mobile-presence";
	/**
	 * Read by PreferencesUtil.isShowNotification, so the icon is shown until the user turns it
	 * off.
	 */
	public static final String SHOW_NOTIFICATION_ICON = "show-notification-icon";
	public static final boolean SHOW_NOTIFICATION_ICON_DEF = true;
	public static final String SAVE_CHAT_HISTORY = "save-chat-history";
	public static final boolean SAVE_CHAT_HISTORY_DEF = false;
	/**
	 * A separate key from SAVE_CHAT_HISTORY; getSaveChatHistoryOnSDCard reads it alone, so the
	 * shown code does not tie it to the main history setting.
	 */
	public static final String SAVE_CHAT_HISTORY_ON_SD_CARD = "save-chat-history-on-sd-card";
	public static final boolean SAVE_CHAT_HISTORY_ON_SD_CARD_DEF = false;
	public static final String USE_MOBILE_CLIENT_ID = "use-mobile-client-id";
	public static final boolean USE_MOBILE_CLIENT_ID_DEF = false;

	/**
	 * Holds a text timestamp written with apply(), so the disk write is asynchronous; reading
	 * before any save yields null, which callers must handle.
	 */
	public static final String BUDDY_LIST_UPDATED = "buddy-list-updated";

	/**
	 * Defaults: notification sound on, vibration off.
	 */
	public static final String VIBRATE = "notification-vibrate";
	public static final boolean VIBRATE_DEF = false;
	public static final String SOUND = "notification-sound";
	public static final boolean SOUND_DEF = true;
	/**
	 * Has no _DEF partner; getRingtone falls back to the system default notification sound URI, as
	 * a string.
	 */
	public static final String RINGTONE = "notification-ringtone";
	public static final String IM_NOTIFICATIONS = "enable-notifications";
	public static final boolean IM_NOTIFICATIONS_DEF = true;

	/**
	 * Written with putInt but read back through a short cast in getStatus, so only values inside
	 * the short range come back unchanged; 544 and 32 both fit.
	 */
	public static final String STATUS_TYPE = "status-type";
	/**
	 * One message key per status group: setStatus writes only the key for the given type, storing
	 * the default resource text when the description is null. For example 64, 96, 576 and 608 all
	 * share STATUS_MESSAGE_AWAY, so mobile and non-mobile away share one saved message.
	 */
	public static final String STATUS_MESSAGE_IN_MEETING = "status-message-mtg";
	public static final String STATUS_MESSAGE_DND = "status-message-dnd";
	public static final String STATUS_MESSAGE_AWAY = "status-message-away";
	public static final String STATUS_MESSAGE_ACTIVE = "status-message-active";

	/**
	 * Stored as a string; getReconnectAttempts parses it and turns a negative or unparseable value
	 * into 0, so "-3" and "abc" both mean no attempts.
	 */
	public static final String RECONNECT_COUNT = "reconnect-count";

	public static final int NOTIFICATION_MESSAGE_ID = 1;
	public static final int NOTIFICATION_INVITATION_ID = 2;

	// Intents
	public final static String SHOW_MOBILE_PRESENCE_CHANGED = "com.syvetia.gomel.andy.chat.util.SHOW_MOBILE_PRESENCE_CHANGED";
	/**
	 * Action names carry the package prefix so they do not clash with actions broadcast by other
	 * apps.
	 */
	public final static String HIDE_OFFLINE_PREFERENCE_CHANGED = "com.syvetia.gomel.andy.chat.util.HIDE_OFFLINE_PREFERENCE_CHANGED";
	public final static String SHOW_NOTIFICATION_ICON_CHANGED = "com.syvetia.gomel.andy.chat.util.HIDE_NOTIFICATION_ICON_CHANGED";
	public final static String BACK_PRESSED = "com.syvetia.gomel.andy.chat.util.BACK_PRESSED";

	// Intents
	public final static String EXTRA_CHAT_NAME = "com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_NAME";
	/**
	 * EXTRA_ keys name values inside an Intent; a reader using a different key gets null or its
	 * default rather than an error.
	 */
	public final static String EXTRA_CHAT_ID = "com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_ID";

	public final static String EXTRA_USER = "com.syvetia.gomel.andy.chat.util.EXTRA_USER";
	public final static String EXTRA_USER_INFO = "com.syvetia.gomel.andy.chat.util.EXTRA_USER_INFO";
	/**
	 * These two use lower-case dotted suffixes, unlike their neighbours; the exact text is still
	 * what must match.
	 */
	public final static String EXTRA_TAB = "com.syvetia.gomel.andy.chat.util.tab";

	public final static String EXTRA_EVENT_ID = "com.syvetia.gomel.andy.chat.event.id";

	public final static String EXTRA_AUTO_JOIN_USER = "com.syvetia.gomel.andy.chat.util.EXTRA_AUTO_JOIN_USER";
	public final static String EXTRA_ENFORCE_CHAT = "com.syvetia.gomel.andy.chat.util.EXTRA_ENFORCE_CHAT";
	public final static String EXTRA_STATUS = "com.syvetia.gomel.andy.chat.util.EXTRA_STATUS";
	public final static String EXTRA_STATUS_MESSAGE = "com.syvetia.gomel.andy.chat.util.EXTRA_STATUS_MESSAGE";
	public final static String EXTRA_ACTIVE_STATUSES = "com.syvetia.gomel.andy.chat.util.EXTRA_ACTIVE_STATUSES";
	public final static String EXTRA_GROUP_ID = "com.syvetia.gomel.andy.chat.util.EXTRA_GROUP_ID";
	public final static String EXTRA_IS_MULTICHAT = "com.syvetia.gomel.andy.chat.util.EXTRA_IS_MULTICHAT";
	public final static String EXTRA_GROUP_EXPANDED = "com.syvetia.gomel.andy.chat.util.EXTRA_GROUP_EXPANDED";
	public final static String EXTRA_ALERT = "com.syvetia.gomel.andy.chat.util.EXTRA_ALERT";

	public final static String EXTRA_USERS_OBJECT_ARRAY = "com.syvetia.gomel.andy.chat.util.EXTRA_USERS_OBJECT_ARRAY";

	public final static String NEW_MESSAGE = "com.syvetia.gomel.andy.chat.util.NEW_MESSAGE";

	public final static String WIDGET_NEW_MESSAGE = "com.syvetia.gomel.andy.chat.util.WIDGET_NEW_MESSAGE";
	public final static String WIDGET_NEW_MESSAGE_READ = "com.syvetia.gomel.andy.chat.util.WIDGET_NEW_MESSAGE_READ";
	public final static String WIDGET_NEW_MESSAGE_MULTI_CHAT = "com.syvetia.gomel.andy.chat.util.WIDGET_NEW_MESSAGE_MULTI_CHAT";

	public final static String I_AM_TYPING = "com.syvetia.gomel.andy.chat.util.I_AM_TYPING";
	public final static String I_AM_TYPING_MULTICHAT = "com.syvetia.gomel.andy.chat.util.I_AM_TYPING_MULTICHAT";
	public final static String IS_TYPING = "com.syvetia.gomel.andy.chat.util.IS_TYPING";

	public final static String USER_NAME = "com.syvetia.gomel.andy.chat.util.USER_NAME";
	public final static String ERROR = "com.syvetia.gomel.andy.chat.util.ERROR";

	public final static String INTENT_GROUP_STATE_CHANGED = "com.syvetia.gomel.andy.chat.INTENT_GROUP_STATE_CHANGED";
	public final static String INVITATION_TO_GROUP_CHAT = "com.syvetia.gomel.andy.chat.util.INVITATION_TO_GROUP_CHAT";
	public final static String INVITE_TO_GROUP_CHAT = "com.syvetia.gomel.andy.chat.util.INVITE_TO_GROUP_CHAT";
	public final static String ENTRY_TO_GROUP_CHAT = "com.syvetia.gomel.andy.chat.util.ENTRY_TO_GROUP_CHAT";

	// Intents
	public final static String LOGGED_IN = "com.syvetia.gomel.andy.chat.util.LOGGED_IN";
	public final static String LOGGED_OUT = "com.syvetia.gomel.andy.chat.util.LOGGED_OUT";

	public final static String STATUS_REQUEST = "com.syvetia.gomel.andy.chat.util.STATUS_REQUEST";
	public final static String BUDDYLIST_LOADED = "com.syvetia.gomel.andy.chat.util.BUDDYLIST_LOADED";
	public final static String BUDDY_STATUS_CHANGED = "com.syvetia.gomel.andy.chat.util.BUDDY_STATUS_CHANGED";
	public final static String MY_STATUS_CHANGED = "com.syvetia.gomel.andy.chat.util.MY_STATUS_CHANGED";

	public static final String ALERT_STORE_FAILED = "com.syvetia.gomel.andy.chat.util.ALERT_STORE_FAILED";

	public final static String SEARCH_REQUESTED = "com.syvetia.gomel.andy.chat.util.SEARCH_REQUESTED";
	public final static String SEARCH_GROUP_REQUESTED = "com.syvetia.gomel.andy.chat.util.SEARCH_GROUP_REQUESTED";
	public final static String SEARCH_RESULTS_AVAILABLE = "com.syvetia.gomel.andy.chat.util.SEARCH_RESULTS_AVAILABLE";

	public final static String USER_INFO_RETRIEVED = "com.syvetia.gomel.andy.chat.util.USER_INFO_RETRIEVED";
	public final static String USER_LOCATION_RETRIEVED = "com.syvetia.gomel.andy.chat.util.USER_LOCATION_RETRIEVED";

	public final static String EXTRA_SEARCH_RESULTS_KEY = "com.syvetia.gomel.andy.chat.util.EXTRA_SEARCH_RESULTS_KEY";

	public final static int  CHOOSE_FILE_TO_SEND_RESULT_CODE = 11;
    /**
     * Uses the package root without the util segment; as with the others, only the text matters.
     */
    public static final String USER_SETTINGS = "com.syvetia.gomel.andy.chat.user_settings";
    public final static String ON_BACK_PRESSED = "com.syvetia.gomel.andy.chat.util.ON_BACK_PRESSED";
    public static final String NEXT = "com.syvetia.gomel.andy.chat.util.NEXT";
    public static final String PREV = "com.syvetia.gomel.andy.chat.util.PREV";
    public static final String ALL_ROWS = "allrowsintable";

    // Alert Change Actions
    public static final String ALERT_CHANGE_ACTION = "com.syvetia.gomel.andy.chat.util.ALERT_CHANGE_ACTION";
    public static final String ALERT_CHANGE_ALERT_ID = "com.syvetia.gomel.andy.chat.util.ALERT_CHANGE_ALERT_ID";
    public static final String ALERT_CHANGE_ALERT_INTERNAL_ID = "com.syvetia.gomel.andy.chat.util.ALERT_CHANGE_ALERT_INTERNAL_ID";
    public static final String ALERT_CHANGE_RECEIVED = "com.syvetia.gomel.andy.chat.util.ALERT_CHANGE_RECEIVED";

    public static final String EXTRA_PASSWORD = "com.syvetia.gomel.andy.chat.util.EXTRA_PASSWORD";
    public static final String EXTRA_PORT = "com.syvetia.gomel.andy.chat.util.EXTRA_PORT";
    public static final String EXTRA_SERVER = "com.syvetia.gomel.andy.chat.util.EXTRA_SERVER";

    /**
     * Short unqualified keys, unlike the package-qualified EXTRA_ names above.
     */
    public static final String EXTRA_CHAT_DATE = "date";
    public static final String EXTRA_CHAT_TEXT = "text";

    /**
     * Three distinct codes starting at 1; keep them unique so code comparing them can tell insert,
     * update and delete apart.
     */
    public static final int ALERT_CHANGE_ACTION_INSERT = 1;
    public static final int ALERT_CHANGE_ACTION_UPDATE = 2;
    public static final int ALERT_CHANGE_ACTION_DELETE = 3;
    public static final String ALERT_MODIFIED = "com.syvetia.gomel.andy.chat.util.ALERT_MODIFIED";
    public static final String ALERT_REMOVED = "com.syvetia.gomel.andy.chat.util.ALERT_REMOVED";
    public static final String SERVER_STOP = "com.syvetia.gomel.andy.chat.util.SERVER_STOP";


}
