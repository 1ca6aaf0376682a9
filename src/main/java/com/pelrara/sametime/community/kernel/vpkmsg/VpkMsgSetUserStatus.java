package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.core.types.STUserStatus;

import java.io.IOException;

/**
 * Sets the user's status; the server answers with the same message. Body: the status
 * (STUserStatus).
 */
public class VpkMsgSetUserStatus extends VpkMsgOut {

	public static final short TYPE = 9;

	public VpkMsgSetUserStatus(int masterChannelId, STUserStatus status) throws IOException {
		super(TYPE, masterChannelId);
		// The status writes its own wire form, and that is the whole body.
		status.dump(this);
	}
}
