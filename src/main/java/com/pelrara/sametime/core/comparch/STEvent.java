package com.pelrara.sametime.core.comparch;

import java.util.EventObject;

/**
 * An event passed between the halves of a component through their session. The id tells the
 * receiving half what the event asks for or reports.
 */
public class STEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int m_id;

	/**
	 * Starts false. Once it is true, STSession.deliver hands the event to no later part.
	 */
	private boolean m_consumed = false;

	public STEvent(Object source, int id) {
		super(source);
		m_id = id;
	}

	public int getId() {
		return m_id;
	}

	/**
	 * Marks the event as handled; the session then hands it to no further part of the component.
	 */
	public void setConsumed(boolean consumed) {
		// Clearing the flag before the current part returns lets the next part still receive the
		// event.
		m_consumed = consumed;
	}

	public boolean isConsumed() {
		return m_consumed;
	}
}
