package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.enc.EncData;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;

import java.io.IOException;

/**
 * Asks for a channel to a user, or to a service when the target id is empty. Sent on the master
 * channel. Body: a reserved int (0), the new channel's id (int), the target (STId), the service
 * type, protocol type, protocol version and connection service type (int each), the data
 * (bytes), whether the creator's user instance follows (boolean) and the instance, the
 * encryption request (EncData), the priority (byte).
 */
public class VpkMsgCreateCnl extends VpkMsgOut {

	public static final short TYPE = 2;

	/** The type of the message whose IP addresses are in the new generation format. */
	public static final short NG_TYPE = 41;

	public VpkMsgCreateCnl(int masterChannelId, int channelId, STId targetId, int prId,
		int prVersion, int extId, int connServiceType, byte[] appPayload, EncData encData,
		byte priority, STUserInstance creator, boolean generationIp) throws IOException {
		// The header carries the master channel; the new channel's id goes in the body.
		super(generationIp ? NG_TYPE : TYPE, masterChannelId);
		// Reserved field, always 0.
		writeInt(0);
		writeInt(channelId);
		targetId.dump(this);
		writeInt(prId);
		writeInt(prVersion);
		writeInt(extId);
		writeInt(connServiceType);
		writeBytes(appPayload);
		// A null creator writes false alone, and no instance follows.
		writeBoolean(creator != null);
		if (creator != null) {
			creator.dump(this, generationIp);
		}
		// Carries the requested level and the public key that EncMngr.createRequest made, unless
		// the level is NONE.
		encData.dump(this);
		writeByte(priority);
	}
}
