package com.pelrara.sametime.userinfo;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.ServiceEvent;
import com.pelrara.sametime.community.ServiceListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.SvcTypes;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The implementation half of the user info component. Once logged in, it opens a channel to the
 * server's user info service, sends the queries of UserInfoComp on it, and hands back the
 * answers with the fields that UserInfoXMLParser reads from them. A query made while the
 * channel is not open fails at once.
 */
public class UserInfoImpl extends STCompImpl implements ChannelListener, ServiceListener, LoginListener {

	/** The reason of a query made while the service is not available. */
	private static final int SERVICE_NOT_AVAILABLE = 0x80000001;

	/** The content handlers of the parser, by field type in lower case. */
	private static final Map s_handlers = new Hashtable();

	static {
		// One handler is shared by the three image types.
		ContentHandler image = UserInfoImageField::new;
		// The keys are lower case. The image types make UserInfoImageField, and the "_default"
		// entry makes a plain UserInfoField.
		s_handlers.put("_default", (ContentHandler) UserInfoField::new);
		s_handlers.put("image/gif", image);
		s_handlers.put("image/jpeg", image);
		s_handlers.put("image/png", image);
	}

	private final CommunityService m_comm;

	private final ChannelService m_channelService;

	private Channel m_channel = null;

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.userinfo");

	public UserInfoImpl(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.userinfo.UserInfoComp", session);
		// Both services come from the same STBase component.
		m_comm = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
		m_channelService = (ChannelService) session.getCompApi("com.pelrara.sametime.community.STBase");
		m_comm.addLoginListener(this);
		m_comm.addServiceListener(this);
	}

	protected void stop() {
		super.stop();
		m_comm.removeLoginListener(this);
		m_comm.removeServiceListener(this);
		// The listener is removed before the close, so channelClosed is not called here during
		// stop.
		if (m_channel != null) {
			m_channel.removeChannelListener(this);
			if (m_channel.isOpen()) {
				m_channel.close(0, null);
			}
			m_channel = null;
		}
	}

	public void loggedIn(LoginEvent event) {
		// Only asks for the service. The channel is made in serviceAvailable.
		m_comm.senseService(SvcTypes.ST_SVC_USER_USER_INFO);
	}

	/**
	 * The channel closes with the login, and channelClosed clears it.
	 */
	public void loggedOut(LoginEvent event) {
	}

	public void serviceAvailable(ServiceEvent event) {
		// A second announcement of the service while a channel exists opens no new one.
		if (event.getServiceType() == SvcTypes.ST_SVC_USER_USER_INFO && m_channel == null) {
			m_channel = m_channelService.createChannel(SvcTypes.ST_SVC_USER_USER_INFO,
				SvcTypes.ST_PROT_TYPE_USER_INFO, 0, EncLevel.ENC_LEVEL_NONE, null, null);
			m_channel.addChannelListener(this);
			m_channel.open();
		}
	}

	/**
	 * No event is raised: queries simply start going out once the channel is open.
	 */
	public void channelOpened(ChannelEvent event) {
	}

	public void channelOpenFailed(ChannelEvent event) {
		// Clearing the channel on a failed open lets a later announcement of the service try
		// again.
		channelClosed(event);
	}

	public void channelClosed(ChannelEvent event) {
		if (m_logger.isLoggable(Level.FINE)) {
			m_logger.fine("User info channel closed, reason " + Integer.toHexString(event.getReason()));
		}
		// Detaches from the channel that reported the close, then clears the field so the service
		// can open a new one.
		event.getChannel().removeChannelListener(this);
		m_channel = null;
	}

	/**
	 * Parses the server's answer: an unknown user or XML that does not parse fails the query.
	 */
	public void channelMsgReceived(ChannelEvent event) {
		// Only the server's answers are handled.
		if (event.getMessageType() != UserInfoEvent.REPLY) {
			return;
		}
		try {
			// The answer is read for its user and its XML. The field names in it are not passed
			// on.
			UserInfoEvent reply = new UserInfoEvent(this, UserInfoEvent.QUERIED,
				new NdrInputStream(event.getData()));
			UserInfoXMLParser parser = new UserInfoXMLParser();
			// Success needs both a true parse result and a last error of 0. Otherwise the query
			// fails with the parser's last error as the reason, which can be 0.
			if (parser.parse(reply.getXml(), s_handlers) && parser.getLastError() == 0) {
				sendEvent(new UserInfoEvent(this, UserInfoEvent.QUERIED, reply.getUserId(), 0,
					parser.getUserInfoFields()));
			} else {
				sendEvent(new UserInfoEvent(this, UserInfoEvent.QUERY_FAILED, reply.getUserId(),
					parser.getLastError(), new UserInfoField[0]));
			}
		} catch (IOException e) {
			// An answer that does not decode is logged and dropped, so that query gets no outcome.
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, getClass().getName(), "channelMsgReceived",
					"Bad user info message", e);
			}
		}
	}

	/**
	 * Sends the queries of UserInfoComp to the server.
	 */
	protected void processSTEvent(STEvent event) {
		// Outcomes and other events are passed on unconsumed.
		if (!(event instanceof UserInfoEvent) || event.getId() != UserInfoEvent.QUERY) {
			super.processSTEvent(event);
			return;
		}
		UserInfoEvent query = (UserInfoEvent) event;
		query.setConsumed(true);
		if (m_channel != null && m_channel.isOpen()) {
			try {
				NdrOutputStream out = new NdrOutputStream();
				query.dump(out);
				m_channel.sendMsg(SvcTypes.USERINFO_MSG_BASIC, out.toByteArray(), false);
				return;
			} catch (IOException e) {
				// answered below as failed
			}
		}
		// A query that could not be sent fails at once, with its user, reason
		// SERVICE_NOT_AVAILABLE and no fields.
		sendEvent(new UserInfoEvent(this, UserInfoEvent.QUERY_FAILED, query.getUserId(),
			SERVICE_NOT_AVAILABLE, new UserInfoField[0]));
	}
}
