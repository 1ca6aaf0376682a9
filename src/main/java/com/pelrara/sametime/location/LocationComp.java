package com.pelrara.sametime.location;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The location component: reports where the watched users are. Watches go to LocationImpl,
 * which holds the channel to the server; the locations come back here and go to the listeners.
 * @see com.pelrara.sametime.location.LocationService
 */
public class LocationComp extends STComp implements LocationService {

	private Vector m_listeners = new Vector();

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.location");

	public LocationComp(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.location.LocationComp", session);
		// The implementation is created first, so that it handles the watches sent as soon as
		// this component is registered.
		new LocationImpl(session);
		session.registerComponent(getName(), this);
	}

	/**
	 * Synchronized so that two concurrent adds or removes cannot lose one another's change to the
	 * copy.
	 */
	public synchronized void addLocationServiceListener(LocationServiceListener listener) {
		// Copied on write, so that processSTEvent enumerates a vector nobody changes.
		Vector listeners = (Vector) m_listeners.clone();
		listeners.addElement(listener);
		m_listeners = listeners;
	}

	public synchronized void removeLocationServiceListener(LocationServiceListener listener) {
		Vector listeners = (Vector) m_listeners.clone();
		listeners.removeElement(listener);
		m_listeners = listeners;
	}

	public void addWatchedUser(STUser user) {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.finest("Watching the location of " + user.getId());
		}
		// Not handled here: processSTEvent passes WATCH on, and LocationImpl keeps the user and
		// sends the watch.
		sendEvent(new LocationEvent(this, LocationEvent.WATCH, user, null));
	}

	/**
	 * Passes the locations and the service changes that LocationImpl sends to the listeners.
	 */
	protected void processSTEvent(STEvent event) {
		// WATCH is this component's own request and goes on to LocationImpl; every other
		// LocationEvent is a report from it.
		if (!(event instanceof LocationEvent) || event.getId() == LocationEvent.WATCH) {
			super.processSTEvent(event);
			return;
		}
		LocationEvent locationEvent = (LocationEvent) event;
		locationEvent.setConsumed(true);
		// The enumeration walks the vector read here; a listener added or removed during the loop
		// takes effect from the next event.
		for (Enumeration e = m_listeners.elements(); e.hasMoreElements();) {
			LocationServiceListener listener = (LocationServiceListener) e.nextElement();
			switch (locationEvent.getId()) {
				case LocationEvent.LOCATION_CHANGED:
					listener.locationChanged(locationEvent);
					break;
				case LocationEvent.LOCATION_REMOVED:
					listener.locationRemoved(locationEvent);
					break;
				case LocationEvent.SERVICE_AVAILABLE:
					listener.serviceAvailable(locationEvent);
					break;
				case LocationEvent.SERVICE_UNAVAILABLE:
					listener.serviceUnavailable(locationEvent);
					break;
			}
		}
	}
}
