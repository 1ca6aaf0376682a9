// Stand-in: a client connection to the community server stand-in, key exchange to logout.
package communityserver;

import com.pelrara.sametime.community.kernel.VpkDiffieAuthInfo;
import com.pelrara.sametime.community.kernel.enc.EncData;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgAcceptCnl;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgCreateCnl;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgDestroyCnl;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgEncKey;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgHandshake;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgIn;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgLogin;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgOut;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSendOnCnl;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgServerLogin;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSenseService;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSetUserStatus;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.RandomGenerator;
import com.pelrara.sametime.core.util.enc.DiffieHellman;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

/**
 * A client connection: the key exchange that encrypts it, the handshake, the login checked
 * against the directory, then the status and the channels of the logged-in user, until the
 * client logs out or the connection drops. Messages are read and written with the toolkit's
 * vpkmsg classes, in the order in which the kernel writes and reads them.
 */
public class ClientSession implements Runnable {

	// the reason of a refused login, which the app reports as an incorrect login or password
	static final int INCORRECT_LOGIN = -2147483119;

	// closes a channel to a user who is not logged in
	static final int USER_NOT_FOUND = 0x80000006;

	private static final short SERVER_MAJOR = 30;

	// a version with Diffie-Hellman logins and group privacy
	private static final short SERVER_MINOR = 9000;

	// the length of the connection key the kernel takes from the agreed value
	private static final int CONNECTION_KEY_LENGTH = 16;

	// login ack: 0x8000 | the login type, or the new generation form
	private static final short LOGIN_ACK = (short) (0x8000 | VpkMsgLogin.TYPE);

	private static final short LOGIN_ACK_NG = (short) 0x8028;

	private static final short SERVER_APP_FLAG = 0x2000;

	private static Logger m_logger = Logger.getLogger("communityserver");

	private final CommunityServer m_server;

	private final Socket m_socket;

	private volatile OutputStream m_out;

	private DataInputStream m_in;

	// whether the client can go on over TLS, as its key exchange tells
	private boolean m_tlsCapable = false;

	private final DiffieHellman m_dh = new DiffieHellman(DiffieHellman.Default_Modulus,
		DiffieHellman.Default_Base);

	private RC2Cipher m_encryptCipher = null;

	private RC2Cipher m_decryptCipher = null;

	private boolean m_ng = false;

	private int m_clientVersion = 0;

	private STUserStatus m_status;

	private byte[] m_authPrivateKey = null;

	private byte[] m_salt = null;

	private Directory.User m_user = null;

	private volatile STUserInstance m_instance = null;

	// the channels of this client, by the id it knows them by
	private final Hashtable<Integer, ServerChannel> m_channels =
		new Hashtable<Integer, ServerChannel>();

	ClientSession(CommunityServer server, Socket socket) throws IOException {
		m_server = server;
		m_socket = socket;
		m_out = socket.getOutputStream();
	}

	public CommunityServer getServer() {
		return m_server;
	}

	public Directory.User getUser() {
		return m_user;
	}

	/**
	 * @return the login of the user, null until the login succeeded
	 */
	public STUserInstance getUserInstance() {
		return m_instance;
	}

	public STUserStatus getStatus() {
		return m_status;
	}

	boolean isNgFormat() {
		return m_ng;
	}

