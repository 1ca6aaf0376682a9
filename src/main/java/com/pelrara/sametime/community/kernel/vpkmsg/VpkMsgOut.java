package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import java.io.IOException;

/**
 * A kernel message. Header: the type (short), the options (short; ENCRYPTED_OPTION when the
 * application data is encrypted) and the channel id (int); the subclasses write the body after
 * it. On a connection each message travels as a frame: the length of what follows (int,
 * LENGTH_PREFIX bytes), then the message, encrypted as a whole once the connection is. An
 * empty frame is a keep-alive.
 */
public class VpkMsgOut extends NdrOutputStream {

	public static final int LENGTH_PREFIX = 4;

	static final short ENCRYPTED_OPTION = 0x4000;

	public VpkMsgOut(int type, int channelId) throws IOException {
		this(type, channelId, false);
	}

	public VpkMsgOut(int type, int channelId, boolean encrypted) throws IOException {
		writeShort(type);
		writeShort(encrypted ? ENCRYPTED_OPTION : 0);
		writeInt(channelId);
	}

	/**
	 * @param cipher the connection's cipher, or null while the connection is not encrypted
	 */
	public byte[] toFrame(RC2Cipher cipher) throws IOException {
		byte[] message = toByteArray();
		// The prefix counts the bytes actually sent, so when a cipher is given it is the length of
		// the encrypted message.
		return frame(cipher == null ? message : cipher.doFinal(message));
	}

	public static byte[] keepAliveFrame() {
		// Four zero bytes and no message.
		return frame(new byte[0]);
	}

	private static byte[] frame(byte[] message) {
		byte[] frame = new byte[LENGTH_PREFIX + message.length];
		for (int i = 0; i < LENGTH_PREFIX; i++) {
			// Big-endian length of what follows, excluding the prefix itself. For example, a
			// 300-byte message gets the prefix bytes 0, 0, 1, 44.
			frame[i] = (byte) (message.length >>> (8 * (LENGTH_PREFIX - 1 - i)));
		}
		System.arraycopy(message, 0, frame, LENGTH_PREFIX, message.length);
		return frame;
	}
}
