package com.syvetia.gomel.andy.chat.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.domain.User;
import com.pelrara.sametime.core.types.STUser;

/**
 * Static reads and writes of the app's own content provider for the screens and the service. A
 * one-to-one chat is keyed by the partner's user id; a group chat by its place name.
 */
public class ContentProviderHelper {

	/**
	 * Log tag for the failed file query in addOutgoingFileTransferInfo.
	 */
	private static final String TAG = ContentProviderHelper.class.getSimpleName();

	/**
	 * Stores the user with the status it carries; a user already stored is left as it is.
	 */
	public static void addUser(final User user, final Context context) {
		ContentValues values = new ContentValues();
		// The user row is keyed by the user's id string, the same value that one-to-one chats use
		// as their chat id.
		values.put("user_id", user.getId().getId());
		values.put("name", user.getSimpleName());
		values.put("status", user.getStatus().getStatusType());
		values.put("message", user.getStatus().getStatusDescription());
		values.put("has_alert", user.isAlert());
		context.getContentResolver().insert(AndyContract.Users.CONTENT_URI, values);
	}

	/**
	 * Adds an opened one-to-one chat with the user whose id is the chat id.
	 */
	public static void addChat(final String chatId, final String chatName, final Context context) {
		addChat(chatId, chatName, true, context);
	}

	/**
	 * Adds a one-to-one chat with the user whose id is the chat id, opened or not; a chat already
	 * stored keeps its state.
	 */
	public static void addChat(final String chatId, final String chatName, final boolean opened, final Context context) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("chat_id", chatId);
		values.put("chat_name", chatName);
		// The flag is stored as 1 or 0 rather than as a boolean.
		values.put("is_opened", opened ? 1 : 0);
		resolver.insert(AndyContract.Chats.CONTENT_URI, values);

