package com.pelrara.sametime.buddylist.xml.internal;

import com.pelrara.sametime.buddylist.xml.XmlBuddyList;
import com.pelrara.sametime.buddylist.xml.XmlCommunity;
import com.pelrara.sametime.buddylist.xml.XmlGroup;
import com.pelrara.sametime.buddylist.xml.XmlNestableGroup;
import com.pelrara.sametime.buddylist.xml.XmlPerson;
import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;
import com.pelrara.sametime.buddylist.xml.XmlPublicGroup;
import com.pelrara.sametime.core.comparch.STSessionHelperMgr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the Java Object Model representation of a XML branded buddy list.
 */
public class XmlBuddyListImpl implements XmlBuddyList, Cloneable {
	
	//----------------------------------------------------
	// private data
	//----------------------------------------------------
	private ArrayList rootGroups;
	private String lastUpdated;
	private List communityConfigs;
	private String version;
	private String defaultUimCommunityId = null;
	private boolean failedParse = false;
	private String sessionName;
	
	// FVT logging/debugging.
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.buddylist");
	
	//----------------------------------------------------
	// constructors
	//----------------------------------------------------
	public XmlBuddyListImpl(String sessionName) {
		this.rootGroups = new ArrayList();
		this.communityConfigs = new ArrayList();
		this.sessionName = sessionName;
	}
	
	//----------------------------------------------------
	// public methods
	//----------------------------------------------------
	/**
	 * Add a "root" group in this buddylist.
	 * 
	 * @param group
	 * 		an XML group that is considered a "root" group to be added
	 */
	public void addRootGroup(XmlGroup group)
	{
		if (group != null)
		{
			// This runs before the duplicate check, so a group that is already present still has
			// missing community ids filled in across its whole subtree. Non-null groups must
			// extend XmlBaseGroup or the cast inside throws ClassCastException.
			validateDefaultCommunity(group);
			if (!rootGroups.contains(group))
			{
				this.rootGroups.add(group);
			}
		}
	}
	
	/**
	 * Remove a given root group from this buddylist.
	 * 
	 * @param group 
	 * 		an XML Group that is considered a "root" group to be removed
	 */
    public void removeRootGroup(XmlGroup group)
    {
        if (group != null && this.rootGroups.contains(group))
        {
            this.rootGroups.remove(group);
        }
    }
    
	/**
	 * Get all the "root" groups in the buddylist.
	 * 
	 * @return
	 * 	  an array of <code>XmlGroup</code> that are "root" groups
	 */
	public XmlGroup[] getRootGroups()
	{
		return (XmlGroup[]) this.rootGroups.toArray(new XmlGroup[this.rootGroups.size()]);
	}
	
	/**
	 * Get all the "root" groups in the buddylist based on communityID.
	 * This method also includes the root groups that have no community ID.
	 * 
	 * @return
	 * 	  an array of <code>XmlGroup</code> that are "root" groups
	 */
	public XmlGroup[] getRootGroupsByUimCommunity(String uimCommunityId)
	{
		XmlBaseGroup group = null;
		ArrayList groupArray = new ArrayList();
		for (Iterator i = this.rootGroups.iterator(); i.hasNext(); ) {
			group = (XmlBaseGroup)i.next();
			// Groups with no community id count as belonging to every community. A null
			// uimCommunityId matches only those unassigned groups.
			if (group.getUimCommunityId() == null ||
					(group.getUimCommunityId() != null && group.getUimCommunityId().equals(uimCommunityId)))
			{
				groupArray.add(group);
			}
		}
		return (XmlGroup[]) groupArray.toArray(new XmlGroup[groupArray.size()]);
	}
	
