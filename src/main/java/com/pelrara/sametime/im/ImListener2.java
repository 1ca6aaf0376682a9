package com.pelrara.sametime.im;

import java.util.EventListener;

/**
 * Receives the opening, closing, messages and failures of an IM.
 */
public interface ImListener2 extends EventListener {

	/**
	 * Only for IMs this user opens; an IM the partner opens reaches ImServiceListener.imReceived
	 * instead.
	 */
	public void imOpened(ImEvent event);

	public void openImFailed(ImEvent event);

	public void imClosed(ImEvent event);

	public void textReceived(ImEvent event);

	public void dataReceived(ImEvent event);

	public void sendTextFailed(ImEvent event);

	public void sendDataFailed(ImEvent event);
}
