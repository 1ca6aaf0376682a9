package com.pelrara.sametime.places;

import java.util.EventListener;

/**
 * Receives the users entering and leaving a section.
 */
public interface SectionListener extends EventListener {

	/**
	 * The event may carry several users at once; read them from getUsers.
	 */
	public void usersEntered(SectionEvent event);

	public void userLeft(SectionEvent event);

	public void addAllowedUsersFailed(SectionEvent event);

	public void removeAllowedUsersFailed(SectionEvent event);
}
