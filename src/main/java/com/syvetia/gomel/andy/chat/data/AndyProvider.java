/*
 * Exposes the app's SQLite tables (groups, users, chats, messages, file_transfer_info, alerts,
 * history and typint_user_chat) as a content provider. Each call matches its URI against one
 * static UriMatcher to get a code. Update and delete turn that code into a single-table
 * SelectionBuilder, while query uses a second builder that adds joins, count subqueries and
 * grouped views. Writes notify observers of the URI and of related lists unless the URI contains
 * notnotif, and user and group changes are collected on a main-thread handler and sent together
 * after 500 ms. applyBatch runs its operations in one transaction, and deleting the base URI drops
 * and recreates the whole database.
 */
package com.syvetia.gomel.andy.chat.data;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.syvetia.gomel.andy.chat.util.IconUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AndyProvider extends ContentProvider {

	/**
	 * Main-looper handler that runs the delayed batched-notification task, so those notifications
	 * are sent from the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * URIs waiting for the batched notification, used as a set: a URI changed several times within
	 * the window is notified only once. The task clears it after running.
	 */
	private final Map<Uri, Boolean> uris = new ConcurrentHashMap<Uri, Boolean>();
	/**
	 * The pending batched-notification runnable, or null when none is posted; notifyChange cancels
	 * it before posting a replacement.
	 */
	private Runnable task;
	private static final String TAG = "AndyProvider";
	private AndyDatabase mOpenHelper;
	/**
	 * Match codes returned by sUriMatcher. They are grouped by hundreds per table and only need to
	 * differ from each other and from UriMatcher.NO_MATCH.
	 */
	private static final int GROUPS = 100;
	private static final int GROUPS_ID = 101;
	private static final int GROUPS_ID_USERS = 102;
	private static final int USERS = 200;
	private static final int USERS_ID = 201;
	private static final int GROUP_USERS_ID = 202;
	private static final int MESSAGES = 300;
	private static final int MESSAGES_ID = 301;
	private static final int MESSAGES_DATES = 310;

	private static final int COMPLEX_MESSAGES = 302;

	private static final int FILE_TRANSFER_INFO = 303;
	private static final int FILE_TRANSFER_INFO_ALL = 304;
	private static final int CHATS = 400;
	private static final int CHATS_ID = 401;
	private static final int CHATS_ID_USERS = 402;
	private static final int CHATS_ID_USERS_ID = 403;
	private static final int CHATS_ID_TYPING_USERS = 404;
	private static final int CHAT_ACTIVE = 406;
	private static final int SEARCH_SUGGEST = 2;
	private static final int ALERTS = 500;
	private static final int ALERT_ID = 501;
	private static final int ALERT_INTERNAL_ID = 502;
	private static final int FAIVORITES = 600;
	private static final int FAIVORITES_USER_ID = 601;
	private static final int HISTORY = 700;
	private static final int HISTORY_CHAT_ID_LIST = 701;
	private static final int HISTORY_SEND_DATE_LIST = 702;
	/**
	 * Built once and shared by every method. Unregistered paths match NO_MATCH, which falls into
	 * the throwing default branches.
	 */
	private static final UriMatcher sUriMatcher = buildUriMatcher();

	/**
	 * SQL expressions used either as computed columns or as derived tables in place of a table
	 * name.
	 */
	private interface Subquery {

		/**
		 * Correlated to the outer groups row, so each group row gets its own member count from
		 * user_group.
		 */
		String GROUP_USERS_COUNT = "(SELECT COUNT(user_group.user_id) FROM user_group WHERE user_group.group_id=groups._id)";

		String CHAT_USERS_COUNT = "(SELECT COUNT(user_chat.user_id) FROM user_chat WHERE user_chat.chat_id=chats.chat_id)";

		/**
		 * Counts the messages in the outer chat whose action equals 2.
		 */
		String CHAT_UNREAD_MESSAGES_COUNT = "(SELECT COUNT(messages.chat_id) FROM messages WHERE messages.chat_id=chats.chat_id AND messages.action=2)";

		String CHAT_TYPINT_USERS_COUNT = "(SELECT COUNT(typint_user_chat.user_id) FROM typint_user_chat WHERE typint_user_chat.chat_id=chats.chat_id)";

		/**
		 * Gives one row per distinct chat_id and keeps the smallest _id, so the grouped rows still
		 * have a unique _id for cursors. Example: history rows 4 and 9 for the same chat become
		 * one row with _id 4.
		 */
		String HISTORY_CHAT_ID_DISTINCT = "(SELECT MIN(_id) _id, chat_id FROM history GROUP BY chat_id)";
		String HISTORY_SEND_DATE_DISTINCT = "(SELECT MIN(_id) _id, send_date, chat_id FROM history GROUP BY send_date, chat_id)";
		/**
		 * DATE(time) cuts each timestamp down to its day, so two messages in the same chat on the
		 * same day collapse into one row that carries the smaller _id.
		 */
		String MESSAGES_DATES = "(SELECT MIN(_id) _id, DATE(time)time, chat_id FROM messages GROUP BY DATE(time), chat_id)";
	}

	/**
	 * FROM clauses for queries that read columns from more than one table.
	 */
	private interface Join {

		String GROUP_USERS = "user_group LEFT OUTER JOIN users ON user_group.user_id=users.user_id";

		String CHAT_USERS = "user_chat LEFT OUTER JOIN users ON user_chat.user_id=users.user_id";

		String CHAT_TYPING_USERS = "typint_user_chat LEFT OUTER JOIN users ON typint_user_chat.user_id=users.user_id";

		/**
		 * The derived users table only holds rows for chats with is_multichat = 0 that have a
		 * user_chat row, because the inner join drops chats without a match. Joined back to chats,
		 * it adds user_id and name to those chats and leaves them null for multichats.
		 */
		String CHAT_MESSAGE_USER = "chats LEFT OUTER JOIN messages ON chats.chat_id=messages.chat_id LEFT OUTER JOIN (SELECT tmp.chat_id,users.user_id,users.name FROM chats as tmp LEFT OUTER JOIN user_chat ON (tmp.chat_id=user_chat.chat_id AND tmp.is_multichat = 0) INNER JOIN users ON users.user_id=user_chat.user_id) as users ON chats.chat_id=users.chat_id";

		/**
		 * The inner join keeps only transfer records whose message exists. Chats and the same
		 * derived users table are then attached as in CHAT_MESSAGE_USER.
		 */
		String MESSAGE_FILE_TRANSFER_INFO = "file_transfer_info INNER JOIN messages ON file_transfer_info.message_id=messages._id LEFT OUTER JOIN chats ON chats.chat_id=messages.chat_id LEFT OUTER JOIN (SELECT tmp.chat_id,users.user_id,users.name FROM chats as tmp LEFT OUTER JOIN user_chat ON (tmp.chat_id=user_chat.chat_id AND tmp.is_multichat = 0) INNER JOIN users ON users.user_id=user_chat.user_id) as users ON chats.chat_id=users.chat_id";
	}

	/**
	 * Table-qualified column names for where clauses on joins, where a bare user_id or chat_id
	 * would be ambiguous.
	 */
	private interface Qualified {

		String GROUPS_GROUP_ID = "groups._id";

		String USERS_GROUPS_GROUP_ID = "user_group.group_id";
		String USERS_GROUPS_USER_ID = "user_group.user_id";

		String USERS_USER_ID = "users.user_id";

		String CHATS_CHAT_ID = "chats.chat_id";

		String USERS_CHATS_CHAT_ID = "user_chat.chat_id";
		String USERS_CHATS_USER_ID = "user_chat.user_id";

		String MESSAGES_CHAT_ID = "messages.chat_id";
		String MESSAGES_MESSAGE_ID = "messages._id";
		String MESSAGES_ACTION = "messages.action";
		String USERS_USER_NAME = "users.name";

		String TYPING_USERS_CHATS_CHAT_ID = "typint_user_chat.chat_id";
		String TYPING_USERS_CHATS_USER_ID = "typint_user_chat.user_id";
		String FT_INFO_MESSAGE_ID = "file_transfer_info.message_id";
	}

	private static UriMatcher buildUriMatcher() {
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		final String authority = "com.syvetia.gomel.andy.chat";

		matcher.addURI(authority, "groups", GROUPS);
		matcher.addURI(authority, "groups/*", GROUPS_ID);
		matcher.addURI(authority, "groups/*/users", GROUPS_ID_USERS);

		matcher.addURI(authority, "users", USERS);
		matcher.addURI(authority, "users/*", USERS_ID);
		matcher.addURI(authority, "users/*/*", GROUP_USERS_ID);

		matcher.addURI(authority, "messages", MESSAGES);
		matcher.addURI(authority, "messages_dates", MESSAGES_DATES);
		matcher.addURI(authority, "messages/*", MESSAGES_ID);
		matcher.addURI(authority, "messages/*/notnotif", MESSAGES_ID);
		matcher.addURI(authority, "complex/messages", COMPLEX_MESSAGES);

		matcher.addURI(authority, "messages/*/ftinfo", FILE_TRANSFER_INFO);
		matcher.addURI(authority, "ftinfo/messages", FILE_TRANSFER_INFO_ALL);

		matcher.addURI(authority, "chats", CHATS);
		matcher.addURI(authority, "active/chats", CHAT_ACTIVE);
		matcher.addURI(authority, "chats/*", CHATS_ID);
		matcher.addURI(authority, "chats/*/users", CHATS_ID_USERS);
		matcher.addURI(authority, "chats/*/users/*", CHATS_ID_USERS_ID);
		matcher.addURI(authority, "chats/*/typingusers", CHATS_ID_TYPING_USERS);

		matcher.addURI(authority, "alerts", ALERTS);
		matcher.addURI(authority, "alerts/*", ALERT_ID);
		matcher.addURI(authority, "alert_internal_id", ALERT_INTERNAL_ID);

		matcher.addURI(authority, "faivorites", FAIVORITES);
		matcher.addURI(authority, "faivorites/*", FAIVORITES_USER_ID);

		matcher.addURI(authority, "history", HISTORY);
		matcher.addURI(authority, "history_chat_id_list", HISTORY_CHAT_ID_LIST);
		matcher.addURI(authority, "history_send_date_list", HISTORY_SEND_DATE_LIST);

		matcher.addURI(authority, "search_suggest_query", SEARCH_SUGGEST);

		matcher.addURI(authority, "search_suggest_query/*", SEARCH_SUGGEST);
		return matcher;
	}

	/**
	 * Closes the helper before deleting the file so no open handle points at it. It then creates a
	 * new helper so later calls on mOpenHelper have one to use.
	 */
	private void deleteDatabase() {
		mOpenHelper.close();
		AndyDatabase.deleteDatabase(getContext());
		mOpenHelper = new AndyDatabase(getContext());
	}

	@Override
	public String getType(Uri uri) {
		// Collections get dir types and single rows get item types; any code without a case here
		// throws UnsupportedOperationException.
		final int match = sUriMatcher.match(uri);
		switch (match) {
		case SEARCH_SUGGEST:
			return SearchManager.SUGGEST_MIME_TYPE;

		case GROUPS:
			return "vnd.android.cursor.dir/vnd.andy.group";
		case GROUPS_ID:
			return "vnd.android.cursor.item/vnd.andy.group";
		case GROUPS_ID_USERS:
			return "vnd.android.cursor.dir/vnd.andy.user";

		case USERS:
			return "vnd.android.cursor.dir/vnd.andy.user";
		case USERS_ID:
			return "vnd.android.cursor.item/vnd.andy.user";

		case COMPLEX_MESSAGES:
		case MESSAGES:
		case MESSAGES_DATES:
			return "vnd.android.cursor.dir/vnd.andy.message";
		case MESSAGES_ID:
			return "vnd.android.cursor.item/vnd.andy.message";
		case CHAT_ACTIVE:
		case CHATS:
			return "vnd.android.cursor.dir/vnd.andy.chat";
		case CHATS_ID:
			return "vnd.android.cursor.item/vnd.andy.chat";
		case CHATS_ID_USERS:
			return "vnd.android.cursor.dir/vnd.andy.user";
		case CHATS_ID_TYPING_USERS:
			return "vnd.android.cursor.dir/vnd.andy.user";
		case CHATS_ID_USERS_ID:
			return "vnd.android.cursor.item/vnd.andy.user";

		case ALERTS:
			return "vnd.android.cursor.dir/vnd.andy.alert";
		case ALERT_ID:
		case ALERT_INTERNAL_ID:
			return "vnd.android.cursor.item/vnd.andy.alert";
		case FAIVORITES:
			return "vnd.android.cursor.dir/vnd.andy.faivorites";
		case FAIVORITES_USER_ID:
			return "vnd.android.cursor.item/vnd.andy.faivorites";

		case HISTORY:
			return "vnd.android.cursor.dir/vnd.andy.history";
		case HISTORY_CHAT_ID_LIST:
			return "vnd.android.cursor.dir/vnd.andy.history";

		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// values must not be null, because the log call dereferences it before any insert.
		Log.v(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		final int match = sUriMatcher.match(uri);
		Uri result = null;
		// insertOrThrow throws SQLException on a constraint failure, so for that call no
		// notification is sent and nothing is returned. For the alerts and history cases, result
		// stays null.
		switch (match) {
		case GROUPS: {
			long id = db.insertOrThrow("groups", null, values);
			notifyChange(uri);
			result = AndyContract.Groups.buildGroupUri(id);
		}
			break;
		case GROUPS_ID_USERS: {
			db.insertOrThrow("user_group", null, values);
			notifyChange(uri);
			// The returned URI is built from the inserted user_id, so values must carry user_id.
			result = AndyContract.Users.buildUserUri(values.getAsString("user_id"));
		}
			break;
		case USERS: {
			db.insertOrThrow("users", null, values);
			notifyChange(uri);
			result = AndyContract.Users.buildUserUri(values.getAsString("user_id"));
		}
			break;
		case MESSAGES: {

			// The new row id goes into both the returned URI and the notification URI. A cursor
			// whose notification URI is the messages collection still hears it, because
			// setNotificationUri also observes descendants.
			long id = db.insertOrThrow("messages", null, values);

			result = AndyContract.Messages.buildMessageUri(String.valueOf(id));
			notifyChange(result);

		}
			break;
		case FILE_TRANSFER_INFO: {

			db.insertOrThrow("file_transfer_info", null, values);

			notifyChange(uri);

			result = AndyContract.Messages.buildFileTransferInfoUri(values.getAsString("message_id"));

		}
			break;
		case CHATS: {
			db.insertOrThrow("chats", null, values);
			notifyChange(uri);
			result = AndyContract.Chats.buildChatUri(values.getAsString("chat_id"));
		}
			break;
		case CHATS_ID_USERS: {
			db.insertOrThrow("user_chat", null, values);
			notifyChange(uri);
			result = AndyContract.Users.buildUserUri(values.getAsString("user_id"));
		}
			break;
		case CHATS_ID_TYPING_USERS: {
			db.insertOrThrow("typint_user_chat", null, values);
			notifyChange(uri);
			result = AndyContract.Users.buildUserUri(values.getAsString("user_id"));
		}
			break;
		case ALERTS:
		case ALERT_INTERNAL_ID: {
			db.insertOrThrow("alerts", null, values);
			notifyChange(uri);
			// Observers of the favorites and users URIs are notified as well, so lists built on
			// those URIs reload after an alert changes.
			notifyChange(AndyContract.Faivorites.CONTENT_URI);
			notifyChange(AndyContract.Users.CONTENT_URI);
		}
			break;
		case HISTORY: {
			db.insertOrThrow("history", null, values);
			notifyChange(uri);
			// The chat-id list is a grouped view over history, so it is refreshed along with the
			// table.
			notifyChange(AndyContract.History.CONTENT_URI_CHAT_ID_LIST);
		}
			break;
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Log.v(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Update uses the single-table builder because SQLite cannot update through a join. The
		// URI's own row filter is added alongside the caller's selection.
		final SelectionBuilder builder = buildSimpleSelection(uri);

		int retVal = builder.where(selection, selectionArgs).update(db, values);
		notifyChange(uri);

		// Favorites rows live in the users table, and the favorites list reads users, so changes
		// on either side notify the other.
		final int match = sUriMatcher.match(uri);
		switch (match) {
		case ALERTS:
		case ALERT_INTERNAL_ID:
			notifyChange(AndyContract.Faivorites.CONTENT_URI);
			notifyChange(AndyContract.Users.CONTENT_URI);
			break;
		case FAIVORITES_USER_ID:
			notifyChange(AndyContract.Users.CONTENT_URI);
			break;
		case USERS_ID:
			notifyChange(AndyContract.Faivorites.CONTENT_URI);
			break;
		default:
			break;
		}

		return retVal;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final int match;
		// Only the exact base URI clears everything. The helper is replaced, and 1 is returned no
		// matter how much was stored.
		if (AndyContract.BASE_CONTENT_URI.equals(uri)) {
			deleteDatabase();
			notifyChange(uri);

			return 1;
		} else {
			final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			final SelectionBuilder builder = buildSimpleSelection(uri);
			int retVal = builder.where(selection, selectionArgs).delete(db);

			notifyChange(uri);

			match = sUriMatcher.match(uri);
			// Alert deletions also refresh favorites and users. ALERT_INTERNAL_ID has no row
			// filter of its own, so the caller's selection alone decides which alerts are removed.
			switch (match) {
			case ALERTS:
			case ALERT_ID:
			case ALERT_INTERNAL_ID:
				notifyChange(AndyContract.Faivorites.CONTENT_URI);
				notifyChange(AndyContract.Users.CONTENT_URI);
			default:
				break;
			}

			return retVal;

		}

	}

	@Override
	public boolean onCreate() {
		// Returning true reports a successful load; the helper is created here and is only
		// replaced by deleteDatabase.
		mOpenHelper = new AndyDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Log.v(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
		final SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		final int match = sUriMatcher.match(uri);

		Cursor cur;
		switch (match) {
		// Suggestions are read from users, with each suggestion column name paired to a users
		// column, and the limit parameter is passed through. Example: search_suggest_query/Ann
		// gives the pattern %ann%.
		case SEARCH_SUGGEST: {

			final SelectionBuilder builder = new SelectionBuilder();

			// The last path segment is lower-cased with the English locale before the LIKE match.
			// For "search_suggest_query" with no trailing segment, the term is empty.
			String searchQuerry = uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : "";
			searchQuerry = searchQuerry.toLowerCase(Locale.ENGLISH);
			String limit = uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT);

			builder.table("users");
			if (!TextUtils.isEmpty(searchQuerry)) {

				builder.where("name LIKE ?", "%" + searchQuerry + "%");
			}

			builder.map(SearchManager.SUGGEST_COLUMN_TEXT_1, "name");
			builder.map(SearchManager.SUGGEST_COLUMN_TEXT_2, "message");
			builder.map(SearchManager.SUGGEST_COLUMN_ICON_1, "status");
			builder.map(SearchManager.SUGGEST_COLUMN_INTENT_DATA, "user_id");
			// Only these five columns are selected; _id is kept because suggestion cursors need
			// it.
			String[] suggestProjection = new String[] { BaseColumns._ID,
					SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_ICON_1,
					SearchManager.SUGGEST_COLUMN_INTENT_DATA };

			cur = builder.query(db, suggestProjection, null, null, null, limit);
			// The wrapper overrides only getString; other getters still return the stored status
			// value.
			cur = new CursorWrapper(cur) {
				@Override
				public String getString(int columnIndex) {
					String colName = getColumnName(columnIndex);
					if (TextUtils.equals(SearchManager.SUGGEST_COLUMN_ICON_1, colName)) {
						// The status column holds a code; suggestions need the icon resource id instead.
						return String.valueOf(IconUtil.getStatusResourceId(super.getInt(columnIndex)));
					}
					return super.getString(columnIndex);

				}
			};

		}
			break;
		case MESSAGES: {
			// The "limit" query parameter is parsed as a long. Non-numeric text throws
			// NumberFormatException. The selection is concatenated directly into the SQL; an empty
			// one selects every row. Without a limit, execution falls through into the default
			// branch.
			String limit = uri.getQueryParameter("limit");
			if (!TextUtils.isEmpty(limit)) {
				final long limitValue = Long.parseLong(limit.trim());
				// Take the last "limit" messages, then return them in ascending order.
				StringBuilder query = new StringBuilder("SELECT ");
				SQLiteQueryBuilder.appendColumns(query, projection);
				query.append(" FROM (select * from " + "messages" + " where " + (TextUtils.isEmpty(selection) ? "1" : selection) + " order by "
						+ BaseColumns._ID + " DESC limit " + limitValue + ") " + " order by " + BaseColumns._ID + " ASC");
				cur = db.rawQuery(query.toString(), selectionArgs);
				cur.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			}

		}

		default: {

			// Reads use the expanded builder, which can go through joins and computed columns that
			// update and delete cannot target.
			SelectionBuilder builder = buildExpandedSelection(uri, match);
			cur = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
			// Registering the request URI lets later notifyChange calls for it reach this cursor.
			cur.setNotificationUri(getContext().getContentResolver(), uri);
		}
			break;
		}

		return cur;
	}

	/**
	 * Maps each code to one plain table plus the row filter taken from the URI, for use by update
	 * and delete. Any code without a case here throws.
	 */
	private SelectionBuilder buildSimpleSelection(Uri uri) {
		final SelectionBuilder builder = new SelectionBuilder();
		final int match = sUriMatcher.match(uri);
		switch (match) {
		case GROUPS:
			builder.table("groups");
			break;
		case GROUPS_ID: {
			final String groupId = AndyContract.Groups.getGroupId(uri);
			builder.table("groups").where("_id=?", groupId);
		}
			break;
		case GROUPS_ID_USERS: {
			final String groupId = AndyContract.Groups.getGroupId(uri);
			builder.table("user_group").where("group_id=?", groupId);
		}
			break;
		case USERS:
			builder.table("users");
			break;
		case USERS_ID: {
			final String userId = AndyContract.Users.getUserId(uri);
			builder.table("users").where("user_id=?", userId);
			break;
		}
		// Both ids come from the path, and a row matches only if both columns match.
		case GROUP_USERS_ID: {
			final String userId = AndyContract.Users.getUserId(uri);
			final String groupId = AndyContract.Users.getGroupId(uri);
			builder.table("user_group")
					.where("user_id=? and group_id=?", userId, groupId);
			break;
		}

		case MESSAGES: {
			builder.table("messages");
			break;
		}
		case MESSAGES_ID: {
			final String id = AndyContract.Messages.getMessageId(uri);
			builder.table("messages").where(BaseColumns._ID + "=?", id);
			break;
		}
		case FILE_TRANSFER_INFO: {
			final String id = AndyContract.Messages.getMessageId(uri);
			builder.table("file_transfer_info").where("message_id=?", id);
			break;
		}
		case CHATS: {
			builder.table("chats");
			break;
		}
		case CHAT_ACTIVE: {
			// Active chats are the rows whose is_active equals 1.
			builder.table("chats").where("is_active=?", String.valueOf(1));
			break;
		}
		case CHATS_ID: {
			final String id = AndyContract.Chats.getChatId(uri);
			builder.table("chats").where("chat_id=?", id);
			break;
		}
		case CHATS_ID_USERS: {
			final String id = AndyContract.Chats.getChatId(uri);
			builder.table("user_chat").where("chat_id=?", id);
			break;
		}
		case CHATS_ID_USERS_ID: {
			final String chatId = AndyContract.Chats.getChatId(uri);
			final String userId = AndyContract.Chats.getUserId(uri);
			builder.table("user_chat").where("chat_id=?", chatId)
					.where("user_id=?", userId);
			break;
		}
		case CHATS_ID_TYPING_USERS: {
			final String chatId = AndyContract.Chats.getChatId(uri);
			builder.table("typint_user_chat");
			// The literal chat id allrowsintable, in any letter case, drops the chat filter, so
			// the call covers every row of typint_user_chat.
			if (!chatId.equalsIgnoreCase("allrowsintable")) {
				builder.where("chat_id=?", chatId);
			}
			break;
		}
		case ALERTS: {
			builder.table("alerts");
			break;
		}
		case ALERT_ID: {
			final String id = AndyContract.Alerts.getAlertId(uri);
			builder.table("alerts").where(BaseColumns._ID + "=?", id);
			break;
		}
		// No filter is added, so the caller's selection alone picks the alert rows.
		case ALERT_INTERNAL_ID: {
			builder.table("alerts");
			break;
		}
		// Favorites are rows of users, so favorites/<id> targets that user's row.
		case FAIVORITES_USER_ID: {
			final String userId = AndyContract.Faivorites.getUserId(uri);
			builder.table("users").where("user_id=?", userId);
			break;
		}
		case HISTORY: {
			builder.table("history");
			break;
		}

		default: {
			throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
		}
		}
		return builder;
	}

	/**
	 * Takes the same codes as buildSimpleSelection but serves reads. It adds joins, count columns
	 * and grouped views, and each case returns its builder directly.
	 */
	private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
		final SelectionBuilder builder = new SelectionBuilder();
		switch (match) {
		case GROUPS: {
			return builder.table("groups").map("users_count", Subquery.GROUP_USERS_COUNT);
		}
		case GROUPS_ID: {
			final String groupId = AndyContract.Groups.getGroupId(uri);
			return builder.table("groups").map("users_count", Subquery.GROUP_USERS_COUNT)
					.where("_id=?", groupId);
		}
		case GROUPS_ID_USERS: {
			final String groupId = AndyContract.Groups.getGroupId(uri);
			// user_id and _id exist in both user_group and users, so mapToTable ties each of them
			// to users.
			return builder.table(Join.GROUP_USERS).map("users_count", Subquery.GROUP_USERS_COUNT)
					.mapToTable("user_id", "users")
					.mapToTable("_id", "users")
					.where(Qualified.USERS_GROUPS_GROUP_ID + "=?", groupId);
		}
		case USERS: {
			// Rows come from user_group joined to users, so each membership row yields one user
			// row.
			return builder.table(Join.GROUP_USERS).map("users_count", Subquery.GROUP_USERS_COUNT)
					.mapToTable("user_id", "users")
					.mapToTable("_id", "users");
		}

		case USERS_ID: {
			final String userId = AndyContract.Users.getUserId(uri);
			return builder.table("users").where("user_id=?", userId);
		}

		case MESSAGES: {
			return builder.table("messages").mapToTable("_id", "messages");
		}

		case MESSAGES_DATES: {
			return builder.table(Subquery.MESSAGES_DATES);
		}
		case COMPLEX_MESSAGES: {
			// Each message row carries its chat, a member count and, for chats that are not
			// multichats, a user's name. time is converted to local time with SQLite's datetime.
			return builder
					.table(Join.CHAT_MESSAGE_USER)
					.map("users_count", Subquery.CHAT_USERS_COUNT)
					.mapToTable("user_id", "users")
					.mapToTable("_id", "users")
					.mapToTable("chat_id", "chats")
					.mapToTable("_id", "chats")
					.mapToTable("_id", "messages")
					.map("time", "datetime(messages.time, 'localtime')");
		}
		// Same shape as COMPLEX_MESSAGES, but filtered on the qualified messages._id and limited
		// to one row.
		case MESSAGES_ID: {
			final String messageId = AndyContract.Messages.getMessageId(uri);
			return builder
					.table(Join.CHAT_MESSAGE_USER)
					.map("users_count", Subquery.CHAT_USERS_COUNT)
					.mapToTable("user_id", "users")
					.mapToTable("_id", "users")
					.mapToTable("chat_id", "chats")
					.mapToTable("_id", "chats")
					.mapToTable("_id", "messages")
					.map("time", "datetime(messages.time, 'localtime')")
					.where(Qualified.MESSAGES_MESSAGE_ID + "=?", messageId)
					.limit(1);
		}
		case FILE_TRANSFER_INFO: {
			final String messageId = AndyContract.Messages.getMessageId(uri);
			return builder
					.table(Join.MESSAGE_FILE_TRANSFER_INFO)
					.mapToTable("_id", "messages")
					.mapToTable("message_id", "file_transfer_info")
					.where(Qualified.FT_INFO_MESSAGE_ID + "=?", messageId);
		}
		case FILE_TRANSFER_INFO_ALL: {
			return builder
					.table(Join.MESSAGE_FILE_TRANSFER_INFO)
					.mapToTable("_id", "messages")
					.mapToTable("message_id", "file_transfer_info")
					.mapToTable("user_id", "users")
					.mapToTable("_id", "users")
					.mapToTable("chat_id", "chats")
					.mapToTable("_id", "chats");
		}
		// users_count and unread_meggages_count are computed for each chat row by the correlated
		// subqueries.
		case CHATS: {
			return builder.table("chats").map("users_count", Subquery.CHAT_USERS_COUNT)
					.map("unread_meggages_count", Subquery.CHAT_UNREAD_MESSAGES_COUNT);

		}
		case CHAT_ACTIVE: {
			return builder.table("chats").map("users_count", Subquery.CHAT_USERS_COUNT)
					.where("is_active=?", String.valueOf(1));
		}
		case CHATS_ID: {
			final String chatId = AndyContract.Chats.getChatId(uri);
			return builder.table("chats").map("users_count", Subquery.CHAT_USERS_COUNT)
					.where("chat_id=?", chatId);

		}
		case CHATS_ID_USERS: {
			final String chatId = AndyContract.Chats.getChatId(uri);
			return builder.table(Join.CHAT_USERS).map("users_count", Subquery.CHAT_USERS_COUNT)
					.mapToTable("user_id", "users")
					.mapToTable("_id", "users")
					.where(Qualified.USERS_CHATS_CHAT_ID + "=?", chatId);

		}
		// Lists the typing users of one chat with their users columns and a typing_users_count
		// column.
		case CHATS_ID_TYPING_USERS: {
			final String chatId = AndyContract.Chats.getChatId(uri);
			return builder.table(Join.CHAT_TYPING_USERS).map("typing_users_count", Subquery.CHAT_TYPINT_USERS_COUNT)
					.mapToTable("user_id", "users")
					.mapToTable("_id", "users")
					.where(Qualified.TYPING_USERS_CHATS_CHAT_ID + "=?", chatId);
		}

		case ALERTS:
		case ALERT_INTERNAL_ID: {
			return builder.table("alerts");

		}
		// Favorites have no table of their own; the list is the users table, narrowed by the
		// caller's selection.
		case FAIVORITES: {
			return builder.table("users");

		}
		case HISTORY: {
			return builder.table("history");

		}
		// buildSimpleSelection has no case for the grouped history views, so update and delete on
		// these URIs throw.
		case HISTORY_CHAT_ID_LIST: {
			return builder.table(Subquery.HISTORY_CHAT_ID_DISTINCT);

		}
		case HISTORY_SEND_DATE_LIST: {
			return builder.table(Subquery.HISTORY_SEND_DATE_DISTINCT);

		}

		default: {
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		}
	}

	/**
	 * All operations share one transaction, and each one gets the results array so far for back
	 * references. If any operation throws, setTransactionSuccessful is skipped and endTransaction
	 * rolls back every change in the batch.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * URIs containing notnotif are written without telling any observer. User and group URIs are
	 * batched, and every other URI is notified at once.
	 */
	private void notifyChange(Uri uri) {
		if (uri.toString().contains("notnotif")) {
			return;
		}
		int result = sUriMatcher.match(uri);
		if (result == USERS || result == USERS_ID || result == GROUPS_ID || result == GROUPS_ID_USERS) {
			// Collect frequent user/group changes and notify them together after a short delay.
			if (task != null) {
				handler.removeCallbacks(task);
			}
			// Example: users/a changes at 0 ms and users/b at 200 ms. The first task is removed,
			// both URIs sit in uris, and one task at 700 ms notifies both.
			uris.put(uri, true);
			task = new Runnable() {

				@Override
				public void run() {
					// Runs on the main thread. It notifies every collected URI, then resets the
					// set and the task so the next change starts a new window.
					for (Uri uri : uris.keySet()) {
						getContext().getContentResolver().notifyChange(uri, null);
					}
					uris.clear();
					task = null;
				}

			};
			handler.postDelayed(task, 500);
		} else {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}
}
