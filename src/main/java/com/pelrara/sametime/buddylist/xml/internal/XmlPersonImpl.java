/*
 * Holds one buddy list person. Contact id, external flag, gateway community and community id are
 * fixed at construction; display name and UIM community may change later. Equality and hashing
 * rest on the contact id.
 */
package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlPerson;
import com.pelrara.sametime.core.comparch.STSessionHelperMgr;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

/**
 * A person of the buddy list. Two persons are equal when their contact ids and external flags
 * are.
 */
public class XmlPersonImpl implements XmlPerson {

	private final String m_contactId;

	private final boolean m_external;

	private final String m_gatewayCommunity;

	private final String m_communityId;

	private String m_uimCommunityId;

	private String m_displayName = null;

	/**
	 * @param uimCommunityId the person's UIM community; when null, the default community of the
	 * named session, if a session is named.
	 */
	public XmlPersonImpl(String contactId, boolean external, String gatewayCommunity, String communityId,
		String uimCommunityId, String sessionName) {
		m_contactId = contactId;
		m_external = external;
		// A null gateway community becomes "", so getGatewayCommunity never returns null.
		m_gatewayCommunity = (gatewayCommunity == null) ? "" : gatewayCommunity;
		m_communityId = communityId;
		// The session's default community fills in a null uimCommunityId only when a session is
		// named; XmlBuddyListParser names none.
		m_uimCommunityId = (uimCommunityId == null && sessionName != null) ? STSessionHelperMgr.getInstance()
			.getSTSessionHelper(sessionName).getXmlBlUimCommunityId() : uimCommunityId;
	}

	public String getContactId() {
		return m_contactId;
	}

	public boolean isExternal() {
		return m_external;
	}

	public String getGatewayCommunity() {
		return m_gatewayCommunity;
	}

	public String getCommunityId() {
		return m_communityId;
	}

	public String getDisplayName() {
		return m_displayName;
	}

	public void setDisplayName(String displayName) {
		m_displayName = displayName;
	}

	public String getUimCommunityId() {
		return m_uimCommunityId;
	}

	public void setUimCommunityId(String uimCommunityId) {
		m_uimCommunityId = uimCommunityId;
	}

	/**
	 * Builds a new STUser on each call.
	 */
	public STUser getSTUser() {
		return new STUser(new STId(m_contactId, m_communityId), m_displayName, "");
	}

	/**
	 * Display name and communities play no part, so the same contact from two communities counts
	 * once in a group.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof XmlPersonImpl)) {
			return false;
		}
		XmlPersonImpl other = (XmlPersonImpl) obj;
		return m_external == other.m_external
			&& (m_contactId == null ? other.m_contactId == null : m_contactId.equals(other.m_contactId));
	}

	/**
	 * Equal persons share a contact id, so their hashes match; the external flag is left out.
	 */
	public int hashCode() {
		return m_contactId == null ? 0 : m_contactId.hashCode();
	}
}
