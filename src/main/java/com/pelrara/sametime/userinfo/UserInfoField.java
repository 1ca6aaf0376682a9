package com.pelrara.sametime.userinfo;

/**
 * A field of a user's details: its name, its content type (such as "text/plain") and its content.
 */
public class UserInfoField {

	private final String m_type;

	private final String m_name;

	private final String m_content;

	/**
	 * Package-private, so only the content handlers in this package make fields. The values are
	 * kept as given.
	 */
	UserInfoField(String type, String name, String content) {
		m_type = type;
		m_name = name;
		m_content = content;
	}

	public String getName() {
		return m_name;
	}

	public String getType() {
		return m_type;
	}

	public String getContent() {
		return m_content;
	}
}
