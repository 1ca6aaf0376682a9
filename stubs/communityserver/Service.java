// Stand-in: a service of the community server stand-in, registered with it by its service type.
package communityserver;

/**
 * A service on the server. Clients reach it over channels whose service type is the one it is
 * registered under; it is told of logins, logouts and status changes.
 */
public abstract class Service {

	/**
	 * A client asks for a channel to the service: accept or close it.
	 */
	public abstract void channelCreated(ServerChannel channel, byte[] data);

	/**
	 * @param data the data, decrypted when the channel is encrypted
	 */
	public void received(ServerChannel channel, short msgType, byte[] data) {
	}

	public void channelClosed(ServerChannel channel, int reason) {
	}

	public void loggedIn(ClientSession session) {
	}

	public void loggedOut(ClientSession session) {
	}

	public void statusChanged(ClientSession session) {
	}
}
