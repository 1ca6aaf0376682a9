package com.pelrara.sametime.community.kernel.vpkmsg;

import java.io.IOException;

/**
 * Continues a login that the server redirected. No body.
 */
public class VpkMsgLoginCont extends VpkMsgOut {

	public static final short TYPE = 22;

	public VpkMsgLoginCont(int masterChannelId) throws IOException {
		// The header alone: the type and the master channel id.
		super(TYPE, masterChannelId);
	}
}
