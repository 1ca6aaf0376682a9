package com.pelrara.sametime.buddylist;

import java.util.Vector;

/**
 * A group of a classic buddy list that holds its users.
 */
public class PrivateGroup extends BLGroup {

	private final String m_desc;

	private final Vector m_users = new Vector();

	public PrivateGroup(String blId, String name, boolean open, String desc) {
		super(blId, name, open);
		m_desc = desc;
	}

	public String getDesc() {
		return m_desc;
	}

	/**
	 * @return the users (BLUser), which the caller may change.
	 */
	public Vector getUsersInGroup() {
		// The vector itself is returned, so users added or removed by the caller change this
		// group.
		return m_users;
	}
}
