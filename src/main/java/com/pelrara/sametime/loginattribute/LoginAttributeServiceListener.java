package com.pelrara.sametime.loginattribute;

/**
 * Told of the answers to the requests of LoginAttributeService and of the state of the service.
 */
public interface LoginAttributeServiceListener {

	/**
	 * Matched to its request by getRequestId. getStatus gives the result.
	 */
	void publishLoginAttributeResponse(LoginAttributeEvent event);

	void removeLoginAttributeResponse(LoginAttributeEvent event);

	void serviceAvailable(LoginAttributeEvent event);

	/**
	 * getStatus holds the reason the channel closed.
	 */
	void serviceUnavailable(LoginAttributeEvent event);
}
