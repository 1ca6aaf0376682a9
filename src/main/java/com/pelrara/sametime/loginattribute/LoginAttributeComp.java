/*
 * Serves the public calls of the login attribute service. Publish and remove requests become
 * LoginAttributeEvents that are sent through the component framework to LoginAttributeImpl, which
 * the constructor creates on the same session. Answers and service changes come back as events
 * into processSTEvent. That method hands each one to every listener registered at that moment. The
 * listeners live in a vector that is replaced whole on each change, so adding or removing a
 * listener never disturbs a dispatch already running.
 */
package com.pelrara.sametime.loginattribute;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The login attribute component. Requests go to LoginAttributeImpl, which holds the channel to
 * the server; the answers come back here and go to the listeners.
 * @see com.pelrara.sametime.loginattribute.LoginAttributeService
 */
public class LoginAttributeComp extends STComp implements LoginAttributeService {

	/**
	 * Never changed in place: the two synchronized listener methods swap in a new vector, so
	 * processSTEvent reads the field without a lock.
	 */
	private Vector m_listeners = new Vector();

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.loginattribute");

	public LoginAttributeComp(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.loginattribute.LoginAttributeComp", session);
		// The implementation half is created on the same session before this component registers.
		// No reference to it is kept, so the two halves meet only through events.
		new LoginAttributeImpl(session);
		session.registerComponent(getName(), this);
	}

	public void publishLoginAttribute(int requestId, int key, byte[] value) {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.finest("Publishing attribute " + key + ", request " + requestId);
		}
		// A request carries status 0, since the status has meaning only in an answer.
		sendEvent(new LoginAttributeEvent(this, LoginAttributeEvent.PUBLISH, requestId, key, value, 0));
	}

	public void removeLoginAttribute(int requestId, int key) {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.finest("Removing attribute " + key + ", request " + requestId);
		}
		// A remove carries a null value because the key alone names the attribute.
		sendEvent(new LoginAttributeEvent(this, LoginAttributeEvent.REMOVE, requestId, key, null, 0));
	}

	public synchronized void addLoginAttrServiceListener(LoginAttributeServiceListener listener) {
		// Copied on write, so that processSTEvent enumerates a vector nobody changes.
		Vector listeners = (Vector) m_listeners.clone();
		listeners.addElement(listener);
		m_listeners = listeners;
	}

	public synchronized void removeLoginAttrServiceListener(LoginAttributeServiceListener listener) {
		Vector listeners = (Vector) m_listeners.clone();
		// removeElement drops only the first equal entry, so a listener added twice is still
		// called once after one removal.
		listeners.removeElement(listener);
		m_listeners = listeners;
	}

	/**
	 * Passes the answers and the service changes that LoginAttributeImpl sends to the listeners;
	 * requests go on to LoginAttributeImpl.
	 */
	protected void processSTEvent(STEvent event) {
		// Requests pass on to the superclass so that they reach LoginAttributeImpl. Only answers
		// and service changes are dispatched here.
		if (!(event instanceof LoginAttributeEvent) || event.getId() == LoginAttributeEvent.PUBLISH
			|| event.getId() == LoginAttributeEvent.REMOVE) {
			super.processSTEvent(event);
			return;
		}
		LoginAttributeEvent attrEvent = (LoginAttributeEvent) event;
		attrEvent.setConsumed(true);
		// The vector is read once, so a listener added during this loop is told only of later
		// events.
		for (Enumeration e = m_listeners.elements(); e.hasMoreElements();) {
			LoginAttributeServiceListener listener = (LoginAttributeServiceListener) e.nextElement();
			// Example: an answer with id 0x8001 goes to publishLoginAttributeResponse of each
			// listener. An id outside the four cases reaches no one.
			switch (attrEvent.getId()) {
				case LoginAttributeEvent.PUBLISH_RESPONSE:
					listener.publishLoginAttributeResponse(attrEvent);
					break;
				case LoginAttributeEvent.REMOVE_RESPONSE:
					listener.removeLoginAttributeResponse(attrEvent);
					break;
				case LoginAttributeEvent.SERVICE_AVAILABLE:
					listener.serviceAvailable(attrEvent);
					break;
				case LoginAttributeEvent.SERVICE_UNAVAILABLE:
					listener.serviceUnavailable(attrEvent);
					break;
			}
		}
	}
}
