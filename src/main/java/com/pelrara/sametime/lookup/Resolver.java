package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.types.STObject;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Resolves names with the criteria it was created with, and tells its listeners of each
 * outcome. Created by {@link LookupService#createResolver(boolean, boolean, boolean, boolean)}.
 */
public class Resolver {

	private final LookupComp m_lookup;

	private final boolean m_onlyUnique, m_exhaustive, m_resolveUsers, m_resolveGroups;

	private Vector m_listeners = new Vector();

	Resolver(LookupComp lookup, boolean onlyUnique, boolean exhaustive, boolean resolveUsers,
		boolean resolveGroups) {
		m_lookup = lookup;
		m_onlyUnique = onlyUnique;
		m_exhaustive = exhaustive;
		m_resolveUsers = resolveUsers;
		m_resolveGroups = resolveGroups;
	}

	/**
	 * Resolves the name; the outcome goes to the listeners.
	 */
	public void resolve(String name) {
		// Passes this resolver along with the one name; its resolved, resolveConflict and
		// resolveFailed methods pass each outcome to the listeners.
		m_lookup.resolveNames(new String[] { name }, m_onlyUnique, m_exhaustive, m_resolveUsers,
			m_resolveGroups, this);
	}

	public synchronized void addResolveListener(ResolveListener listener) {
		// Copied on write, so that a dispatch enumerates a vector nobody changes.
		Vector listeners = (Vector) m_listeners.clone();
		listeners.addElement(listener);
		m_listeners = listeners;
	}

	/**
	 * Copied on write like addResolveListener; removing a listener that was never added leaves the
	 * list as it was.
	 */
	public synchronized void removeResolveListener(ResolveListener listener) {
		Vector listeners = (Vector) m_listeners.clone();
		listeners.removeElement(listener);
		m_listeners = listeners;
	}

	void resolved(String name, STObject resolved) {
		ResolveEvent event = new ResolveEvent(this, resolved, null, null);
		// Enumerates the vector read here; a listener added or removed meanwhile replaces
		// m_listeners and is not seen by this dispatch.
		for (Enumeration e = m_listeners.elements(); e.hasMoreElements();) {
			((ResolveListener) e.nextElement()).resolved(event);
		}
	}

	void resolveConflict(String name, STObject[] matches) {
		// Carries the matches of a name that is not unique; the resolved object stays null.
		ResolveEvent event = new ResolveEvent(this, null, matches, null);
		for (Enumeration e = m_listeners.elements(); e.hasMoreElements();) {
			((ResolveListener) e.nextElement()).resolveConflict(event);
		}
	}

	void resolveFailed(String[] names, int reason) {
		// Only the names that failed are set on the event.
		ResolveEvent event = new ResolveEvent(this, null, null, names);
		for (Enumeration e = m_listeners.elements(); e.hasMoreElements();) {
			((ResolveListener) e.nextElement()).resolveFailed(event);
		}
	}
}
