package com.pelrara.sametime.buddylist.xml;

import java.util.List;

/**
 * A buddy list: its root groups, with the groups and persons they hold.
 */
public interface XmlBuddyList {

	/**
	 * A group added here is a root group, whose parent group is null.
	 */
	void addRootGroup(XmlGroup group);

	/**
	 * Root groups only; subgroups are reached through each private group's getSubGroups.
	 */
	XmlGroup[] getRootGroups();

	/**
	 * @return the list that holds the root groups.
	 */
	List getRootGroupsAsList();

	/**
	 * Replaces the root groups with the given ones.
	 */
	void resetRootGroups(XmlGroup[] groups);

	/**
	 * @return true if a private group of the list holds the person, at any depth.
	 */
	boolean containsPerson(XmlPerson person);

	/**
	 * @return true if the list holds the group, at any depth.
	 */
	boolean containsGroup(XmlGroup group);
}
