/*
 * Defines the content URIs, column names, MIME types and integer codes that the chat app's content
 * provider and its callers share. Every URI starts from BASE_CONTENT_URI and adds private path
 * segments, and each nested class exposes a CONTENT_URI plus builders that append IDs or
 * sub-paths. The matching getters read IDs back by fixed path-segment index, so a builder and the
 * getter used on its output must agree on segment order. Column-name interfaces hold table and
 * column strings, and small constant classes hold the integer values used for type, status and
 * direction fields.
 */
package com.syvetia.gomel.andy.chat.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Class to describe the structure and content of the database.
 * 
 */
public class AndyContract {

	/**
	 * Private so the contract is never instantiated; all members are static constants or static
	 * helpers.
	 */
	private AndyContract() {
	}

	public static final String CONTENT_AUTHORITY = "com.syvetia.gomel.andy.chat";

	public static final Uri BASE_CONTENT_URI = new Uri.Builder()
			.scheme(ContentResolver.SCHEME_CONTENT)
			.authority(CONTENT_AUTHORITY).build();

	/**
	 * These segments are private, so callers reach them only through the URIs and builders below;
	 * changing one changes every URI built from it.
	 */
	private static final String PATH_USERS = "users";
	private static final String PATH_CHATS = "chats";
	private static final String PATH_GROUPS = "groups";
	private static final String PATH_MESSAGES = "messages";
	private static final String PATH_INCOMING = "incoming";
	private static final String PATH_OUTGOING = "outgoing";
	/**
	 * This exact spelling appears in the Faivorites URI, so editing it changes the URI callers and
	 * matchers see.
	 */
	private static final String PATH_FAIVORITES = "faivorites";
	private static final String PATH_TYPING_USERS = "typingusers";
	private static final String PATH_ALERTS = "alerts";
	private static final String PATH_HISTORY = "history";
	private static final String PATH_HISTORY_CHAT_ID_LIST = "history_chat_id_list";
	private static final String PATH_HISTORY_SEND_DATE_LIST = "history_send_date_list";
	/**
	 * Used as a prefix, giving /active/chats rather than a sub-path of /chats.
	 */
	private static final String PATH_CHATS_ACTIVE = "active";
	private static final String PATH_CHAT_CLOSED = "chat_closed";
	private static final String PATH_ALL_CHATS_CLOSED = "chats_closed";
	private static final String PATH_ALERT_INTERNAL_ID = "alert_internal_id";
	private static final String PATH_ALL_MULTI_CHATS_CLOSED = "multi_chats_closed";
	private static final String PATH_MESSAGES_DATES = "messages_dates";
	private static final String PATH_MESSAGES_COMPLEX = "complex";
	private static final String PATH_FILE_TRANSFER_INFO = "ftinfo";
	/**
	 * Public because callers may need it to recognise the trailing segment added by
	 * Messages.buildMessageNotNotificationUri.
	 */
	public final static String PATH_NOT_NOTIFICATION = "notnotif";

	/**
	 * Adds LAST_MODIFIED to the _ID and _COUNT names from BaseColumns; of the classes here only
	 * Groups implements it.
	 */
	interface AndyColumns extends BaseColumns {
		String LAST_MODIFIED = "last_modified";
	}

	/**
	 * Column names for the users table; STATUS_TYPE and STATUS_MESSAGE hold "status" and
	 * "message", so queries must use the constants, not the constant names.
	 */
	interface UserColumns {
		String TABLE_NAME = "users";
		String USER_ID = "user_id";
		String NAME = "name";
		String EMAIL = "email";
		String PHONE_CONTACT_ID = "phone_contact_id";
		String PHOTO = "photo";
		String STATUS_TYPE = "status";
		String STATUS_MESSAGE = "message";
		String FAVORITE = "favorite";
		String HAS_ALERT = "has_alert";
	}

	public static class Users implements UserColumns, BaseColumns {

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_USERS).build();

		/**
		 * Resolves to vnd.android.cursor.dir/vnd.andy.user; CONTENT_ITEM_TYPE below is the
		 * single-row form under vnd.android.cursor.item.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.andy.user";

		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.andy.user";

		/** Matches: /users/user_id/ */
		public static Uri buildUserUri(String userId) {
			return CONTENT_URI.buildUpon().appendPath(userId).build();
		}

		/** Matches: /users/user_id/group_id/ */
		public static Uri buildGroupUserUri(long groupId, String userId) {
			// The user ID comes before the group ID: userId "u1" and groupId 7 give /users/u1/7,
			// segments [users, u1, 7].
			return CONTENT_URI.buildUpon().appendPath(userId)
					.appendPath(String.valueOf(groupId)).build();
		}

