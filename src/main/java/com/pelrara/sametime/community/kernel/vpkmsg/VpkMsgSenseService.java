package com.pelrara.sametime.community.kernel.vpkmsg;

import java.io.IOException;

/**
 * Asks whether a service is up; the server answers with the same message when it is. Body: the
 * service type (int).
 */
public class VpkMsgSenseService extends VpkMsgOut {

	public static final short TYPE = 17;

	public VpkMsgSenseService(int masterChannelId, int serviceType) throws IOException {
		super(TYPE, masterChannelId);
		// The reply is the same message, so this type tells which service answered.
		writeInt(serviceType);
	}
}
