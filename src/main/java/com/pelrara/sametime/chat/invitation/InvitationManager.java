package com.pelrara.sametime.chat.invitation;

import com.pelrara.sametime.chat.MeetingInfo;
import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.ChannelServiceListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.SvcTypes;
import com.pelrara.sametime.core.util.NdrInputStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Invitations to meetings between users. Each invitation is a channel of the conference service
 * from the inviter to the invitee, which the server carries between the two users, with the
 * meeting info (MeetingInfo) as its create data. The invitee accepts by accepting the channel,
 * which the inviter then closes, and declines by closing it with a reason. The invitations of
 * other users reach the listener on the session's event thread.
 */
public class InvitationManager implements ChannelServiceListener {

	// Reason given to an invitation that cannot be read or that no listener takes
	private static final int ST_FAIL = 0x80000001;

	private final ChannelService m_channelService;

	/**
	 * Volatile because it may be set from any thread and is read on the event thread.
	 */
	private volatile InvitationListener m_listener;

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.chat.invitation");

	public InvitationManager(STSession session) {
		m_channelService = (ChannelService) session.getCompApi("com.pelrara.sametime.community.STBase");
		// One listener per service type is kept, so this replaces any earlier conference listener.
		m_channelService.addChannelServiceListener(SvcTypes.ST_SVC_TYPE_CONF, this);
	}

	public void setListener(InvitationListener listener) {
		m_listener = listener;
	}

	public Inviter createInviter() {
		return new Inviter(m_channelService);
	}

	public void channelReceived(ChannelEvent event) {
		Channel c = event.getChannel();
		// Read once, so a concurrent setListener cannot change it between the null check and the
		// call.
		InvitationListener listener = m_listener;
		MeetingInfo info;
		try {
			info = new MeetingInfo(new NdrInputStream(c.getCreateData()));
		} catch (IOException ioe) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
			}
			info = null;
		}
		// An unreadable invitation, or one that nothing listens for, is closed at once with
		// ST_FAIL rather than left pending. ST_FAIL has its high bit set, so the inviter hears of
		// it as a failure.
		if (info == null || listener == null) {
			c.close(ST_FAIL, null);
			return;
		}
		// From here on, the listener owns the answer.
		listener.invitedToMeeting(new Invitation(c, info));
	}
}
