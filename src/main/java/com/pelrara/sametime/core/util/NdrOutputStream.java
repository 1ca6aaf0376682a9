package com.pelrara.sametime.core.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Stack;

/**
 * Big-endian stream that builds a message in memory. Strings are written with a 2-byte length
 * (writeUTF), byte arrays with a 4-byte length (writeBytes). A mark (startMark ... dumpMarks)
 * puts a 4-byte length before the data written in between, so that a reader can skip the block
 * as one unit (NdrInputStream.loadMark ... skipMarks).
 */
public class NdrOutputStream extends DataOutputStream {

	private final Buffer m_buffer;

	// the offsets of the length fields of the open marks, innermost on top
	private final Stack<Integer> m_marks = new Stack<Integer>();

	public NdrOutputStream() {
		this(new Buffer());
	}

	private NdrOutputStream(Buffer buffer) {
		super(buffer);
		m_buffer = buffer;
	}

	/**
	 * Writes a 4-byte length and the bytes; null is written as an empty array.
	 */
	public void writeBytes(byte[] data) throws IOException {
		if (data == null) {
			writeInt(0);
			return;
		}
		writeInt(data.length);
		write(data);
	}

	/**
	 * Writes the characters exactly as writeUTF writes the same String, without making a String
	 * of them (for passwords, which are purged afterwards).
	 */
	public void writeCharsAsUTF(char[] chars) throws IOException {
		// Counted first, so a string that is too long throws before any byte is written.
		int utfLen = 0;
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			// Char 0 falls outside this range and takes two bytes (0xC0 0x80), as writeUTF writes
			// it.
			if (c >= 0x0001 && c <= 0x007F) {
				utfLen++;
			} else if (c > 0x07FF) {
				utfLen += 3;
			} else {
				utfLen += 2;
			}
		}
		// The 2-byte length field holds at most 65535.
		if (utfLen > 65535) {
			throw new UTFDataFormatException("encoded string too long: " + utfLen + " bytes");
		}
		writeShort(utfLen);
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c >= 0x0001 && c <= 0x007F) {
				write(c);
			} else if (c > 0x07FF) {
				write(0xE0 | ((c >> 12) & 0x0F));
				write(0x80 | ((c >> 6) & 0x3F));
				write(0x80 | (c & 0x3F));
			} else {
				// Example: 'é' (0xE9) becomes 0xC3 0xA9.
				write(0xC0 | ((c >> 6) & 0x1F));
				write(0x80 | (c & 0x3F));
			}
		}
	}

	/**
	 * Writes an IP address: the 4 bytes of an IPv4 address in the old format, or the address
	 * bytes (4 or 16) with a 4-byte length in the new generation format. The old format has no
	 * room for IPv6, so such an address (or null) is written there as 0.0.0.0.
	 */
	public void writeInetAddress(InetAddress address, boolean generationIp) throws IOException {
		if (generationIp) {
			// A null address in the new format goes out as 4 zero bytes with a length of 4.
			writeBytes(address == null ? new byte[4] : address.getAddress());
		} else if (address instanceof Inet4Address) {
			write(address.getAddress());
		} else {
			// 4 zero bytes, which read back as 0.0.0.0.
			writeInt(0);
		}
	}

	/**
	 * Opens a mark: a length field is reserved here and filled in by dumpMarks.
	 */
	public void startMark() throws IOException {
		// DataOutputStream writes straight through, so size() is the offset of the length field
		// about to be written.
		m_marks.push(Integer.valueOf(m_buffer.size()));
		writeInt(0);
	}

	/**
	 * Closes the innermost open mark, setting its length to the bytes written since startMark.
	 */
	public void dumpMarks() throws IOException {
		int offset = m_marks.pop().intValue();
		// The length leaves out its own 4 bytes: a field at 10 and a size of 20 give 6. Marks
		// close innermost first.
		m_buffer.putInt(offset, m_buffer.size() - offset - 4);
	}

	public byte[] toByteArray() {
		return m_buffer.toByteArray();
	}

	/**
	 * Returns the bytes written and wipes them from this stream.
	 */
	public byte[] toByteArrayPurge() {
		return m_buffer.purge();
	}

	private static class Buffer extends ByteArrayOutputStream {

		synchronized void putInt(int offset, int value) {
			buf[offset] = (byte) (value >>> 24);
			buf[offset + 1] = (byte) (value >>> 16);
			buf[offset + 2] = (byte) (value >>> 8);
			buf[offset + 3] = (byte) value;
		}

		synchronized byte[] purge() {
			byte[] data = toByteArray();
			// toByteArray made a copy, so zeroing the whole backing array, past the count too,
			// leaves the returned bytes intact.
			Arrays.fill(buf, (byte) 0);
			reset();
			return data;
		}
	}
}
