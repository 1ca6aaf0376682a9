package com.pelrara.sametime.core.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferUtil {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	// "oooo - " + 16 * "xx " + 16 characters + line separator
	private static final int LINE_SIZE = 7 + 16 * 3 + 16 + 2;

	private ByteBufferUtil() {
	}

	/**
	 * Turns a buffer left in read mode back to write mode, keeping its unread bytes at the front.
	 */
	public static void prepareWrite(ByteBuffer buffer) {
		// compact copies the unread bytes (position to limit) to index 0 and sets the position
		// after them and the limit to the capacity.
		buffer.compact();
	}

	/**
	 * Puts the remaining bytes of src into dst (in write mode). If dst lacks room, a larger
	 * buffer holding dst's written bytes is made and returned in its place.
	 */
	public static ByteBuffer append(ByteBuffer dst, ByteBuffer src) {
		if (dst.remaining() < src.remaining()) {
			// Doubles the capacity, or grows just enough when doubling is short: capacity 8,
			// position 6 and 5 bytes to add give max(16, 11) = 16.
			int capacity = Math.max(dst.capacity() * 2, dst.position() + src.remaining());
			ByteBuffer bigger = ByteBuffer.allocate(capacity);
			((Buffer) dst).flip();
			// dst was flipped just above, so only its written bytes land at the front of the
			// bigger buffer.
			bigger.put(dst);
			dst = bigger;
		}
		dst.put(src);
		return dst;
	}

	/**
	 * @return the number of characters hexDump writes for the given number of bytes
	 */
	public static int hexDumpSize(int length) {
		// Rounds up to whole lines of LINE_SIZE characters: 20 bytes make 2 lines, 2 * 73 = 146.
		return ((length + 15) / 16) * LINE_SIZE;
	}

	/**
	 * Writes length bytes of the buffer, from absolute index offset, as lines of 16 bytes:
	 * offset, hex values and printable characters. The buffer's position is not changed.
	 */
	public static void hexDump(StringBuilder sb, ByteBuffer buffer, int offset, int length) {
		for (int line = 0; line < length; line += 16) {
			appendHex(sb, line, 4);
			sb.append(" - ");
			int count = Math.min(16, length - line);
			for (int i = 0; i < 16; i++) {
				if (i < count) {
					// Absolute get, so the buffer's position stays where it was.
					appendHex(sb, buffer.get(offset + line + i) & 0xff, 2);
					sb.append(' ');
				} else {
					sb.append("   ");
				}
			}
			for (int i = 0; i < count; i++) {
				int b = buffer.get(offset + line + i) & 0xff;
				// Only bytes 33 to 126 print as themselves; space, control bytes and bytes above
				// 126 show as '.'.
				sb.append((b > 32 && b < 127) ? (char) b : '.');
			}
			sb.append(LINE_SEPARATOR);
		}
	}

	/**
	 * Appends the value in hex, padded with zeros to the given number of digits.
	 */
	public static void appendHex(StringBuilder sb, int value, int digits) {
		for (int shift = (digits - 1) * 4; shift >= 0; shift -= 4) {
			// Digits above the given count are dropped: appendHex(sb, 0x1234, 2) gives "34".
			sb.append(HEX[(value >>> shift) & 0xf]);
		}
	}
}
