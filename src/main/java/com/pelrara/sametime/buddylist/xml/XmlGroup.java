package com.pelrara.sametime.buddylist.xml;

/**
 * A group of an XML buddy list: a private group kept in the list, or a public (or external) group
 * whose members the server keeps.
 */
public interface XmlGroup {

	/**
	 * @return the group id: the name a private group was created with, or the id of a public
	 * group in the directory.
	 */
	String getId();

	/**
	 * A private group's name can change while its id stays the name it was created with.
	 */
	String getName();

	void setName(String name);

	/**
	 * @return "private", "public" or "external".
	 */
	String getType();

	boolean isExpanded();

	void setExpanded(boolean expanded);

	/**
	 * @return the group that holds this one, or null for a root group.
	 */
	XmlGroup getParentGroup();

	/**
	 * @return the names from the root group down to this one, joined by "::".
	 */
	String getNestedPath();
}
