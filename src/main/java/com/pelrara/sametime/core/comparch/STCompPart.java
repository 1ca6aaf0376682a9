package com.pelrara.sametime.core.comparch;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the two halves of a component share: the component name, the session, the events they
 * send each other and the session's life-cycle calls.
 */
public abstract class STCompPart {

	private static final AtomicInteger s_lastId = new AtomicInteger();

	private final String m_name;

	private final STSession m_session;

	protected STCompPart(String name, STSession session) {
		m_name = name;
		m_session = session;
	}

	/**
	 * @return an id that no earlier call returned, never 0.
	 */
	public static Integer getUniqueId() {
		// Shared by every session. Atomic, so concurrent callers each get a different value; the
		// first is 1.
		return s_lastId.incrementAndGet();
	}

	/**
	 * @return the component name, shared by the API half and the implementation half.
	 */
	public String getName() {
		return m_name;
	}

	public STSession getSession() {
		return m_session;
	}

	/**
	 * Queues the event in the session, which delivers it on its event thread to the API half and
	 * then to the implementation half of this component, until one of them consumes it.
	 */
	public void sendEvent(STEvent event) {
		// Returns at once. Delivery happens later on the dispatcher thread, and only while the
		// session is started.
		m_session.queueEvent(m_name, event);
	}

	/**
	 * Called on the session's event thread with each event sent within this component.
	 */
	protected void processSTEvent(STEvent event) {
	}

	/**
	 * Called when a component is registered in the session after this part.
	 */
	protected void componentLoaded(STCompApi api) {
	}

	/**
	 * Called by STSession.start in registration order, before event delivery begins.
	 */
	protected void start() {
	}

	/**
	 * Called by STSession.stop in reverse registration order, once the dispatcher has stopped
	 * delivering.
	 */
	protected void stop() {
	}
}
