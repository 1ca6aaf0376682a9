/*
 * Records, per STObject, the subscribed capability ids as a Hashtable from object to an ArrayList
 * of Integer ids. subscribe creates the list on first use and skips ids already present; both
 * unsubscribe methods drop an object's entry once nothing is left.
 */
package com.pelrara.sametime.capability;

import com.pelrara.sametime.core.types.STObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class CapabilityIdTable
{

	Hashtable m_idTable;

	public CapabilityIdTable()
	{
		m_idTable = new Hashtable();
	}

	boolean isSubscribed(STObject object, int capabilityId)
	{
		return m_idTable.containsKey(object) && getSubscribedIds(object).contains(new Integer(capabilityId));
	}

	void subscribe(STObject object, int capabilityId)
	{
		if(!isSubscribed(object))
		{
			m_idTable.put(object, new ArrayList());
		}
		ArrayList ids = getSubscribedIds(object);
		if(!ids.contains(new Integer(capabilityId)))
			ids.add(new Integer(capabilityId));
	}

	void unsubscribe(STObject object, int capabilityId)
	{
		if(isSubscribed(object))
		{
			ArrayList ids = getSubscribedIds(object);
			if(ids.contains(new Integer(capabilityId)))
				ids.remove(new Integer(capabilityId));
			if(ids.isEmpty())
				m_idTable.remove(object);
		}
	}

	/**
	 * Returns the removed list itself, or a new empty list when the object had no entry; never
	 * null.
	 */
	ArrayList unsubscribe(STObject object)
	{
		ArrayList ids;
		if(isSubscribed(object))
		{
			ids = getSubscribedIds(object);
			m_idTable.remove(object);
		} else
		{
			ids = new ArrayList();
		}
		return ids;
	}

	boolean isSubscribed(STObject object)
	{
		return m_idTable.containsKey(object);
	}

	boolean isSubscribed(int capabilityId)
	{
		boolean subscribed = false;
		Enumeration enumeration = m_idTable.elements();
		while(enumeration.hasMoreElements()) 
		{
			ArrayList ids = (ArrayList)enumeration.nextElement();
			if(ids.contains(new Integer(capabilityId)))
			{
				subscribed = true;
				break;
			}
		}
		return subscribed;
	}


	/**
	 * Null for an object with no entry; the list is the table's own, so changing it changes the
	 * subscriptions.
	 */
	ArrayList getSubscribedIds(STObject object)
	{
		return (ArrayList)m_idTable.get(object);
	}
}
