package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.types.STObject;

import java.util.EventObject;

/**
 * The outcome of a resolve; its source is the Resolver.
 */
public class ResolveEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final STObject m_resolved;

	private final STObject[] m_resolvedList;

	private final String[] m_failedNames;

	/**
	 * Which values are set depends on the listener call: resolved, resolveConflict or
	 * resolveFailed. The others may be null.
	 */
	ResolveEvent(Resolver source, STObject resolved, STObject[] resolvedList, String[] failedNames) {
		super(source);
		m_resolved = resolved;
		m_resolvedList = resolvedList;
		m_failedNames = failedNames;
	}

	/**
	 * @return the user or group a name resolved to, or null
	 */
	public STObject getResolved() {
		return m_resolved;
	}

	/**
	 * @return the users and groups of a conflict, or null
	 */
	public STObject[] getResolvedList() {
		return m_resolvedList;
	}

	/**
	 * @return the names that failed, or null
	 */
	public String[] getFailedNames() {
		return m_failedNames;
	}
}
