package com.pelrara.sametime.buddylist.xml;

import com.pelrara.sametime.core.types.STUser;

/**
 * A person in a group of the buddy list.
 */
public interface XmlPerson {

	/**
	 * Together with the external flag, this is what tells two persons apart in the list.
	 */
	String getContactId();

	/**
	 * @return true for a person of another community, reached through a gateway.
	 */
	boolean isExternal();

	/**
	 * @return the name of the gateway community, or "" for none.
	 */
	String getGatewayCommunity();

	String getDisplayName();

	void setDisplayName(String displayName);

	STUser getSTUser();
}
