package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * A resolve request of LookupComp to LookupImpl, or its outcome. A request and its reply travel
 * on the resolve channel, each with the low half of its id as the message type:
 * a request (id 1): [int resolve id][boolean only unique][boolean exhaustive][boolean users]
 * [boolean groups][int count] and count names, each a UTF string;
 * a reply (id 0x80000001, names resolved): [int resolve id][int count] and count
 * ResolveResponses, one for each name.
 */
public class ResolveImplEvent extends STEvent {

	private static final long serialVersionUID = 1L;

	public static final int RESOLVE = 1;

	/**
	 * A reply id is the request id with the top bit set. Only the low half, 1 or 2, is sent as the
	 * message type.
	 */
	public static final int RESOLVED = 0x80000001;

	/**
	 * A message of type 2 read by the stream constructor uses the reply layout too.
	 */
	public static final int RESOLVE_FAILED = 0x80000002;

	private final Integer m_resolveId;

	private String[] m_names = null;

	/**
	 * Set only for a request. A reply leaves them false.
	 */
	private boolean m_onlyUnique, m_exhaustive, m_resolveUsers, m_resolveGroups;

	private int m_reason = 0;

	private ResolveResponse[] m_matches = null;

	ResolveImplEvent(Object source, int id, Integer resolveId, String[] names, boolean onlyUnique,
		boolean exhaustive, boolean resolveUsers, boolean resolveGroups) {
		super(source, id);
		m_resolveId = resolveId;
		m_names = names;
		m_onlyUnique = onlyUnique;
		m_exhaustive = exhaustive;
		m_resolveUsers = resolveUsers;
		m_resolveGroups = resolveGroups;
	}

	/**
	 * @param matches the responses, one for each name; null for a failed request
	 */
	public ResolveImplEvent(Object source, int id, Integer resolveId, int reason,
		ResolveResponse[] matches) {
		super(source, id);
		m_resolveId = resolveId;
		m_reason = reason;
		m_matches = matches;
	}

	/**
	 * Reads a request or a reply, as the id tells.
	 */
	public ResolveImplEvent(Object source, int id, NdrInputStream in) throws IOException {
		super(source, id);
		m_resolveId = Integer.valueOf(in.readInt());
		// Only RESOLVE reads the request layout. Every other id, RESOLVED or RESOLVE_FAILED alike,
		// reads a reply.
		if (id == RESOLVE) {
			m_onlyUnique = in.readBoolean();
			m_exhaustive = in.readBoolean();
			m_resolveUsers = in.readBoolean();
			m_resolveGroups = in.readBoolean();
			// The count read sizes the array, and a count of 0 gives an empty array.
			m_names = new String[in.readInt()];
			for (int i = 0; i < m_names.length; i++) {
				m_names[i] = in.readUTF();
			}
		} else {
			m_matches = new ResolveResponse[in.readInt()];
			for (int i = 0; i < m_matches.length; i++) {
				m_matches[i] = new ResolveResponse(in);
			}
		}
	}

	public void dump(NdrOutputStream out) throws IOException {
		out.writeInt(m_resolveId.intValue());
		// Must mirror the stream constructor field for field. A change to one needs the same
		// change in the other.
		if (getId() == RESOLVE) {
			out.writeBoolean(m_onlyUnique);
			out.writeBoolean(m_exhaustive);
			out.writeBoolean(m_resolveUsers);
			out.writeBoolean(m_resolveGroups);
			out.writeInt(m_names.length);
			for (int i = 0; i < m_names.length; i++) {
				out.writeUTF(m_names[i]);
			}
		} else {
			out.writeInt(m_matches.length);
			for (int i = 0; i < m_matches.length; i++) {
				m_matches[i].dump(out);
			}
		}
	}

	public Integer getResolveId() {
		return m_resolveId;
	}

	public String[] getNames() {
		return m_names;
	}

	public boolean isOnlyUnique() {
		return m_onlyUnique;
	}

	public boolean isResolveUsers() {
		return m_resolveUsers;
	}

	public boolean isResolveGroups() {
		return m_resolveGroups;
	}

	/**
	 * @return the reason a request failed
	 */
	public int getReason() {
		return m_reason;
	}

	public ResolveResponse[] getMatches() {
		return m_matches;
	}
}
