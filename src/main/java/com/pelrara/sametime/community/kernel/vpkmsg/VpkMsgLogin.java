package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.VpkAuthInfo;

import java.io.IOException;

/**
 * Logs in a user; the server answers with a login ack (type 0x8000 | this type, or 0x8028 after
 * a handshake in the new generation format) or destroys the master channel with the reason.
 * Body: the login type (short), the login name (UTF), the authentication type (short) and data
 * (bytes), the community (UTF), the login property (short), the application name (UTF).
 */
public class VpkMsgLogin extends VpkMsgOut {

	public static final short TYPE = 1;

	public VpkMsgLogin(int masterChannelId, short loginType, String name, VpkAuthInfo authInfo,
		String community, short loginProperty, String appName) throws IOException {
		super(TYPE, masterChannelId);
		writeShort(loginType);
		// Null strings are sent as empty UTF strings.
		writeUTF(name == null ? "" : name);
		// The type and data of authInfo are written as they are now; purging authInfo before this
		// sends zeros.
		writeShort(authInfo.getType());
		writeBytes(authInfo.getData());
		writeUTF(community == null ? "" : community);
		writeShort(loginProperty);
		writeUTF(appName == null ? "" : appName);
	}
}
