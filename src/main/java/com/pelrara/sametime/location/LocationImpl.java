/*
 * Keeps the watched users and one channel to the server's location service. After login it asks
 * whether that service is up; when it is, a channel is created and opened. Each time the channel
 * opens, SERVICE_AVAILABLE goes to LocationComp and every watched user is sent again. A watch from
 * LocationComp is stored and sent only while the channel is open. The server's answers come back
 * as LocationEvents, and a failed open or a close clears the channel and reports
 * SERVICE_UNAVAILABLE, so the next serviceAvailable can create a new one.
 */
package com.pelrara.sametime.location;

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
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The implementation half of the location component. Once logged in, it opens a channel to the
 * server's location service and sends it the watches of LocationComp; the server answers each
 * with the user's location. The watched users are sent again whenever the channel opens.
 */
public class LocationImpl extends STCompImpl implements ChannelListener, ServiceListener, LoginListener {

	/** The service type of the server's location service. */
	public static final int LOCATION_SERVICE_TYPE = 0x2F;

	private final CommunityService m_comm;

	private final ChannelService m_channelService;

	private Channel m_channel = null;

	/**
	 * Every user watched so far, without duplicates; nothing here removes one, and all are sent
	 * again on each open.
	 */
	private final Vector m_watched = new Vector();

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.location");

	public LocationImpl(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.location.LocationComp", session);
		// Both service interfaces are looked up under the same component name.
		m_comm = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
		m_channelService = (ChannelService) session.getCompApi("com.pelrara.sametime.community.STBase");
		m_comm.addLoginListener(this);
		m_comm.addServiceListener(this);
	}

	protected void stop() {
		super.stop();
		m_comm.removeLoginListener(this);
		m_comm.removeServiceListener(this);
		if (m_channel != null) {
			// The listener is removed before the close, so channelClosed does not run for it and
			// send SERVICE_UNAVAILABLE.
			m_channel.removeChannelListener(this);
			if (m_channel.isOpen()) {
				m_channel.close(0, null);
			}
			m_channel = null;
		}
	}

	public void loggedIn(LoginEvent event) {
		// The answer arrives later as serviceAvailable.
		m_comm.senseService(LOCATION_SERVICE_TYPE);
	}

	/**
	 * The channel closes with the login, and channelClosed clears it.
	 */
	public void loggedOut(LoginEvent event) {
	}

	public void serviceAvailable(ServiceEvent event) {
		// The null check keeps a repeated availability report from creating a second channel while
		// one is open or opening.
		if (event.getServiceType() == LOCATION_SERVICE_TYPE && m_channel == null) {
			m_channel = m_channelService.createChannel(LOCATION_SERVICE_TYPE, 0, 0,
				EncLevel.ENC_LEVEL_NONE, null, null);
			m_channel.addChannelListener(this);
			m_channel.open();
		}
	}

	public void channelOpened(ChannelEvent event) {
		// SERVICE_AVAILABLE goes first, then the replay, so a user watched while no channel was
		// open is sent now.
		sendEvent(new LocationEvent(this, LocationEvent.SERVICE_AVAILABLE, null, null));
		for (int i = 0; i < m_watched.size(); i++) {
			watch((STUser) m_watched.elementAt(i));
		}
	}

	public void channelOpenFailed(ChannelEvent event) {
		// A failed open is handled like a close, so the channel is cleared and a later
		// serviceAvailable can try again.
		channelClosed(event);
	}

	public void channelClosed(ChannelEvent event) {
		if (m_logger.isLoggable(Level.FINE)) {
			m_logger.fine("Location channel closed, reason " + Integer.toHexString(event.getReason()));
		}
		event.getChannel().removeChannelListener(this);
		m_channel = null;
		sendEvent(new LocationEvent(this, LocationEvent.SERVICE_UNAVAILABLE, null, null));
	}

	public void channelMsgReceived(ChannelEvent event) {
		int type = event.getMessageType();
		// Only the two kinds of answer are parsed; any other message type, WATCH included, is
		// ignored.
		if (type != LocationEvent.LOCATION_CHANGED && type != LocationEvent.LOCATION_REMOVED) {
			return;
		}
		try {
			// The message type becomes the event id, and the LocationEvent constructor reads the
			// body.
			sendEvent(new LocationEvent(this, type, new NdrInputStream(event.getData())));
		} catch (IOException e) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, getClass().getName(), "channelMsgReceived",
					"Bad location message " + type, e);
			}
		}
	}

	/**
	 * Keeps the watches of LocationComp and sends them to the server when the channel is open.
	 */
	protected void processSTEvent(STEvent event) {
		if (!(event instanceof LocationEvent) || event.getId() != LocationEvent.WATCH) {
			super.processSTEvent(event);
			return;
		}
		event.setConsumed(true);
		STUser user = ((LocationEvent) event).getSTUser();
		// contains compares by STUser equals, so watching the same user twice stores it once.
		if (!m_watched.contains(user)) {
			m_watched.addElement(user);
		}
		// A watch made while the channel is missing or opening waits here for the replay in
		// channelOpened.
		if (m_channel != null && m_channel.isOpen()) {
			watch(user);
		}
	}

	private void watch(STUser user) {
		try {
			NdrOutputStream out = new NdrOutputStream();
			// With a null location the body is the user id followed by false.
			new LocationEvent(this, LocationEvent.WATCH, user, null).dump(out);
			m_channel.sendMsg((short) LocationEvent.WATCH, out.toByteArray(), false);
		} catch (IOException e) {
			// not thrown by a stream in memory
		}
	}
}
