/*
 * Bridges StorageComp's requests to one channel on the server's storage service and turns that
 * channel's traffic back into StorageEvents. On login it asks the community service to sense the
 * storage service, and when that service is reported it creates and opens the channel.
 * channelOpened, channelClosed and loggedOut report the service state. m_channel is the state
 * these methods share: it is set in serviceAvailable and cleared by dropChannel.
 */
package com.pelrara.sametime.storage;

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
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The implementation half of the storage component. Once logged in, it opens a channel to the
 * server's storage service, sends the requests of StorageComp on it and hands the replies back.
 * A request made while the channel is not open is answered at once with a failed result.
 */
public class StorageImpl extends STCompImpl implements ChannelListener, ServiceListener, LoginListener {

	/** The service type of the server's storage service. */
	public static final int STORAGE_SERVICE_TYPE = 0x25;

	/** The result of a request made while the service is not available. */
	private static final int SERVICE_NOT_AVAILABLE = 0x80000001;

	private final CommunityService m_comm;

	private final ChannelService m_channelService;

	/**
	 * Null until serviceAvailable creates a channel; dropChannel resets it, so a later service
	 * report can open a fresh one.
	 */
	private Channel m_channel = null;

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.storage");

	public StorageImpl(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.storage.StorageComp", session);
		m_comm = (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
		// Both fields are looked up under the same component name and cast to two different
		// interfaces.
		m_channelService = (ChannelService) session.getCompApi("com.pelrara.sametime.community.STBase");
		m_comm.addLoginListener(this);
		m_comm.addServiceListener(this);
	}

	/**
	 * Unlike channelClosed, this sends no SERVICE_UNAVAILABLE event; an open channel is closed
	 * with reason 0 before being dropped.
	 */
	protected void stop() {
		super.stop();
		m_comm.removeLoginListener(this);
		m_comm.removeServiceListener(this);
		if (m_channel != null && m_channel.isOpen()) {
			m_channel.close(0, null);
		}
		dropChannel();
	}

	private void dropChannel() {
		if (m_channel != null) {
			// The listener is removed first, so later events of the old channel no longer reach
			// this object.
			m_channel.removeChannelListener(this);
			m_channel = null;
		}
	}

	public void loggedIn(LoginEvent event) {
		// Only asks; the channel is created in serviceAvailable once the server reports the
		// storage service type.
		m_comm.senseService(STORAGE_SERVICE_TYPE);
	}

	/**
	 * The channel ends with the login; the listeners are told of it here.
	 */
	public void loggedOut(LoginEvent event) {
		// Without a channel nothing is reported, so a second logout does not report the service
		// unavailable twice.
		if (m_channel != null) {
			dropChannel();
			sendEvent(new StorageEvent(this, StorageEvent.SERVICE_UNAVAILABLE, null, 0, new Vector()));
		}
	}

	public void serviceAvailable(ServiceEvent event) {
		// The null check keeps a repeated report from creating a second channel; other service
		// types are ignored.
		if (event.getServiceType() == STORAGE_SERVICE_TYPE && m_channel == null) {
			m_channel = m_channelService.createChannel(STORAGE_SERVICE_TYPE, 0, 0,
				EncLevel.ENC_LEVEL_NONE, null, null);
			// Added before open, so channelOpened or channelOpenFailed reaches this object.
			m_channel.addChannelListener(this);
			m_channel.open();
		}
	}

	public void channelOpened(ChannelEvent event) {
		// Availability is announced only once the channel is open, not when the service is sensed.
		sendEvent(new StorageEvent(this, StorageEvent.SERVICE_AVAILABLE, null, 0, new Vector()));
	}

	public void channelOpenFailed(ChannelEvent event) {
		// A failed open is treated as a close, so the failure reason reaches the listeners.
		channelClosed(event);
	}

	public void channelClosed(ChannelEvent event) {
		if (m_logger.isLoggable(Level.FINE)) {
			m_logger.fine("Storage channel closed, reason " + Integer.toHexString(event.getReason()));
		}
		dropChannel();
		// The close reason travels as the event's result, read through getRequestResult, with a
		// null request id.
		sendEvent(new StorageEvent(this, StorageEvent.SERVICE_UNAVAILABLE, null, event.getReason(), new Vector()));
	}

	public void channelMsgReceived(ChannelEvent event) {
		int type = event.getMessageType();
		if (type != StorageEvent.ATTR_QUERIED && type != StorageEvent.ATTR_STORED
			&& type != StorageEvent.ATTR_UPDATED) {
			// Messages of any other type are dropped silently.
			return;
		}
		try {
			// The message type becomes the event id, which StorageComp uses to choose attrQueried,
			// attrStored or attrUpdated.
			sendEvent(new StorageEvent(this, type, new NdrInputStream(event.getData())));
		} catch (IOException e) {
			// A message that fails to parse is only logged, so whoever waits on its request id
			// gets no reply.
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, getClass().getName(), "channelMsgReceived",
					"Bad storage message " + type, e);
			}
		}
	}

	/**
	 * Sends the requests of StorageComp to the server.
	 */
	protected void processSTEvent(STEvent event) {
		if (!(event instanceof StorageEvent)) {
			super.processSTEvent(event);
			return;
		}
		StorageEvent request = (StorageEvent) event;
		if (request.getId() != StorageEvent.QUERY_ATTR && request.getId() != StorageEvent.STORE_ATTR) {
			// Replies and service events are left unconsumed here.
			return;
		}
		request.setConsumed(true);
		// Read once, so the null check and the send use the same channel even if the field is
		// cleared meanwhile.
		Channel channel = m_channel;
		if (channel != null && channel.isOpen()) {
			try {
				NdrOutputStream out = new NdrOutputStream();
				request.dump(out);
				// The event id, QUERY_ATTR or STORE_ATTR, is sent as the message type.
				channel.sendMsg((short) request.getId(), out.toByteArray(), false);
				return;
			} catch (IOException e) {
				// answered below as failed
			}
		}
		// Example: queryAttr while closed yields ATTR_QUERIED with the same request id, result
		// SERVICE_NOT_AVAILABLE and no attributes.
		int replyId = (request.getId() == StorageEvent.QUERY_ATTR) ? StorageEvent.ATTR_QUERIED : StorageEvent.ATTR_STORED;
		sendEvent(new StorageEvent(this, replyId, request.getRequestId(), SERVICE_NOT_AVAILABLE, new Vector()));
	}
}
