package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.community.kernel.enc.EncData;
import com.pelrara.sametime.core.types.STId;

import java.io.IOException;

/**
 * Redirects a channel to another user or service. Body: the new target (STId), the data
 * (bytes), the encryption reply (EncData), whether the redirection is smooth (boolean).
 */
public class VpkMsgRedirectCnl extends VpkMsgOut {

	public static final short TYPE = 18;

	public VpkMsgRedirectCnl(int channelId, STId newTargetId, byte[] appPayload, EncData encData,
		boolean smooth) throws IOException {
		// The header options stay 0 here. The body order (target, data, encryption reply, smooth
		// flag) must match the reader's.
		super(TYPE, channelId);
		newTargetId.dump(this);
		writeBytes(appPayload);
		encData.dump(this);
		writeBoolean(smooth);
	}
}
