package com.pelrara.sametime.selectivestatus;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STUser;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The selective status component. Lists are sent through the session to SelectiveStatusImpl,
 * which talks to the server and keeps the lists the server holds in its cache; its reports come
 * back here and go to the listeners.
 * @see com.pelrara.sametime.selectivestatus.SelectiveStatusService
 */
public class SelectiveStatusComp extends STComp implements SelectiveStatusService {

	/**
	 * Kept so that the getters can read its cache and createList can take new list ids from it.
	 */
	private final SelectiveStatusImpl m_impl;

	private Vector m_listeners = new Vector();

	public SelectiveStatusComp(STSession session) throws DuplicateObjectException {
		super(COMP_NAME, session);
		// The implementation is created before this component is registered, so requests sent once
		// it is registered find it.
		m_impl = new SelectiveStatusImpl(session);
		session.registerComponent(getName(), this);
	}

	/**
	 * Creates the list with a new id and sends it to the server; the listeners are told when the
	 * server has it.
	 */
	public SelectiveStatusList createList(boolean isPersistent, boolean overridePrivacy,
		short triggerStatus, short displayStatus, STUser[] users) {
		// A list of users only: the groups go on as null.
		return createList(isPersistent, overridePrivacy, triggerStatus, displayStatus, users, null);
	}

	public SelectiveStatusList createList(boolean isPersistent, boolean overridePrivacy,
		short triggerStatus, short displayStatus, STGroup[] groups) {
		return createList(isPersistent, overridePrivacy, triggerStatus, displayStatus, null, groups);
	}

	public SelectiveStatusList createList(boolean isPersistent, boolean overridePrivacy,
		short triggerStatus, short displayStatus, STUser[] users, STGroup[] groups) {
		// The id is taken from m_impl before the list is sent. Update then sends it as a new list
		// unless the server already holds one with that id.
		SelectiveStatusList list = new SelectiveStatusList(isPersistent, overridePrivacy,
			triggerStatus, displayStatus, users, groups, m_impl.getNewListId());
		// The list is returned before the server has it; STATUS_LIST_UPDATED or
		// STATUS_LIST_UPDATE_FAILED tells the listeners later.
		update(list);
		return list;
	}

	public SelectiveStatusList[] getAll() {
		// Reads only the cache of m_impl, so it shows the lists that the server has reported so
		// far.
		return m_impl.getCache().getAllLists();
	}

	public SelectiveStatusList[] getByTrigger(short triggerStatus) {
		return m_impl.getCache().getByTriggerStatus(triggerStatus);
	}

	public SelectiveStatusList[] getByDisplay(short displayStatus) {
		return m_impl.getCache().getByDisplayStatus(displayStatus);
	}

	public SelectiveStatusList[] getByDisplayAndTrigger(short displayStatus, short triggerStatus) {
		return m_impl.getCache().getByDisplayAndTriggerStatus(displayStatus, triggerStatus);
	}

	public void remove(SelectiveStatusList[] lists) {
		// Each list goes as its own request and gets its own report.
		for (int i = 0; i < lists.length; i++) {
			remove(lists[i]);
		}
	}

	public void remove(SelectiveStatusList list) {
		// Only sends the request; the outcome reaches the listeners as STATUS_LIST_REMOVED or
		// STATUS_LIST_REMOVE_FAILED.
		sendEvent(new SelectiveStatusEvent(this, SelectiveStatusEvent.REMOVE_STATUS_LIST, list));
	}

	public void update(SelectiveStatusList[] lists) {
		for (int i = 0; i < lists.length; i++) {
			update(lists[i]);
		}
	}

	/**
	 * Sends the list to the server: as a new list unless the server already has one of its id.
	 */
	public void update(SelectiveStatusList list) {
		sendEvent(new SelectiveStatusEvent(this, SelectiveStatusEvent.UPDATE_STATUS_LIST, list));
	}

	/**
	 * Writers are serialised here, while processSTEvent reads m_listeners without a lock.
	 */
	public synchronized void addSelectiveStatusListener(SelectiveStatusListener listener) {
		// Copied on write, so that processSTEvent enumerates a vector nobody changes.
		Vector listeners = (Vector) m_listeners.clone();
		listeners.addElement(listener);
		m_listeners = listeners;
	}

	/**
	 * Removing a listener that was never added leaves the vector as it was.
	 */
	public synchronized void removeSelectiveStatusListener(SelectiveStatusListener listener) {
		Vector listeners = (Vector) m_listeners.clone();
		listeners.removeElement(listener);
		m_listeners = listeners;
	}

	/**
	 * Passes the reports of SelectiveStatusImpl to the listeners; requests go on to
	 * SelectiveStatusImpl.
	 */
	protected void processSTEvent(STEvent event) {
		// The update and remove requests are passed on unconsumed, so they reach
		// SelectiveStatusImpl. Only its reports are handled below.
		if (!(event instanceof SelectiveStatusEvent)
			|| event.getId() == SelectiveStatusEvent.UPDATE_STATUS_LIST
			|| event.getId() == SelectiveStatusEvent.REMOVE_STATUS_LIST) {
			super.processSTEvent(event);
			return;
		}
		SelectiveStatusEvent statusEvent = (SelectiveStatusEvent) event;
		// Consumed before any listener is called, even when no listener is registered.
		statusEvent.setConsumed(true);
		// Walks the vector that was current when dispatch began. A listener added or removed
		// during the calls takes effect from the next event.
		for (Enumeration e = m_listeners.elements(); e.hasMoreElements();) {
			SelectiveStatusListener listener = (SelectiveStatusListener) e.nextElement();
			// An id other than the six reports is consumed without calling any listener.
			switch (statusEvent.getId()) {
				case SelectiveStatusEvent.SERVICE_AVAILABLE:
					listener.serviceAvailable(statusEvent);
					break;
				case SelectiveStatusEvent.SERVICE_UNAVAILABLE:
					listener.serviceUnavailable(statusEvent);
					break;
				case SelectiveStatusEvent.STATUS_LIST_UPDATED:
					listener.statusListUpdated(statusEvent);
					break;
				case SelectiveStatusEvent.STATUS_LIST_UPDATE_FAILED:
					listener.statusListUpdatedFailed(statusEvent);
					break;
				case SelectiveStatusEvent.STATUS_LIST_REMOVED:
					listener.statusListRemoved(statusEvent);
					break;
				case SelectiveStatusEvent.STATUS_LIST_REMOVE_FAILED:
					listener.statusListRemovedFailed(statusEvent);
					break;
			}
		}
	}
}
