package com.pelrara.sametime.buddylist.xml;

/**
 * A group that the user keeps in the buddy list, holding persons and subgroups.
 */
public interface XmlPrivateGroup extends XmlNestableGroup {

	/**
	 * @return false if the person is null or already in the group.
	 */
	boolean addPerson(XmlPerson person);

	/**
	 * @return false if the person was not in the group.
	 */
	boolean removePerson(XmlPerson person);

	boolean containsPerson(XmlPerson person);

	/**
	 * @return the persons of this group and of all its subgroups.
	 */
	XmlPerson[] getAllPersons();

	XmlGroup[] getSubGroups();

	/**
	 * The added group's parent becomes this group. A group equal to one already held is not added.
	 */
	void addSubGroup(XmlGroup group);

	void removeSubGroup(XmlGroup group);

	boolean containsSubGroup(XmlGroup group);
}
