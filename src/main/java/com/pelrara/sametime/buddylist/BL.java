package com.pelrara.sametime.buddylist;

import java.util.Vector;

/**
 * A classic buddy list: its groups, in order.
 */
public class BL {

	private final Vector m_groups = new Vector();

	/**
	 * @return the groups (BLGroup), which the caller may change.
	 */
	public Vector getblGroups() {
		// The vector itself is returned, so changes by the caller change this list.
		return m_groups;
	}
}
