/*
 * Holds one community's settings as plain strings with no checks on them. XmlBuddyListParser fills
 * one from each community element, and XmlBuddyListWriter writes each field back as an attribute
 * of that element, leaving out any that is still null.
 */
package com.pelrara.sametime.buddylist.xml;

/**
 * A community that the buddy list's groups and persons belong to, kept in the list.
 */
public class XmlCommunity {

	/**
	 * Stays null until set, like every field here.
	 */
	private String m_id;

	private String m_name;

	private String m_host;

	private String m_providerId;

	private String m_userId;

	private String m_username;

	public String getId() {
		return m_id;
	}

	public void setId(String id) {
		m_id = id;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public String getHost() {
		return m_host;
	}

	public void setHost(String host) {
		m_host = host;
	}

	public String getProviderId() {
		return m_providerId;
	}

	public void setProviderId(String providerId) {
		m_providerId = providerId;
	}

	public String getUserId() {
		return m_userId;
	}

	public void setUserId(String userId) {
		m_userId = userId;
	}

	public String getUsername() {
		return m_username;
	}

	public void setUsername(String username) {
		m_username = username;
	}
}
