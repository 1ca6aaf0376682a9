package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;

import java.util.Hashtable;

/**
 * A watched user with the status last reported for it, and the public group it was reported
 * through (null when it is watched directly).
 */
public class STWatchedUser extends STUser implements STWatchedObject {

	private STUserStatus m_status;

	private STGroup m_group;

	/**
	 * Replaced in clone, so copies never share this table. The attribute objects in it are shared.
	 */
	private Hashtable<Integer, STExtendedAttribute> m_attributes = new Hashtable<Integer, STExtendedAttribute>();

	public STWatchedUser(STUser user) {
		// Status and group start null and the attribute table empty.
		super(user.getId(), user.getName(), user.getDesc(), user.getNickName());
	}

	/**
	 * @return the status last reported, or null before the first report.
	 */
	public STUserStatus getStatus() {
		return m_status;
	}

	public void setStatus(STUserStatus status) {
		m_status = status;
	}

	public STGroup getGroup() {
		return m_group;
	}

	public void setGroup(STGroup group) {
		m_group = group;
	}

	public Hashtable<Integer, STExtendedAttribute> getAttributes() {
		return m_attributes;
	}

	public Object clone() {
		STWatchedUser copy = (STWatchedUser) super.clone();
		// Without this, a listener's copy would change along with the stored object's table.
		copy.m_attributes = new Hashtable<Integer, STExtendedAttribute>(m_attributes);
		return copy;
	}
}
