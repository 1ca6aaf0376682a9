package com.pelrara.sametime.community.kernel.vpkmsg;

import java.io.IOException;

/**
 * Sets the display name of an anonymous user; the server answers with the same message. Body: the
 * name (UTF).
 */
public class VpkMsgSetUserName extends VpkMsgOut {

	public static final short TYPE = 30;

	public VpkMsgSetUserName(int masterChannelId, String name) throws IOException {
		super(TYPE, masterChannelId);
		// Written as a UTF string: a 2-byte length, then the modified UTF-8 bytes.
		writeUTF(name);
	}
}
