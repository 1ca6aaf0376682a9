package com.pelrara.sametime.community.kernel.vpkmsg;

import java.io.IOException;

/**
 * Sets the privacy mode (0 invisible, 1 visible). Body: the mode (short).
 */
public class VpkMsgSetPrivacyMode extends VpkMsgOut {

	public static final short TYPE = 10;

	public VpkMsgSetPrivacyMode(int masterChannelId, short privacyMode) throws IOException {
		super(TYPE, masterChannelId);
		// Written as given, as a short, with no check against 0 or 1.
		writeShort(privacyMode);
	}
}
