package com.pelrara.sametime.places;

/**
 * A message from a member not yet known to the place, kept until the member's properties come.
 */
class IncomingMessage {

	private final Integer m_senderId;

	private final Integer m_receiverId;

	private final byte[] m_message;

	/**
	 * Kept as given, not copied; Place files it under the sender id.
	 */
	IncomingMessage(Integer senderId, Integer receiverId, byte[] message) {
		m_senderId = senderId;
		m_receiverId = receiverId;
		m_message = message;
	}

	Integer getSenderId() {
		return m_senderId;
	}

	Integer getReceiverId() {
		return m_receiverId;
	}

	byte[] getMessage() {
		return m_message;
	}
}
