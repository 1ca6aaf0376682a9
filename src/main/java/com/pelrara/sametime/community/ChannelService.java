package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;

/**
 * Creates channels to the services of the server, or to another user.
 */
public interface ChannelService extends STCompApi {

	/**
	 * Creates a channel, not yet open: the caller adds its listener and calls open().
	 * @param remoteId the user at the other end, or null for a channel to the service
	 */
	public Channel createChannel(int serviceType, int protocolType, int protocolVersion,
		EncLevel encLevel, byte[] createData, STId remoteId);

	/**
	 * Hands the channels that other users open for the service to the listener; those of a
	 * service without a listener are closed.
	 */
	public void addChannelServiceListener(int serviceType, ChannelServiceListener listener);
}
