package com.pelrara.sametime.chat.invitation;

import java.util.EventListener;

/**
 * Receives the invitations of other users to meetings.
 */
public interface InvitationListener extends EventListener {

	/**
	 * Called on the session's event thread; the inviter waits until the invitation is accepted or
	 * declined.
	 */
	public void invitedToMeeting(Invitation invitation);
}
