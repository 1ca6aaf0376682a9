/*
 * Links the lookup requests of LookupComp to two server channels, one for name resolution and one
 * for group content. The community and channel services may be missing at construction; in that
 * case componentLoaded picks them up later. After login both services are sensed, each
 * announcement opens its channel, and once both channels are open a SERVICE_AVAILABLE LookupEvent
 * goes out. RESOLVE and GET_CONTENT events are written to their channel with the request id as the
 * message type, or failed at once with SERVICE_NOT_AVAILABLE. Replies are read back into
 * ResolveImplEvent or GroupContentEvent according to the channel they came on.
 */
package com.pelrara.sametime.lookup;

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
import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.SvcTypes;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The implementation half of the lookup component. Once logged in, it opens a channel to the
 * server's resolve service and one to its group content service, sends the requests of
 * LookupComp on them and hands the replies back. A request made while its channel is not open
 * fails at once.
 */
public class LookupImpl extends STCompImpl implements ChannelListener, LoginListener, ServiceListener {

	/** The reason of a request made while the service is not available. */
	private static final int SERVICE_NOT_AVAILABLE = 0x80000001;

	/**
	 * Null if the community component was not loaded at construction; componentLoaded sets it
	 * later.
	 */
	private CommunityService m_comm;

	private ChannelService m_channelService;

	/**
	 * Each channel field is null until its service is announced and again after the channel
	 * closes. It is set before the channel is open.
	 */
	private Channel m_resolveChannel = null;

	private Channel m_contentChannel = null;

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.lookup");

	public LookupImpl(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.lookup.LookupComp", session);
		m_comm = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
		// Without the community service there is nothing to listen to yet; componentLoaded adds
		// both listeners when it arrives.
		if (m_comm != null) {
			m_comm.addLoginListener(this);
			m_comm.addServiceListener(this);
		}
		m_channelService = (ChannelService) session.getCompApi("com.pelrara.sametime.community.STBase");
	}

	/**
	 * Called by LookupComp and by the session: stops once.
	 */
	public void stop() {
		super.stop();
		// m_comm can still be null here if the community service never loaded.
		if (m_comm != null) {
			m_comm.removeLoginListener(this);
			m_comm.removeServiceListener(this);
		}
		// close always returns null, so each field is cleared whether or not its channel existed
		// or was open.
		m_resolveChannel = close(m_resolveChannel);
		m_contentChannel = close(m_contentChannel);
	}

	private Channel close(Channel channel) {
		if (channel != null) {
			// The listener is unhooked before closing, so the close does not come back through
			// channelClosed.
			channel.removeChannelListener(this);
			if (channel.isOpen()) {
				channel.close(0, null);
			}
		}
		return null;
	}

	protected void componentLoaded(STCompApi api) {
		// The null checks keep listeners from being added a second time when the constructor
		// already found the services.
		if (m_comm == null && api instanceof CommunityService) {
			m_comm = (CommunityService) api;
			m_comm.addLoginListener(this);
			m_comm.addServiceListener(this);
		}
		if (m_channelService == null && api instanceof ChannelService) {
			m_channelService = (ChannelService) api;
		}
	}

	public void loggedIn(LoginEvent event) {
		// Both services are sensed, and each reply arrives separately as a serviceAvailable call.
		m_comm.senseService(SvcTypes.ST_SVC_TYPE_RESOLVE);
		m_comm.senseService(SvcTypes.ST_SVC_TYPE_GROUP_CONTENT);
	}

	/**
	 * The channels close with the login, and channelClosed clears them.
	 */
	public void loggedOut(LoginEvent event) {
	}

	public void serviceAvailable(ServiceEvent event) {
		// A service whose channel field is already set is ignored, so a repeated announcement
		// opens nothing.
		if (event.getServiceType() == SvcTypes.ST_SVC_TYPE_RESOLVE && m_resolveChannel == null) {
			m_resolveChannel = openChannel(SvcTypes.ST_SVC_TYPE_RESOLVE, SvcTypes.ST_PROT_TYPE_RESOLVE,
				SvcTypes.ST_PROT_VERSION_RESOLVE);
		} else if (event.getServiceType() == SvcTypes.ST_SVC_TYPE_GROUP_CONTENT && m_contentChannel == null) {
			m_contentChannel = openChannel(SvcTypes.ST_SVC_TYPE_GROUP_CONTENT,
				SvcTypes.ST_SVC_TYPE_GROUP_CONTENT, SvcTypes.ST_PROT_VERSION_GROUP_CONTENT);
		}
	}

	private Channel openChannel(int serviceType, int protocolType, int protocolVersion) {
		Channel channel = m_channelService.createChannel(serviceType, protocolType, protocolVersion,
			EncLevel.ENC_LEVEL_NONE, null, null);
		channel.addChannelListener(this);
		channel.open();
		return channel;
	}

