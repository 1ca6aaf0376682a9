package com.pelrara.sametime.core.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Stack;

/**
 * Big-endian stream that reads a message written by NdrOutputStream: strings with a 2-byte
 * length (readUTF), byte arrays with a 4-byte length (readBytes), and marked blocks
 * (loadMark ... skipMarks), of which the reader may leave fields unread.
 */
public class NdrInputStream extends DataInputStream {

	private final Buffer m_buffer;

	// the end offsets of the loaded marks, innermost on top
	private final Stack<Integer> m_marks = new Stack<Integer>();

	/**
	 * @param data the message; null reads as an empty message
	 */
	public NdrInputStream(byte[] data) {
		this(new Buffer(data == null ? new byte[0] : data));
	}

	private NdrInputStream(Buffer buffer) {
		super(buffer);
		m_buffer = buffer;
	}

	/**
	 * Reads a 4-byte length and that many bytes.
	 */
	public byte[] readBytes() throws IOException {
		int length = readInt();
		// available() is exact for an in-memory array, so a bad length fails before anything is
		// allocated.
		if (length < 0 || length > available()) {
			throw new EOFException("byte array of " + length + " bytes, " + available() + " left");
		}
		byte[] data = new byte[length];
		readFully(data);
		return data;
	}

	/**
	 * Reads an IP address in the format NdrOutputStream.writeInetAddress wrote it.
	 */
	public InetAddress readInetAddress(boolean generationIp) throws IOException {
		byte[] address;
		if (generationIp) {
			address = readBytes();
		} else {
			address = new byte[4];
			readFully(address);
		}
		// getByAddress takes 4 or 16 bytes; any other length throws UnknownHostException.
		return InetAddress.getByAddress(address);
	}

	/**
	 * Reads the length of a marked block, so that skipMarks can go to its end.
	 */
	public void loadMark() throws IOException {
		int length = readInt();
		if (length < 0 || length > available()) {
			throw new EOFException("mark of " + length + " bytes, " + available() + " left");
		}
		// Stores the absolute end: after a length of 6 is read, leaving the position at 14, the
		// end is 20.
		m_marks.push(Integer.valueOf(m_buffer.position() + length));
	}

	/**
	 * Goes to the end of the innermost loaded mark, past any field left unread in it.
	 */
	public void skipMarks() throws IOException {
		// Each skipMarks needs its own loadMark; without one, pop throws EmptyStackException.
		int end = m_marks.pop().intValue();
		int position = m_buffer.position();
		if (position < end) {
			// A reader already past the end is left where it is.
			skipBytes(end - position);
		}
	}

	private static class Buffer extends ByteArrayInputStream {

		Buffer(byte[] data) {
			super(data);
		}

		synchronized int position() {
			// DataInputStream reads straight from this buffer, so pos is the stream's read
			// position.
			return pos;
		}
	}
}
