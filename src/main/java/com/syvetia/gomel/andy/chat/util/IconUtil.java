package com.syvetia.gomel.andy.chat.util;

import com.syvetia.gomel.andy.chat.R;

/**
 * Maps status codes to drawables. The groups here (64/96, 576/608, and so on) must match the
 * groups in PreferencesUtil.setStatus and getStatusMessage, or the icon and the message will
 * disagree.
 */
public class IconUtil {

	/**
	 * Returns the resource ID of an Andy icon representing the specified
	 * status. If unknown, returns the resource ID of the DSC (offline) icon.
	 */
	public static int getStatusResourceId(final int statusType) {
		// Any code not listed, including 0 and negative values, shows the offline icon.
		switch (statusType) {
		case 32:
			return R.drawable.stat_active;
		case 64:
		case 96:
			return R.drawable.stat_away;
		case 8:
			return R.drawable.stat_mtg;
		case 128:
			return R.drawable.stat_dnd;
		case 520:
			return R.drawable.stat_mobile_mtg;
		case 544:
			return R.drawable.stat_mobile_active;
		case 576:
		case 608:
		    return R.drawable.stat_mobile_away;
		case 640:
			return R.drawable.stat_mobile_dnd;
		default:
			return R.drawable.stat_dsc;
		}
	}
}
