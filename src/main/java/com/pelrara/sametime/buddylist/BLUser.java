package com.pelrara.sametime.buddylist;

import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

/**
 * A user in a group of a classic buddy list. The id of a user of another community starts with
 * "@E ", and its community name is the gateway's.
 */
public class BLUser extends STUser {

	private final String m_blId;

	public BLUser(STId id, String name, String nickName, String blId) {
		// The third value given to STUser is always an empty string; the nickname goes fourth.
		super(id, name, "", nickName);
		m_blId = blId;
	}

	public String getBLId() {
		return m_blId;
	}
}
