package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * An attribute of a user in awareness or in a place. Wire form: a mark holding the key as an int
 * and the value as bytes, so that a reader can skip it as one unit.
 */
public class STExtendedAttribute extends STAttribute {

	/**
	 * An attribute with no value, set only for its key (such as "typing").
	 */
	public STExtendedAttribute(int key) {
		// Empty array rather than null, so dump writes a zero-length value.
		super(key, new byte[0]);
	}

	public STExtendedAttribute(int key, byte[] value) {
		super(key, value);
	}

	public STExtendedAttribute(NdrInputStream in) throws IOException {
		// The key is read by a static helper because super() must come first, and the key precedes
		// the value on the wire.
		this(in, readKeyAndMark(in));
	}

	private STExtendedAttribute(NdrInputStream in, int key) throws IOException {
		super(key, in.readBytes());
		// Skips whatever is left in the mark, so extra fields in the unit don't shift the next
		// read.
		in.skipMarks();
	}

	private static int readKeyAndMark(NdrInputStream in) throws IOException {
		in.loadMark();
		return in.readInt();
	}

	public void dump(NdrOutputStream out) throws IOException {
		// The mark opens before the key and closes after the value, matching loadMark and
		// skipMarks on reading.
		out.startMark();
		out.writeInt(getKey());
		out.writeBytes(getValue());
		out.dumpMarks();
	}
}
