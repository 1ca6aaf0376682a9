package com.pelrara.sametime.community.kernel.vpkmsg;

import java.io.IOException;

/**
 * Declares services of a server application up. Body: the count (int), the service types (int
 * each).
 */
public class VpkMsgServiceUp extends VpkMsgOut {

	public static final short TYPE = 20;

	public VpkMsgServiceUp(int masterChannelId, int[] serviceTypes) throws IOException {
		super(TYPE, masterChannelId);
		// The count precedes the types. An empty array writes only a 0 count.
		writeInt(serviceTypes.length);
		for (int i = 0; i < serviceTypes.length; i++) {
			writeInt(serviceTypes[i]);
		}
	}
}
