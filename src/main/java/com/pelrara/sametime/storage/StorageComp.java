package com.pelrara.sametime.storage;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STAttribute;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The storage service component: keeps attributes of the logged-in user on the server. Requests
 * go to StorageImpl, which holds the channel to the server; its replies come back here and go to
 * the listeners.
 * @see com.pelrara.sametime.storage.StorageService
 */
public class StorageComp extends STComp implements StorageService {

	private Vector m_listeners = new Vector();

	/**
	 * StorageImpl uses the same logger name, so one level setting covers both halves.
	 */
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.storage");

	public StorageComp(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.storage.StorageComp", session);
		// The implementation is created first, so that it handles the requests sent as soon as
		// this component is registered.
		new StorageImpl(session);
		session.registerComponent(getName(), this);
	}

	public synchronized void addStorageServiceListener(StorageServiceListener listener) {
		// Copied on write, so that processSTEvent enumerates a vector nobody changes.
		Vector listeners = (Vector) m_listeners.clone();
		listeners.addElement(listener);
		m_listeners = listeners;
	}

	/**
	 * Removing a listener that was never added leaves the vector as it was.
	 */
	public synchronized void removeStorageServiceListener(StorageServiceListener listener) {
		Vector listeners = (Vector) m_listeners.clone();
		listeners.removeElement(listener);
		m_listeners = listeners;
	}

	public Integer queryAttr(int key) {
		Vector attrs = new Vector();
		// A query carries the key with an empty value. The reply holds what the server has stored
		// under that key.
		attrs.addElement(new STAttribute(key, new byte[0]));
		return request(StorageEvent.QUERY_ATTR, attrs);
	}

	public Integer storeAttr(STAttribute attr) {
		Vector attrs = new Vector();
		// One attribute per store request.
		attrs.addElement(attr);
		return request(StorageEvent.STORE_ATTR, attrs);
	}

	private Integer request(int id, Vector attrs) {
		// The caller matches the reply to the request by this id. Every listener gets every reply.
		Integer requestId = getUniqueId();
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.finest("Storage request " + id + ", id " + requestId);
		}
		// A request always carries result 0.
		sendEvent(new StorageEvent(this, id, requestId, 0, attrs));
		return requestId;
	}

	/**
	 * Passes the replies and the service changes that StorageImpl sends to the listeners.
	 */
	protected void processSTEvent(STEvent event) {
		// The query and store requests are passed on unconsumed so that StorageImpl sends them.
		// Replies and service changes are handled below.
		if (!(event instanceof StorageEvent) || event.getId() == StorageEvent.QUERY_ATTR
			|| event.getId() == StorageEvent.STORE_ATTR) {
			super.processSTEvent(event);
			return;
		}
		StorageEvent storageEvent = (StorageEvent) event;
		storageEvent.setConsumed(true);
		// Walks the vector that was current when dispatch began, so listener changes during the
		// calls apply from the next event.
		for (Enumeration e = m_listeners.elements(); e.hasMoreElements();) {
			StorageServiceListener listener = (StorageServiceListener) e.nextElement();
			// An id other than these five is consumed without calling any listener.
			switch (storageEvent.getId()) {
				case StorageEvent.ATTR_QUERIED:
					listener.attrQueried(storageEvent);
					break;
				case StorageEvent.ATTR_STORED:
					listener.attrStored(storageEvent);
					break;
				case StorageEvent.ATTR_UPDATED:
					listener.attrUpdated(storageEvent);
					break;
				case StorageEvent.SERVICE_AVAILABLE:
					listener.serviceAvailable(storageEvent);
					break;
				case StorageEvent.SERVICE_UNAVAILABLE:
					listener.serviceUnavailable(storageEvent);
					break;
			}
		}
	}
}
