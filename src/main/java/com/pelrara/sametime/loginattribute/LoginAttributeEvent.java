package com.pelrara.sametime.loginattribute;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * A request of LoginAttributeComp to LoginAttributeImpl, the server's answer to one, or a change
 * of the service. Requests and answers travel on the channel with their event id as the message
 * type: a publish as the request id (int) and the attribute (STExtendedAttribute), a remove as
 * the request id and the key (int), an answer as the request id and the status (int).
 */
public class LoginAttributeEvent extends STEvent {

	private static final long serialVersionUID = 1L;

	public static final int PUBLISH = 1;

	public static final int REMOVE = 2;

	/**
	 * An answer's id is its request's id with 0x8000 set: PUBLISH 1 is answered as 0x8001, and
	 * REMOVE 2 as 0x8002.
	 */
	public static final int PUBLISH_RESPONSE = 0x8001;

	public static final int REMOVE_RESPONSE = 0x8002;

	/**
	 * Made only by LoginAttributeImpl, which sends only PUBLISH and REMOVE on the channel.
	 */
	static final int SERVICE_AVAILABLE = 0x8003;

	static final int SERVICE_UNAVAILABLE = 0x8004;

	private final int m_requestId;

	private final int m_key;

	private final byte[] m_value;

	private final int m_status;

	/**
	 * value is null except in a publish. status is 0 in requests and carries the close reason in
	 * SERVICE_UNAVAILABLE.
	 */
	LoginAttributeEvent(Object source, int id, int requestId, int key, byte[] value, int status) {
		super(source, id);
		m_requestId = requestId;
		m_key = key;
		m_value = value;
		m_status = status;
	}

	public int getRequestId() {
		return m_requestId;
	}

	int getKey() {
		return m_key;
	}

	byte[] getValue() {
		return m_value;
	}

	/**
	 * @return the result of the request, an STError code
	 */
	public int getStatus() {
		return m_status;
	}
}