	/**
	 * The service is available once both channels are open.
	 */
	public void channelOpened(ChannelEvent event) {
		// Whichever channel opens second sends the event; the first finds the other not yet open
		// and sends nothing. If one channel closes and reopens while the other stays open, the
		// event is sent again.
		if (m_resolveChannel != null && m_resolveChannel.isOpen() && m_contentChannel != null
			&& m_contentChannel.isOpen()) {
			sendEvent(new LookupEvent(this, LookupEvent.SERVICE_AVAILABLE));
		}
	}

	public void channelOpenFailed(ChannelEvent event) {
		// A failed open clears its field like a close does, so a later announcement can open the
		// channel again.
		channelClosed(event);
	}

	public void channelClosed(ChannelEvent event) {
		if (m_logger.isLoggable(Level.FINE)) {
			m_logger.fine("Lookup channel to service " + event.getChannel().getServiceType()
				+ " closed, reason " + Integer.toHexString(event.getReason()));
		}
		event.getChannel().removeChannelListener(this);
		// Channels are compared by identity, and only the matching field is cleared; the other
		// channel's field stays as it is.
		if (event.getChannel() == m_resolveChannel) {
			m_resolveChannel = null;
		} else if (event.getChannel() == m_contentChannel) {
			m_contentChannel = null;
		}
	}

	/**
	 * A reply comes with the low half of its event id as the message type.
	 */
	public void channelMsgReceived(ChannelEvent event) {
		// Example: reply message type 1 gives 0x80000001, which is RESOLVED on the resolve channel
		// or CONTENT_QUERIED on the content channel; type 2 gives the two failure ids. The mask
		// drops any sign the short type carries before the high bit is set.
		int id = 0x80000000 | (event.getMessageType() & 0xFFFF);
		try {
			NdrInputStream in = new NdrInputStream(event.getData());
			// The channel, not the id, decides the event class. Every id here has the high bit set
			// and so is never RESOLVE, which means ResolveImplEvent always reads the reply layout.
			if (event.getChannel() == m_resolveChannel) {
				sendEvent(new ResolveImplEvent(this, id, in));
			} else if (event.getChannel() == m_contentChannel) {
				sendEvent(new GroupContentEvent(this, id, in));
			}
		} catch (IOException e) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, getClass().getName(), "channelMsgReceived",
					"Bad lookup message " + event.getMessageType(), e);
			}
		}
	}

	/**
	 * Sends the requests of LookupComp to the server.
	 */
	protected void processSTEvent(STEvent event) {
		// Only the two request ids are handled here; replies and all other events pass on to the
		// superclass.
		if (event instanceof ResolveImplEvent && event.getId() == ResolveImplEvent.RESOLVE) {
			ResolveImplEvent request = (ResolveImplEvent) event;
			request.setConsumed(true);
			if (!send(m_resolveChannel, request)) {
				// The failure keeps the resolve id and carries no matches.
				sendEvent(new ResolveImplEvent(this, ResolveImplEvent.RESOLVE_FAILED,
					request.getResolveId(), SERVICE_NOT_AVAILABLE, null));
			}
		} else if (event instanceof GroupContentEvent && event.getId() == GroupContentEvent.GET_CONTENT) {
			GroupContentEvent request = (GroupContentEvent) event;
			request.setConsumed(true);
			if (!send(m_contentChannel, request)) {
				// The failure keeps the request id and the group, and its content is null.
				sendEvent(new GroupContentEvent(this, GroupContentEvent.CONTENT_FAILED,
					request.getRequestId(), SERVICE_NOT_AVAILABLE, request.getGroup(), null));
			}
		} else {
			super.processSTEvent(event);
		}
	}

	/**
	 * @return false if the channel is not open
	 */
	private boolean send(Channel channel, STEvent request) {
		// The isOpen check also covers a channel that is stored but not yet opened.
		if (channel == null || !channel.isOpen()) {
			return false;
		}
		NdrOutputStream out = new NdrOutputStream();
		try {
			// processSTEvent passes only ResolveImplEvent or GroupContentEvent, so the else branch
			// always holds a GroupContentEvent.
			if (request instanceof ResolveImplEvent) {
				((ResolveImplEvent) request).dump(out);
			} else {
				((GroupContentEvent) request).dump(out);
			}
		} catch (IOException e) {
			// not thrown by a stream in memory
		}
		// RESOLVE and GET_CONTENT are both 1, so each request goes out with message type 1 on its
		// own channel.
		channel.sendMsg((short) request.getId(), out.toByteArray(), false);
		return true;
	}
}
