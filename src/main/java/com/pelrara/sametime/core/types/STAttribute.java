package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A value stored under a numeric key. A String value is held as its UTF form (a 2-byte length,
 * then the modified UTF-8 bytes), which getString reads back.
 */
public class STAttribute {

	private static Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.types");

	private final int m_key;

	private final byte[] m_value;

	public STAttribute(int key, byte[] value) {
		m_key = key;
		// The array is stored as given, so later changes by the caller show through getValue.
		m_value = value;
	}

	public STAttribute(int key, String value) {
		// For example, "abc" becomes 5 bytes: a 2-byte length of 3, then the three letters.
		this(key, toUTF(value));
	}

	public int getKey() {
		return m_key;
	}

	public byte[] getValue() {
		return m_value;
	}

	/**
	 * @return the String the value holds, or null if the value is not a UTF string
	 */
	public String getString() {
		try {
			return new NdrInputStream(m_value).readUTF();
		} catch (IOException e) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, STAttribute.class.getName(), "getString",
					"attribute " + m_key + " does not hold a string", e);
			}
			// A byte value that doesn't parse gives null. The cause is logged only at FINER.
			return null;
		}
	}

	private static byte[] toUTF(String value) {
		NdrOutputStream out = new NdrOutputStream();
		try {
			out.writeUTF(value);
		} catch (IOException e) {
			// Unchecked, because a constructor delegating through this() can't catch; only the
			// message is kept.
			throw new IllegalArgumentException(e.getMessage());
		}
		return out.toByteArray();
	}
}
