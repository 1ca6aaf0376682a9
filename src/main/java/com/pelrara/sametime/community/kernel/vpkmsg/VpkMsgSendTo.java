package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.core.types.STId;

import java.io.IOException;

/**
 * Data to a user or service without a channel. Body: the request id (int), the target (STId), the
 * recipient, requestor and reply-to ids (int each), the message type (short), the data (bytes).
 */
public class VpkMsgSendTo extends VpkMsgOut {

	public static final short TYPE = 7;

	public VpkMsgSendTo(int masterChannelId, int reqId, STId targetId, int recipientUserId,
		int requestorUserId, int replyToId, short msgType, byte[] data) throws IOException {
		// Goes on the master channel, since no channel to the target exists. The field order must
		// match the body layout above.
		super(TYPE, masterChannelId);
		// VpkMsgSendToDenied carries this id back, so a refusal can be matched to its request.
		writeInt(reqId);
		targetId.dump(this);
		writeInt(recipientUserId);
		writeInt(requestorUserId);
		writeInt(replyToId);
		writeShort(msgType);
		writeBytes(data);
	}
}
