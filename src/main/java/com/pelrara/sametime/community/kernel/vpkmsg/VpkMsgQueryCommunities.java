package com.pelrara.sametime.community.kernel.vpkmsg;

import java.io.IOException;

/**
 * Asks for the communities of the server. No body.
 */
public class VpkMsgQueryCommunities extends VpkMsgOut {

	public static final short TYPE = 26;

	/**
	 * Nothing follows the header, so the frame holds the header alone.
	 */
	public VpkMsgQueryCommunities(int masterChannelId) throws IOException {
		super(TYPE, masterChannelId);
	}
}
