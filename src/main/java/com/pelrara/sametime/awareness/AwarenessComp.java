/*
 * Creates watch lists and keeps them by id, so that reports can be routed back to the right list.
 * Attribute filter changes become AttributeEvents sent through the session. processSTEvent sends
 * service events to the service listeners and passes status and attribute events with negative
 * ids, which are reports, to the list named in the event.
 */
package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The awareness component. Watch lists send their requests through the session to AwarenessImpl,
 * which talks to the server; its reports come back here and go to the listeners of each list.
 * @see com.pelrara.sametime.awareness.AwarenessService
 */
public class AwarenessComp extends STComp implements AwarenessService {

	private final AwarenessImpl m_impl;

	/**
	 * Entries are added by createWatchList and removed by closeWatchList; findList drops any
	 * report whose list id is not here.
	 */
	private final Hashtable<Integer, WatchList> m_watchLists = new Hashtable<Integer, WatchList>();

	/**
	 * Copy on write: add and remove build a new vector under the lock and swap it in.
	 * processSTEvent can then enumerate the current vector without locking, and a listener added
	 * during a dispatch is not called for that event.
	 */
	private Vector<AwarenessServiceListener> m_serviceListeners = new Vector<AwarenessServiceListener>();

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.awareness");

	public AwarenessComp(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.awareness.AwarenessComp", session);
		m_impl = new AwarenessImpl(session);
		session.registerComponent(getName(), this);
	}

	public WatchList createWatchList() {
		// The WatchList constructor has already sent its create request before the list is entered
		// here.
		WatchList list = new WatchList(this);
		m_watchLists.put(list.getId(), list);
		return list;
	}

	void closeWatchList(WatchList list) {
		m_watchLists.remove(list.getId());
	}

	public STUserStatus findUserStatus(STUser user) {
		return m_impl.findUserStatus(user);
	}

	public void addToAttrFilter(int[] keys) {
		sendEvent(new AttributeEvent(this, AttributeEvent.ADD_TO_FILTER, keys));
	}

	public void removeFromAttrFilter(int[] keys) {
		sendEvent(new AttributeEvent(this, AttributeEvent.REMOVE_FROM_FILTER, keys));
	}

	public synchronized void addAwarenessServiceListener(AwarenessServiceListener listener) {
		Vector<AwarenessServiceListener> v = new Vector<AwarenessServiceListener>(m_serviceListeners);
		v.addElement(listener);
		m_serviceListeners = v;
	}

	public synchronized void removeAwarenessServiceListener(AwarenessServiceListener listener) {
		Vector<AwarenessServiceListener> v = new Vector<AwarenessServiceListener>(m_serviceListeners);
		v.removeElement(listener);
		m_serviceListeners = v;
	}

	/**
	 * Passes the reports of AwarenessImpl (ids with the high bit set) to the listeners; requests
	 * go on to AwarenessImpl.
	 */
	protected void processSTEvent(STEvent event) {
		// Each listener is chosen by the event id: SERVICE_AVAILABLE goes to serviceAvailable, and
		// any other id goes to serviceUnavailable.
		if (event instanceof AwarenessServiceEvent) {
			Enumeration<AwarenessServiceListener> e = m_serviceListeners.elements();
			while (e.hasMoreElements()) {
				if (event.getId() == AwarenessServiceEvent.SERVICE_AVAILABLE) {
					e.nextElement().serviceAvailable((AwarenessServiceEvent) event);
				} else {
					e.nextElement().serviceUnavailable((AwarenessServiceEvent) event);
				}
			}
			event.setConsumed(true);
		} else if (event instanceof StatusEvent && event.getId() < 0) {
			WatchList list = findList(((StatusEvent) event).getListId());
			if (list != null) {
				list.dispatchStatusEvent((StatusEvent) event);
			}
			// The event is marked consumed even when no open list matches, as when the list was
			// closed while the report was on its way.
			event.setConsumed(true);
		} else if (event instanceof AttributeEvent && event.getId() < 0) {
			WatchList list = findList(((AttributeEvent) event).getListId());
			if (list != null) {
				list.dispatchAttributeEvent((AttributeEvent) event);
			}
			event.setConsumed(true);
		}
	}

	private WatchList findList(Integer listId) {
		WatchList list = m_watchLists.get(listId);
		if (list == null && m_logger.isLoggable(Level.FINE)) {
			m_logger.fine("Report for the closed watch list " + listId + " dropped");
		}
		return list;
	}
}
