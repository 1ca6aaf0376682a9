package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.util.Dumpable;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A watched user or group with the sessions that watch it. Wire form in an add or remove
 * request: the type (short), then the id.
 */
abstract class WioEntity implements Dumpable {

	/**
	 * Each session appears at most once; addWatch ignores duplicates.
	 */
	private final Vector<Integer> m_sessions = new Vector<Integer>();

	abstract STId getId();

	abstract short getType();

	void addWatch(Integer sessionId) {
		if (!m_sessions.contains(sessionId)) {
			m_sessions.addElement(sessionId);
		}
	}

	void removeWatch(Integer sessionId) {
		m_sessions.removeElement(sessionId);
	}

	boolean isWatched(Integer sessionId) {
		return m_sessions.contains(sessionId);
	}

	/**
	 * False once the last session is removed. The table then drops the entity.
	 */
	boolean isWatchedBySession() {
		return !m_sessions.isEmpty();
	}

	Enumeration<Integer> getWatchingSessions() {
		// Walks a copy, so watches may change during the walk.
		return new Vector<Integer>(m_sessions).elements();
	}

	public void dumpToStream(NdrOutputStream out) throws IOException {
		out.writeShort(getType());
		getId().dump(out);
	}
}
