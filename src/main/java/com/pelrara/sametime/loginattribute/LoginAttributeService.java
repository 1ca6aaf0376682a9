package com.pelrara.sametime.loginattribute;

import com.pelrara.sametime.core.comparch.STCompApi;

/**
 * Publishes attributes of this login, which the server passes, for each user, to those who watch
 * the user's attributes. The answers come to the listeners with the request id given.
 */
public interface LoginAttributeService extends STCompApi {

	/**
	 * The caller picks requestId, and the answer to publishLoginAttributeResponse carries the same
	 * id back.
	 */
	void publishLoginAttribute(int requestId, int key, byte[] value);

	/**
	 * The answer comes to removeLoginAttributeResponse with the same requestId.
	 */
	void removeLoginAttribute(int requestId, int key);

	void addLoginAttrServiceListener(LoginAttributeServiceListener listener);

	void removeLoginAttrServiceListener(LoginAttributeServiceListener listener);
}
