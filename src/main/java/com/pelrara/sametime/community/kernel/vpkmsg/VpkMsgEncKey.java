package com.pelrara.sametime.community.kernel.vpkmsg;

import java.io.IOException;

/**
 * Starts the key exchange of the connection; the server answers with the same type, whose body
 * starts with its own key. Body: the Diffie-Hellman public key (bytes), whether this is the
 * message for an address in the new generation format (boolean), whether every connection tried
 * could switch to TLS (boolean).
 */
public class VpkMsgEncKey extends VpkMsgOut {

	public static final short TYPE = 37;

	public VpkMsgEncKey(byte[] publicKey, boolean ngIpFormat, boolean sslCapable)
		throws IOException {
		// Channel 0, since the key exchange belongs to the connection and not to a channel.
		super(TYPE, 0);
		writeBytes(publicKey);
		writeBoolean(ngIpFormat);
		writeBoolean(sslCapable);
	}
}
