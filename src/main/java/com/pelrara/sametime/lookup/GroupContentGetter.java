package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.types.STGroup;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Queries the members of public groups, and tells its listeners of each outcome. Created by
 * {@link LookupService#createGroupContentGetter()}.
 */
public class GroupContentGetter {

	/**
	 * The outcome comes back through groupContentQueried or queryGroupContentFailed, called from
	 * this package.
	 */
	private final LookupComp m_lookup;

	/**
	 * The add and remove methods replace this vector with a copy and never change it in place. The
	 * dispatch methods read it without a lock.
	 */
	private Vector m_listeners = new Vector();

	GroupContentGetter(LookupComp lookup) {
		m_lookup = lookup;
	}

	/**
	 * Queries the members of the group; the outcome goes to the listeners.
	 */
	public void queryGroupContent(STGroup group) {
		m_lookup.getGroupContent(group, this);
	}

	public synchronized void addGroupContentListener(GroupContentListener listener) {
		// Copied on write, so that a dispatch enumerates a vector nobody changes.
		Vector listeners = (Vector) m_listeners.clone();
		listeners.addElement(listener);
		m_listeners = listeners;
	}

	public synchronized void removeGroupContentListener(GroupContentListener listener) {
		Vector listeners = (Vector) m_listeners.clone();
		listeners.removeElement(listener);
		m_listeners = listeners;
	}

	/**
	 * Every listener hears the outcome of every query made through this getter.
	 */
	void groupContentQueried(GroupContentEvent event) {
		for (Enumeration e = m_listeners.elements(); e.hasMoreElements();) {
			((GroupContentListener) e.nextElement()).groupContentQueried(event);
		}
	}

	void queryGroupContentFailed(GroupContentEvent event) {
		for (Enumeration e = m_listeners.elements(); e.hasMoreElements();) {
			((GroupContentListener) e.nextElement()).queryGroupContentFailed(event);
		}
	}
}
