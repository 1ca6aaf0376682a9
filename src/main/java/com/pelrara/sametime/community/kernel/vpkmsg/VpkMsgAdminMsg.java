package com.pelrara.sametime.community.kernel.vpkmsg;

import java.io.IOException;

/**
 * An administrative message. Body: the text (UTF).
 */
public class VpkMsgAdminMsg extends VpkMsgOut {

	public static final short TYPE = 25;

	public VpkMsgAdminMsg(int masterChannelId, String message) throws IOException {
		super(TYPE, masterChannelId);
		// The text is the whole body.
		writeUTF(message);
	}
}
