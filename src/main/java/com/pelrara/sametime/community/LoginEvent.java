package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * A login or logout of the community service.
 */
public class LoginEvent extends STEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Ids 1 and 2 keep login events apart from the service, status and channel event ids.
	 */
	static final int LOGGED_IN = 1;

	static final int LOGGED_OUT = 2;

	/**
	 * Null for a logout that follows a login that never completed.
	 */
	private final Login m_login;

	private final int m_reason;

	private final String m_community;

	LoginEvent(Object source, int id, Login login, int reason, String community) {
		super(source, id);
		m_login = login;
		m_reason = reason;
		m_community = community;
	}

	/**
	 * @return the login this event is about, null for a login that never completed
	 */
	public Login getLogin() {
		return m_login;
	}

	/**
	 * @return the logout reason, 0 for a login or a logout asked for
	 */
	public int getReason() {
		return m_reason;
	}

	/**
	 * @return the server logged in to
	 */
	public String getCommunity() {
		return m_community;
	}
}