	/**
	 * Get the "root" groups in the buddylist with a specific name.
	 * 
	 * @param name
	 * 		the name of the group to get from root groups.
	 * 
	 * @return
	 * 		an <code>XmlGroup</code> instance if found, otherwise <code>null</code>.
	 */
	public XmlGroup getRootGroup(String name)
	{
		XmlGroup group = null;
		
		for (Iterator i = this.rootGroups.iterator(); i.hasNext(); )
		{
			XmlGroup temp = (XmlGroup) i.next();
			// The match ignores case, and the first match in insertion order wins. A root group
			// with a null name throws NullPointerException.
			if (temp.getName().equalsIgnoreCase(name))
			{
				group = temp;
				break;
			}
		}
		
		return group;
	}
	/**
	 * @see XmlBuddyList#containsPerson(XmlPerson)
	 */
	public boolean containsPerson(XmlPerson person)
	{
		XmlGroup[] rootGroups = getRootGroups();
		
		boolean rc = false;
		for (int i = 0; i < rootGroups.length; i++)
		{
			XmlGroup rootGroup = rootGroups[i];
			// Only private root groups are searched. Persons that sit directly in public root
			// groups are not found.
			if (XmlGroupUtil.isPrivateGroup(rootGroup))
			{
				rc = containsPerson((XmlPrivateGroup)rootGroup, person);
				if (rc)
				{
					break;
				}
			}
		}
		return rc;
	}
	
	/**
	 * Check if a given person is included in a group.
	 * This method does a deep recursive search.
	 * 
	 * @param group
	 * 		the group to search for the person.
	 * @param person
	 * 		the person instance to find.
	 * 
	 * @return
	 * 		<code>true</code> if found, otherwise <code>false</code>.
	 */
	private boolean containsPerson(XmlPrivateGroup group, XmlPerson person)
	{
		boolean rc = false;
		
		// search for the person in the given group
		if (group.containsPerson(person))
		{
			rc = true;
		}
		else
		{
			XmlGroup[] subGroups = group.getSubGroups();
			// search for the person among root's subgroups
			for (int i = 0; i < subGroups.length; i++)
			{
				XmlGroup subGroup = subGroups[i];
				if (XmlGroupUtil.isPrivateGroup(subGroup))
				{
					// The direct check on a child repeats work, because the recursive call below
					// also tests that child's own persons first.
					if (((XmlPrivateGroup)subGroup).containsPerson(person))
					{
						rc = true;
						break;
					}
				}
				
				// recursion to search the subgroup
				if (!rc)
				{
					if (XmlGroupUtil.isPrivateGroup(subGroup))
					{
						rc = containsPerson((XmlPrivateGroup)subGroup, person);
						if (rc)
						{
							break;	// got it
						}
					}
				}
			}
		}
		return rc;
	}
	
	/**
	 * @see XmlBuddyList#containsGroup(XmlGroup)
	 */
	public boolean containsGroup(XmlGroup group)
	{
		XmlGroup[] rootGroups = getRootGroups();
		boolean rc = false;
		
		for (int i = 0; i < rootGroups.length; i++)
		{
			XmlGroup rootGroup = rootGroups[i];
			if (rootGroup.equals(group))
			{
				rc = true;
				break;
			}
			// Not a root-level group. Check recursively starting from this root node.
			if (rootGroup instanceof XmlPrivateGroup)
			{
				// This is reached only when the root itself did not match. Subgroups of
				// non-private groups are never searched.
				rc = containsGroup((XmlPrivateGroup)rootGroup, group);
				if (rc)
				{
					break;
				}
			}
		}
		
		return rc;
	}
	
	/*
	 * Conducts a deep recursive search to see if the given group can be found.
	 */
	private boolean containsGroup(XmlPrivateGroup group, XmlGroup target) {
		boolean rc = false;

		XmlGroup[] subgroups = group.getSubGroups();
		for (int i = 0; i < subgroups.length; i++)
		{
			XmlGroup curr = subgroups[i];
			if (curr.equals(target))
			{
				rc = true;
				break;
			}
			else // Check recursively
			{
				if (curr instanceof XmlPrivateGroup)
				{
					rc = containsGroup((XmlPrivateGroup)curr, target);
					if (rc)
					{
						break;
					}
				}
			}
		}
		
		return rc;
	}
	
	public void removePerson(XmlPerson person)
	{
		// Start off with the root groups
		XmlGroup[] rootGroups = getRootGroups();
		
		for (int i = 0; i < rootGroups.length; i++)
		{
			XmlGroup group = rootGroups[i];
			if (group instanceof XmlPrivateGroup)
			{
				removePerson((XmlPrivateGroup)group, person);
			}
		}
	}
	
