package com.pelrara.sametime.community.kernel;

import java.util.Arrays;

/**
 * Authentication data of a login: its type (0 password, 1 token, 3 anonymous, 6 none,
 * 8 anonymous by token, and the encrypted forms of these) and the data itself, which
 * is wiped by purge once it has been sent.
 */
public class VpkAuthInfo {

	private final short m_type;

	private byte[] m_data;

	private boolean m_purged = false;

	public VpkAuthInfo(short type, byte[] data) {
		m_type = type;
		m_data = data;
	}

	public short getType() {
		return m_type;
	}

	public byte[] getData() {
		return m_data;
	}

	protected void setData(byte[] data) {
		m_data = data;
	}

	public boolean isPurged() {
		return m_purged;
	}

	/**
	 * Zeroes the array in place, so any holder of the array from getData sees zeros too; purged is
	 * set even when there is no data.
	 */
	public void purge() {
		if (m_data != null) {
			Arrays.fill(m_data, (byte) 0);
		}
		m_purged = true;
	}
}
