package com.pelrara.sametime.core.constants;

import java.io.Serializable;

/**
 * An encryption level asked for or agreed on a channel, sent on the wire as its int value.
 */
public final class EncLevel implements Serializable {

	/** No encryption. */
	public static final EncLevel ENC_LEVEL_NONE = new EncLevel(0);

	/** RC2 with a 40-bit key. */
	public static final EncLevel ENC_LEVEL_RC2_40 = new EncLevel(1000);

	/** Whatever level the other side asks for. */
	public static final EncLevel ENC_LEVEL_DONT_CARE = new EncLevel(0x1000);

	/** Any level both sides have, the strongest first. */
	public static final EncLevel ENC_LEVEL_ALL = new EncLevel(0x2000);

	private final int m_value;

	/**
	 * Any int is accepted. A level from the wire matches a constant through equals, not ==.
	 */
	public EncLevel(int value) {
		m_value = value;
	}

	public int getValue() {
		return m_value;
	}

	public boolean equals(Object obj) {
		// Compares values, so a deserialized or wire-built level equals the constant; hashCode
		// agrees.
		return (obj instanceof EncLevel) && ((EncLevel) obj).m_value == m_value;
	}

	public int hashCode() {
		return m_value;
	}
}
