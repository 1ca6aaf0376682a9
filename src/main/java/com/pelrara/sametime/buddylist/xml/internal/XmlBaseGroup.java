package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlGroup;
import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;
import com.pelrara.sametime.core.comparch.STSessionHelperMgr;

/**
 * What every group of the buddy list has: id, name, type, expanded state, parent group, and the
 * UIM community the group belongs to. Two groups are equal when their type and name are, and
 * their ids unless they are private groups, which the classic list knows by name only.
 */
public abstract class XmlBaseGroup implements XmlGroup {

	private final String m_id;

	private String m_name;

	private final String m_type;

	private boolean m_expanded = true;

	private XmlGroup m_parent = null;

	private String m_uimCommunityId = null;

	private boolean m_defaultCommunity = false;

	protected XmlBaseGroup(String id, String name, String type) {
		m_id = id;
		m_name = name;
		m_type = type;
	}

	public String getId() {
		return m_id;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public String getType() {
		return m_type;
	}

	public boolean isExpanded() {
		return m_expanded;
	}

	public void setExpanded(boolean expanded) {
		m_expanded = expanded;
	}

	public XmlGroup getParentGroup() {
		return m_parent;
	}

	void setParentGroup(XmlGroup parent) {
		m_parent = parent;
	}

	public String getNestedPath() {
		// Example: group B inside root group A gives "A::B".
		return m_parent == null ? m_name : m_parent.getNestedPath() + "::" + m_name;
	}

	public String getUimCommunityId() {
		return m_uimCommunityId;
	}

	/**
	 * Sets the group's community; the group belongs to the default community when the id is the
	 * default community id of the named session.
	 */
	public void setUimCommunityInfo(String uimCommunityId, String sessionName) {
		// With no session name there is no default id, so the group is then never in the default
		// community.
		String defaultId = (sessionName == null) ? null : STSessionHelperMgr.getInstance()
			.getSTSessionHelper(sessionName).getXmlBlUimCommunityId();
		// A null community id never counts as the default one, even when the session's default id
		// is also null.
		setUimCommunityInfo(uimCommunityId, uimCommunityId != null && uimCommunityId.equals(defaultId));
	}

	protected void setUimCommunityInfo(String uimCommunityId, boolean defaultCommunity) {
		m_uimCommunityId = uimCommunityId;
		m_defaultCommunity = defaultCommunity;
	}

	public boolean belongsToDefaultCommunity() {
		return m_defaultCommunity;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof XmlBaseGroup)) {
			return false;
		}
		XmlBaseGroup other = (XmlBaseGroup) obj;
		// Private groups skip the id check, so two private groups with the same name are equal
		// even if they were created under different names.
		return m_type.equals(other.m_type) && (m_name == null ? other.m_name == null : m_name.equals(other.m_name))
			&& (this instanceof XmlPrivateGroup || (m_id == null ? other.m_id == null : m_id.equals(other.m_id)));
	}

	public int hashCode() {
		// Only type and name are hashed, never the id, so groups that equals finds equal share a
		// hash.
		return m_type.hashCode() * 31 + (m_name == null ? 0 : m_name.hashCode());
	}
}
