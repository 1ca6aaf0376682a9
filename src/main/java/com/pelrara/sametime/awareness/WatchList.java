/*
 * A watch list gets a unique id when it is built and sends its create request (id 1) through the
 * component. add, remove, reset and close send StatusEvents with ids 5, 6, 3 and 2, each carrying
 * that id. The component hands reports back through the two dispatch methods, which walk a
 * snapshot of the listener vectors.
 */
package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.types.STObject;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A list of users and public groups whose status and attributes are reported to its listeners.
 * Made by AwarenessService.createWatchList.
 */
public class WatchList {

	private final AwarenessComp m_comp;

	private final Integer m_id = STCompPart.getUniqueId();

	private Vector<StatusListener> m_statusListeners = new Vector<StatusListener>();

	private Vector<AttributeListener> m_attrListeners = new Vector<AttributeListener>();

	WatchList(AwarenessComp comp) {
		m_comp = comp;
		m_comp.sendEvent(new StatusEvent(m_comp, 1, m_id));
	}

	Integer getId() {
		return m_id;
	}

	public void addItem(STObject object) {
		// A single item is wrapped in a one-element array, so it goes out as the same id 5 request
		// as addItems.
		addItems(new STObject[] { object });
	}

	/**
	 * Watches the users (STUser) and public groups (STGroup).
	 */
	public void addItems(STObject[] objects) {
		m_comp.sendEvent(new StatusEvent(m_comp, 5, m_id, objects));
	}

	public void removeItem(STObject object) {
		m_comp.sendEvent(new StatusEvent(m_comp, 6, m_id, new STObject[] { object }));
	}

	/**
	 * Stops watching every item of the list.
	 */
	public void reset() {
		m_comp.sendEvent(new StatusEvent(m_comp, 3, m_id));
	}

	/**
	 * Stops watching every item; the list reports nothing more.
	 */
	public void close() {
		// The list leaves the component's table before the destroy request is sent, so any report
		// that arrives afterwards finds no list and is dropped.
		m_comp.closeWatchList(this);
		m_comp.sendEvent(new StatusEvent(m_comp, 2, m_id));
	}

	public synchronized void addStatusListener(StatusListener listener) {
		// Copy on write, as in AwarenessComp: a dispatch that is already running keeps enumerating
		// the old vector.
		Vector<StatusListener> v = new Vector<StatusListener>(m_statusListeners);
		v.addElement(listener);
		m_statusListeners = v;
	}

	public synchronized void removeStatusListener(StatusListener listener) {
		Vector<StatusListener> v = new Vector<StatusListener>(m_statusListeners);
		v.removeElement(listener);
		m_statusListeners = v;
	}

	public synchronized void addAttrListener(AttributeListener listener) {
		Vector<AttributeListener> v = new Vector<AttributeListener>(m_attrListeners);
		v.addElement(listener);
		m_attrListeners = v;
	}

	void dispatchStatusEvent(StatusEvent event) {
		Enumeration<StatusListener> e = m_statusListeners.elements();
		while (e.hasMoreElements()) {
			// GROUP_CLEARED goes to groupCleared; any other id, such as USER_STATUS_CHANGED, goes
			// to userStatusChanged.
			if (event.getId() == StatusEvent.GROUP_CLEARED) {
				e.nextElement().groupCleared(event);
			} else {
				e.nextElement().userStatusChanged(event);
			}
		}
	}

	void dispatchAttributeEvent(AttributeEvent event) {
		Enumeration<AttributeListener> e = m_attrListeners.elements();
		while (e.hasMoreElements()) {
			// ATTR_REMOVED goes to attrRemoved; any other id, such as ATTR_CHANGED, goes to
			// attrChanged.
			if (event.getId() == AttributeEvent.ATTR_REMOVED) {
				e.nextElement().attrRemoved(event);
			} else {
				e.nextElement().attrChanged(event);
			}
		}
	}
}
