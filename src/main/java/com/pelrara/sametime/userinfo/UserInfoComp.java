package com.pelrara.sametime.userinfo;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The user info component: asks the server for the details of users. Queries go to
 * UserInfoImpl, which holds the channel to the server; the answers come back here and go to the
 * listeners.
 * @see com.pelrara.sametime.userinfo.UserInfoService
 */
public class UserInfoComp extends STComp implements UserInfoService {

	private Vector m_listeners = new Vector();

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.userinfo");

	public UserInfoComp(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.userinfo.UserInfoComp", session);
		// The implementation is created first, so that it handles the queries sent as soon as
		// this component is registered.
		new UserInfoImpl(session);
		session.registerComponent(getName(), this);
	}

	public synchronized void addUserInfoListener(UserInfoListener listener) {
		// Copied on write, so that processSTEvent enumerates a vector nobody changes.
		Vector listeners = (Vector) m_listeners.clone();
		listeners.addElement(listener);
		m_listeners = listeners;
	}

	/**
	 * Removing a listener that was never added leaves the vector as it was.
	 */
	public synchronized void removeUserInfoListener(UserInfoListener listener) {
		Vector listeners = (Vector) m_listeners.clone();
		listeners.removeElement(listener);
		m_listeners = listeners;
	}

	public void queryUser(STUser user, String[] fields) {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.finest("User info query for " + user.getId());
		}
		// A query carries no XML, so it is sent with an empty string. The outcome reaches every
		// listener with the user it concerns.
		sendEvent(new UserInfoEvent(this, UserInfoEvent.QUERY, user, fields, ""));
	}

	/**
	 * Passes the outcomes that UserInfoImpl sends to the listeners.
	 */
	protected void processSTEvent(STEvent event) {
		// Queries are passed on unconsumed so that UserInfoImpl sends them.
		if (!(event instanceof UserInfoEvent) || event.getId() == UserInfoEvent.QUERY) {
			super.processSTEvent(event);
			return;
		}
		UserInfoEvent infoEvent = (UserInfoEvent) event;
		infoEvent.setConsumed(true);
		for (Enumeration e = m_listeners.elements(); e.hasMoreElements();) {
			UserInfoListener listener = (UserInfoListener) e.nextElement();
			// Any id other than QUERIED counts as a failure.
			if (infoEvent.getId() == UserInfoEvent.QUERIED) {
				listener.userInfoQueried(infoEvent);
			} else {
				listener.userInfoQueryFailed(infoEvent);
			}
		}
	}
}
