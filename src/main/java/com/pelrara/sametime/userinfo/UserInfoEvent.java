package com.pelrara.sametime.userinfo;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A query of the user info service, or its outcome. A query travels on the user info channel as
 * a USERINFO_MSG_BASIC message and the server's answer as a REPLY message, in one layout:
 * [user id][int count] and count field names (UTF), then [bytes XML in UTF-8]. A query has no
 * XML; an answer has the fields of the user in the XML that UserInfoXMLParser reads.
 */
public class UserInfoEvent extends STEvent {

	private static final long serialVersionUID = 1L;

	public static final int QUERY = 1;

	public static final int QUERIED = 2;

	public static final int QUERY_FAILED = 3;

	/** The message type of the server's answer. */
	public static final short REPLY = (short) 0x8000;

	private final STUser m_user;

	/**
	 * These defaults stay for whatever a constructor does not set: an outcome has no field names
	 * and no XML, and a query has no result.
	 */
	private String[] m_fields = new String[0];

	private String m_xml = "";

	private int m_reason = 0;

	private UserInfoField[] m_result = new UserInfoField[0];

	/**
	 * A query, or the server's answer to one.
	 */
	public UserInfoEvent(Object source, int id, STUser user, String[] fields, String xml) {
		super(source, id);
		m_user = user;
		// Stored as given. dump needs both to be non-null.
		m_fields = fields;
		m_xml = xml;
	}

	UserInfoEvent(Object source, int id, STUser user, int reason, UserInfoField[] result) {
		super(source, id);
		m_user = user;
		m_reason = reason;
		m_result = result;
	}

	public UserInfoEvent(Object source, int id, NdrInputStream in) throws IOException {
		super(source, id);
		// Only the user id is on the wire, so the user is built from that alone.
		m_user = new STUser(new STId(in), null, null);
		m_fields = new String[in.readInt()];
		for (int i = 0; i < m_fields.length; i++) {
			m_fields[i] = in.readUTF();
		}
		// Decoded as UTF-8, matching the encoding dump uses.
		m_xml = new String(in.readBytes(), StandardCharsets.UTF_8);
	}

	public void dump(NdrOutputStream out) throws IOException {
		// Written in the order that the reading constructor reads.
		m_user.getId().dump(out);
		out.writeInt(m_fields.length);
		for (int i = 0; i < m_fields.length; i++) {
			out.writeUTF(m_fields[i]);
		}
		out.writeBytes(m_xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return the user asked about
	 */
	public STUser getUserId() {
		return m_user;
	}

	/**
	 * @return the names of the fields asked for
	 */
	public String[] getFields() {
		return m_fields;
	}

	/**
	 * Package-private: only UserInfoImpl needs the raw XML, to hand it to the parser.
	 */
	String getXml() {
		return m_xml;
	}

	/**
	 * @return 0, or the reason the query failed
	 */
	public int getReason() {
		return m_reason;
	}

	/**
	 * @return the fields of the user that the server has
	 */
	public UserInfoField[] getQueryResult() {
		return m_result;
	}
}
