/*
 * Holds the kernel's state for one channel: an id, shown in hex by toString; encryption data,
 * either built from the requested level or passed in ready-made; and a priority that, unlike the
 * other fields, can change after creation.
 */
package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.community.kernel.enc.EncData;
import com.pelrara.sametime.core.constants.EncLevel;

/**
 * An open channel of the kernel: its encryption data and its priority.
 */
class VpChannel {

	private final int m_channelId;

	private final EncData m_encData;

	private byte m_priority;

	VpChannel(int channelId, EncLevel encRequest, byte priority) {
		this(channelId, new EncData(encRequest), priority);
	}

	VpChannel(int channelId, EncData encData, byte priority) {
		m_channelId = channelId;
		m_encData = encData;
		m_priority = priority;
	}

	EncData getEncData() {
		return m_encData;
	}

	byte getPriority() {
		return m_priority;
	}

	void setPriority(byte priority) {
		m_priority = priority;
	}

	public String toString() {
		return "VpChannel[" + Integer.toHexString(m_channelId) + ", priority " + m_priority + "]";
	}
}
