package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.core.types.STPrivacyList;

import java.io.IOException;

/**
 * Sets the privacy list, in the old form. Body: the list (STPrivacyList, old form).
 */
public class VpkMsgSetOldPrivacyList extends VpkMsgOut {

	public static final short TYPE = 11;

	public VpkMsgSetOldPrivacyList(int masterChannelId, STPrivacyList list) throws IOException {
		super(TYPE, masterChannelId);
		// false selects the old form: no entry types, and the groups are left out.
		list.dump(this, false);
	}
}