	private void removePerson(XmlPrivateGroup group, XmlPerson person)
	{
		// Recursively dig deep in the group hierarchy to find and remove the contact.
		XmlGroup[] subgroups = group.getSubGroups();
		
		// Subgroups are cleaned first and the group's own persons last. This removes the person
		// from every private group in the hierarchy, not just the first one found.
		for (int i = 0; i < subgroups.length; i++)
		{
			XmlGroup subgroup = subgroups[i];
			
			if (subgroup instanceof XmlPrivateGroup)
			{
				removePerson((XmlPrivateGroup)subgroup, person);
			}
		}
		
		if (group.containsPerson(person))
		{
			group.removePerson(person);
		}
	}
	
	public List getRootGroupsAsList()
	{
		// This returns the live internal list. Changes made through it bypass the null, duplicate
		// and community-id handling in addRootGroup.
		return rootGroups;
	}
	
	/**
	 * Get the last date that the buddylist was updated.
	 * 
	 * @return
	 * 	   a formatted String representing the date/time of
	 *     the last update to the buddylist. Otherwise, <code>null</code>
	 *     if the buddylist has not been updated.
	 */
	public String getLastUpdated() { return lastUpdated; }
	
	/**
	 * Set the date/time the buddylist was last updated.
	 * 
	 * @param lastUpdated
	 * 		the formatted date/time of the last update.
	 */
	public void setLastUpdated(String lastUpdated) { this.lastUpdated = lastUpdated; }
	
	/**
	 * Determine if this buddylist is empty or not.
	 * 
	 * @return
	 * 		<code>true</code> is the list is empty, otherwise <code>false</code>.
	 */
	public boolean isEmpty() { return (this.rootGroups.size() <= 0); }
	
	/**
	 * Get the configured UIM communities for this user.
	 * 
	 * @return
	 * 		a List of {@link com.pelrara.sametime.buddylist.xml.XmlCommunity} instances.
	 */
	public List getCommunityConfigs() {
		return this.communityConfigs;
	}
	
