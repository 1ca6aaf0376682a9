package com.pelrara.sametime.community;

import java.util.EventListener;

/**
 * Receives the channels that other users open to this user for a service.
 */
public interface ChannelServiceListener extends EventListener {

	/**
	 * The channel waits for the listener to accept or close it.
	 */
	public void channelReceived(ChannelEvent event);
}
