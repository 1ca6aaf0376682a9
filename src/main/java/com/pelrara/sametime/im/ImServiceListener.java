package com.pelrara.sametime.im;

import java.util.EventListener;

/**
 * Receives the IMs that other users open to this user.
 */
public interface ImServiceListener extends EventListener {

	/**
	 * The IM is already open when this is called; its own ImListener2 follows what comes next.
	 */
	public void imReceived(ImEvent event);
}
