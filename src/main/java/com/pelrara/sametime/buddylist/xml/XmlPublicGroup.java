package com.pelrara.sametime.buddylist.xml;

import com.pelrara.sametime.core.types.STGroup;

/**
 * A directory group in the buddy list; the server keeps its members.
 */
public interface XmlPublicGroup extends XmlNestableGroup {

	/**
	 * @return the id of the community the group belongs to.
	 */
	String getCommunityId();

	/**
	 * Built anew on each call from the group id and name.
	 */
	STGroup getSTGroup();
}
