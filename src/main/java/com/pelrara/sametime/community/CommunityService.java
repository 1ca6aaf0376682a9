package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.connection.Connection;

/**
 * Logs in to the community server and reports the services it offers.
 */
public interface CommunityService extends STCompApi {

	public void setLoginType(short loginType);

	public void setLoginStatus(boolean forceChangeStatus, STUserStatus status);

	public void setConnectivity(Connection[] connections);

	/**
	 * Progress reaches the login listeners, and the server name also becomes the session's host.
	 */
	public void loginByPassword(String serverName, String name, char[] password);

	public void logout();

	public boolean isLoggedIn();

	/**
	 * @return the current login, or null when no login has completed
	 */
	public Login getLogin();

	/**
	 * The answer reaches the service listeners through serviceAvailable.
	 */
	public void senseService(int serviceType);

	public void addLoginListener(LoginListener listener);

	public void removeLoginListener(LoginListener listener);

	public void addServiceListener(ServiceListener listener);

	public void removeServiceListener(ServiceListener listener);
}
