package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.io.Serializable;

/**
 * The id of a user, group or service in a community. Wire form: the id, then the community
 * name, each as a UTF string.
 */
public class STId implements Serializable {

	private final String m_id;

	private final String m_communityName;

	/**
	 * @param id the id
	 * @param communityName the community name; null is kept as "" (the home community)
	 */
	public STId(String id, String communityName) {
		m_id = id;
		// Never null after this, so equals, hashCode and toString need no check on the community.
		m_communityName = (communityName == null ? "" : communityName);
	}

	public STId(NdrInputStream in) throws IOException {
		m_id = in.readUTF();
		m_communityName = in.readUTF();
	}

	public void dump(NdrOutputStream out) throws IOException {
		// A null id is sent as "", so it reads back as "", not null.
		out.writeUTF(m_id == null ? "" : m_id);
		out.writeUTF(m_communityName);
	}

	public String getId() {
		return m_id;
	}

	public String getCommunityName() {
		return m_communityName;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof STId)) {
			return false;
		}
		STId other = (STId) obj;
		// The id may be null when built from the constructor; two null ids are equal.
		return (m_id == null ? other.m_id == null : m_id.equals(other.m_id))
			&& m_communityName.equals(other.m_communityName);
	}

	public int hashCode() {
		return (m_id == null ? 0 : m_id.hashCode()) * 31 + m_communityName.hashCode();
	}

	public String toString() {
		// For example, "u1" in community "c" gives "u1@c". The home community gives "u1", and a
		// null id gives "null".
		return m_communityName.length() == 0 ? String.valueOf(m_id) : m_id + "@" + m_communityName;
	}
}
