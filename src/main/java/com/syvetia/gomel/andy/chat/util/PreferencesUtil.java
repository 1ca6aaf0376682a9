package com.syvetia.gomel.andy.chat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.domain.Status;

/**
 * Static accessors over the default SharedPreferences. Key names and defaults come from Constant.
 */
public class PreferencesUtil {

	/**
	 * Gets whether the user wants to hide offline users from the contact list.
	 */
	public static boolean getHideOfflineContacts(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(Constant.HIDE_OFFLINE_CONTACTS, Constant.HIDE_OFFLINE_CONTACTS_DEF);
	}

	/**
	 * Gets whether the user wants to publish their mobile presence.
	 */
	public static boolean getMobilePresence(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(Constant.SHOW_MOBILE_PRESENCE, Constant.SHOW_MOBILE_PRESENCE_DEF);
	}

	/**
	 * Gets whether the user wants us to save the chat history.
	 */
	public static boolean getSaveChatHistory(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(Constant.SAVE_CHAT_HISTORY, Constant.SAVE_CHAT_HISTORY_DEF);
	}

	/**
	 * Gets whether the user wants us to save the chat history on SD Card.
	 */
	public static boolean getSaveChatHistoryOnSDCard(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(Constant.SAVE_CHAT_HISTORY_ON_SD_CARD, Constant.SAVE_CHAT_HISTORY_ON_SD_CARD_DEF);
	}

	/**
	 * Gets whether the user wants IM notification.
	 */
	public static boolean getImNotifications(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(Constant.IM_NOTIFICATIONS, Constant.IM_NOTIFICATIONS_DEF);
	}

	/**
	 * Gets whether the user wants vibrate on notification.
	 */
	public static boolean getVibrate(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(Constant.VIBRATE, Constant.VIBRATE_DEF);
	}

	/**
	 * Gets whether the user wants sound on notification.
	 */
	public static boolean getSound(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(Constant.SOUND, Constant.SOUND_DEF);
	}

	/**
	 * When no ringtone is stored, this returns the system default notification sound URI as a
	 * string, never null.
	 */
	public static String getRingtone(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(Constant.RINGTONE, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
	}

	/**
	 * Gets status type stored as a preference.
	 */
	public static Status getStatus(final Context context) {
		// When no status was stored, the default depends on the mobile-presence setting at the
		// moment of the call.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// 544 is mobile active, 32 is active
		short statusType = (short) prefs.getInt(Constant.STATUS_TYPE, getMobilePresence(context) ?
				544 : 32);
		// The cast to short is safe only while stored codes fit in 16 bits. The codes used here
		// are at most 640.
		return new Status(statusType, getStatusMessage(statusType, context));
	}

	/**
	 * Sets the status type as a preference.
	 */
	public static void setStatus(final Status status, final Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

		// The type is always stored. The description is stored only for the codes in the switch
		// below; for any other code the message keys stay unchanged.
		editor.putInt(Constant.STATUS_TYPE, status.getStatusType());
		switch (status.getStatusType()) {
		case 8:
		case 520:
			// A null description is replaced by the localized default. This means a stored message
			// is never null for these groups.
			editor.putString(
					Constant.STATUS_MESSAGE_IN_MEETING,
					status.getStatusDescription() == null ? context.getResources().getString(
							R.string.default_status_in_meeting_description) : status.getStatusDescription());
			break;
		case 64:
		case 96:
		case 576:
		case 608:
			editor.putString(
					Constant.STATUS_MESSAGE_AWAY,
					status.getStatusDescription() == null ? context.getResources().getString(
							R.string.default_status_away_description) : status.getStatusDescription());
			break;
		case 128:
		case 640:
			editor.putString(Constant.STATUS_MESSAGE_DND,
					status.getStatusDescription() == null ? context.getResources().getString(
							R.string.default_status_dnd_description) : status.getStatusDescription());
			break;
		case 32:
		case 544:
			editor.putString(
					Constant.STATUS_MESSAGE_ACTIVE,
					status.getStatusDescription() == null ? context.getResources().getString(
							R.string.default_status_active_description) : status.getStatusDescription());
			break;
		}

		// commit writes synchronously, so getStatus called right after this sees the new value.
		// setBuddyListLastUpdated uses the asynchronous apply instead.
		editor.commit();
	}

	/**
	 * Returns null for any code outside the groups below. getStatus passes that null into Status.
	 */
	public static String getStatusMessage(final short statusType, final Context context) {
		switch (statusType) {
		case 8:
		case 520:
			return PreferenceManager.getDefaultSharedPreferences(context).getString(Constant.STATUS_MESSAGE_IN_MEETING,
							context.getResources().getString(R.string.default_status_in_meeting_description));
		case 64:
		case 96:
		case 576:
		case 608:
			return PreferenceManager.getDefaultSharedPreferences(context).getString(Constant.STATUS_MESSAGE_AWAY,
							context.getResources().getString(R.string.default_status_away_description));
		case 128:
		case 640:
			return PreferenceManager.getDefaultSharedPreferences(context).getString(Constant.STATUS_MESSAGE_DND,
					context.getResources().getString(R.string.default_status_dnd_description));
		case 32:
		case 544:
			return PreferenceManager.getDefaultSharedPreferences(context).getString(Constant.STATUS_MESSAGE_ACTIVE,
					context.getResources().getString(R.string.default_status_active_description));
		}
		return null;
	}

	/**
	 * Get whether the app should perform reconnect attempts.
	 */
	public static boolean getEnableReconnect(final Context context) {
		// The key is a literal with no entry in Constant. Reconnect is off unless the user enabled
		// it.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("reconnect-enable", false);
	}

	/**
	 * Get the number of reconnect attempts the app should perform.
	 */
	public static int getReconnectAttempts(final Context context) {
		// The preference is stored as a string, for example "3" gives 3. Values like "abc" or "-2"
		// both give 0, so the result is never negative.
		int reconnects = 0;
		try {
			String count = PreferenceManager.getDefaultSharedPreferences(context).getString(Constant.RECONNECT_COUNT, "0");
			reconnects = Integer.parseInt(count);
			if (reconnects < 0) {
				reconnects = 0;
			}
		} catch (NumberFormatException e) {
			reconnects = 0;
		}
		return reconnects;
	}

	/**
	 * Should notification show in the status area.
	 */
	public static boolean isShowNotification(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constant.SHOW_NOTIFICATION_ICON,
				Constant.SHOW_NOTIFICATION_ICON_DEF);
	}

	/**
	 * Gets the last updated time that the buddy list was saved.
	 */
	public static String getBuddyListLastUpdated(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(Constant.BUDDY_LIST_UPDATED, null);
	}

	/**
	 * Sets the last updated time that the buddy list was saved.
	 */
	public static void setBuddyListLastUpdated(final Context context, final String value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(Constant.BUDDY_LIST_UPDATED, value);
		editor.apply();
	}

}
