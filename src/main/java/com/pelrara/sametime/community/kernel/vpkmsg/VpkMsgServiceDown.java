package com.pelrara.sametime.community.kernel.vpkmsg;

import java.io.IOException;

/**
 * Declares services of a server application down. Body: the count (int), the service types (int
 * each).
 */
public class VpkMsgServiceDown extends VpkMsgOut {

	public static final short TYPE = 21;

	public VpkMsgServiceDown(int masterChannelId, int[] serviceTypes) throws IOException {
		super(TYPE, masterChannelId);
		// The count precedes the types. An empty array writes only a 0 count.
		writeInt(serviceTypes.length);
		for (int i = 0; i < serviceTypes.length; i++) {
			writeInt(serviceTypes[i]);
		}
	}
}
