package com.pelrara.sametime.capability;

import com.pelrara.sametime.core.types.STLoginId;

/**
 * A capability that one login of a user published: the login and the value it gave.
 */
public class Capability {

	private final STLoginId m_loginId;

	private final byte[] m_value;

	Capability(STLoginId loginId, byte[] value) {
		m_loginId = loginId;
		m_value = value;
	}

	public STLoginId getLoginId() {
		return m_loginId;
	}

	/**
	 * The array itself is returned, so changes by the caller show in this capability.
	 */
	public byte[] getValue() {
		return m_value;
	}
}
