package com.pelrara.sametime.community.kernel.connhandler;

import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgIn;

import java.io.IOException;

/**
 * Receives the messages of the channels it is set for.
 */
public interface CnlMsgListener {

	/**
	 * @throws IOException if the message cannot be read; the connection handler reports it as
	 * a protocol error
	 */
	public void onReceive(VpkMsgIn msg) throws IOException;
}
