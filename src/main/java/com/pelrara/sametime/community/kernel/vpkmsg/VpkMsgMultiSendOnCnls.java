package com.pelrara.sametime.community.kernel.vpkmsg;

import java.io.IOException;

/**
 * Data on several channels at once. Body: the channel count (int), the channel ids (int each), the
 * message type (short), the data (bytes).
 */
public class VpkMsgMultiSendOnCnls extends VpkMsgOut {

	public static final short TYPE = 5;

	public VpkMsgMultiSendOnCnls(int[] channelIds, short msgType, byte[] data) throws IOException {
		// Channel 0 in the header, because the channels go in the body.
		super(TYPE, 0);
		writeInt(channelIds.length);
		for (int i = 0; i < channelIds.length; i++) {
			writeInt(channelIds[i]);
		}
		writeShort(msgType);
		writeBytes(data);
	}
}
