package com.pelrara.sametime.im;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * An event of an IM, its source. The API half asks the implementation half for the opening,
 * closing and messages of an IM with the positive ids; the implementation half reports back with
 * the ids whose high bit is set.
 */
public class ImEvent extends STEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Requests to ImImpl; they must keep the high bit clear, or ImComp takes them for reports.
	 */
	static final int OPEN_IM = 1;

	static final int CLOSE_IM = 2;

	static final int SEND_TEXT = 3;

	static final int SEND_DATA = 4;

	/**
	 * Reports carry the high bit, which ImComp tests; as ints they are negative, so compare them
	 * by equality only.
	 */
	static final int IM_RECEIVED = 0x80000001;

	static final int IM_OPENED = 0x80000002;

	static final int OPEN_IM_FAILED = 0x80000003;

	static final int IM_CLOSED = 0x80000004;

	static final int TEXT_RECEIVED = 0x80000005;

	static final int DATA_RECEIVED = 0x80000006;

	static final int SEND_TEXT_FAILED = 0x80000007;

	static final int SEND_DATA_FAILED = 0x80000008;

	private final int m_reason;

	private final boolean m_encrypted;

	private final String m_text;

	private final int m_dataType;

	private final int m_dataSubType;

	/**
	 * Kept as given, not copied: the caller's changes to the array before the request is handled
	 * show in what is sent.
	 */
	private final byte[] m_data;

	ImEvent(Im im, int id, int reason) {
		this(im, id, reason, false, null, 0, 0, null);
	}

	ImEvent(Im im, int id, int reason, boolean encrypted, String text) {
		this(im, id, reason, encrypted, text, 0, 0, null);
	}

	ImEvent(Im im, int id, int reason, boolean encrypted, int dataType, int dataSubType,
		byte[] data) {
		this(im, id, reason, encrypted, null, dataType, dataSubType, data);
	}

	/**
	 * Fields a public constructor does not take are left 0, false or null.
	 */
	private ImEvent(Im im, int id, int reason, boolean encrypted, String text, int dataType,
		int dataSubType, byte[] data) {
		super(im, id);
		m_reason = reason;
		m_encrypted = encrypted;
		m_text = text;
		m_dataType = dataType;
		m_dataSubType = dataSubType;
		m_data = data;
	}

	public Im getIm() {
		return (Im) getSource();
	}

	/**
	 * @return the reason an IM failed to open or closed, or a message failed to be sent
	 */
	public int getReason() {
		return m_reason;
	}

	/**
	 * @return the text received, or that failed to be sent
	 */
	public String getText() {
		return m_text;
	}

	public int getDataType() {
		return m_dataType;
	}

	public int getDataSubType() {
		return m_dataSubType;
	}

	boolean isEncrypted() {
		return m_encrypted;
	}

	byte[] getData() {
		return m_data;
	}
}
