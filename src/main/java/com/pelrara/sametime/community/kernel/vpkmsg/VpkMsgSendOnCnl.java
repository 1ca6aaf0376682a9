package com.pelrara.sametime.community.kernel.vpkmsg;

import java.io.IOException;

/**
 * Data on an open channel. Body: the message type (short), the data (bytes).
 */
public class VpkMsgSendOnCnl extends VpkMsgOut {

	public static final short TYPE = 4;

	public VpkMsgSendOnCnl(int channelId, short msgType, byte[] data, boolean encrypted)
		throws IOException {
		// The encrypted flag only sets ENCRYPTED_OPTION in the header; the data is written as
		// given.
		super(TYPE, channelId, encrypted);
		writeShort(msgType);
		writeBytes(data);
	}
}
