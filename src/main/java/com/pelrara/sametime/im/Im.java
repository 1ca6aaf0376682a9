package com.pelrara.sametime.im;

import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STUser;

import java.util.Vector;

/**
 * An instant messaging session with one partner. Its requests go to the implementation half of
 * the component, and what happens to it reaches its listeners on the session's event thread.
 */
public class Im {

	private final ImComp m_comp;

	private final STUser m_partner;

	private final EncLevel m_encLevel;

	private final int m_imType;

	/**
	 * Written by processImEvent on the event thread and read by isOpen from any thread, so it is
	 * volatile and readers see the last write.
	 */
	private volatile boolean m_open = false;

	// the channel asked for or open; kept by the implementation half only
	private Channel m_channel = null;

	/**
	 * Replaced, never changed in place, so processImEvent can walk one snapshot while listeners
	 * are added or removed.
	 */
	private Vector m_listeners = new Vector();

	Im(ImComp comp, STUser partner, EncLevel encLevel, int imType) {
		m_comp = comp;
		m_partner = partner;
		m_encLevel = encLevel;
		m_imType = imType;
	}

	/**
	 * Opens the IM; imOpened or openImFailed follows. Nothing is done while it is open or
	 * opening.
	 */
	public void open() {
		// Only a request: isOpen stays false until the IM_OPENED report has been processed.
		m_comp.sendEvent(new ImEvent(this, ImEvent.OPEN_IM, 0));
	}

	public boolean isOpen() {
		return m_open;
	}

	/**
	 * Closes the IM; imClosed follows.
	 */
	public void close(int reason) {
		m_comp.sendEvent(new ImEvent(this, ImEvent.CLOSE_IM, reason));
	}

	/**
	 * Sends the text to the partner; sendTextFailed follows when the IM is not open.
	 */
	public void sendText(boolean encrypted, String text) {
		m_comp.sendEvent(new ImEvent(this, ImEvent.SEND_TEXT, 0, encrypted, text));
	}

	/**
	 * Sends data of a type and subtype to the partner; sendDataFailed follows when the IM is not
	 * open.
	 */
	public void sendData(boolean encrypted, int dataType, int dataSubType, byte[] data) {
		m_comp.sendEvent(new ImEvent(this, ImEvent.SEND_DATA, 0, encrypted, dataType, dataSubType,
			data));
	}

	public STUser getPartner() {
		return m_partner;
	}

	/**
	 * Synchronized so that two concurrent adds or removes cannot lose one another's change to the
	 * copy.
	 */
	public synchronized void addImListener(ImListener2 listener) {
		Vector v = (Vector) m_listeners.clone();
		v.addElement(listener);
		m_listeners = v;
	}

	public synchronized void removeImListener(ImListener2 listener) {
		Vector v = (Vector) m_listeners.clone();
		v.removeElement(listener);
		m_listeners = v;
	}

	EncLevel getEncLevel() {
		return m_encLevel;
	}

	int getImType() {
		return m_imType;
	}

	Channel getChannel() {
		return m_channel;
	}

	void setChannel(Channel channel) {
		m_channel = channel;
	}

	/**
	 * Takes the state the event reports and tells the listeners of it.
	 */
	void processImEvent(ImEvent event) {
		// IM_RECEIVED opens the IM but reaches no ImListener2; ImComp tells its service listeners
		// of it instead.
		switch (event.getId()) {
		case ImEvent.IM_RECEIVED:
		case ImEvent.IM_OPENED:
			m_open = true;
			break;
		case ImEvent.OPEN_IM_FAILED:
		case ImEvent.IM_CLOSED:
			m_open = false;
			break;
		}
		// Read once, so a listener added during this loop is told only of later events.
		Vector listeners = m_listeners;
		for (int i = 0; i < listeners.size(); i++) {
			ImListener2 listener = (ImListener2) listeners.elementAt(i);
			switch (event.getId()) {
			case ImEvent.IM_OPENED:
				listener.imOpened(event);
				break;
			case ImEvent.OPEN_IM_FAILED:
				listener.openImFailed(event);
				break;
			case ImEvent.IM_CLOSED:
				listener.imClosed(event);
				break;
			case ImEvent.TEXT_RECEIVED:
				listener.textReceived(event);
				break;
			case ImEvent.DATA_RECEIVED:
				listener.dataReceived(event);
				break;
			case ImEvent.SEND_TEXT_FAILED:
				listener.sendTextFailed(event);
				break;
			case ImEvent.SEND_DATA_FAILED:
				listener.sendDataFailed(event);
				break;
			}
		}
	}
}
