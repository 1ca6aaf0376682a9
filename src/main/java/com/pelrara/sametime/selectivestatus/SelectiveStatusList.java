/*
 * Holds a set of users and groups, each stored under the string from its id, plus a list id, a
 * trigger status, a display status and persistent and override-privacy flags. dump writes a marked
 * header (list id, flag bits, trigger, display), then an entry count and, per entry, a type tag,
 * the id and a name; load reads that layout back and rebuilds the map, and copy round-trips
 * through those two. Methods that touch the map lock the instance, and getAll, getUsers and
 * getGroups hand out newly built objects rather than stored ones. equals and hashCode depend on
 * the list id alone.
 */
package com.pelrara.sametime.selectivestatus;

import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SelectiveStatusList
{

    /**
     * Leaves list id and statuses at their defaults; copy uses it as the empty target that load
     * then fills.
     */
    SelectiveStatusList()
    {
	m_hasNames = true;
	m_isPersistent = false;
	m_listEntries = new HashMap();
	m_logger = Logger.getLogger("com.pelrara.sametime.selectivestatus");
    }

    /**
     * An IOException from load is printed and swallowed, so the list keeps whatever fields load
     * had set before the failure.
     */
    public SelectiveStatusList(NdrInputStream stream)
    {
	m_hasNames = true;
	m_isPersistent = false;
	m_listEntries = new HashMap();
	m_logger = Logger.getLogger("com.pelrara.sametime.selectivestatus");
	try
	{
	    load(stream);
	}
	catch(IOException e)
	{
	    e.printStackTrace();
	}
    }

    /**
     * Null arrays and null elements are skipped; elements sharing an id string collapse to one
     * entry, the later one winning.
     */
    SelectiveStatusList(boolean isPersistent, boolean overridePrivacy, short triggerStatus, short displayStatus, STGroup groups[], String listId)
    {
	m_hasNames = true;
	m_isPersistent = false;
	m_listEntries = new HashMap();
	m_logger = Logger.getLogger("com.pelrara.sametime.selectivestatus");
	m_listId = listId;
	m_isPersistent = isPersistent;
	m_overridePrivacy = overridePrivacy;
	m_triggerStatus = triggerStatus;
	m_userDisplayStatus = displayStatus;
	if(groups != null)
	{
	    int length = groups.length;
	    for(int j = 0; j < length; j++)
		if(groups[j] != null)
		    m_listEntries.put(groups[j].getId().getId(), groups[j]);

	}
    }

    public SelectiveStatusList(boolean isPersistent, boolean overridePrivacy, short triggerStatus, short displayStatus, STUser users[], String listId)
    {
	m_hasNames = true;
	m_isPersistent = false;
	m_listEntries = new HashMap();
	m_logger = Logger.getLogger("com.pelrara.sametime.selectivestatus");
	m_listId = listId;
	m_isPersistent = isPersistent;
	m_overridePrivacy = overridePrivacy;
	m_triggerStatus = triggerStatus;
	m_userDisplayStatus = displayStatus;
	if(users != null)
	{
	    int length = users.length;
	    for(int j = 0; j < length; j++)
		if(users[j] != null)
		    m_listEntries.put(users[j].getId().getId(), users[j]);

	}
    }

    /**
     * Users go in before groups, so a group whose id string equals a user's replaces that user.
     */
    SelectiveStatusList(boolean isPersistent, boolean overridePrivacy, short triggerStatus, short displayStatus, STUser users[], STGroup groups[], String listId)
    {
	m_hasNames = true;
	m_isPersistent = false;
	m_listEntries = new HashMap();
	m_logger = Logger.getLogger("com.pelrara.sametime.selectivestatus");
	m_listId = listId;
	m_isPersistent = isPersistent;
	m_overridePrivacy = overridePrivacy;
	m_triggerStatus = triggerStatus;
	m_userDisplayStatus = displayStatus;
	if(users != null)
	{
	    int userCount = users.length;
	    for(int k = 0; k < userCount; k++)
		if(users[k] != null)
		    m_listEntries.put(users[k].getId().getId(), users[k]);

	}
	if(groups != null)
	{
	    int groupCount = groups.length;
	    for(int l = 0; l < groupCount; l++)
		if(groups[l] != null)
		    m_listEntries.put(groups[l].getId().getId(), groups[l]);

	}
    }

    /**
     * Serializes this list with dump and reads the bytes back with load into a fresh list,
     * returning null if either step throws. Entries in the copy carry the id and name from the
     * stream with an empty description and no nickname, since dump writes neither.
     */
    public SelectiveStatusList copy()
    {
	SelectiveStatusList list = new SelectiveStatusList();
	try
	{
	    NdrOutputStream stream = new NdrOutputStream();
	    dump(stream);
	    list.load(new NdrInputStream(stream.toByteArray()));
	}
	catch(IOException e)
	{
	    msg("SelectiveStatusList copy() failed.");
	    list = null;
	}
	return list;
    }

    /**
     * HAS_NAMES is always set; for example, a persistent list with privacy overridden gets 2 | 1 |
     * 4 = 7.
     */
    public void dump(NdrOutputStream stream)
	throws IOException
    {
	short flags;

	flags = HAS_NAMES;
	if(isPersistent())
	    flags |= IS_PERSISTENT;
	if(isPrivacyOverridden())
	    flags |= OVERRIDE_PRIVACY;
	// The header sits between startMark and dumpMarks, matching loadMark and skipMarks in load.
	stream.startMark();
	stream.writeUTF(m_listId);
	stream.writeShort(flags);
	stream.writeShort(m_triggerStatus);
	stream.writeShort(m_userDisplayStatus);
	stream.dumpMarks();
	stream.writeInt(m_listEntries.size());
	synchronized(this)
	{
	    for (Object o : m_listEntries.values())
	      {
		STObject object = (STObject) o;
		// Anything that is not an STUser is tagged as a group.
		if (object instanceof STUser) {
		  stream.writeShort(USER_TYPE);
		} else {
		  stream.writeShort(GROUP_TYPE);
		}
		object.getId().dump(stream);
		String name = object.getName();
		// A null name is written as an empty string, so load always finds a string to read.
		if (name == null) {
		  name = "";
		}
		stream.writeUTF(name);
	      }
	}
	return;
    }

    /**
     * Reads fields in the order dump wrote them; only the IS_PERSISTENT and OVERRIDE_PRIVACY bits
     * are decoded, and the old map is replaced rather than merged.
     */
    synchronized void load(NdrInputStream stream)
	throws IOException
    {
	stream.loadMark();
	m_listId = stream.readUTF();
	short flags = stream.readShort();
	m_triggerStatus = stream.readShort();
	m_userDisplayStatus = stream.readShort();
	stream.skipMarks();
	int count = stream.readInt();
	m_isPersistent = (flags & IS_PERSISTENT) == IS_PERSISTENT;
	m_overridePrivacy = (flags & OVERRIDE_PRIVACY) == OVERRIDE_PRIVACY;
	m_listEntries = new HashMap();
	for(int j = 0; j < count; j++)
	{
	    short entryType = stream.readShort();
	    STId id = new STId(stream);
	    String name = "";
	    // When the stream is exhausted the name stays empty.
	    if(stream.available() > 0)
		name = stream.readUTF();
	    switch(entryType)
	    {
	    // Entries with an unknown type tag are dropped after their id and name have been consumed,
	    // so the following entries stay aligned.
	    default:
		break;

	    case USER_TYPE:
		m_listEntries.put(id.getId(), new STUser(id, name, ""));
		break;

	    case GROUP_TYPE:
		m_listEntries.put(id.getId(), new STGroup(id, name, ""));
		break;
	    }
	}

    }

    /**
     * Adding replaces any entry with the same id string, whether it was a user or a group.
     */
    public synchronized void addUser(STUser user)
    {
	m_listEntries.put(user.getId().getId(), user);
    }

    public synchronized void addGroup(STGroup group)
    {
	m_listEntries.put(group.getId().getId(), group);
    }

    public synchronized void addUsers(STUser users[])
    {
	if(users == null)
	    return;
	int length = users.length;
	for(int j = 0; j < length; j++)
	    if(users[j] != null)
		m_listEntries.put(users[j].getId().getId(), users[j]);

    }

    public synchronized void addGroups(STGroup groups[])
    {
	if(groups == null)
	    return;
	int length = groups.length;
	for(int j = 0; j < length; j++)
	    if(groups[j] != null)
		m_listEntries.put(groups[j].getId().getId(), groups[j]);

    }

    /**
     * Removal is by id string only, so an entry of either kind with that id is removed.
     */
    public synchronized void removeUser(STUser user)
    {
	if(user == null)
	    return;
	m_listEntries.remove(user.getId().getId());
    }

    public synchronized void removeGroup(STGroup group)
    {
	if(group == null)
	    return;
	m_listEntries.remove(group.getId().getId());
    }

    public synchronized void removeUsers(STUser users[])
    {
	if(users == null)
	    return;
	int length = users.length;
	for(int j = 0; j < length; j++)
	    if(users[j] != null)
		m_listEntries.remove(users[j].getId().getId());

    }

    public synchronized void removeGroups(STGroup groups[])
    {
	if(groups == null)
	    return;
	int length = groups.length;
	for(int j = 0; j < length; j++)
	    if(groups[j] != null)
		m_listEntries.remove(groups[j].getId().getId());

    }

    public synchronized void removeAll()
    {
	m_listEntries.clear();
    }

    public String getListId()
    {
	return m_listId;
    }

    public short getTriggerStatus()
    {
	return m_triggerStatus;
    }

    public short getDisplayStatus()
    {
	return m_userDisplayStatus;
    }

    public synchronized int getCount()
    {
	return m_listEntries.size();
    }

    /**
     * Only STUser and STGroup objects are ever inserted, so every slot of the array sized from the
     * map gets filled.
     */
    public synchronized STObject[] getAll()
    {
	STObject objects[] = new STObject[m_listEntries.size()];
	int i = 0;
	for (Object o : m_listEntries.values())
	  {
	    STObject object = (STObject) o;
	    if (object instanceof STUser)
	      {
		STUser user = (STUser) object;
		objects[i++] = new STUser(user.getId(), user.getName(), user.getDesc(), user.getNickName());
	      } else if (object instanceof STGroup)
	      {
		STGroup group = (STGroup) object;
		objects[i++] = new STGroup(group.getId(), group.getName(), group.getDesc());
	      }
	  }
	return objects;
    }

    /**
     * Copies keep the nickname, unlike copies made through copy.
     */
    public synchronized STUser[] getUsers()
    {
	Vector vector = new Vector();
	for (Object o : m_listEntries.values())
	  {
	    STObject object = (STObject) o;
	    if (object instanceof STUser)
	      {
		STUser user = (STUser) object;
		vector.add(new STUser(user.getId(), user.getName(), user.getDesc(), user.getNickName()));
	      }
	  }
	STUser users[] = new STUser[vector.size()];
	vector.copyInto(users);
	return users;
    }

    public synchronized STGroup[] getGroups()
    {
	Vector vector = new Vector();
	for (Object o : m_listEntries.values())
	  {
	    STObject object = (STObject) o;
	    if (object instanceof STGroup)
	      {
		STGroup group = (STGroup) object;
		vector.add(new STGroup(group.getId(), group.getName(), group.getDesc()));
	      }
	  }
	STGroup groups[] = new STGroup[vector.size()];
	vector.copyInto(groups);
	return groups;
    }

    public boolean isPersistent()
    {
	return m_isPersistent;
    }

    public boolean isPrivacyOverridden()
    {
	return m_overridePrivacy;
    }

    /**
     * Produces list id, the literal true, persistent, override-privacy and entry count, each
     * followed by a comma, e.g. "L1,true,false,true,3,".
     */
    public synchronized String toString()
    {
	StringBuffer buffer = new StringBuffer();
	buffer.append(m_listId + ",");
	buffer.append(true + ",");
	buffer.append(m_isPersistent + ",");
	buffer.append(m_overridePrivacy + ",");
	if(m_listEntries == null)
	    buffer.append(0 + ",");
	else
	    buffer.append(m_listEntries.size() + ",");
	return buffer.toString();
    }

    private void msg(String text)
    {
	if(m_verbose)
	    System.out.println("SelectiveStatusList: " + text);
	if(m_logger.isLoggable(Level.FINER))
	    m_logger.logp(Level.FINER, getClass().getName(), "msg", text);
    }

    /**
     * Two lists are equal when their list ids match, whatever their entries or statuses; hashCode
     * uses the same id, with 0 for a null id.
     */
    public boolean equals(Object obj)
    {
	if(!(obj instanceof SelectiveStatusList))
	    return false;
	SelectiveStatusList other = (SelectiveStatusList)obj;
	return other.m_listId.equals(m_listId);
    }

    public int hashCode()
    {
	return m_listId == null ? 0 : m_listId.hashCode();
    }

    /**
     * Defaults to an exact lookup on the id string.
     */
    public synchronized boolean contains(STId id)
    {
	return contains(id, true);
    }

    // With exactMatch false the id is compared ignoring case.
    public synchronized boolean contains(STId id, boolean exactMatch)
    {
	boolean found = false;
	if(exactMatch)
	    found = m_listEntries.containsKey(id.getId());
	else
searchKeys:
	{
	    if(m_listEntries == null || m_listEntries.keySet() == null)
		break searchKeys;
	    // Scans keys in turn; the loop ends normally only when a key matches ignoring case, for
	    // example id "ABC" against key "abc", while break searchKeys skips setting found.
	    Iterator iterator = m_listEntries.keySet().iterator();
	    String key;
	    do
	    {
		if(iterator == null || !iterator.hasNext())
		    break searchKeys;
		key = (String)iterator.next();
	    } while(!id.getId().equalsIgnoreCase(key));
	    found = true;
	}
	return found;
    }

    /**
     * Wire tags for entry kind, written by dump and switched on in load.
     */
    private static final short USER_TYPE = 0;
    private static final short GROUP_TYPE = 1;
    /**
     * Flag bits are distinct powers of two so dump can OR them together and load can test each
     * one.
     */
    private static final short IS_PERSISTENT = 1;
    private static final short HAS_NAMES = 2;
    private static final short OVERRIDE_PRIVACY = 4;
    private String m_listId;
    private short m_triggerStatus;
    private short m_userDisplayStatus;
    /**
     * Maps the string from each entry's id to an STUser or STGroup.
     */
    private HashMap m_listEntries;
    private final boolean m_hasNames;
    private boolean m_verbose;
    private boolean m_isPersistent;
    private boolean m_overridePrivacy;
    private Logger m_logger;
}
