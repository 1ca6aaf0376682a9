package com.pelrara.sametime.buddylist.xml;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STUser;

/**
 * Keeps the user's buddy list in the server's storage. Results come to the listeners as
 * XmlBuddyListEvents.
 */
public interface XmlBuddyListService extends STCompApi {

	void addBuddyListListener(XmlBuddyListListener listener);

	void removeBuddyListListener(XmlBuddyListListener listener);

	/**
	 * Asks the server for the list; the listeners get it in an event.
	 */
	void getBuddyList();

	/**
	 * Stores the list on the server; the listeners are told of the result.
	 */
	void saveBuddyList(XmlBuddyList buddyList);

	XmlBuddyList createNewBuddyList();

	/**
	 * The name is also the group's id, which stays the same if the group is later renamed.
	 */
	XmlPrivateGroup createPrivateGroup(String name);

	/**
	 * The group's id is the directory id of the given STGroup, and its type is public.
	 */
	XmlPublicGroup createPublicGroup(STGroup group);

	XmlPerson createPerson(STUser user);

	/**
	 * Turns on or off keeping the classic list in step with the XML list.
	 */
	void setSynchronizeBuddyLists(boolean turnOn);
}
