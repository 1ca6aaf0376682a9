package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.core.types.STPrivacyList;

import java.io.IOException;

/**
 * Sets the privacy list, in the new form; the server answers with the same message. Body: the list
 * (STPrivacyList, new form).
 */
public class VpkMsgSetNewPrivacyList extends VpkMsgOut {

	public static final short TYPE = 38;

	public VpkMsgSetNewPrivacyList(int masterChannelId, STPrivacyList list) throws IOException {
		super(TYPE, masterChannelId);
		// true selects the new form, which writes each entry's type and includes the groups.
		list.dump(this, true);
	}
}
