/*
 * Bridges the kernel's connection callbacks to listener events. The Kernel subclass runs on the
 * connection's thread, updates shared state (m_login and the m_channels table) and only queues
 * events with sendEvent. processSTEvent later sorts each event by its class to the login, service,
 * channel-service, channel or status listeners. A channel is keyed by its id in m_channels from
 * the moment its request is sent or it is offered by another user, until the kernel destroys it or
 * a logout clears the table. Channel's own methods call back into openChannel, acceptChannel,
 * sendOnChannel and closeChannel here, which hand the kernel only the channel's id and fields.
 */
package com.pelrara.sametime.community;

import com.pelrara.sametime.community.kernel.VpKernel;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.comparch.STSessionHelperMgr;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.connection.Connection;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The community component: logs in through the kernel and opens channels on its connection. The
 * kernel's callbacks become events, which the session delivers to the listeners on its event
 * thread, in the order the kernel made them.
 */
public class STBase extends STComp implements CommunityService, ChannelService {

	// Kernel login information type of the server's name, read back as the session's host
	private static final int LOGIN_INFO_HOST = 2;

	// Reason given to a channel whose request could not be sent
	private static final int ST_NETWORK_ERROR = -2147483623;

	// Reason given to a channel from another user that no service takes
	private static final int ST_FAIL = -2147483647;

	/**
	 * The constructor builds it with the session, so every kernel callback comes through the inner
	 * Kernel class below.
	 */
	private final Kernel m_kernel;

	/**
	 * processSTEvent copies this vector and the next to arrays before dispatch, so a listener that
	 * adds or removes listeners does not change the current delivery.
	 */
	private final Vector m_loginListeners = new Vector();

	private final Vector m_serviceListeners = new Vector();

	// Listeners of the channels other users open, by service type
	private final Hashtable m_channelServiceListeners = new Hashtable();

	// Channels asked for or open, by channel id
	private final Hashtable m_channels = new Hashtable();

	/**
	 * Written on the connection thread by onLogin, read from any thread by getLogin, and cleared
	 * on the event thread once its logout has been delivered; volatile makes each write seen
	 * across those threads.
	 */
	private volatile Login m_login = null;

	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.community");

	public STBase(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.community.STBase", session);
		m_kernel = new Kernel(session);
		session.registerComponent(getName(), this);
	}

	/**
	 * A non-null connection handler is what tells whether there is anything for logout to end.
	 */
	protected void stop() {
		super.stop();
		// a login in progress is ended too
		if (m_kernel.getConnectionHandler() != null) {
			m_kernel.logout();
		}
	}

	// ////////////////////////////////////////////////////////////
	// CommunityService
	// ////////////////////////////////////////////////////////////

	public void setLoginType(short loginType) {
		m_kernel.setLoginType(loginType);
	}

	public void setLoginStatus(boolean forceChangeStatus, STUserStatus status) {
		m_kernel.setLoginStatus(forceChangeStatus, status);
	}

	public void setConnectivity(Connection[] connections) {
		m_kernel.setConnectivity(connections);
	}

