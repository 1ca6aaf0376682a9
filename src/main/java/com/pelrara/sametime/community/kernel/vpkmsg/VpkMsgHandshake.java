package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.core.types.STUserStatus;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Opens the login; the server answers with a handshake ack of type 0x8000 | the type of this
 * message. Body: the client version (major, minor: short each), the login type (short), the
 * client's IP address (old or new generation format, as the type tells), the quick login id
 * (UTF) and token (bytes), the location (UTF), whether to set the status on login (boolean),
 * whether a status follows (boolean), then the status (STUserStatus).
 */
public class VpkMsgHandshake extends VpkMsgOut {

	public static final short TYPE = 0;

	/** The type of the message whose IP addresses are in the new generation format. */
	public static final short NG_TYPE = 39;

	public VpkMsgHandshake(int masterChannelId, short major, short minor, short loginType,
		InetAddress ip, String quickLoginId, byte[] quickToken, String location,
		boolean forceChangeStatus, STUserStatus status, boolean generationIp) throws IOException {
		// The new generation type tells the server that the IP address below is in the new
		// generation format.
		super(generationIp ? NG_TYPE : TYPE, masterChannelId);
		writeShort(major);
		writeShort(minor);
		writeShort(loginType);
		writeInetAddress(ip, generationIp);
		// A null id or location is sent as an empty string; the token goes as it is.
		writeUTF(quickLoginId == null ? "" : quickLoginId);
		writeBytes(quickToken);
		writeUTF(location == null ? "" : location);
		writeBoolean(forceChangeStatus);
		// The flag tells the reader whether a status follows; with a null status the body ends
		// here.
		writeBoolean(status != null);
		if (status != null) {
			status.dump(this);
		}
	}
}
