package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * A group content request of LookupComp to LookupImpl, or its outcome, which LookupComp hands to
 * the GroupContentGetter. A content request and its reply travel on the group content channel,
 * each with the low half of its id as the message type, in one layout:
 * [int request id][int reason][group][int count] and count members, the group and each member
 * in the wire form of a ResolveResponse match. A request has no members.
 */
public class GroupContentEvent extends STEvent {

	private static final long serialVersionUID = 1L;

	public static final int GET_CONTENT = 1;

	/**
	 * A reply id is the request id with the top bit set. Only the low half, 1 or 2, is sent as the
	 * message type.
	 */
	public static final int CONTENT_QUERIED = 0x80000001;

	public static final int CONTENT_FAILED = 0x80000002;

	private final Integer m_requestId;

	private int m_reason = 0;

	private STGroup m_group = null;

	/**
	 * Kept empty rather than null, so dump writes a count of 0 for a request.
	 */
	private STObject[] m_content = new STObject[0];

	GroupContentEvent(Object source, int id, Integer requestId, STGroup group) {
		super(source, id);
		m_requestId = requestId;
		m_group = group;
	}

	/**
	 * A query of the sizes of the groups.
	 */
	GroupContentEvent(Object source, int id, Integer requestId, STId[] groupIds) {
		super(source, id);
		m_requestId = requestId;
	}

	/**
	 * LookupImpl passes null content for a failed request, so getGroupContent can return null.
	 */
	public GroupContentEvent(Object source, int id, Integer requestId, int reason, STGroup group,
		STObject[] content) {
		super(source, id);
		m_requestId = requestId;
		m_reason = reason;
		m_group = group;
		m_content = content;
	}

	/**
	 * Reads the layout dump writes, in the same order. The count sizes the array, and a count of 0
	 * gives an empty array.
	 */
	public GroupContentEvent(Object source, int id, NdrInputStream in) throws IOException {
		super(source, id);
		m_requestId = Integer.valueOf(in.readInt());
		m_reason = in.readInt();
		// The cast throws ClassCastException if the group comes with a kind other than GROUP,
		// since loadObject makes a user then.
		m_group = (STGroup) ResolveResponse.loadObject(in);
		m_content = new STObject[in.readInt()];
		for (int i = 0; i < m_content.length; i++) {
			m_content[i] = ResolveResponse.loadObject(in);
		}
	}

	public void dump(NdrOutputStream out) throws IOException {
		out.writeInt(m_requestId.intValue());
		out.writeInt(m_reason);
		// The group must not be null here: dumpObject reads its id.
		ResolveResponse.dumpObject(out, m_group);
		out.writeInt(m_content.length);
		for (int i = 0; i < m_content.length; i++) {
			ResolveResponse.dumpObject(out, m_content[i]);
		}
	}

	public Integer getRequestId() {
		return m_requestId;
	}

	/**
	 * @return 0, or the reason the content could not be had
	 */
	public int getReason() {
		return m_reason;
	}

	public STGroup getGroup() {
		return m_group;
	}

	/**
	 * @return the users and groups in the group
	 */
	public STObject[] getGroupContent() {
		return m_content;
	}
}
