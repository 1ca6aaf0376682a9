package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.core.types.STObject;

import java.io.IOException;

/**
 * Data to several users or groups without channels. Body: the count (int), the targets (STId
 * each), the message type (short), the data (bytes).
 */
public class VpkMsgMultiCast extends VpkMsgOut {

	public static final short TYPE = 34;

	public VpkMsgMultiCast(int masterChannelId, STObject[] targets, short msgType, byte[] data)
		throws IOException {
		super(TYPE, masterChannelId);
		// The count comes before the ids; each target contributes only its id.
		writeInt(targets.length);
		for (int i = 0; i < targets.length; i++) {
			targets[i].getId().dump(this);
		}
		writeShort(msgType);
		writeBytes(data);
	}
}
