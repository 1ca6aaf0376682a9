package com.pelrara.sametime.userinfo;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STUser;

/**
 * Asks the server for details of a user from the directory. The answer comes to the listeners.
 */
public interface UserInfoService extends STCompApi {

	/**
	 * Answers reach only the listeners added here, so add one before calling queryUser.
	 */
	void addUserInfoListener(UserInfoListener listener);

	void removeUserInfoListener(UserInfoListener listener);

	/**
	 * Asks for the named fields of the user, such as "Name", "MailAddress" or "Photo".
	 */
	void queryUser(STUser user, String[] fields);
}