	public void loginByPassword(String serverName, String name, char[] password) {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, getClass().getName(), "loginByPassword",
				"Logging in to " + serverName + " as " + name);
		}
		// The server name is recorded on the session's helper before the kernel starts the login.
		STSessionHelperMgr.getInstance().getSTSessionHelper(getSession().getName()).setLoginInfo(
			LOGIN_INFO_HOST, serverName);
		m_kernel.loginByPassword(serverName, name, password, null);
	}

	public void logout() {
		m_kernel.logout();
	}

	public boolean isLoggedIn() {
		return m_kernel.isLoggedIn();
	}

	public Login getLogin() {
		return m_login;
	}

	public void senseService(int serviceType) {
		m_kernel.senseService(serviceType);
	}

	public void addLoginListener(LoginListener listener) {
		m_loginListeners.addElement(listener);
	}

	public void removeLoginListener(LoginListener listener) {
		m_loginListeners.removeElement(listener);
	}

	public void addServiceListener(ServiceListener listener) {
		m_serviceListeners.addElement(listener);
	}

	public void removeServiceListener(ServiceListener listener) {
		m_serviceListeners.removeElement(listener);
	}

	// ////////////////////////////////////////////////////////////
	// ChannelService
	// ////////////////////////////////////////////////////////////

	public Channel createChannel(int serviceType, int protocolType, int protocolVersion,
		EncLevel encLevel, byte[] createData, STId remoteId) {
		// The id comes from STCompPart's unique counter and later keys m_channels; the channel is
		// not put in the table here, only when open() is called.
		return new Channel(this, STCompPart.getUniqueId().intValue(), serviceType, protocolType,
			protocolVersion, encLevel, createData, remoteId);
	}

	public void addChannelServiceListener(int serviceType, ChannelServiceListener listener) {
		// One listener per service type: a second call for the same type replaces the first,
		// because Hashtable.put overwrites.
		m_channelServiceListeners.put(Integer.valueOf(serviceType), listener);
	}

	/**
	 * Sends the channel request: the service type, protocol version and protocol type go in the
	 * kernel's prId, prVersion and connServiceType, which the accept and an offered channel carry
	 * back.
	 */
	void openChannel(Channel channel) {
		Integer id = Integer.valueOf(channel.getId());
		// The channel goes in the table before the kernel call, so a destroy callback made during
		// createChannel can still find it by id.
		m_channels.put(id, channel);
		boolean sent = m_kernel.createChannel(channel.getId(), channel.getRemoteId(),
			channel.getServiceType(), channel.getProtocolVersion(), 0, channel.getEncLevel(),
			channel.getCreateData(), channel.getProtocolType(), (byte) 7, null);
		// a request refused by the kernel's encryption has already been reported destroyed
		if (!sent && m_channels.remove(id) != null) {
			sendEvent(new ChannelEvent(channel, ChannelEvent.CHANNEL_OPEN_FAILED, ST_NETWORK_ERROR,
				(short) 0, null, false));
		}
	}

	void acceptChannel(Channel channel, EncLevel encLevel, byte[] data) {
		// The encryption level is the caller's, not the one stored on the channel; the remote info
		// is the one recorded by received() when the channel was offered.
		m_kernel.acceptChannel(channel.getId(), channel.getServiceType(),
			channel.getProtocolVersion(), channel.getProtocolType(), encLevel, data,
			channel.getRemoteInfo(), (byte) 7, null);
	}

	void sendOnChannel(Channel channel, short msgType, byte[] data, boolean encrypted) {
		m_kernel.sendOnChannel(channel.getId(), msgType, data, encrypted);
	}

	void closeChannel(Channel channel, int reason, byte[] data) {
		// The channel stays in m_channels here; it leaves the table, and its closed or failed
		// event is sent, only when the kernel calls onDestroyChannel.
		m_kernel.destroyChannel(channel.getId(), reason, data);
	}

	// ////////////////////////////////////////////////////////////
	// Events, on the session's event thread
	// ////////////////////////////////////////////////////////////

	protected void processSTEvent(STEvent event) {
		if (event instanceof LoginEvent) {
			LoginEvent loginEvent = (LoginEvent) event;
			Object[] listeners = m_loginListeners.toArray();
			for (int i = 0; i < listeners.length; i++) {
				// Any LoginEvent id other than LOGGED_IN is delivered as a logout.
				if (event.getId() == LoginEvent.LOGGED_IN) {
					((LoginListener) listeners[i]).loggedIn(loginEvent);
				} else {
					((LoginListener) listeners[i]).loggedOut(loginEvent);
				}
			}
			// the login stays readable until its logout has been told
			if (event.getId() == LoginEvent.LOGGED_OUT && m_login == loginEvent.getLogin()) {
				// The field is cleared only if it still holds the login that this logout is about.
				// For example, if login A's logout is queued and onLogin then sets B before the
				// event is dispatched, m_login is B, which is not A, so B is kept.
				m_login = null;
			}
		} else if (event instanceof ServiceEvent) {
			Object[] listeners = m_serviceListeners.toArray();
			for (int i = 0; i < listeners.length; i++) {
				((ServiceListener) listeners[i]).serviceAvailable((ServiceEvent) event);
			}
		} else if (event instanceof ChannelEvent && event.getId() == ChannelEvent.CHANNEL_RECEIVED) {
			Channel channel = ((ChannelEvent) event).getChannel();
			ChannelServiceListener listener = (ChannelServiceListener) m_channelServiceListeners.get(
				Integer.valueOf(channel.getServiceType()));
			if (listener != null) {
				listener.channelReceived((ChannelEvent) event);
			} else {
				// With no listener for the service, the offered channel is closed with ST_FAIL,
				// and the other user sees its open fail.
				channel.close(ST_FAIL, null);
			}
		} else if (event instanceof ChannelEvent) {
			((ChannelEvent) event).getChannel().processChannelEvent((ChannelEvent) event);
		} else if (event instanceof MyStatusEvent) {
			((Login) event.getSource()).processMyStatusEvent((MyStatusEvent) event);
		} else {
			// Unknown events go to the superclass and are not marked consumed here.
			super.processSTEvent(event);
			return;
		}
		// Only the event types handled above reach this line.
		event.setConsumed(true);
	}

	/**
	 * The kernel of this component; its callbacks run on the connection's thread and only queue
	 * events.
	 */
	private class Kernel extends VpKernel {

		Kernel(STSession session) {
			// The session is stored in the kernel's inherited field.
			m_session = session;
		}

		protected void onLogin() {
			super.onLogin();
			Login login = new Login(this, getLoginInfo());
			// m_login is set before the event is queued, so getLogin already returns it when
			// listeners hear loggedIn.
			m_login = login;
			sendEvent(new LoginEvent(STBase.this, LoginEvent.LOGGED_IN, login, 0, getHost()));
		}

		protected void onLogout(int reason) {
			super.onLogout(reason);
			// the connection is gone with every channel on it
			Vector channels = new Vector();
			// Hashtable locks on itself, so holding its lock keeps puts from other threads out
			// between the copy and the clear.
			synchronized (m_channels) {
				for (Enumeration e = m_channels.elements(); e.hasMoreElements();) {
					channels.addElement(e.nextElement());
				}
				m_channels.clear();
			}
			for (int i = 0; i < channels.size(); i++) {
				// Each channel gets CLOSED if open or OPEN_FAILED if still pending, with the
				// logout reason. These events are queued before LOGGED_OUT, so channel listeners
				// hear first.
				channelDestroyed((Channel) channels.elementAt(i), reason, null);
			}
			// m_login still holds the ending login here; processSTEvent clears it after delivery.
			sendEvent(new LoginEvent(STBase.this, LoginEvent.LOGGED_OUT, m_login, reason, getHost()));
		}

		protected void onSetStatus(STUserStatus status) {
			super.onSetStatus(status);
			Login login = m_login;
			// Status changes before onLogin or after the login was cleared send no event.
			if (login != null) {
				sendEvent(new MyStatusEvent(login));
			}
		}

		protected void onServiceSensed(int service) {
			super.onServiceSensed(service);
			sendEvent(new ServiceEvent(STBase.this, service));
		}

		protected void onCreateChannel(int channelId, int prId, int prVersion, int connServiceType,
			EncLevel encNeed, EncLevel encAgreed, byte[] appData, STUserInstance peerUserInstance,
			byte priority) {
			super.onCreateChannel(channelId, prId, prVersion, connServiceType, encNeed, encAgreed, appData,
				peerUserInstance, priority);
			// Only channels that this side asked for are in the table under this id.
			Channel channel = (Channel) m_channels.get(Integer.valueOf(channelId));
			if (channel != null) {
				// opened() replaces the requested version, level and create data with what the
				// other end accepted with; the level taken is encNeed.
				channel.opened(prVersion, encNeed, appData, peerUserInstance);
				sendEvent(new ChannelEvent(channel, ChannelEvent.CHANNEL_OPENED, 0, (short) 0,
					appData, false));
			}
		}

		/**
		 * A channel from another user waits, pending, for its service's listener.
		 */
		protected int onAcceptChannel(int channelId, int prid, int prver, int connServiceType,
			EncLevel encLevel, byte[] data, byte[] data2, STUserInstance creatorUserInstance,
			byte priority, STId sourceServiceId) {
			super.onAcceptChannel(channelId, prid, prver, connServiceType, encLevel, data, data2,
				creatorUserInstance, priority, sourceServiceId);
			// prid becomes the service type and connServiceType the protocol type, the reverse of
			// the mapping that openChannel sends.
			Channel channel = new Channel(STBase.this, channelId, prid, connServiceType, prver,
				encLevel, data, creatorUserInstance.getId());
			// Recording the creator now lets getRemoteInfo answer before the channel is accepted
			// and open.
			channel.received(creatorUserInstance);
			m_channels.put(Integer.valueOf(channelId), channel);
			sendEvent(new ChannelEvent(channel, ChannelEvent.CHANNEL_RECEIVED, 0, (short) 0, data,
				false));
			return 1;
		}

		protected void onDestroyChannel(int channelId, int reason, byte[] appData) {
			super.onDestroyChannel(channelId, reason, appData);
			// Removing by id means a second destroy for the same id finds nothing and sends no
			// event.
			Channel channel = (Channel) m_channels.remove(Integer.valueOf(channelId));
			if (channel != null) {
				channelDestroyed(channel, reason, appData);
			}
		}

		protected void onSendOnChannel(int channelId, short msgId, byte[] data, boolean encrypted) {
			super.onSendOnChannel(channelId, msgId, data, encrypted);
			received(channelId, msgId, data, encrypted);
		}

		protected void onMultiSendOnChannel(int[] channelIds, short msgId, byte[] appData) {
			super.onMultiSendOnChannel(channelIds, msgId, appData);
			for (int i = 0; i < channelIds.length; i++) {
				// Messages sent to several channels at once are always reported as unencrypted.
				received(channelIds[i], msgId, appData, false);
			}
		}

		private void received(int channelId, short msgId, byte[] data, boolean encrypted) {
			// Messages for ids no longer in the table are dropped without an event.
			Channel channel = (Channel) m_channels.get(Integer.valueOf(channelId));
			if (channel != null) {
				sendEvent(new ChannelEvent(channel, ChannelEvent.CHANNEL_MSG_RECEIVED, 0, msgId,
					data, encrypted));
			}
		}

		// an open channel is closed, one still asked for has failed to open
		private void channelDestroyed(Channel channel, int reason, byte[] appData) {
			int id = channel.isOpen() ? ChannelEvent.CHANNEL_CLOSED : ChannelEvent.CHANNEL_OPEN_FAILED;
			// closed() runs after isOpen is read, since it clears the flag that chooses the event
			// type.
			channel.closed();
			sendEvent(new ChannelEvent(channel, id, reason, (short) 0, appData, false));
		}
	}
}