		/** Read user ID item line from a URI. */
		public static String getUserId(Uri uri) {
			// Index 0 is "users"; List.get throws IndexOutOfBoundsException if the URI has only
			// the /users segment.
			return uri.getPathSegments().get(1);
		}

		/** Read group ID item line from a URI. */
		public static String getGroupId(Uri uri) {
			// Index 2 exists only on URIs from buildGroupUserUri; the ID comes back as a string
			// for the caller to parse.
			return uri.getPathSegments().get(2);
		}
	}

	interface GroupColumns {
		String TABLE_NAME = "groups";
		String GROUP_ID = "group_id";
		String NAME = "name";
		String TYPE = "type";
		String EXPANDED = "expanded";
		String PARENT_ID = "parent_id";
	}

	public static class Groups implements GroupColumns, AndyColumns {

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_GROUPS).build();

		/**
		 * Held outside GroupColumns; it is the same string as Chats.USERS_COUNT.
		 */
		public static final String USERS_COUNT = "users_count";

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.andy.group";

		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.andy.group";

		/** Matches: /groups/group_id/ */
		public static Uri buildGroupUri(String groupId) {
			return CONTENT_URI.buildUpon().appendPath(groupId).build();
		}

		/** Matches: /groups/group_id/ */
		public static Uri buildGroupUri(long groupId) {
			// Delegates to the String overload, so both forms give the same URI, e.g. 5 gives
			// /groups/5.
			return buildGroupUri(String.valueOf(groupId));
		}

		/** Matches: /groups/group_id/users/ */
		public static Uri buildUsersDirUri(long groupId) {
			// Gives /groups/5/users for 5; getGroupId still works on it because the ID stays at
			// index 1.
			return CONTENT_URI.buildUpon().appendPath(String.valueOf(groupId))
					.appendPath(PATH_USERS).build();
		}

		/** Read group ID item line from a URI. */
		public static String getGroupId(Uri uri) {
			return uri.getPathSegments().get(1);
		}
	}

	interface MessageColumns {
		String TABLE_NAME = "messages";
		String AUTHOR_USER_NAME = "author_user_name";
		String CHAT_ID = "chat_id";
		String TEXT = "text";
		String TIME = "time";
		String TYPE = "type";
		String ACTION = "action";
	}

	/**
	 * Not a static class, but its fields are compile-time constants, so
	 * AndyContract.MessageType.INCOMING_MESSAGE can be read without an enclosing instance.
	 */
	public class MessageType {

		public static final int INFORMATIONAL_MESSAGE = 0;
		public static final int INCOMING_MESSAGE = 1;
		public static final int OUTGOING_MESSAGE = 2;
		public static final int INCOMING_FILE_TRANSFER_MESSAGE = 3;
		public static final int OUTGOING_FILE_TRANSFER_MESSAGE = 4;
	}

	public class MessageAction {

		public static final int NONE = 0;
		public static final int SEND = 1;
		public static final int READ = 2;
	}

	public static class Messages implements MessageColumns, BaseColumns {

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.andy.message";

		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.andy.message";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_MESSAGES).build();

		/**
		 * A separate top-level segment, /messages_dates, not a child of /messages.
		 */
		public static final Uri CONTENT_URI_DATES = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_MESSAGES_DATES).build();

		/**
		 * Has the same two-segment shape as buildMessageUri output, so getMessageId applied to it
		 * would return "outgoing"; the incoming URI below behaves the same way.
		 */
		public static final Uri OUTGOING_FILE_TRANSFER_URI = BASE_CONTENT_URI
				.buildUpon().appendPath(PATH_MESSAGES)
				.appendPath(PATH_OUTGOING).build();
				
		public static final Uri INCOMING_FILE_TRANSFER_URI = BASE_CONTENT_URI
				.buildUpon().appendPath(PATH_MESSAGES)
				.appendPath(PATH_INCOMING).build();

		/**
		 * Segment order is /ftinfo/messages, the reverse of the per-message /messages/{id}/ftinfo
		 * from buildFileTransferInfoUri.
		 */
		public static final Uri MESSAGE_FILE_TRANSFER_URI = BASE_CONTENT_URI
				.buildUpon().appendPath(PATH_FILE_TRANSFER_INFO)
				.appendPath(PATH_MESSAGES).build();

		public static final Uri COMPLEX_CONTENT_URI = BASE_CONTENT_URI
				.buildUpon().appendPath(PATH_MESSAGES_COMPLEX)
				.appendPath(PATH_MESSAGES).build();
		
		

		/** Matches: /messages/message_id */
		public static Uri buildMessageUri(String messageId) {
			return CONTENT_URI.buildUpon().appendPath(messageId).build();
		}

		/**
		 * The limit is a query parameter, not a path segment; 20 gives /messages?limit=20, which
		 * has no ID segment for getMessageId to read.
		 */
		public static Uri buildMessagesDirUri(long limit) {
			return CONTENT_URI.buildUpon()
					.appendQueryParameter("limit", String.valueOf(limit))
					.build();
		}

		/** Matches: /messages/message_id/notnotif */
		public static Uri buildMessageNotNotificationUri(String messageId) {

			// Rebuilding the intermediate URI gives the same result as chaining the appends: "m3"
			// gives /messages/m3/notnotif, with the ID still at index 1.
			return CONTENT_URI.buildUpon().appendPath(messageId).build()
					.buildUpon().appendPath(PATH_NOT_NOTIFICATION).build();
		}
		
		/** Read message ID item line from a URI. */
		public static String getMessageId(Uri uri) {
			return uri.getPathSegments().get(1);
		}

		public static Uri buildFileTransferInfoUri(String messageId) {
			return CONTENT_URI.buildUpon().appendPath(messageId)
					.appendPath(PATH_FILE_TRANSFER_INFO).build();
		}

	}

	/**
	 * Column names for the file_transfer_info table; NAME and URI hold "file_name" and "file_uri",
	 * not the constant names.
	 */
	public static interface FileTransferInfoColumns {
		String TABLE_NAME = "file_transfer_info";
		String NAME = "file_name";
		String MESSAGE_ID = "message_id";
		String URI = "file_uri";
		String SIZE = "size";
		String PROGRESS = "progress";
		String STATUS = "status";
	}
	
	/**
	 * Integer codes 0 through 8 with no gaps; rows store the number, so renumbering changes the
	 * meaning of rows already stored.
	 */
	public class FileTransferStatus {

		public static final int INITIATED = 0;
		public static final int WAITING = 1;
		public static final int ACCEPTED = 2;
		public static final int DECLINED = 3;
		public static final int DECLINED_PROCESSED = 4;
		public static final int STARTED = 5;
		public static final int IN_PROGRESS = 6;
		public static final int STOPPED = 7;
		public static final int COMPLETED = 8;
	}

	interface ChatColumns {
		String TABLE_NAME = "chats";
		String CHAT_ID = "chat_id";
		String CHAT_NAME = "chat_name";
		String UNSENT_MESSAGE = "unsent_message";
		String IS_OPENED = "is_opened";
		String IS_MULTICHAT = "is_multichat";
		String IS_ACTIVE = "is_active";
	}

	public static class Chats implements ChatColumns, BaseColumns {

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.andy.chat";

		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.andy.chat";

		/**
		 * Queries must use this string value as the column name; the constant's name does not
		 * match it.
		 */
		public static final String UNREAD_MESSAGES_COUNT = "unread_meggages_count";

		public static final String USERS_COUNT = "users_count";

		public static final String TYPING_USERS_COUNT = "typing_users_count";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_CHATS).build();

		public static final Uri CONTENT_ACTIVE_CHAT_URI = BASE_CONTENT_URI
				.buildUpon().appendPath(PATH_CHATS_ACTIVE)
				.appendPath(PATH_CHATS).build();

		/**
		 * This and the two closed-chat URIs below are single top-level segments with no ID, so
		 * getChatId does not apply to them.
		 */
		public static final Uri CHAT_CLOSED_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_CHAT_CLOSED).build();

		public static final Uri ALL_CHATS_CLOSED_URI = BASE_CONTENT_URI
				.buildUpon().appendPath(PATH_ALL_CHATS_CLOSED).build();

		public static final Uri ALL_MULTI_CHATS_CLOSED_URI = BASE_CONTENT_URI
				.buildUpon().appendPath(PATH_ALL_MULTI_CHATS_CLOSED).build();

		/** Matches: /chats/chat_id/ */
		public static Uri buildChatUri(String chatId) {
			return CONTENT_URI.buildUpon().appendPath(chatId).build();
		}

		/** Matches: /chats/chat_id/users/ */
		public static Uri buildUsersDirUri(String chatId) {
			return CONTENT_URI.buildUpon().appendPath(chatId).appendPath(PATH_USERS)
					.build();
		}

		/** Matches: /chats/chat_id/users/user_id */
		public static Uri buildUserDirUri(String chatId, String userId) {
			// Gives /chats/c1/users/u9 with segments [chats, c1, users, u9]; getChatId reads index
			// 1 and getUserId index 3.
			return CONTENT_URI.buildUpon().appendPath(chatId).appendPath(PATH_USERS)
					.appendPath(userId).build();
		}

		/** Matches: /chats/chat_id/typingusers/ */
		public static Uri buildTypingUsersDirUri(String chatId) {
			return CONTENT_URI.buildUpon().appendPath(chatId)
					.appendPath(PATH_TYPING_USERS).build();
		}

		/** Matches: /chats/chat_id/messages/ */
		public static Uri buildMessagesDirUri(String chatId) {
			return CONTENT_URI.buildUpon().appendPath(chatId)
					.appendPath(PATH_MESSAGES).build();
		}

		/** Read chat ID item line from a URI. */
		public static String getChatId(Uri uri) {
			return uri.getPathSegments().get(1);
		}

		/** Read user ID item line from a URI. */
		public static String getUserId(Uri uri) {
			// Index 3 exists only on URIs from buildUserDirUri; on /chats/c1/users, List.get
			// throws IndexOutOfBoundsException.
			return uri.getPathSegments().get(3);
		}
	}

	/**
	 * Column names for the user_chat table; no URI class is declared for it here.
	 */
	public interface UserChatColumns {
		String TABLE_NAME = "user_chat";
		String USER_ID = "user_id";
		String CHAT_ID = "chat_id";
	}

	public interface TypingUserChatColumns {
		String TABLE_NAME = "typint_user_chat";
		String USER_ID = "user_id";
		String CHAT_ID = "chat_id";
	}

	public interface UserGroupColumns {
		String TABLE_NAME = "user_group";
		String USER_ID = "user_id";
		String GROUP_ID = "group_id";
	}

	public interface AlertColumns {
		String TABLE_NAME = "alerts";
		String INTERNAL_ID = "alert_internal_id";
		String USER_ID = "user_id";
		String NOTE = "note";
		String ALERT_WHEN = "alert_when";
		String RECURRING = "recurring";
		String DISPLAY_NOTIFICATION = "display_notification";
		String PLAY_SOUND_AND_VIBRATE = "play_sound_and_vibrate";
		String USER_NAME = "user_name";

	}

	public static class Alerts implements AlertColumns, BaseColumns {

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_ALERTS).build();

		/**
		 * Its segment string equals AlertColumns.INTERNAL_ID, "alert_internal_id".
		 */
		public static final Uri CONTENT_URI_ALERT_INTERNAL_ID = BASE_CONTENT_URI
				.buildUpon().appendPath(PATH_ALERT_INTERNAL_ID).build();

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.andy.alert";

		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.andy.alert";

		/** Matches: /alerts/alert_id/ */
		public static Uri buildAlertUri(String alertId) {
			return CONTENT_URI.buildUpon().appendPath(alertId).build();
		}

		/** Read alert ID item line from a URI. */
		public static String getAlertId(Uri uri) {
			// Index 1 follows the "alerts" segment, e.g. /alerts/a4 gives "a4".
			return uri.getPathSegments().get(1);
		}

		/**
		 * Integer codes 0 to 2 for the alert condition.
		 */
		public static class AlertWhen {
			public static final int AVAILABLE = 0;
			public static final int UNAVAILABLE = 1;
			public static final int OFFLINE = 2;
		}
	}

	/**
	 * Names two tables, history and history_chat_id_list; the second string also serves as a URI
	 * segment.
	 */
	public interface HistoryColumns {
		String TABLE_NAME = "history";
		String TABLE_NAME_CHAT_ID_LIST = "history_chat_id_list";

		String SEND_DATE = "send_date";
		String CHAT_ID = "chat_id";
		String DIRECTION = "direction";
		String USER_ID = "user_id";
		String MESSAGE = "message";
	}

	/**
	 * Unlike the other classes it declares no CONTENT_ITEM_TYPE and no ID builders or getters.
	 */
	public static class History implements HistoryColumns, BaseColumns {

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_HISTORY).build();

		public static final Uri CONTENT_URI_CHAT_ID_LIST = BASE_CONTENT_URI
				.buildUpon().appendPath(PATH_HISTORY_CHAT_ID_LIST).build();

		public static final Uri CONTENT_URI_SEND_DATE_LIST = BASE_CONTENT_URI
				.buildUpon().appendPath(PATH_HISTORY_SEND_DATE_LIST).build();

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.andy.history";

		/**
		 * Here incoming is 0 and outgoing 1, while MessageType uses 1 and 2 for the same
		 * directions, so the two sets of codes must not be mixed.
		 */
		public static class Direction {
			public static final int INCOMING = 0;
			public static final int OUTGOING = 1;
		}
	}

	/**
	 * Has no column interface; it supplies only URIs and MIME types.
	 */
	public static class Faivorites {

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_FAIVORITES).build();

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.andy.faivorites";

		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/vnd.andy.faivorites";

		/** Matches: /faivorites/user_id/ */
		public static Uri buildUserUri(String userId) {
			return CONTENT_URI.buildUpon().appendPath(userId).build();
		}

		/** Read user ID item line from a URI. */
		public static String getUserId(Uri uri) {
			// Index 1 follows the "faivorites" segment, e.g. /faivorites/u1 gives "u1".
			return uri.getPathSegments().get(1);
		}
	}
}
