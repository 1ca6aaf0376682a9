package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * The opening, failure, closing of a channel or a message received on it; its source is the
 * channel.
 */
public class ChannelEvent extends STEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Ids 5 to 9 are kept apart from the login (1, 2), service (3) and status (4) event ids.
	 */
	static final int CHANNEL_OPENED = 5;

	static final int CHANNEL_OPEN_FAILED = 6;

	static final int CHANNEL_CLOSED = 7;

	static final int CHANNEL_MSG_RECEIVED = 8;

	/**
	 * Handled by STBase itself and never passed to a channel's listeners.
	 */
	static final int CHANNEL_RECEIVED = 9;

	private final int m_reason;

	private final short m_messageType;

	private final byte[] m_data;

	private final boolean m_encrypted;

	ChannelEvent(Channel source, int id, int reason, short messageType, byte[] data,
		boolean encrypted) {
		super(source, id);
		m_reason = reason;
		m_messageType = messageType;
		m_data = data;
		m_encrypted = encrypted;
	}

	public Channel getChannel() {
		return (Channel) getSource();
	}

	/**
	 * @return the reason a channel failed or closed
	 */
	public int getReason() {
		// 0 for an opened channel, a received channel or a message.
		return m_reason;
	}

	public short getMessageType() {
		return m_messageType;
	}

	/**
	 * @return the message data, or the data sent with the opening or closing of the channel
	 */
	public byte[] getData() {
		return m_data;
	}

	public boolean isEncrypted() {
		return m_encrypted;
	}
}
