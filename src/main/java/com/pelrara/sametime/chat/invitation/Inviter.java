package com.pelrara.sametime.chat.invitation;

import com.pelrara.sametime.chat.MeetingInfo;
import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.constants.SvcTypes;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Invites users to meetings, each through a channel of its own to the user (see
 * InvitationManager), and tells its listener of their answers on the session's event thread.
 */
public class Inviter implements ChannelListener {

	private final ChannelService m_channelService;

	/**
	 * Volatile because it may be set from any thread and is read on the event thread.
	 */
	private volatile InviterListener m_listener;

	// the users invited and not yet answered, by channel
	private final Hashtable m_invitees = new Hashtable();

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.chat.invitation");

	Inviter(ChannelService channelService) {
		m_channelService = channelService;
	}

	public void setListener(InviterListener listener) {
		m_listener = listener;
	}

	/**
	 * Invites each user to the meeting; the meeting's display name is the topic shown to them.
	 * @param inviteText not sent
	 * @param encrypt true to send the invitations encrypted
	 */
	public void invite(MeetingInfo info, String inviteText, STUser[] users, boolean encrypt) {
		NdrOutputStream out = new NdrOutputStream();
		try {
			// Dumped once, so every user gets the same create data; a failed dump invites no one.
			info.dump(out);
		} catch (IOException ioe) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.log(Level.WARNING, ioe.getLocalizedMessage(), ioe);
			}
			return;
		}
		// An empty array sends nothing.
		for (int i = 0; i < users.length; i++) {
			Channel c = m_channelService.createChannel(SvcTypes.ST_SVC_TYPE_CONF,
				SvcTypes.ST_PROT_TYPE_CONF, SvcTypes.ST_PROT_VERSION_CONF,
				encrypt ? EncLevel.ENC_LEVEL_ALL : EncLevel.ENC_LEVEL_NONE, out.toByteArray(),
				users[i].getId());
			// The listener and the map entry go in before open(), so the answer event finds its
			// user.
			c.addChannelListener(this);
			m_invitees.put(c, users[i]);
			c.open();
		}
	}

	/**
	 * The invitee accepted: the channel has served.
	 */
	public void channelOpened(ChannelEvent event) {
		Channel c = event.getChannel();
		// Removed first, so a later event for the same channel does not reach the listener.
		STUser user = (STUser) m_invitees.remove(c);
		// Removed before the close, so the channel's closing does not call back here; the channel
		// has done its work once it opens.
		c.removeChannelListener(this);
		c.close(0, null);
		InviterListener listener = m_listener;
		if (user != null && listener != null) {
			// An acceptance always carries reason 0.
			listener.invitationAccepted(this, user, 0);
		}
	}

	/**
	 * The invitee declined, or could not be reached.
	 */
	public void channelOpenFailed(ChannelEvent event) {
		STUser user = (STUser) m_invitees.remove(event.getChannel());
		InviterListener listener = m_listener;
		if (user == null || listener == null) {
			return;
		}
		// Reasons that VpkFailed classes as errors, such as the invitee's ST_FAIL, are failures;
		// any other reason is the invitee's decline.
		if (STError.VpkFailed(event.getReason())) {
			listener.invitationFailed(this, user, event.getReason());
		} else {
			listener.invitationDeclined(this, user, event.getReason());
		}
	}

	/**
	 * An answered channel has already left m_invitees, so there is nothing left to do.
	 */
	public void channelClosed(ChannelEvent event) {
	}

	public void channelMsgReceived(ChannelEvent event) {
	}
}
