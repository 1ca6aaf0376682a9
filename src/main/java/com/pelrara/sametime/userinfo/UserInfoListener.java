package com.pelrara.sametime.userinfo;

import java.util.EventListener;

/**
 * Told of the answers to the queries of the user info service.
 */
public interface UserInfoListener extends EventListener {

	/**
	 * The fields of the user that the server has.
	 */
	void userInfoQueried(UserInfoEvent event);

	/**
	 * The query failed, for the reason of the event.
	 */
	void userInfoQueryFailed(UserInfoEvent event);
}
