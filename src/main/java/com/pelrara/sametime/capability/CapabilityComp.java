/*
 * Session component for the capability service. Each request method wraps its arguments in a
 * CapabilityImplEvent with its own opcode and hands it to sendEvent. CapabilityEvents that arrive
 * through processSTEvent are fanned out to the registered listeners. The constructor registers the
 * component with the session under getName() and then creates a CapabilityImpl for the same
 * session.
 */
package com.pelrara.sametime.capability;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STUser;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CapabilityComp extends STComp implements CapabilityService
{

	CapabilityImpl m_impl;
	/**
	 * Vector methods lock the Vector itself, while notifyListeners copies the Vector under this
	 * component's lock.
	 */
	private Vector m_listeners;
	private Logger m_logger;

	public CapabilityComp(STSession session) throws DuplicateObjectException
	{
		super("com.pelrara.sametime.capability.CapabilityComp", session);
		m_listeners = new Vector();
		m_logger = Logger.getLogger("com.pelrara.sametime.capability");
		session.registerComponent(getName(), this);
		m_impl = new CapabilityImpl(session);
	}

	public void removeCapabilitiesServiceListener(CapabilitiesServiceListener listener)
	{
		if(m_listeners != null)
			m_listeners.removeElement(listener);
	}

	public synchronized void addCapabilitiesServiceListener(CapabilitiesServiceListener listener)
	{
		if(m_listeners != null)
			m_listeners.addElement(listener);
	}

	/**
	 * Returns nothing; the id and value only travel inside the event passed to sendEvent.
	 */
	public void setMyCapability(int capabilityId, byte value[])
	{
		if(m_logger.isLoggable(Level.FINER))
			msg("setMyCapability: " + capabilityId);
		CapabilityImplEvent event = new CapabilityImplEvent(this, CapabilityImplEvent.SET_MY_CAPABILITY, capabilityId, value);
		sendEvent(event);
	}

	public void removeMyCapability(int capabilityId)
	{
		if(m_logger.isLoggable(Level.FINER))
			msg("removeMyCapability: " + capabilityId);
		CapabilityImplEvent event = new CapabilityImplEvent(this, CapabilityImplEvent.REMOVE_MY_CAPABILITY, capabilityId);
		sendEvent(event);
	}

	public void subscribeToMyCapability(int capabilityId)
	{
		if(m_logger.isLoggable(Level.FINER))
			msg("subscribeToMyCapability(int capabilityId): " + capabilityId);
		CapabilityImplEvent event = new CapabilityImplEvent(this, CapabilityImplEvent.SUBSCRIBE_TO_MY_CAPABILITY, capabilityId);
		sendEvent(event);
	}

	public void unSubscribeFromMyCapability(int capabilityId)
	{
		if(m_logger.isLoggable(Level.FINER))
			msg("unSubscribeToMyCapability(int capabilityId): " + capabilityId);
		CapabilityImplEvent event = new CapabilityImplEvent(this, CapabilityImplEvent.UNSUBSCRIBE_FROM_MY_CAPABILITY, capabilityId);
		sendEvent(event);
	}

	public void subscribeToUserCapability(STUser user, int capabilityId)
	{
		if(m_logger.isLoggable(Level.FINER))
			msg("subscribeToCapability(STUser user, int capabilityId): " + user + " " + capabilityId);
		// A null user sends nothing and raises no error.
		if(user != null)
		{
			CapabilityImplEvent event = new CapabilityImplEvent(this, CapabilityImplEvent.SUBSCRIBE_TO_USER_CAPABILITY, user, capabilityId);
			sendEvent(event);
		}
	}

	public void unSubscribeFromUserCapability(STUser user, int capabilityId)
	{
		if(m_logger.isLoggable(Level.FINER))
			msg("unSubscribeToCapability(STUser user, int capabilityId): " + user + " " + capabilityId);
		if(user != null)
		{
			CapabilityImplEvent event = new CapabilityImplEvent(this, CapabilityImplEvent.UNSUBSCRIBE_FROM_USER_CAPABILITY, user, capabilityId);
			sendEvent(event);
		}
	}

	public void subscribeToGroupCapability(STGroup group, int capabilityId)
	{
		if(m_logger.isLoggable(Level.FINER))
			msg("subscribeToGroup(STGroup group, int capabilityId): ");
		// As with users, a null group sends nothing.
		if(group != null)
		{
			CapabilityImplEvent event = new CapabilityImplEvent(this, CapabilityImplEvent.SUBSCRIBE_TO_GROUP, group, capabilityId);
			sendEvent(event);
		}
	}

	/**
	 * Unlike the subscribe methods, these unsubscribe methods do no null check and put the
	 * argument into the event as given.
	 */
	public void unSubscribeFromUser(STUser user)
	{
		CapabilityImplEvent event = new CapabilityImplEvent(this, CapabilityImplEvent.UNSUBSCRIBE_FROM_USER, user);
		sendEvent(event);
	}

	public void unSubscribeFromGroup(STGroup group)
	{
		CapabilityImplEvent event = new CapabilityImplEvent(this, CapabilityImplEvent.UNSUBSCRIBE_FROM_GROUP, group);
		sendEvent(event);
	}

	public void unSubscribeFromGroupCapability(STGroup group, int capabilityId)
	{
		CapabilityImplEvent event = new CapabilityImplEvent(this, CapabilityImplEvent.UNSUBSCRIBE_FROM_GROUP_CAPABILITY, group, capabilityId);
		sendEvent(event);
	}

	/**
	 * CapabilityEvents end here and go to listeners; every other event goes to STComp's handling.
	 */
	protected void processSTEvent(STEvent event)
	{
		if(event instanceof CapabilityEvent)
			notifyListeners((CapabilityEvent) event);
		else
			super.processSTEvent(event);
	}

	private void notifyListeners(CapabilityEvent capabilityEvent)
	{
	    // Listeners see this component as the source, whatever object created the event.
	    capabilityEvent.setSource(this);

		Vector listeners;
		synchronized(this)
		{
			// The copy is taken under the same lock as addCapabilitiesServiceListener, so a
			// listener that registers or unregisters inside a callback affects only later events.
			listeners = (Vector)m_listeners.clone();
		}
		int count = listeners.size();
		for(int i = 0; i < count; i++)
		{
			CapabilitiesServiceListener listener = (CapabilitiesServiceListener)listeners.get(i);
			switch (capabilityEvent.getId())
			{
			// Any other id reaches no listener.
			case CapabilityEvent.CAPABILITY_SERVICE_AVAILABLE:
			{
				listener.capabilityServiceAvailable(capabilityEvent);
				continue;
			}

			case CapabilityEvent.CAPABILITY_SERVICE_UNAVAILABLE:
			{
				listener.capabilityServiceUnavailable(capabilityEvent);
				continue;
			}

			case CapabilityEvent.CAPABILITY_CHANGED:
			{
				listener.capabilityChanged(capabilityEvent);
				continue;
			}

			case CapabilityEvent.CAPABILITY_PUBLISH_FAILED:
			{
				listener.myCapabilitySetFailed(capabilityEvent);
				continue;
			}

			case CapabilityEvent.CAPABILITY_REMOVE_FAILED:
			{
				listener.myCapabilityRemoveFailed(capabilityEvent);
				continue;
			}

			case CapabilityEvent.CAPABILITY_REMOVED:
			{
				listener.capabilityRemoved(capabilityEvent);
				continue;
			}
			}
		}

	}

	/**
	 * Re-checks FINER, so a call without a guard logs nothing when that level is off; callers
	 * still guard so the message string is not built at all.
	 */
	private void msg(String s)
	{
		if(m_logger.isLoggable(Level.FINER))
		{
			String message = "CapabilityComp: " + s;
			m_logger.logp(Level.FINER, getClass().getName(), "msg", message);
		}
	}
}
