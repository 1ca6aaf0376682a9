package com.pelrara.sametime.chat.invitation;

import com.pelrara.sametime.chat.MeetingInfo;
import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STUser;

/**
 * An invitation from another user to a meeting, waiting for this user's answer.
 */
public class Invitation {

	/**
	 * The inviter's channel, pending until it is accepted or closed here.
	 */
	private final Channel m_channel;

	private final MeetingInfo m_meetingInfo;

	Invitation(Channel channel, MeetingInfo meetingInfo) {
		m_channel = channel;
		m_meetingInfo = meetingInfo;
	}

	public MeetingInfo getMeetingInfo() {
		return m_meetingInfo;
	}

	public STUser getInviter() {
		// Set when the channel was received, so the inviter is known before any answer.
		return m_channel.getRemoteInfo();
	}

	/**
	 * The inviter hears of it as invitationAccepted.
	 */
	public void accept() {
		// No accept data is sent; the inviter closes the channel as soon as it opens.
		m_channel.accept(EncLevel.ENC_LEVEL_ALL, null);
	}

	/**
	 * The inviter hears of it as invitationDeclined with the reason; a reason with the high bit
	 * set is an error, and is heard of as invitationFailed.
	 */
	public void decline(int reason) {
		m_channel.close(reason, null);
	}
}
