package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.core.types.STId;

import java.io.IOException;

/**
 * Refuses a send-to. Body: the request id (int), the sender (STId), the reason (int).
 */
public class VpkMsgSendToDenied extends VpkMsgOut {

	public static final short TYPE = 8;

	public VpkMsgSendToDenied(int masterChannelId, int reqId, STId fromId, int reason)
		throws IOException {
		super(TYPE, masterChannelId);
		// The id of the refused send-to, so the sender can tell which request failed.
		writeInt(reqId);
		fromId.dump(this);
		writeInt(reason);
	}
}
