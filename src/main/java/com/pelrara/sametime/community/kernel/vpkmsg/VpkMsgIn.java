package com.pelrara.sametime.community.kernel.vpkmsg;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import java.io.IOException;

/**
 * A received kernel message, positioned at its body; see VpkMsgOut for the header and the
 * frame.
 */
public class VpkMsgIn extends NdrInputStream {

	private final short m_type;

	private final short m_options;

	private final int m_channelId;

	public VpkMsgIn(byte[] message) throws IOException {
		// Reads the type (short), options (short) and channel id (int) in that order, leaving the
		// stream at the body.
		super(message);
		m_type = readShort();
		m_options = readShort();
		m_channelId = readInt();
	}

	public short getType() {
		return m_type;
	}

	public int getChannelId() {
		return m_channelId;
	}

	public boolean isEncrypted() {
		return (m_options & VpkMsgOut.ENCRYPTED_OPTION) != 0;
	}

	/**
	 * @param buf received bytes that start with a frame
	 * @param len the number of bytes in buf
	 * @return the size of the whole frame, or -1 if buf does not hold its length yet
	 */
	public static int frameLength(byte[] buf, int len) throws IOException {
		if (len < VpkMsgOut.LENGTH_PREFIX) {
			return -1;
		}
		int length = 0;
		// Big-endian: a prefix of zeros ending in 01 02 gives 258, so the frame is LENGTH_PREFIX +
		// 258 bytes.
		for (int i = 0; i < VpkMsgOut.LENGTH_PREFIX; i++) {
			length = (length << 8) | (buf[i] & 0xFF);
		}
		// A value with the top bit set is refused rather than taken as a frame length.
		if (length < 0) {
			throw new IOException("Invalid frame length " + length);
		}
		return VpkMsgOut.LENGTH_PREFIX + length;
	}

	/**
	 * @param frame one whole frame
	 * @param cipher the connection's cipher, or null while the connection is not encrypted
	 * @return the message, or null for a keep-alive
	 */
	public static VpkMsgIn fromFrame(byte[] frame, RC2Cipher cipher) throws IOException {
		// A frame of only the prefix, length 0, is a keep-alive.
		if (frame.length == VpkMsgOut.LENGTH_PREFIX) {
			return null;
		}
		byte[] message = new byte[frame.length - VpkMsgOut.LENGTH_PREFIX];
		System.arraycopy(frame, VpkMsgOut.LENGTH_PREFIX, message, 0, message.length);
		// The whole message after the prefix, header included, is decrypted.
		return new VpkMsgIn(cipher == null ? message : cipher.doFinal(message));
	}
}