	public void run() {
		try {
			m_in = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
			while (true) {
				byte[] frame = new byte[VpkMsgOut.LENGTH_PREFIX];
				m_in.readFully(frame);
				frame = Arrays.copyOf(frame, VpkMsgIn.frameLength(frame, frame.length));
				m_in.readFully(frame, VpkMsgOut.LENGTH_PREFIX, frame.length - VpkMsgOut.LENGTH_PREFIX);
				VpkMsgIn msg = VpkMsgIn.fromFrame(frame, m_decryptCipher);
				if (msg != null) {
					handle(msg);
				}
			}
		} catch (IOException e) {
			if (m_instance != null && m_logger.isLoggable(Level.FINE)) {
				m_logger.logp(Level.FINE, getClass().getName(), "run", "Connection of " + this
					+ " dropped", e);
			}
		} catch (RuntimeException e) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, getClass().getName(), "run", "Session of " + this
					+ " failed", e);
			}
		}
		logout();
		close();
		m_server.removeSession(this);
	}

	private void handle(VpkMsgIn msg) throws IOException {
		short type = msg.getType();
		if (type == VpkMsgEncKey.TYPE) {
			keyExchange(msg);
		} else if (type == VpkMsgHandshake.TYPE || type == VpkMsgHandshake.NG_TYPE) {
			handshake(msg);
		} else if (type == VpkMsgLogin.TYPE) {
			login(msg);
		} else if (type == VpkMsgServerLogin.TYPE) {
			serverLogin(msg);
		} else if (type == VpkMsgDestroyCnl.TYPE) {
			destroyChannel(msg);
		} else if (m_instance == null) {
			if (m_logger.isLoggable(Level.FINE)) {
				m_logger.logp(Level.FINE, getClass().getName(), "handle", "Message " + type
					+ " before the login ignored");
			}
		} else if (type == VpkMsgSetUserStatus.TYPE) {
			m_status = new STUserStatus(msg);
			send(new VpkMsgSetUserStatus(0, m_status));
			m_server.statusChanged(this);
		} else if (type == VpkMsgSenseService.TYPE) {
			int serviceType = msg.readInt();
			if (m_server.getService(serviceType) != null) {
				send(new VpkMsgSenseService(0, serviceType));
			}
		} else if (type == VpkMsgCreateCnl.TYPE || type == VpkMsgCreateCnl.NG_TYPE) {
			createChannel(msg, type == VpkMsgCreateCnl.NG_TYPE);
		} else if (type == VpkMsgAcceptCnl.TYPE || type == VpkMsgAcceptCnl.NG_TYPE) {
			acceptChannel(msg, type == VpkMsgAcceptCnl.NG_TYPE);
		} else if (type == VpkMsgSendOnCnl.TYPE) {
			ServerChannel channel = m_channels.get(Integer.valueOf(msg.getChannelId()));
			short msgType = msg.readShort();
			byte[] data = msg.readBytes();
			if (channel != null) {
				channel.received(this, msgType, data, msg.isEncrypted());
			}
		} else if (m_logger.isLoggable(Level.FINE)) {
			m_logger.logp(Level.FINE, getClass().getName(), "handle", "Message " + type + " ignored");
		}
	}

	/**
	 * Answers with the server's public key, in clear; every frame after the answer is encrypted.
	 */
	private void keyExchange(VpkMsgIn msg) throws IOException {
		byte[] clientKey = msg.readBytes();
		msg.readBoolean();
		m_tlsCapable = msg.readBoolean();
		byte[] privateKey = m_dh.generatePrivateKey(RandomGenerator.getRandomGenerator());
		send(new VpkMsgEncKey(m_dh.generatePublicKey(privateKey), false, false));

		byte[] agreed = m_dh.generateAgreedValue(privateKey, clientKey);
		byte[] key = new byte[CONNECTION_KEY_LENGTH];
		int length = Math.min(key.length, agreed.length);
		System.arraycopy(agreed, agreed.length - length, key, key.length - length, length);
		m_encryptCipher = new RC2Cipher();
		m_encryptCipher.init(0, key);
		m_decryptCipher = new RC2Cipher();
		m_decryptCipher.init(1, key);
	}

	/**
	 * Answers with the server's version and the client's address as the server sees it, then,
	 * for a user login, a salt and a public key with which the client encrypts its password;
	 * for a server application that can, whether the connection goes on over TLS.
	 */
	private void handshake(VpkMsgIn msg) throws IOException {
		m_ng = (msg.getType() == VpkMsgHandshake.NG_TYPE);
		m_clientVersion = (msg.readShort() << 16) | (msg.readShort() & 0xFFFF);
		short loginType = msg.readShort();
		msg.readInetAddress(m_ng);
		msg.readUTF(); // quick login id: this server gives no quick login tokens
		msg.readBytes();
		msg.readUTF(); // location
		boolean forceStatus = msg.readBoolean();
		STUserStatus status = msg.readBoolean() ? new STUserStatus(msg) : null;
		m_status = (forceStatus && status != null) ? status
			: new STUserStatus((short) 0x20, (int) (System.currentTimeMillis() / 1000), "");

		VpkMsgOut ack = new VpkMsgOut(0x8000 | msg.getType(), 0);
		ack.writeShort(SERVER_MAJOR);
		ack.writeShort(SERVER_MINOR);
		ack.writeInetAddress(m_socket.getInetAddress(), m_ng);
		boolean tls = (loginType & SERVER_APP_FLAG) != 0 && m_tlsCapable
			&& m_server.getTlsContext() != null;
		if ((loginType & SERVER_APP_FLAG) != 0) {
			ack.writeBoolean(tls);
		} else {
			m_salt = new byte[4];
			RandomGenerator.getRandomGenerator().nextBytes(m_salt);
			m_authPrivateKey = m_dh.generatePrivateKey(RandomGenerator.getRandomGenerator());
			ack.write(m_salt);
			ack.writeBytes(m_dh.generatePublicKey(m_authPrivateKey));
		}
		send(ack);
		if (tls) {
			// the JDK's TLS server end over the accepted socket; the next read runs the handshake
			SSLSocket socket = (SSLSocket) m_server.getTlsContext().getSocketFactory()
				.createSocket(m_socket, null, true);
			m_in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			m_out = socket.getOutputStream();
		}
	}

	private void login(VpkMsgIn msg) throws IOException {
		short loginType = msg.readShort();
		String name = msg.readUTF();
		short authType = msg.readShort();
		byte[] authData = msg.readBytes();

		String password = (authType == 4) ? decryptPassword(authData) : null;
		Directory.User user = m_server.getDirectory().getUser(name);
		if (user == null || password == null || !password.equals(user.password)) {
			if (m_logger.isLoggable(Level.INFO)) {
				m_logger.logp(Level.INFO, getClass().getName(), "login", "Login of " + name + " refused");
			}
			// the client closes the connection on this
			send(new VpkMsgDestroyCnl(0, INCORRECT_LOGIN, null));
			return;
		}

		m_user = user;
		loggedIn(new STUserInstance(new STId(user.id, ""), user.name,
			new STLoginId(user.id + "/" + m_server.nextId(), ""), loginType,
			m_socket.getInetAddress(), m_server.getServerInstance().getServerId()));
	}

	/**
	 * Logs in a server application under its name; the service types it offers are not used.
	 */
	private void serverLogin(VpkMsgIn msg) throws IOException {
		short loginType = msg.readShort();
		String name = msg.readUTF();
		loggedIn(new STUserInstance(new STId(name, ""), name,
			new STLoginId(name + "/" + m_server.nextId(), ""), loginType,
			m_socket.getInetAddress(), m_server.getServerInstance().getServerId()));
	}

	private void loggedIn(STUserInstance instance) throws IOException {
		VpkMsgOut ack = new VpkMsgOut(m_ng ? LOGIN_ACK_NG : LOGIN_ACK, 0);
		instance.dump(ack, m_ng);
		ack.writeShort(1); // privacy mode: visible
		ack.writeBoolean(true); // privacy list (STPrivacyList, new form): excluding nobody
		ack.writeInt(0);
		m_status.dump(ack);
		ack.writeUTF(""); // cluster name
		ack.writeBytes(new byte[0]); // no quick login token
		ack.writeInt(0); // and no time to keep it
		ack.writeUTF(""); // configured community

		m_instance = instance;
		if (m_logger.isLoggable(Level.INFO)) {
			m_logger.logp(Level.INFO, getClass().getName(), "login", "Logged in: " + instance);
		}
		// the services know of the login before the client does
		m_server.loggedIn(this);
		send(ack);
	}

	/**
	 * @return the password in the authentication data (VpkDiffieAuthInfo), or null if the data
	 * was not encrypted for this handshake
	 */
	private String decryptPassword(byte[] authData) throws IOException {
		if (m_authPrivateKey == null) {
			return null;
		}
		NdrInputStream in = new NdrInputStream(authData);
		byte[] clientKey = in.readBytes();
		byte[] encrypted = in.readBytes();
		byte[] plain;
		try {
			plain = RC2Cipher.decryptOT(encrypted, m_dh.generateAgreedValue(m_authPrivateKey,
				clientKey), VpkDiffieAuthInfo.KEY_LENGTH);
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (plain.length < m_salt.length
			|| !Arrays.equals(Arrays.copyOf(plain, m_salt.length), m_salt)) {
			return null;
		}
		return new NdrInputStream(Arrays.copyOfRange(plain, m_salt.length, plain.length)).readUTF();
	}

	private void createChannel(VpkMsgIn msg, boolean ng) throws IOException {
		msg.readInt();
		int channelId = msg.readInt();
		STId target = new STId(msg);
		int prId = msg.readInt();
		int prVersion = msg.readInt();
		int extId = msg.readInt();
		int connServiceType = msg.readInt();
		byte[] data = msg.readBytes();
		if (msg.readBoolean()) {
			new STUserInstance(msg, ng); // the server gives the peer its own record of the user
		}
		EncData encData = new EncData(EncLevel.ENC_LEVEL_NONE);
		byte[] encRequest = readEncData(msg, encData);
		byte priority = msg.readByte();

		ServerChannel channel = new ServerChannel(this, channelId, prId, prVersion, extId,
			connServiceType, priority, encRequest, encData);
		m_channels.put(Integer.valueOf(channelId), channel);

		if (target.getId() != null && target.getId().length() > 0) {
			ClientSession peer = m_server.findSession(target);
			if (peer == null) {
				closedAtOtherEnd(channelId, USER_NOT_FOUND, null);
			} else {
				peer.offerChannel(channel, target, data);
			}
		} else {
			Service service = m_server.getService(prId);
			if (service == null) {
				closedAtOtherEnd(channelId, ServerChannel.NOT_AVAILABLE, null);
			} else {
				channel.m_service = service;
				service.channelCreated(channel, data);
			}
		}
	}

	/**
	 * Gives this client a channel that another user created, in the form of the kernel's
	 * create channel message.
	 */
	private void offerChannel(ServerChannel channel, STId target, byte[] data) throws IOException {
		int channelId = m_server.nextChannelId();
		channel.m_peer = this;
		channel.m_peerCnlId = channelId;
		m_channels.put(Integer.valueOf(channelId), channel);

		VpkMsgOut create = new VpkMsgOut(m_ng ? VpkMsgCreateCnl.NG_TYPE : VpkMsgCreateCnl.TYPE, 0);
		create.writeInt(0);
		create.writeInt(channelId);
		target.dump(create);
		create.writeInt(channel.m_prId);
		create.writeInt(channel.m_prVersion);
		create.writeInt(channel.m_connServiceType);
		create.writeInt(channel.m_extId);
		create.writeBytes(data);
		create.writeBoolean(true);
		channel.m_creator.getUserInstance().dump(create, m_ng);
		create.write(channel.m_encRequest);
		create.writeInt(0); // client snatching info
		create.writeBoolean(false);
		create.writeBytes(new byte[0]);
		create.writeByte(channel.m_priority);
		create.writeInt(channel.m_creator.m_clientVersion);
		send(create);
	}

	/**
	 * The peer accepts a channel: the creator gets the accept with the peer's user instance.
	 */
	private void acceptChannel(VpkMsgIn msg, boolean ng) throws IOException {
		ServerChannel channel = m_channels.get(Integer.valueOf(msg.getChannelId()));
		int prId = msg.readInt();
		int prVersion = msg.readInt();
		int connServiceType = msg.readInt();
		byte[] data = msg.readBytes();
		if (msg.readBoolean()) {
			new STUserInstance(msg, ng);
		}
		byte[] encReply = readEncData(msg, new EncData(EncLevel.ENC_LEVEL_NONE));
		byte priority = msg.readByte();
		if (channel == null || channel.m_peer != this) {
			return;
		}

		ClientSession creator = channel.m_creator;
		VpkMsgOut accept = new VpkMsgOut(creator.m_ng ? VpkMsgAcceptCnl.NG_TYPE
			: VpkMsgAcceptCnl.TYPE, channel.m_creatorCnlId);
		accept.writeInt(prId);
		accept.writeInt(prVersion);
		accept.writeInt(connServiceType);
		accept.writeBytes(data);
		accept.writeBoolean(true);
		m_instance.dump(accept, creator.m_ng);
		accept.write(encReply);
		accept.writeByte(priority);
		accept.writeInt(0); // client snatching info
		creator.send(accept);
	}

	/**
	 * Reads the encryption data into encData and returns it as it came, to pass it on.
	 */
	private static byte[] readEncData(VpkMsgIn msg, EncData encData) throws IOException {
		int before = msg.available();
		msg.mark(before);
		encData.load(msg);
		byte[] raw = new byte[before - msg.available()];
		msg.reset();
		msg.readFully(raw);
		return raw;
	}

	/**
	 * Destroys a channel, or on the master channel logs out.
	 */
	private void destroyChannel(VpkMsgIn msg) throws IOException {
		int reason = msg.readInt();
		byte[] data = msg.available() > 0 ? msg.readBytes() : null;
		if (msg.getChannelId() == 0) {
			// the client closes the connection
			logout();
			return;
		}
		ServerChannel channel = m_channels.remove(Integer.valueOf(msg.getChannelId()));
		if (channel != null) {
			channel.destroyed(this, reason, data);
		}
	}

	/**
	 * The other end destroyed the channel that this client knows by channelId.
	 */
	void closedAtOtherEnd(int channelId, int reason, byte[] data) {
		if (m_channels.remove(Integer.valueOf(channelId)) != null) {
			try {
				send(new VpkMsgDestroyCnl(channelId, reason, data));
			} catch (IOException e) {
				// not thrown by a stream in memory
			}
		}
	}

	/**
	 * Sends a message; a failure ends the session.
	 */
	void send(VpkMsgOut msg) {
		try {
			synchronized (m_out) {
				m_out.write(msg.toFrame(m_encryptCipher));
				m_out.flush();
			}
		} catch (IOException e) {
			close();
		}
	}

	/**
	 * Closes the connection; the reading thread then logs out.
	 */
	void close() {
		try {
			m_socket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Logout or a dropped connection: the channels are closed at their other ends.
	 */
	private synchronized void logout() {
		ServerChannel[] channels;
		synchronized (m_channels) {
			channels = m_channels.values().toArray(new ServerChannel[0]);
			m_channels.clear();
		}
		for (int i = 0; i < channels.length; i++) {
			channels[i].destroyed(this, 0, null);
		}
		if (m_instance != null) {
			if (m_logger.isLoggable(Level.INFO)) {
				m_logger.logp(Level.INFO, getClass().getName(), "logout", "Logged out: " + m_instance);
			}
			m_server.loggedOut(this);
			m_instance = null;
		}
	}

	public String toString() {
		STUserInstance instance = m_instance;
		return instance != null ? instance.getLoginId().getId()
			: String.valueOf(m_socket.getRemoteSocketAddress());
	}
}
