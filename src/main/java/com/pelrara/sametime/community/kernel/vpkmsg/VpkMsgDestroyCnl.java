package com.pelrara.sametime.community.kernel.vpkmsg;

import java.io.IOException;

/**
 * Destroys a channel; on the master channel, ends the login. Body: the reason (int), the data
 * (bytes).
 */
public class VpkMsgDestroyCnl extends VpkMsgOut {

	public static final short TYPE = 3;

	public VpkMsgDestroyCnl(int channelId, int reason, byte[] appPayload) throws IOException {
		super(TYPE, channelId);
		// The reason comes before the data.
		writeInt(reason);
		writeBytes(appPayload);
	}
}
