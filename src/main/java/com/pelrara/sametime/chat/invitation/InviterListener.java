package com.pelrara.sametime.chat.invitation;

import com.pelrara.sametime.core.types.STUser;

import java.util.EventListener;

/**
 * Receives the answer of each user invited, or the failure to reach the user.
 */
public interface InviterListener extends EventListener {

	/**
	 * Reason is always 0 here; declined and failed pass the reason from the closing end.
	 */
	public void invitationAccepted(Inviter inviter, STUser user, int reason);

	public void invitationDeclined(Inviter inviter, STUser user, int reason);

	public void invitationFailed(Inviter inviter, STUser user, int reason);
}
