package com.pelrara.sametime.buddylist.xml;

/**
 * A group that holds persons.
 */
public interface XmlNestableGroup extends XmlGroup {

	/**
	 * Only this group's own persons, not those of its subgroups.
	 */
	XmlPerson[] getPersons();
}
