/*
 * Caches SelectiveStatusList objects in a Hashtable keyed by list id, so update adds a list or
 * replaces one with the same id. Removal by list or by id throws IOException when the cache is
 * empty or the id is absent. The query methods scan every cached list under the instance lock and
 * return copies made with SelectiveStatusList.copy, logging and skipping any list whose copy
 * fails. size and contains read the Hashtable directly without taking the instance lock.
 */
package com.pelrara.sametime.selectivestatus;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SelectiveStatusListCache
{

    public SelectiveStatusListCache()
    {
	m_listCache = new Hashtable();
	m_logger = Logger.getLogger("com.pelrara.sametime.selectivestatus");
    }

    /**
     * A null list is ignored; the list is stored by reference, so later changes to the caller's
     * object show in the cache.
     */
    protected synchronized void update(SelectiveStatusList list)
    {
	if(list != null)
	    m_listCache.put(list.getListId(), list);
    }

    /**
     * Both checks throw the same bare IOException, so a caller cannot tell an empty cache from a
     * missing id.
     */
    protected synchronized void remove(SelectiveStatusList list)
	throws IOException
    {
	if(m_listCache.size() == 0)
	    throw new IOException();
	if(!m_listCache.containsKey(list.getListId()))
	    throw new IOException();
	m_listCache.remove(list.getListId());
    }

    protected synchronized void remove(String listId)
	throws IOException
    {
	if(m_listCache.size() == 0)
	    throw new IOException();
	if(!m_listCache.containsKey(listId))
	    throw new IOException();
	m_listCache.remove(listId);
    }

    /**
     * Matching lists are returned as separate copies, so changes to them do not reach the cached
     * lists; no match yields a zero-length array.
     */
    protected synchronized SelectiveStatusList[] getByTriggerStatus(short triggerStatus)
    {
	Vector vector = new Vector();
	Enumeration enumeration = m_listCache.elements();
	do
	{
	    if(!enumeration.hasMoreElements())
		break;
	    SelectiveStatusList list = (SelectiveStatusList)enumeration.nextElement();
	    if(list.getTriggerStatus() == triggerStatus)
		if(list.copy() != null)
		    vector.add(list.copy());
		else
		{
		    msg("getByTriggerStatus() copy() failed. ");
		}
	} while(true);
	return (SelectiveStatusList[])vector.toArray(new SelectiveStatusList[vector.size()]);
    }

    protected synchronized SelectiveStatusList[] getByDisplayStatus(short displayStatus)
    {
	Vector vector = new Vector();
	Enumeration enumeration = m_listCache.elements();
	do
	{
	    if(!enumeration.hasMoreElements())
		break;
	    SelectiveStatusList list = (SelectiveStatusList)enumeration.nextElement();
	    if(list.getDisplayStatus() == displayStatus)
		if(list.copy() != null)
		    vector.add(list.copy());
		else
		{
		    msg("getByDisplayStatus() copy() failed. ");
		}
	} while(true);
	return (SelectiveStatusList[])vector.toArray(new SelectiveStatusList[vector.size()]);
    }

    /**
     * A list must match both statuses to be returned.
     */
    protected synchronized SelectiveStatusList[] getByDisplayAndTriggerStatus(short displayStatus, short triggerStatus)
    {
	Vector vector = new Vector();
	Enumeration enumeration = m_listCache.elements();
	do
	{
	    if(!enumeration.hasMoreElements())
		break;
	    SelectiveStatusList list = (SelectiveStatusList)enumeration.nextElement();
	    if((list.getTriggerStatus() == triggerStatus) && (list.getDisplayStatus() == displayStatus))
		if(list.copy() != null)
		    vector.add(list.copy());
		else
		{
		    msg("getByDisplayAndTriggerStatus() copy() failed. ");
		}
	} while(true);
	return (SelectiveStatusList[])vector.toArray(new SelectiveStatusList[vector.size()]);
    }

    /**
     * Returns a copy of every cached list whose copy succeeds.
     */
    protected synchronized SelectiveStatusList[] getAllLists()
    {
	Vector vector = new Vector();
	for(Enumeration enumeration = m_listCache.elements(); enumeration.hasMoreElements();)
	{
	    SelectiveStatusList list = (SelectiveStatusList)enumeration.nextElement();
	    if(list.copy() != null)
		vector.add(list.copy());
	    else
		msg("getAllLists() copy() failed. ");
	}

	return (SelectiveStatusList[])vector.toArray(new SelectiveStatusList[vector.size()]);
    }

    protected int size()
    {
	return m_listCache.size();
    }

    protected boolean contains(SelectiveStatusList list)
    {
	return m_listCache.containsKey(list.getListId());
    }

    /**
     * Prints only when m_verbose is set; otherwise the text goes to the logger at FINER.
     */
    private void msg(String text)
    {
	if(m_verbose)
	    System.out.println("SelectiveStatusListCache: " + text);
	if(m_logger.isLoggable(Level.FINER))
	    m_logger.logp(Level.FINER, getClass().getName(), "msg", "SelectiveStatusListCache: " + text);
    }

    private Hashtable m_listCache;
    private boolean m_verbose;
    private Logger m_logger;
}
