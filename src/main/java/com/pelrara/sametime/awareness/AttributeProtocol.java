package com.pelrara.sametime.awareness;

import com.pelrara.sametime.core.comparch.STEvent;

import java.util.Vector;

/**
 * The attribute part of the awareness protocol, loaded by AwarenessImpl when present.
 */
interface AttributeProtocol {

	/**
	 * Sends the attribute filter to the server.
	 */
	void setFilter();

	/**
	 * Sends again, after the channel reopened, the attributes this client set.
	 */
	void resendAttributes();

	/**
	 * Tells one watch list the attributes held for the object.
	 */
	void sendAttributesSnapshot(STWatchedObject object, Integer sessionId);

	/**
	 * Tells the watch lists of each STWatchedUser the attributes held for it.
	 */
	void sendAttributesSnapshot(Vector users);

	/**
	 * Takes filter requests, updates the filter, sends it and marks them consumed. Other events
	 * are left unconsumed.
	 */
	void processSTEvent(STEvent event);

	/**
	 * Handles a channel message that the status part did not handle.
	 */
	void handleMsg(short msgType, byte[] data, boolean encrypted);
}