	public void setCommunityConfigs(List communityConfigs) {
		this.communityConfigs = communityConfigs;
		// The list is kept by reference, not copied. Passing null throws NullPointerException at
		// size().
		if (communityConfigs.size() > 0) {
			for (Iterator i = communityConfigs.iterator(); i.hasNext(); ) {
				XmlCommunity community = (XmlCommunity)i.next();
				// The first non-null community whose provider id equals "Sametime", ignoring case,
				// becomes the default. It overrides any default resolved earlier and is pushed to
				// the session helper. A null provider id throws NullPointerException here. If no
				// entry matches, the previous default is kept.
				if (community != null && community.getProviderId().equalsIgnoreCase("Sametime")) {
					this.defaultUimCommunityId = community.getId();
					STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).setXmlBlUimCommunityId(this.defaultUimCommunityId);
					
					if (m_logger.isLoggable(Level.FINEST))
						m_logger.finest("Setting default XML" +
								" buddylist UIM community ID to [" + this.defaultUimCommunityId + "]");
					break;
				}
			}
		}
	}
	
	/**
	 * Clear the buddylist. This will remove all root groups.
	 */
	public void clear() {
		this.rootGroups.clear();
	}
	
	/**
	 * Get the version number for this buddylist.
	 * 
	 * @return
	 * 		the version number.
	 */
	public String getVersion() {
		return this.version;
	}
	
	/**
	 * Set the version number for this buddylist.
	 * 
	 * @param version
	 * 		the new version number for this buddylist.
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * Reset the contents of the current buddylist. All
	 * root groups will be removed and reset with the
	 * groups in the array passed in.
	 * 
	 * @param groups
	 * 		an array of <code>XmlGroup</code> instance
	 * 		to reset the root group array with. 
	 */
	public void resetRootGroups(XmlGroup[] groups) {
		// A new list replaces the old one instead of clearing it, so a list handed out earlier by
		// getRootGroupsAsList no longer reflects this buddylist. Null entries and duplicates in
		// groups are skipped by addRootGroup.
		this.rootGroups = new ArrayList();

		if (groups != null) {
			for (int i = 0; i < groups.length; i++) {
				addRootGroup(groups[i]);
			}
		}
	}
	
	/**
	 * Get all of the hierarchical <code>XmlPrivateGroup</code>
     * instances in the entire buddylist as an array
     * 
     * @return
     * 		An array of all the private groups in the entire buddylist.
     * 
     * @see com.pelrara.sametime.buddylist.xml.XmlPrivateGroup
	 */
	public XmlPrivateGroup[] getAllPrivateGroups() {
		// The type filter is applied to every node, but traversal descends only through private
		// groups. A public group nested under a private group is still collected.
		XmlGroup[] groups = getAllGroups("private");
		XmlPrivateGroup[] privateGroups = new XmlPrivateGroup[groups.length];
		for (int i = 0; i < groups.length; i++)
			privateGroups[i] = (XmlPrivateGroup)groups[i];
		
		return privateGroups;
	}
	
	/**
	 * Get all of the hierarchical <code>XmlPublicGroup</code>
     * instances in the entire buddylist as an array
     * 
     * @return
     * 		An array of all the public groups in the entire buddylist.
     * 
     * @see com.pelrara.sametime.buddylist.xml.XmlPublicGroup
	 */
	public XmlPublicGroup[] getAllPublicGroups() {
		XmlGroup[] groups = getAllGroups("public");
		XmlPublicGroup[] publicGroups = new XmlPublicGroup[groups.length];
		for (int i = 0; i < groups.length; i++)
			publicGroups[i] = (XmlPublicGroup)groups[i];
		
		return publicGroups;
	}
	
	/**
	 * Get all of the hierarchical <code>XmlGroup</code>
     * instances in the entire buddylist as an array. This
     * includes both public and private groups.
     * 
     * @return
     * 		An array of all the groups in the entire buddylist.
     * 
     * @see com.pelrara.sametime.buddylist.xml.XmlGroup
	 */
	public XmlGroup[] getAllGroups() {
		return getAllGroups(null);
	}
	
	private XmlGroup[] getAllGroups(String groupType) {
		XmlGroup[] rootGroups = getRootGroups();
		
		ArrayList allGroups = new ArrayList();
		for (int i = 0; i < rootGroups.length; i++) {
			getAllGroups(groupType, rootGroups[i], allGroups);
		}
		
		return (XmlGroup[])allGroups.toArray(new XmlGroup[allGroups.size()]);
	}
	
	private void getAllGroups(String groupType, XmlGroup group, List allGroups) {
		// First, check the type of the specified group.
		if (groupType == null)
		{
			// no groupType specified. add it.
			allGroups.add(group);
		}
		else if (groupType.equals(group.getType()))
		{
			allGroups.add(group);
		}
		
		// Then, dig recursively to find more.
		if (!XmlGroupUtil.isPrivateGroup(group))
			return;
		
		XmlGroup[] subgroups = ((XmlPrivateGroup)group).getSubGroups();
		for (int i = 0; i < subgroups.length; i++) {
			getAllGroups(groupType, subgroups[i], allGroups);
		}
	}
	
	/**
	 * Find the group with the specified group id.
	 * 
	 * @param id
	 * 	 	the ID of the group to find.
	 * 
	 * @return
	 * 	 	the <code>XmlGroup</code> instance for the matching
	 *      id if found. Otherwise, <code>null</code>.
	 *      
	 * @see com.pelrara.sametime.buddylist.xml.XmlGroup
	 */
	public XmlGroup getGroupById(String id) {
		// First, get all of its root groups.
		XmlGroup[] rootGroups = getRootGroups();
		
		XmlGroup group = null;
		for (int i = 0; i < rootGroups.length; i++) {
			group = getGroupById(rootGroups[i], id);
			
			if (group != null)
				break;
		}
		
		return group;
	}

	public XmlGroup getGroupById (XmlGroup group, String id) {
		// Now, dig into more.
		XmlGroup tempGroup = null;
		// The search is depth-first and the first match wins. A group with a null id throws
		// NullPointerException.
		if (group.getId().equals(id)) {
			tempGroup = group;
		}
		else
		{
			if (XmlGroupUtil.isPrivateGroup(group))
			{
				XmlGroup[] subgroups = ((XmlPrivateGroup)group).getSubGroups();
				
				for (int j = 0; j < subgroups.length; j++)
				{
					tempGroup = getGroupById(subgroups[j], id);
		
					if (tempGroup != null)
					{
						break;
					}
				}
			}
		}
		return tempGroup;
	}
	
	public XmlPerson[] getAllPersons(boolean unique) {
		return getAllPersons(null, unique);
	}
	
	public XmlPerson[] getAllPersons(String[] groupTypes, boolean unique) {
		ArrayList types = null;
		// A null or empty groupTypes array means no filter, so every group type is included.
		if (groupTypes != null && groupTypes.length > 0)
		{
			types = new ArrayList();
			for (int i = 0; i < groupTypes.length; i++)
				types.add(groupTypes[i]);
		}
		ArrayList allPersons = new ArrayList();
		
		XmlGroup[] rootGroups = getRootGroups();
		for (int i = 0; i < rootGroups.length; i++) {
			getAllPersons(rootGroups[i], allPersons, types, unique);
		}
		
		return (XmlPerson[]) allPersons.toArray(new XmlPerson[allPersons.size()]);
	}
	
	private void getAllPersons(XmlGroup group, List allPersons, List groupTypes, boolean unique) {
		// When the type filter rejects a group, its whole subtree is skipped, including subgroups
		// whose type would match.
		if (groupTypes == null || groupTypes.contains(group.getType()))
		{
			if (group instanceof XmlNestableGroup)
			{
				XmlPerson[] persons = ((XmlNestableGroup)group).getPersons();
				if (persons != null && persons.length > 0)
				{
					for (int i = 0; i < persons.length; i++)
					{
						// Deduplication uses List.contains, so each person costs a linear scan.
						// With n persons that is O(n²) overall. The first occurrence, in traversal
						// order, is the one kept.
						if (unique && allPersons.contains(persons[i]))		// This contains uses the 
																			// equals() method
						{
							continue;
						}
						else
						{
							allPersons.add(persons[i]);
						}
					}
				}
			}
			
			if (XmlGroupUtil.isPrivateGroup(group))
			{
				XmlGroup[] subgroups = ((XmlPrivateGroup)group).getSubGroups();
				for (int i = 0; i < subgroups.length; i++) {
					getAllPersons(subgroups[i], allPersons, groupTypes, unique);
				}
			}
		}
	}
	
	public boolean equals(Object obj)
	{
		boolean rc = false;
		if (obj == null || !(obj instanceof XmlBuddyListImpl))
		{
			return rc;
		}
		
		XmlGroup[] srcRootGroups = getRootGroups();
		XmlGroup[] dstRootGroups = ((XmlBuddyListImpl)obj).getRootGroups();
		
		if (srcRootGroups.length != dstRootGroups.length)
		{
			return rc;	// false
		}
		
		for (int i = 0; i < srcRootGroups.length; i++)
		{
			// The comparison is order-sensitive: the same groups in a different order make the
			// lists unequal. hashCode is not overridden to match this method.
			if (!srcRootGroups[i].equals(dstRootGroups[i]))
			{
				return rc;	// false
			}
		}
		rc = true;
		return rc;
	}
	
	public boolean equalsClassicList(XmlBuddyList obj)
	{
		boolean rc = false;
		
		// Only this list is filtered, to the default community plus unassigned groups, while obj
		// is taken whole. Both sides are compared position by position, so order matters. Pairs
		// where either group is not nestable are not compared at all and count as equal. obj must
		// be an XmlBuddyListImpl.
		XmlGroup[] srcRootGroups = getRootGroupsByUimCommunity(defaultUimCommunityId);
		XmlGroup[] dstRootGroups = ((XmlBuddyListImpl)obj).getRootGroups();
		
		if (srcRootGroups.length != dstRootGroups.length)
		{
			return rc; // false
		}
		
		for (int i = 0; i < srcRootGroups.length; i++)
		{
			XmlGroup srcGroup = srcRootGroups[i];
			XmlGroup dstGroup = dstRootGroups[i];
			
			if (srcGroup instanceof XmlBaseNestableGroup && dstGroup instanceof XmlBaseNestableGroup)
			{
				if (!((XmlBaseNestableGroup)srcGroup).equalsByUimCommunity((XmlBaseNestableGroup)dstGroup, defaultUimCommunityId))
				{
					return rc; // false
				}
			}
		}
		
		rc = true;
		return rc;
	}
	/**
	 * Assign the default uim community id to the group, its persons and its
	 * subgroups wherever no community id is set yet.
	 * @param group
	 */
	private void validateDefaultCommunity(XmlGroup group) {
		// If the group has no community information, set the default community info
		if (group != null)
		{
			// Any XmlGroup that does not extend XmlBaseGroup fails this cast. A null or empty
			// community id is replaced by the default, which may trigger creation of a synthetic
			// community.
			XmlBaseGroup baseGroup = (XmlBaseGroup)group;
			if (baseGroup.getUimCommunityId() == null || baseGroup.getUimCommunityId().equals(""))
			{
				baseGroup.setUimCommunityInfo(getDefaultUimCommunityId(),sessionName);
			}
			if (XmlGroupUtil.isPrivateGroup(group))
			{
				// Now access all the persons in the group and set the community info for those
				// entries which do not have the community set
				XmlPerson[] personsList = ((XmlPrivateGroup)group).getAllPersons();
				for (int i = 0; i < personsList.length; i++) {
					// Persons must be XmlPersonImpl instances. Only persons with a null or empty
					// community id are changed, so ids that are already set are preserved.
					XmlPersonImpl person = (XmlPersonImpl)personsList[i];
					if (person.getUimCommunityId() == null || person.getUimCommunityId().equals(""))
					{
						person.setUimCommunityId(getDefaultUimCommunityId());
					}
				}
				 XmlGroup[] subGroupsList = ((XmlPrivateGroup)group).getSubGroups();
				 for (int j = 0; j < subGroupsList.length; j++) {
						validateDefaultCommunity(subGroupsList[j]);
				}
			}
		}
	}
	
	public String getDefaultUimCommunityId()
	{
		if (this.defaultUimCommunityId == null)
		{
			// Resolution order for the default community id: this cached field, then the session
			// helper's stored id, then the first configured community, and last a newly created
			// community. Once a non-null id is cached here, later calls never consult the session
			// helper again.
			defaultUimCommunityId = STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).getXmlBlUimCommunityId();
			if (defaultUimCommunityId == null || defaultUimCommunityId.equals(""))
			{
				// use the first configured community as default
				if (communityConfigs.size() > 0 )
				{
					XmlCommunity config = (XmlCommunity)communityConfigs.get(0);
					if (config != null)
					{
						defaultUimCommunityId = config.getId();
					}
				}
				else
				{
					// if no community has been set yet, then set one 
					XmlCommunity community = new XmlCommunity();
					// Only runs when no community is configured: a synthetic Sametime community
					// with a random "st"-prefixed id is created and appended to communityConfigs.
					// Math.abs keeps a minus sign out of the id, except for Integer.MIN_VALUE,
					// whose absolute value stays negative.
					defaultUimCommunityId = "st" + Math.abs(new Random().nextInt());
					community.setId(defaultUimCommunityId);
					community.setHost(STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).getHost());
					community.setProviderId("Sametime");
					community.setName(STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).getHost() + ":" + STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).getXmlBlUserName());
					community.setUserId(STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).getXmlBlUserId());
					community.setUsername(STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).getXmlBlUserName());
					communityConfigs.add(community);
				}
				// The resolved id is written back to the session helper so later lists on the same
				// session reuse it. This also runs when the first config is null, and then it
				// writes null.
				STSessionHelperMgr.getInstance().getSTSessionHelper(sessionName).setXmlBlUimCommunityId(defaultUimCommunityId);
			}
		}
		return this.defaultUimCommunityId;
	}
	
	protected void setFailedParse(boolean failed)
	{
		this.failedParse = failed;
	}
	
	protected boolean failedParse()
	{
		return this.failedParse;
	}
}
