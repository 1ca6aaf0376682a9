/*
 * Carries login attribute requests between the component framework and one server channel. After
 * login it senses the capability service. When that service is announced, it creates and opens a
 * channel, and the channel's opening or closing becomes a SERVICE_AVAILABLE or SERVICE_UNAVAILABLE
 * event for LoginAttributeComp. PUBLISH and REMOVE requests reaching processSTEvent are written to
 * the channel with their id as the message type, or answered at once with a failure if the channel
 * is not open. Answers read from the channel become events carrying the request id and status.
 */
package com.pelrara.sametime.loginattribute;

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
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The implementation half of the login attribute component. Once logged in, it opens a channel to
 * the server's capability service, which keeps the attributes of each login, and sends it the
 * requests of LoginAttributeComp; a request made while the channel is not open is answered with
 * a failure at once.
 */
public class LoginAttributeImpl extends STCompImpl implements ChannelListener, ServiceListener, LoginListener {

	/** The service type of the server's login attribute service. */
	public static final int LOGIN_ATTRIBUTE_SERVICE_TYPE = SvcTypes.ST_SVC_TYPE_CAPABILITIES;

	// Status of a request that could not be sent: the service is not available
	private static final int SERVICE_NOT_AVAILABLE = -2147483637;

	/**
	 * Used for login and service announcements. m_channelService is used only to create the
	 * channel.
	 */
	private final CommunityService m_comm;

	private final ChannelService m_channelService;

	/**
	 * Null until the service is announced, and null again after channelClosed or stop. Non-null
	 * does not mean open, because it is set before open() completes.
	 */
	private Channel m_channel = null;

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.loginattribute");

	public LoginAttributeImpl(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.loginattribute.LoginAttributeComp", session);
		m_comm = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
		m_channelService = (ChannelService) session.getCompApi("com.pelrara.sametime.community.STBase");
		// Login triggers the sensing of the service and service announcements open the channel;
		// stop removes both listeners.
		m_comm.addLoginListener(this);
		m_comm.addServiceListener(this);
	}

	protected void stop() {
		super.stop();
		m_comm.removeLoginListener(this);
		m_comm.removeServiceListener(this);
		// The listener is removed before closing, so this close does not come back through
		// channelClosed and sends no SERVICE_UNAVAILABLE.
		if (m_channel != null) {
			m_channel.removeChannelListener(this);
			if (m_channel.isOpen()) {
				m_channel.close(0, null);
			}
			m_channel = null;
		}
	}

	public void loggedIn(LoginEvent event) {
		// This only asks; the reply arrives as a serviceAvailable call.
		m_comm.senseService(LOGIN_ATTRIBUTE_SERVICE_TYPE);
	}

	/**
	 * The channel closes with the login, and channelClosed clears it.
	 */
	public void loggedOut(LoginEvent event) {
	}

	public void serviceAvailable(ServiceEvent event) {
		// The null check keeps a repeated announcement from creating a second channel while one
		// exists.
		if (event.getServiceType() == LOGIN_ATTRIBUTE_SERVICE_TYPE && m_channel == null) {
			m_channel = m_channelService.createChannel(LOGIN_ATTRIBUTE_SERVICE_TYPE,
				SvcTypes.ST_PROT_TYPE_CAPABILITIES, SvcTypes.ST_PROT_VERSION_CAPABILITIES,
				EncLevel.ENC_LEVEL_NONE, null, null);
			m_channel.addChannelListener(this);
			m_channel.open();
		}
	}

	public void channelOpened(ChannelEvent event) {
		sendEvent(new LoginAttributeEvent(this, LoginAttributeEvent.SERVICE_AVAILABLE, 0, 0, null, 0));
	}

	public void channelOpenFailed(ChannelEvent event) {
		// A failed open is handled like a close: the field is cleared, listeners hear the service
		// is unavailable, and a later announcement may open a new channel.
		channelClosed(event);
	}

	public void channelClosed(ChannelEvent event) {
		if (m_logger.isLoggable(Level.FINE)) {
			m_logger.fine("Login attribute channel closed, reason " + Integer.toHexString(event.getReason()));
		}
		// The event's channel is used rather than the field, so the listener is unhooked even if
		// the field has already changed.
		event.getChannel().removeChannelListener(this);
		m_channel = null;
		// The close reason travels as the event's status.
		sendEvent(new LoginAttributeEvent(this, LoginAttributeEvent.SERVICE_UNAVAILABLE, 0, 0, null,
			event.getReason()));
	}

	public void channelMsgReceived(ChannelEvent event) {
		// The mask undoes the sign of a short type: an answer sent as (short) 0x8001 arrives as
		// -32767 and masks back to 0x8001, which is PUBLISH_RESPONSE. Every other type is ignored.
		int type = event.getMessageType() & 0xFFFF;
		if (type != LoginAttributeEvent.PUBLISH_RESPONSE && type != LoginAttributeEvent.REMOVE_RESPONSE) {
			return;
		}
		try {
			NdrInputStream in = new NdrInputStream(event.getData());
			int requestId = in.readInt();
			// Example: data [7][0] yields an answer to request 7 with status 0. An answer carries
			// no key or value.
			sendEvent(new LoginAttributeEvent(this, type, requestId, 0, null, in.readInt()));
		} catch (IOException e) {
			// A malformed answer is only logged, so its requester gets no answer.
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, getClass().getName(), "channelMsgReceived",
					"Bad login attribute message " + type, e);
			}
		}
	}

	/**
	 * Sends the requests of LoginAttributeComp to the server.
	 */
	protected void processSTEvent(STEvent event) {
		// Everything other than PUBLISH and REMOVE passes on, including the answers this class
		// sends out itself.
		if (!(event instanceof LoginAttributeEvent) || (event.getId() != LoginAttributeEvent.PUBLISH
			&& event.getId() != LoginAttributeEvent.REMOVE)) {
			super.processSTEvent(event);
			return;
		}
		event.setConsumed(true);
		LoginAttributeEvent request = (LoginAttributeEvent) event;
		// The isOpen check matters because the channel is stored before it opens; a request made
		// in that gap fails too.
		if (m_channel == null || !m_channel.isOpen()) {
			// The failure has the answer id that matches the request and keeps its request id, so
			// listeners receive it just like a server answer.
			sendEvent(new LoginAttributeEvent(this, request.getId() == LoginAttributeEvent.PUBLISH
				? LoginAttributeEvent.PUBLISH_RESPONSE : LoginAttributeEvent.REMOVE_RESPONSE,
				request.getRequestId(), request.getKey(), null, SERVICE_NOT_AVAILABLE));
			return;
		}
		NdrOutputStream out = new NdrOutputStream();
		try {
			out.writeInt(request.getRequestId());
			if (request.getId() == LoginAttributeEvent.PUBLISH) {
				// A publish writes key and value together as one STExtendedAttribute; a remove
				// writes only the key.
				new STExtendedAttribute(request.getKey(), request.getValue()).dump(out);
			} else {
				out.writeInt(request.getKey());
			}
		} catch (IOException e) {
			// not thrown by a stream in memory
		}
		// The request id, 1 or 2, is sent as the message type, in the layout LoginAttributeEvent
		// describes.
		m_channel.sendMsg((short) request.getId(), out.toByteArray(), false);
	}
}
