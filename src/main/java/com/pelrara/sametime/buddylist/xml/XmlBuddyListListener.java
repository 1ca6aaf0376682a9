/*
 * Receives each event that the buddy list service sends its listeners.
 */
package com.pelrara.sametime.buddylist.xml;

import java.util.EventListener;

public interface XmlBuddyListListener extends EventListener {

	void handleBuddyListEvent(XmlBuddyListEvent event);
}
