package com.pelrara.sametime.community;

import java.util.EventListener;

/**
 * Receives the login and logout of the community service.
 */
public interface LoginListener extends EventListener {

	public void loggedIn(LoginEvent event);

	/**
	 * During this call getLogin still returns the login; it is cleared afterwards.
	 */
	public void loggedOut(LoginEvent event);
}
