package com.pelrara.sametime.places;

import java.util.EventListener;

/**
 * Receives the messages that the members of a place send to this user.
 */
public interface MyMsgListener extends EventListener {

	/**
	 * MyselfInPlace calls this for TEXT_RECEIVED, and dataReceived for DATA_RECEIVED.
	 */
	public void textReceived(MyselfEvent event);

	public void dataReceived(MyselfEvent event);
}
