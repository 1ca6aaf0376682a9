package com.pelrara.sametime.community;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;

import java.util.Vector;

/**
 * A channel to a service of the server or to another user, created by the ChannelService. Its
 * events reach the listeners on the session's event thread.
 */
public class Channel {

	private final STBase m_base;

	private final int m_id;

	private final int m_serviceType;

	private final int m_protocolType;

	/**
	 * Not final: it becomes the version the other end runs once the channel is open.
	 */
	private int m_protocolVersion;

	private EncLevel m_encLevel;

	private byte[] m_createData;

	private final STId m_remoteId;

	/**
	 * Set when a channel is received from another user, or once the channel is open.
	 */
	private STUserInstance m_remoteInfo = null;

	/**
	 * Set only by opened and cleared by closed; it decides whether a destroy is reported as closed
	 * or as open failed.
	 */
	private boolean m_open = false;

	private final Vector m_listeners = new Vector();

	Channel(STBase base, int id, int serviceType, int protocolType, int protocolVersion,
		EncLevel encLevel, byte[] createData, STId remoteId) {
		m_base = base;
		m_id = id;
		m_serviceType = serviceType;
		m_protocolType = protocolType;
		m_protocolVersion = protocolVersion;
		m_encLevel = encLevel;
		m_createData = createData;
		m_remoteId = remoteId;
	}

	/**
	 * Asks the server for the channel; channelOpened or channelOpenFailed follows.
	 */
	public void open() {
		// STBase registers the channel by id before the request goes out.
		m_base.openChannel(this);
	}

	public void sendMsg(short msgType, byte[] data, boolean encrypted) {
		m_base.sendOnChannel(this, msgType, data, encrypted);
	}

	/**
	 * Accepts a channel received from another user; channelOpened follows.
	 */
	public void accept(EncLevel encLevel, byte[] data) {
		m_base.acceptChannel(this, encLevel, data);
	}

	/**
	 * Closes the channel; channelClosed follows.
	 */
	public void close(int reason, byte[] data) {
		m_base.closeChannel(this, reason, data);
	}

	public boolean isOpen() {
		return m_open;
	}

	public void addChannelListener(ChannelListener listener) {
		m_listeners.addElement(listener);
	}

	public void removeChannelListener(ChannelListener listener) {
		m_listeners.removeElement(listener);
	}

	int getId() {
		return m_id;
	}

	STId getRemoteId() {
		return m_remoteId;
	}

	public int getServiceType() {
		return m_serviceType;
	}

	public int getProtocolType() {
		return m_protocolType;
	}

	/**
	 * @return the version asked for, and once open the version the other end runs
	 */
	public int getProtocolVersion() {
		return m_protocolVersion;
	}

	public EncLevel getEncLevel() {
		return m_encLevel;
	}

	/**
	 * @return the data sent with the request, and once open the data the other end accepted with
	 */
	public byte[] getCreateData() {
		return m_createData;
	}

	/**
	 * @return the user or service instance at the other end, once open
	 */
	public STUserInstance getRemoteInfo() {
		return m_remoteInfo;
	}

	/**
	 * Package-private: only STBase changes the state, from the kernel's callbacks.
	 */
	void received(STUserInstance remoteInfo) {
		m_remoteInfo = remoteInfo;
	}

	void opened(int protocolVersion, EncLevel encLevel, byte[] acceptData, STUserInstance remoteInfo) {
		m_protocolVersion = protocolVersion;
		m_encLevel = encLevel;
		// The create data is replaced by the accept data, so getCreateData changes meaning once
		// the channel is open.
		m_createData = acceptData;
		m_remoteInfo = remoteInfo;
		m_open = true;
	}

	void closed() {
		m_open = false;
	}

	void processChannelEvent(ChannelEvent event) {
		// A copy, so a listener that removes itself during the call, as Inviter does, does not
		// disturb the loop.
		Object[] listeners = m_listeners.toArray();
		for (int i = 0; i < listeners.length; i++) {
			ChannelListener listener = (ChannelListener) listeners[i];
			// CHANNEL_RECEIVED never reaches here, because STBase hands it to the service's
			// listener.
			switch (event.getId()) {
			case ChannelEvent.CHANNEL_OPENED:
				listener.channelOpened(event);
				break;
			case ChannelEvent.CHANNEL_OPEN_FAILED:
				listener.channelOpenFailed(event);
				break;
			case ChannelEvent.CHANNEL_CLOSED:
				listener.channelClosed(event);
				break;
			case ChannelEvent.CHANNEL_MSG_RECEIVED:
				listener.channelMsgReceived(event);
				break;
			}
		}
	}
}
