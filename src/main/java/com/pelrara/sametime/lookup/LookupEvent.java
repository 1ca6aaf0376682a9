package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * The lookup service became available: LookupImpl opened its channels to the server.
 */
public class LookupEvent extends STEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * The only id this event is made with.
	 */
	static final int SERVICE_AVAILABLE = 1;

	LookupEvent(Object source, int id) {
		super(source, id);
	}

	/**
	 * Sets the new source of the event.
	 */
	void setSource(Object source) {
		// EventObject.source is protected, so only a subclass can reset it. This lets the same
		// event be passed on with another source.
		this.source = source;
	}
}