		// A fresh ContentValues is needed here; reusing the first one would send chat_name and
		// is_opened to the members URI as well.
		values = new ContentValues();
		values.put("chat_id", chatId);
		// In a one-to-one chat the chat id doubles as the partner's user id, so the partner is
		// linked as the chat's only member.
		values.put("user_id", chatId);
		resolver.insert(AndyContract.Chats.buildUsersDirUri(chatId), values);
	}

	/**
	 * Adds an opened group chat for the place.
	 */
	public static void addMultiChat(final String placeName, final String chatName, final Context context) {
		ContentValues values = new ContentValues();
		values.put("chat_id", placeName);
		values.put("chat_name", chatName);
		// Group chats are told apart by this flag; closeAllMultiChats selects its rows by it.
		values.put("is_multichat", 1);
		context.getContentResolver().insert(AndyContract.Chats.CONTENT_URI, values);
	}

	/**
	 * Adds one member row per user, each with its own insert; no users means no insert.
	 */
	public static void addMultiChatUser(final String placeName, final Context context, final User... users) {
		for (User user : users) {
			ContentValues values = new ContentValues();
			values.put("chat_id", placeName);
			values.put("user_id", user.getId().getId());
			context.getContentResolver().insert(AndyContract.Chats.buildUsersDirUri(placeName), values);
		}
	}

	public static void removeMultiChatUser(final String placeName, final Context context, final STUser user) {
		// The URI names both the place and the user, so only that one member row is deleted.
		context.getContentResolver().delete(AndyContract.Chats.buildUserDirUri(placeName, user.getId().getId()), null, null);
	}

	/**
	 * Closes every group chat left from an earlier connection.
	 */
	public static void closeAllMultiChats(final Context context) {
		ContentValues values = new ContentValues();
		values.put("is_opened", 0);
		values.put("is_active", 0);
		// Every group chat is marked both closed and not active; one-to-one chats are left
		// untouched.
		context.getContentResolver().update(AndyContract.Chats.CONTENT_URI, values, "is_multichat=1", null);
		// Observers of this dedicated URI learn that all group chats were closed, apart from
		// ordinary chat changes.
		context.getContentResolver().notifyChange(AndyContract.Chats.ALL_MULTI_CHATS_CLOSED_URI, null);
	}

	/**
	 * Closes the active chat; the service then leaves it and marks it not active.
	 */
	public static void closeChat(final Context context) {
		ContentValues values = new ContentValues();
		values.put("is_opened", 0);
		// The active-chat URI picks the row, so no chat id is needed. Only is_opened changes here.
		context.getContentResolver().update(AndyContract.Chats.CONTENT_ACTIVE_CHAT_URI, values, null, null);
		// The closed-chat notification is what the service reacts to; the second one refreshes
		// observers of the chat list.
		context.getContentResolver().notifyChange(AndyContract.Chats.CHAT_CLOSED_URI, null);
		context.getContentResolver().notifyChange(AndyContract.Chats.CONTENT_URI, null);
	}

	/**
	 * Clears only is_active; is_opened keeps its value.
	 */
	public static void updateChatAsNotActive(final String chatId, final Context context) {
		ContentValues values = new ContentValues();
		values.put("is_active", 0);
		context.getContentResolver().update(AndyContract.Chats.buildChatUri(chatId), values, null, null);
	}

	/**
	 * Keeps the text typed but not yet sent in this chat.
	 */
	public static void updateChatUnsentMessage(final String chatId, final String message, final Context context) {
		ContentValues values = new ContentValues();
		values.put("unsent_message", message);
		context.getContentResolver().update(AndyContract.Chats.buildChatUri(chatId), values, null, null);
	}

	/**
	 * Returns the chat's name, or null when there is no such chat.
	 */
	public static String getChatNameByChatId(final Context context, final String chatId) {
		Cursor cursor = context.getContentResolver().query(AndyContract.Chats.buildChatUri(chatId),
				new String[] { "chat_name" }, null, null, null);
		try {
			// An empty cursor means no such chat, so the result is null.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stores a received message, unread, with its time of arrival.
	 */
	public static void addIncomingMessage(final String author, final String chatId, final String text, final int type,
			final long date, final Context context) {
		ContentValues values = new ContentValues();
		values.put("author_user_name", author);
		values.put("chat_id", chatId);
		values.put("text", text);
		values.put("type", type);
		// The time is stored as the string TimestampHelper gives, not as the raw number.
		values.put("time", TimestampHelper.getString(date));
		values.put("action", AndyContract.MessageAction.READ);
		context.getContentResolver().insert(AndyContract.Messages.CONTENT_URI, values);
		// The insert reopens the chat and raises its unread count.
		context.getContentResolver().notifyChange(AndyContract.Chats.CONTENT_URI, null);
	}

	/**
	 * Stores a message for the service to send.
	 */
	public static void addOutgoingMessage(final String author, final String chatId, final String text, final int type,
			final Context context) {
		ContentValues values = new ContentValues();
		values.put("author_user_name", author);
		values.put("chat_id", chatId);
		values.put("text", text);
		values.put("type", type);
		// This action marks the message as waiting for the service to send it.
		values.put("action", AndyContract.MessageAction.SEND);
		context.getContentResolver().insert(AndyContract.Messages.CONTENT_URI, values);
	}

	/**
	 * Marks the messages as handled without notifying the observers of messages.
	 */
	public static void updateMessageActionAsNone(final Context context, final String... messageIds) {
		// The same values are used for every id. An empty id list updates nothing.
		ContentValues values = new ContentValues();
		values.put("action", AndyContract.MessageAction.NONE);
		for (String id : messageIds) {
			context.getContentResolver().update(AndyContract.Messages.buildMessageNotNotificationUri(id), values, null, null);
		}
	}

	/**
	 * Counts the matching messages of all chats together, not of one chat.
	 */
	public static int getCountUnreadMessages(final Context context) {
		Cursor cursor = context.getContentResolver().query(AndyContract.Messages.CONTENT_URI,
				new String[] { "_id" }, "action=?", new String[] { "2" }, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	public static void addTypingUser(final String chatId, final String userId, final Context context) {
		ContentValues values = new ContentValues();
		values.put("chat_id", chatId);
		values.put("user_id", userId);
		context.getContentResolver().insert(AndyContract.Chats.buildTypingUsersDirUri(chatId), values);
	}

	public static void removeTypingUser(final String chatId, final String userId, final Context context) {
		// Removes only this user's typing row in the chat.
		context.getContentResolver().delete(AndyContract.Chats.buildTypingUsersDirUri(chatId), "user_id=?",
				new String[] { userId });
	}

	public static void removeAllTypingUsers(final Context context) {
		// The delete has no selection, so the URI alone decides which rows go.
		context.getContentResolver().delete(AndyContract.Chats.buildTypingUsersDirUri("allrowsintable"), null, null);
	}

	/**
	 * Returns the row ids of every local copy of the group with the given group id.
	 */
	public static long[] getIdsByPublicGroup(final String groupId, final Context context) {
		Cursor cursor = context.getContentResolver().query(AndyContract.Groups.CONTENT_URI, new String[] { "_id" },
				"group_id=?", new String[] { groupId }, null);
		try {
			// The array is sized from the row count, so a group with no local copy gives an empty
			// array.
			long[] ids = new long[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); i++) {
				ids[i] = cursor.getLong(0);
			}
			return ids;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stores a file to be sent in the chat as an outgoing file message with its transfer info, and
	 * returns the message id.
	 */
	public static String addOutgoingFileTransferInfo(final Context context, final String chatId, final String userName,
			final Uri fileUri, final int status) {
		ContentResolver resolver = context.getContentResolver();
		// Fallbacks: the URI's last path segment as the name and 0 as the size, kept if the query
		// gives nothing.
		String fileName = fileUri.getLastPathSegment();
		long size = 0;
		Cursor file = null;
		try {
			// The query may return null or no row; either way the fallbacks stay.
			file = resolver.query(fileUri, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null);
			if (file != null && file.moveToFirst()) {
				fileName = file.getString(0);
				size = file.getLong(1);
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "No name and size for " + fileUri, e);
		} finally {
			if (file != null) {
				file.close();
			}
		}

		ContentValues values = new ContentValues();
		values.put("author_user_name", userName);
		values.put("chat_id", chatId);
		values.put("text", fileName);
		values.put("type", AndyContract.MessageType.OUTGOING_FILE_TRANSFER_MESSAGE);
		// The message goes in first because the transfer-info row is keyed by its id. The message
		// text is the file name.
		String messageId = AndyContract.Messages.getMessageId(resolver.insert(AndyContract.Messages.CONTENT_URI, values));

		values = new ContentValues();
		values.put("message_id", messageId);
		values.put("status", status);
		values.put("file_uri", fileUri.toString());
		values.put("file_name", fileName);
		values.put("size", size);
		resolver.insert(AndyContract.Messages.buildFileTransferInfoUri(messageId), values);
		// The notification comes only after both rows exist, so an observer reading the transfer
		// info finds it.
		resolver.notifyChange(AndyContract.Messages.OUTGOING_FILE_TRANSFER_URI, null);
		return messageId;
	}

	/**
	 * Returns the message's transfer info positioned on its row; the caller closes it.
	 */
	public static Cursor getFileTransferCursorByMessageId(final Context context, final String messageId) {
		Cursor cursor = context.getContentResolver().query(AndyContract.Messages.buildFileTransferInfoUri(messageId),
				new String[] { "status", "file_uri", "file_name", "progress", "size" }, null, null, null);
		// The result of moveToFirst is not checked here.
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Sets the user's answer to an incoming file, for the service to act on.
	 */
	public static void updateFileTransferStatus(final Context context, final String messageId, final int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		context.getContentResolver().update(AndyContract.Messages.buildFileTransferInfoUri(messageId), values, null, null);
		// Observers of incoming transfers, the service among them, learn of the user's answer.
		context.getContentResolver().notifyChange(AndyContract.Messages.INCOMING_FILE_TRANSFER_URI, null);
	}

	/**
	 * Describes a transfer status; a transfer in progress also shows how much is done, e.g. "In
	 * progress 40%".
	 */
	public static String getFileTransferStatusString(final Context context, final int status, final long progress,
			final long size) {
		// The status indexes the string array, so it must lie within the array's bounds.
		String text = context.getResources().getStringArray(R.array.file_transfer_status)[status];
		// A size of 0 (unknown) shows only the status and avoids dividing by zero.
		if (status == AndyContract.FileTransferStatus.IN_PROGRESS && size > 0) {
			// Multiplying before dividing keeps the percentage: progress 400 of size 1000 gives
			// 40000 / 1000 = 40. Dividing first would give 0.
			text += " " + progress * 100 / size + "%";
		}
		return text;
	}
}
