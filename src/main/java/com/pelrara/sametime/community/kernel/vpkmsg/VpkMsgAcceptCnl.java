package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.enc.EncData;
import com.pelrara.sametime.core.types.STUserInstance;

import java.io.IOException;

/**
 * Accepts a channel; the creator receives it in the same form, with the acceptor's user
 * instance. Body: the service type, protocol type and protocol version (int each), the data
 * (bytes), whether the acceptor's user instance follows (boolean) and the instance, the
 * encryption reply (EncData), the priority (byte), the client snatching info (int, 0).
 */
public class VpkMsgAcceptCnl extends VpkMsgOut {

	public static final short TYPE = 6;

	/** The type of the message whose IP addresses are in the new generation format. */
	public static final short NG_TYPE = 42;

	public VpkMsgAcceptCnl(int channelId, int prId, int prVersion, int connServiceType,
		byte[] appPayload, EncData encData, byte priority, STUserInstance acceptor,
		boolean generationIp) throws IOException {
		// The new generation type also changes how the acceptor's addresses are written.
		super(generationIp ? NG_TYPE : TYPE, channelId);
		writeInt(prId);
		writeInt(prVersion);
		writeInt(connServiceType);
		writeBytes(appPayload);
		// A null acceptor writes false alone, and no instance follows.
		writeBoolean(acceptor != null);
		if (acceptor != null) {
			acceptor.dump(this, generationIp);
		}
		// Writes the current level and public key of encData, which EncMngr.localizeRequest sets
		// to the agreed level and this side's key.
		encData.dump(this);
		writeByte(priority);
		// Client snatching info, always 0 here.
		writeInt(0);
	}
}
