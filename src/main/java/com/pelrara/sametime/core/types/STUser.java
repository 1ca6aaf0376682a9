package com.pelrara.sametime.core.types;

/**
 * A user of a community.
 */
public class STUser extends STObject {

	/**
	 * May be null; getDisplayName treats null and "" alike and falls back to the name.
	 */
	private final String m_nickName;

	public STUser(STId id, String name, String desc) {
		this(id, name, desc, null);
	}

	public STUser(STId id, String name, String desc, String nickName) {
		super(id, name, desc);
		m_nickName = nickName;
	}

	public String getNickName() {
		return m_nickName;
	}

	/**
	 * The name to show for the user: the nickname, else the name, else the user id.
	 */
	public String getDisplayName() {
		if (m_nickName != null && m_nickName.length() > 0) {
			return m_nickName;
		}
		String name = getName();
		if (name != null && name.length() > 0) {
			return name;
		}
		// A null id gives "" instead of a NullPointerException.
		return getId() == null ? "" : getId().getId();
	}
}
