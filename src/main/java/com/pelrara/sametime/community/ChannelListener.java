package com.pelrara.sametime.community;

import java.util.EventListener;

/**
 * Receives the opening, closing and messages of a channel.
 */
public interface ChannelListener extends EventListener {

	/**
	 * A destroyed channel is reported as channelClosed if it was open, otherwise as
	 * channelOpenFailed.
	 */
	public void channelOpened(ChannelEvent event);

	public void channelOpenFailed(ChannelEvent event);

	public void channelClosed(ChannelEvent event);

	public void channelMsgReceived(ChannelEvent event);
}
