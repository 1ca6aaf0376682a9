package com.pelrara.sametime.community.kernel.vpkmsg;

import java.io.IOException;

/**
 * Logs in a server application. Body: the login type (short), the name (UTF), the count (int) and
 * the service types it offers (int each).
 */
public class VpkMsgServerLogin extends VpkMsgOut {

	public static final short TYPE = 19;

	public VpkMsgServerLogin(int masterChannelId, short loginType, String name, int[] serviceTypes)
		throws IOException {
		super(TYPE, masterChannelId);
		writeShort(loginType);
		writeUTF(name);
		// The count comes first, so the reader knows how many ints follow. An empty array writes 0
		// and nothing more.
		writeInt(serviceTypes.length);
		for (int i = 0; i < serviceTypes.length; i++) {
			writeInt(serviceTypes[i]);
		}
	}
}
