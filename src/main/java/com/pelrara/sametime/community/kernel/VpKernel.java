package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.community.kernel.connhandler.CnlMsgListener;
import com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler;
import com.pelrara.sametime.community.kernel.connhandler.MasterCnlListener;
import com.pelrara.sametime.community.kernel.enc.EncData;
import com.pelrara.sametime.community.kernel.enc.EncMngr;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgAcceptCnl;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgAdminMsg;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgCreateCnl;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgDestroyCnl;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgEncKey;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgHandshake;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgIn;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgLogin;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgLoginCont;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgMultiCast;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgMultiSendOnCnls;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgOut;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgQueryCommunities;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgRedirectCnl;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSendOnCnl;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSendTo;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSendToDenied;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSenseService;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgServerLogin;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgServiceDown;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgServiceUp;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSetNewPrivacyList;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSetOldPrivacyList;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSetPrivacyMode;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSetUserName;
import com.pelrara.sametime.community.kernel.vpkmsg.VpkMsgSetUserStatus;
import com.pelrara.sametime.core.comparch.STCompPart;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.comparch.STSessionHelperMgr;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.logging.TkLogger;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STPrivacyList;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.RandomGenerator;
import com.pelrara.sametime.core.util.UtilLibrary;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.ConnectionInfo;
import com.pelrara.sametime.core.util.enc.DiffieHellman;
import com.pelrara.sametime.core.util.enc.RC2Cipher;
import com.pelrara.sametime.token.Token;

import java.io.IOException;
import java.io.UTFDataFormatException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages a Sametime client's virtual presence kernel. Provides login/logout
 * services, wrappers for the Virtual Presence messages as well as 
 * decoding capabilities for incoming VP kernel messages.
 */
public class VpKernel implements MasterCnlListener, CnlMsgListener {

	// Supported client version
	private final static short ST_MAJOR_VERSION = 30;

	/**
	 * Sent in the handshake. (30 << 16) | 9000 equals SAMETIME9.
	 */
	private final static short ST_MINOR_VERSION = 9000;

	// Known Sametime server minor versions
	// Server minor version where diffie helman support implemented
	private final static short DIFFIE_SERVER_MINOR_VERSION = 26;

	// Server minor version supporting group privacy
	private final static short GROUP_PRIVACY_SERVER_MINOR_VERSION = 7501;

	// Server version supporting the dynamic TLS upgrade
	private final static int SAMETIME9 = 1975080;

	// Session this kernel is associated with.
	protected STSession m_session = null;

	private short m_loginType = 4097;

	private STUserInstance m_userInstance = null;

	private short m_major = 0;

	private short m_minor = 0;

	private InetAddress m_ip = null;

	private boolean m_specificIpSet = false;

	private short m_loginProperty = 0;

	private String m_appName = "";

	private InetAddress m_serverPovIp = null;

	private String m_host = null;

	private String m_name = null;

	private VpkAuthInfo m_authInfo = null;

	private VpkAuthInfo m_originalAuthInfo = null;

	private String m_communityForLogin = null;

	private int[] m_serviceTypes = null;

	private STUserStatus m_status = null;

	private int m_serverVersion = 0;

	/**
	 * Maps Integer channel ids to VpChannel. The master channel is never stored here.
	 */
	private Hashtable m_openChannels = new Hashtable();

	private boolean m_autoRelogin = false;

	private boolean m_weAreRedirected = false;

	private STServer m_connectingServer = null;

	private boolean m_readIDFromAuthMessage = false;

	/**
	 * 0 when this kernel owns its connection, and a unique id when it shares one.
	 */
	private int m_masterChannelId = 0;

	private ConnectionHandler m_connectionHandler = null;

	private Connection[] m_connectionsToTry = null;

	/**
	 * Passed as is to each new connection handler.
	 */
	private long m_keepAliveRate = -1;

	// local quick re-login info
	private byte[] m_quickTokenEncrypted = null;

	/**
	 * Seconds. 0 disables quick re-login.
	 */
	private long m_quickTokenCacheTime = 0;

	private byte[] m_prevAgreedKey = null;

	private String m_prevName = null;

	private String m_configredCommunityId = null;

	private VpkAuthInfo m_prevAuthInfo = null;

	private String m_prevCommunity = null;

	private String m_prevLoginId = null;

	/**
	 * Seconds since the epoch, set in onConnectionClosed.
	 */
	long m_prevLogoutTime = 0;

	private InetAddress m_prevIp = null;

	private String m_location = null;

	private String m_prevLocation = null;

	// Encryption members
	byte[] m_privateKey;

	DiffieHellman m_keyGenerator;

	private boolean m_forceChangeStatus = false;

	private STUserStatus m_userStatusOnLogin = null;

	private boolean m_encryptConnection = true;

	// Length of the RC2 key in bytes
	private static final int RC2_KEY_LENGTH = 16;

	// Privacy Mode
	private static final short ST_PRIV_MODE_INVISIBLE = 0;

	private static final short ST_PRIV_MODE_VISIBLE = 1;

	private short m_privacyMode;

	STPrivacyList m_privacyList;

	private String m_clusterName;

	// Logger
	private Logger m_logger = Logger
		.getLogger("com.pelrara.sametime.community.kernel");

	// Indicates if the login is actually in process
	private boolean m_loginInProcess = false;

	/**
	 * True only between the start of an encrypted login and the handling of the server's key
	 * message.
	 */
	private boolean m_keyExchangeInProcess = false;

	private boolean m_useNgIpFormat = false;
	
	// Used to indicate there is a multi-token login in progress
	private boolean m_loginByTokensInProgress = false;

	/**
	 * Creates a new instance of the Virtual Presence Kernel.
	 */
	protected VpKernel() {
	}

	public boolean isLoggedIn() {
		// Set by a login ack and cleared in onConnectionClosed. It stays false while a login is
		// still in progress.
		return (m_userInstance != null);
	}

	public STUserInstance getLoginInfo() {
		return m_userInstance;
	}

	public short getPrivacyMode() {
		return m_privacyMode;
	}

	public InetAddress getIp() {
		return m_ip;
	}

	public InetAddress getServerPovIp() {
		return m_serverPovIp;
	}

	public synchronized ConnectionInfo getConnectionInfo() {
		if (m_connectionHandler == null) {
			return null;
		}
		return m_connectionHandler.getConnectionInfo();
	}

	public void setIp(InetAddress ip) {
		m_ip = ip;
		// Passing null does not clear an address chosen earlier.
		if (m_ip != null) {
			m_specificIpSet = true;
		}
	}

	/** This method allows setting clients login property (sent with the login message)
	 * @param loginProperty the login property
	 */
	public void setLoginProperty(short loginProperty) {
		m_loginProperty = loginProperty;
	}

	public void setLocation(String location) {
		m_location = location;
	}

	public STUserStatus getStatus() {
		return m_status;
	}

	public STPrivacyList getPrivacyList() {
		return (m_privacyList == null ? null : (STPrivacyList) m_privacyList.clone());
	}

	public int getServerVersion() {
		return m_serverVersion;
	}

	public boolean isGroupPrivacySupported() {
		// m_minor is 0 until a handshake ack, so this is false before login.
		return m_minor >= GROUP_PRIVACY_SERVER_MINOR_VERSION;
	}

	public void setAutoRelogin(boolean bAutoReLogin) {
		m_autoRelogin = bAutoReLogin;
	}

	public boolean getAutoRelogin() {
		return m_autoRelogin;
	}

	public void setLoginType(short loginType) {
		m_loginType = loginType;
	}

	/**
	 * Set the initial logged in status of the user. These values will be sent
	 * to the server in the Handshake msg when the client logs in.
	 * @param bForceChangeStatus indicates status should be changed upon login.
	 * @param userStatusOnLogin desired initial status of the user
	 */
	public void setLoginStatus(boolean bForceChangeStatus, STUserStatus userStatusOnLogin) {
		m_forceChangeStatus = bForceChangeStatus;
		m_userStatusOnLogin = userStatusOnLogin;
	}

	/**
	 * Set the name of the app logging in.
	 * @param appName name of the app logging in to the server.
	 */
	public void setLoginAppName(String appName) {
		m_appName = appName;
	}

	public short getLoginType() {
		return m_loginType;
	}

	public String getHost() {
		return m_host;
	}

	public STServer getConnectingServer() {
		return m_connectingServer;
	}

	/**
	 * Obtains the connection handler associated with the Virtual Presence Server instance.
	 * @return the connection handler associated with the Virtual Presence Server instance.
	 */
	public ConnectionHandler getConnectionHandler() {
		return m_connectionHandler;
	}

	/**
	 * Sets the connection handler associated with the Virtual Presence Server.
	 * @param connectionHandler the connection handler associated with the Virtual Presence Server.
	 */
	protected synchronized void setConnectionHandler(ConnectionHandler connectionHandler) {
		m_connectionHandler = connectionHandler;
	}

	// ////////////////////////////////////////////////////////////
	// Virtual Presence Kernel implementation
	// ////////////////////////////////////////////////////////////

	// Translates an encryption manager status into a kernel error code
	private int vpkTransEncError(int encStatus) {
		// Any encryption manager status outside 0 to 4 maps to this value.
		int status = -2147483619;

		// 0 maps to 0, which is success. Statuses 1 to 4 each map to their own failure code.
		switch (encStatus) {
		case 0:
			status = 0;
			break;

		case 1:
			status = -2147483618;
			break;

		case 2:
			status = -2147483617;
			break;

		case 3:
			status = -2147483616;
			break;

		case 4:
			status = -2147483615;
			break;
		}

		return status;
	}

	private void diffieEncryptAuth(byte[] publicKey, byte[] salt) {
		// Plain auth types map to Diffie-Hellman types: 0 to 4, 1 to 5 (or 7 for a multi-token
		// login), and 8 to 9.
		short authType = m_authInfo.getType();
		short diffieAuthType;

		// Translate the auth types to Diffie-Hellman auth types
		if (authType == 0)
			diffieAuthType = 4;
		else if (authType == 1) {
			if (m_loginByTokensInProgress) {
				diffieAuthType = 7;
				// Cleared here so a later single-token login uses type 5.
				m_loginByTokensInProgress = false;
			}
			else
				diffieAuthType = 5;
		}else if (authType == 8)
			diffieAuthType = 9;
		else {
			// Other auth types are not expected here. They get 0.
			diffieAuthType = 0;
			Debug.stAssert(false);
		}

		VpkDiffieAuthInfo vpkDiffieAuthInfo = new VpkDiffieAuthInfo(diffieAuthType,
			m_authInfo, publicKey, salt, RandomGenerator.getRandomGenerator());
		// The agreed key is kept for building the quick re-login token on the next handshake.
		m_prevAgreedKey = vpkDiffieAuthInfo.getAgreedKey();
		m_authInfo = vpkDiffieAuthInfo;
	}

	public String getKernelName() {
		return "VPKernel(" + m_masterChannelId + ")";
	}

	public InetAddress getLocalAddress() {
		InetAddress ia = null;

		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, getClass().getName(), "getLocalAddress", "ENTRY");
		}
		
		try {
			int lowestIp = -1;
			try {
				ia = UtilLibrary.getAddressForLocalHost();
				// On connections without new-generation address support, an address needing the
				// new format is discarded so that the interface scan below runs.
				if (m_connectionHandler != null && m_connectionHandler.getConnectionInfo() != null  && !m_connectionHandler.getConnectionInfo().useNgIpFormat()) {
					if (UtilLibrary.useNgFormat(ia)) // Before the newer gen format was supported in STKernel 
						ia = null;				// message, returning null was better than returning a 16 byte IP.
				}
			} catch (Exception ex) {
				m_logger.logp(Level.FINEST, getClass().getName(), "getLocalAddress",
					"Could not resolve the main hostname from network config, trying other network interfaces...."
						+ ia, ex);
			}
			
			// Fallback scan: the first valid address wins, IPv4 is preferred over IPv6, and among
			// the rest the lowest value from intFromByteArray wins.
			if (ia == null || !UtilLibrary.isInetAddressValid(ia)) {
				if (m_logger.isLoggable(Level.FINEST)) {
					m_logger.logp(Level.FINEST, getClass().getName(), "getLocalAddress", "local address is null or has wrong syntax");
				}
				ia = null;
				Enumeration e = NetworkInterface.getNetworkInterfaces();
				InetAddress currentAddress = null;
				while (e.hasMoreElements()) {
					NetworkInterface n = (NetworkInterface) e.nextElement();
					Enumeration ee = n.getInetAddresses();
					while (ee.hasMoreElements()) {
						currentAddress = (InetAddress) ee.nextElement();
						if (m_logger.isLoggable(Level.FINEST)) {
							m_logger.logp(Level.FINEST, getClass().getName(), "getLocalAddress", "currentAddress = " + currentAddress);
						}
						// Computed for every address, including IPv6, and compared only through
						// intFromByteArray.
						int currentIP = UtilLibrary.intFromByteArray(currentAddress.getAddress());
						if (ia == null && UtilLibrary.isInetAddressValid(currentAddress)) { // take the first valid address							  
							ia = currentAddress;
							if (lowestIp == -1)
								lowestIp = currentIP;
						} else {
							// An IPv6 candidate never replaces an IPv4 address already chosen.
							if (ia instanceof Inet4Address && currentAddress instanceof Inet6Address) {
								if (m_logger.isLoggable(Level.FINEST)) {
									m_logger.logp(Level.FINEST, getClass().getName(), "getLocalAddress", "Ipv4 wins over Ipv6 sockets");
								}
								continue; // Ipv4 wins over IPv6
							} else if ((ia instanceof Inet6Address && currentAddress instanceof Inet4Address) 
									|| (currentAddress != null && UtilLibrary.isInetAddressValid(currentAddress) && ((lowestIp == -1) || (currentIP < lowestIp)))) {
								// Reached either when an IPv4 address replaces an IPv6 choice, or
								// when a valid address has a lower value than the current lowest.
								lowestIp = currentIP;
								ia = currentAddress;
							}
						}
					}
				}
			}

			// Any exception from here, including one from a null result, ends in the catch below,
			// which returns null.
			m_logger.logp(Level.FINEST, getClass().getName(), "getLocalAddress", 
					"Returning hostName=" + ia.getHostName() + ", address=" + ia.getHostAddress() + 
					", isLoopback=" + ia.isLoopbackAddress());
			return ia;
		} catch (Exception e) {
			m_logger.logp(
				Level.FINEST,
				getClass().getName(),
				"getLocalAddress",
				"Problem resolving hostname: " + ia + ", error = " + e.getMessage() + ". Returning null",
				e);
			return null;
		}
	}

	private boolean mayAttemptQuickRelogin(VpkAuthInfo authInfo) {
		// Both sides are in seconds. With a logout at 1000 and a cache time of 600, quick re-login
		// is allowed while the current time is below 1600.
		long currentTime = System.currentTimeMillis() / 1000;

		// Quick re-login needs the same name, auth info and community as the last successful
		// login, plus a login id, an agreed key and a quick token cached from it.
		return (m_name.equals(m_prevName) && (authInfo != null)
			&& authInfo.equals(m_prevAuthInfo) && m_communityForLogin.equals(m_prevCommunity)
			&& (m_prevLoginId != null) && (m_prevAgreedKey != null)
			&& (m_quickTokenEncrypted != null) && (m_quickTokenCacheTime != 0) && (m_prevLogoutTime
			+ m_quickTokenCacheTime > currentTime));
	}

	private VpkMsgHandshake createHandshakeMsg(boolean includeStatus, boolean IPv6Format) {
		VpkMsgHandshake handshakeMsg = null;

		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "createHandshakeMsg", "enter");
		}

		STUserStatus extendedStatus = null;
		boolean forceChangeStatus = false;
		String quickLoginId = null;
		byte[] quickToken = null;

		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(
				Level.FINER,
				this.getClass().getName(),
				"createHandshakeMsg",
				"m_name = " + m_name + "m_prevCommunity = " + m_prevCommunity
					+ "m_prevLoginId = " + m_prevLoginId + "m_prevAgreedKey = " + m_prevAgreedKey
					+ "m_quickTokenEncrypted = " + m_quickTokenEncrypted
					+ "m_quickTokenCacheTime = " + m_quickTokenCacheTime);
		}

		// Check if cache contains valid information that we could use for quick
		// relogin
		if (mayAttemptQuickRelogin(m_originalAuthInfo)) {
			// The cached token was encrypted with the key agreed in the previous session. It is
			// decrypted and rebuilt under that same key.
			byte[] decryptedQuickToken = RC2Cipher.decryptOT(m_quickTokenEncrypted, m_prevAgreedKey,
				RC2_KEY_LENGTH);

			try {
				NdrOutputStream quickTokenStream = new NdrOutputStream();
				// Layout: a random int, the decrypted token, then the previous login id. The
				// random prefix makes the encrypted token differ between attempts.
				quickTokenStream.writeInt(RandomGenerator.getRandomGenerator().nextInt());
				quickTokenStream.write(decryptedQuickToken);
				quickTokenStream.writeUTF(m_prevLoginId);
				quickToken = RC2Cipher.encryptOT(quickTokenStream.toByteArray(), m_prevAgreedKey,
					RC2_KEY_LENGTH);
				// Set only after the token is built. If building fails, both values stay null and
				// a plain handshake is sent.
				quickLoginId = m_prevLoginId;

				if (m_logger.isLoggable(Level.FINER))
					m_logger.logp(Level.FINER, this.getClass().getName(), "createHandshakeMsg",
						"VpKernel: Attempting quick relogin");

				// A quick re-login presents the previous session's address.
				m_ip = m_prevIp;
			} catch (IOException e) {
			}
		}

		try {
			// When includeStatus is false, no status is sent and no status change is forced.
			if (includeStatus == true) {
				extendedStatus = m_userStatusOnLogin;
				forceChangeStatus = m_forceChangeStatus;
			} else {
				extendedStatus = null;
				forceChangeStatus = false;
			}

			handshakeMsg = new VpkMsgHandshake(m_masterChannelId, ST_MAJOR_VERSION,
				ST_MINOR_VERSION, m_loginType, m_ip, quickLoginId, quickToken, m_location,
				forceChangeStatus, extendedStatus, IPv6Format);
		} catch (IOException e) {
			Debug.stAssert(false);
		}

		return handshakeMsg;
	}

	private void setupEncKeys() {

		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "setupEncKeys", "enter");
		}

		// A new private key is made for every login that encrypts, so an agreed key is never
		// reused across connections.
		m_keyGenerator = new DiffieHellman(DiffieHellman.Default_Modulus,
			DiffieHellman.Default_Base);

		// create and setup random generator
		Random rand = RandomGenerator.getRandomGenerator();

		// create client's private key
		m_privateKey = m_keyGenerator.generatePrivateKey(rand);
	}

	private VpkMsgEncKey createEncKeyMsg(boolean ngIpFormat) {
		VpkMsgEncKey keyMsg = null;

		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "createEncKeyMsg", "enter");
		}

		byte[] publicKey = m_keyGenerator.generatePublicKey(m_privateKey);
		// The TLS bit is set only when every connection to try can do TLS and none already has it
		// on. A null list clears it.
		boolean ssl_capable = true;

		// check the included connection types (they should all be TLS capable in order to set SSL bit)
		if (m_connectionsToTry != null) {
			for (int i = 0; i < m_connectionsToTry.length; ++i) {
				if (m_connectionsToTry[i].tlsEnabled() || (m_connectionsToTry[i].tlsCapable() == false)) {
					ssl_capable = false;
					break;
				}
			}
		}
		else {
			ssl_capable = false;
		}

		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(
				Level.FINER,
				this.getClass().getName(),
				"createEncKeyMsg",
				"TLS capability [" + ssl_capable + "]");
		}
		
		try {
			keyMsg = new VpkMsgEncKey(publicKey, ngIpFormat, ssl_capable);
		} catch (IOException e) {
			Debug.stAssert(false);
		}

		return keyMsg;
	}

	private final synchronized boolean startLogin(String host, String name, VpkAuthInfo authInfo,
		String communityID, boolean includeStatus) {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "startLogin", "enter");
		}
		VpkMsgOut msg = null;
		VpkMsgOut ngMsg = null;
		boolean retVal = true;

		// While logged in or while a login is running, nothing is done and true is returned.
		if (!(isLoggedIn() || m_loginInProcess)) {
			// verify that our authInfo isn't invalid or purged
			if ((null != authInfo) && (true == authInfo.isPurged())) {
	
				// A purged password is only usable when we have qualifying data
				// for a quick re-login.
				if (mayAttemptQuickRelogin(authInfo)) {
					// we will allow quick re-login
					if (m_logger.isLoggable(Level.FINER)) {
						m_logger.logp(Level.FINER, this.getClass().getName(), "startLogin",
							"Auth info has been purged but giving chance to quick re-login");
					}
				}
				else {
					// we will not attempt quick re-login, this auth info
					// will not work
					if (m_logger.isLoggable(Level.FINE)) {
						m_logger.logp(Level.FINE, this.getClass().getName(), "startLogin",
							"Error: Auth info has been purged");
					}
					return false;
				}
			}
	
			m_loginInProcess = true;
	
			m_name = name;
			m_authInfo = authInfo;
			m_originalAuthInfo = authInfo;
			m_host = host;
			// A null community becomes "", so the equals checks in mayAttemptQuickRelogin never
			// see null here.
			m_communityForLogin = (communityID == null) ? "" : communityID;
	
			// With no handler this kernel opens its own connection on master channel 0. With one,
			// it joins that connection under a new master channel id.
			if (m_connectionHandler == null) {
				if (m_logger.isLoggable(Level.FINEST)) {
					m_logger.logp(Level.FINEST, this.getClass().getName(), "startLogin",
						"connection handler is null");
				}
				//Assumption: if it is not a reconnection attempt, no channels should be open
				//i.e. only the master channel 0 may be open in this time
				Debug.stAssert(m_masterChannelId == 0);
	
				if (m_ip == null) {
					if (m_logger.isLoggable(Level.FINEST)) {
						m_logger.logp(Level.FINEST, this.getClass().getName(), "startLogin",
							"ip is null");
					}
					m_ip = getLocalAddress();
				}
	
				if (m_location == null) {
					if (m_logger.isLoggable(Level.FINEST)) {
						m_logger.logp(Level.FINEST, this.getClass().getName(), "startLogin",
							"location is null");
					}
					m_location = getDefaultLocationName();
				}
	
				if (m_encryptConnection == true) {
					if (m_logger.isLoggable(Level.FINEST)) {
						m_logger.logp(Level.FINEST, this.getClass().getName(), "startLogin",
							"connection is encrypted");
					}
	
					// Must be set before connecting, because handleKeyExchange ignores key
					// messages while it is false.
					m_keyExchangeInProcess = true;
					setupEncKeys();
					// Both address formats are prepared, and the connection handler sends
					// whichever suits the connection.
					msg = createEncKeyMsg(false);
					ngMsg = createEncKeyMsg(true);
					
				} else {
					if (m_logger.isLoggable(Level.FINEST)) {
						m_logger.logp(Level.FINEST, this.getClass().getName(), "startLogin",
							"connection is not encrypted");
					}							
					
					// Without encryption the handshake itself is the first message on the
					// connection.
					msg = createHandshakeMsg(includeStatus, false);
					ngMsg = createHandshakeMsg(includeStatus, true);
				}
	
				m_connectionHandler = new ConnectionHandler();
				m_connectionHandler.setMasterCnlListener(m_masterChannelId, this);
				m_connectionHandler.setKeepAliveRate(m_keepAliveRate);
				m_connectionHandler.setSessionName(m_session.getName());
	
				// When encryption is on, the handshake is sent later, from handleKeyExchange.
				m_connectionHandler.connect(m_host, m_connectionsToTry, msg, ngMsg);
			} else { // only need to send the handshake to server
				if (m_logger.isLoggable(Level.FINEST)) {
					m_logger.logp(Level.FINEST, this.getClass().getName(), "startLogin",
						"connection handler is not null");
				}
	
				if (m_connectionHandler.isReady()) {
					// A master channel id other than 0 marks a shared connection. onConnected then
					// sends the handshake, and destroyChannel will not close the connection.
					m_masterChannelId = STCompPart.getUniqueId();
					m_connectionHandler.setMasterCnlListener(m_masterChannelId, this);
					onConnected(m_connectionHandler);
				} else {
					// A shared handler that is not ready fails the login at once through
					// onConnectFailed.
					onConnectFailed(m_connectionHandler, -2147483129);
				}
			}
		}

		// The result only reports the purged-auth rejection. Connection and login failures arrive
		// later through callbacks.
		return retVal;
	}

	/** 
	 * Logs on to the server with the provided information, using password authentication
	 */
	public synchronized boolean loginByPassword(String serverName, String name, String password,
		String communityID) {
		boolean retVal = false;

		try {
			NdrOutputStream buf = new NdrOutputStream();

			buf.writeUTF(password);
			byte[] data = buf.toByteArrayPurge();
			VpkAuthInfo authInfo = new VpkAuthInfo((short) 0,
				data);
			// Clears both the server-app bit (0x2000) and the anonymous bit (0x800) left over from
			// an earlier login. The token and no-credentials logins do the same.
			m_loginType &= ~0x2800;
			retVal = login(serverName, name, authInfo, communityID, true);
		} catch (IOException e) {
		}

		return retVal;
	}

	public synchronized boolean loginByPassword(String serverName, String name, char[] password,
		String communityID) {
		boolean retVal = false;

		try {
			NdrOutputStream buf = new NdrOutputStream();

			buf.writeCharsAsUTF(password);
			byte[] data = buf.toByteArrayPurge();
			VpkAuthInfo authInfo = new VpkAuthInfo((short) 0,
				data);
			m_loginType &= ~0x2800;
			retVal = login(serverName, name, authInfo, communityID, true);
		} catch (IOException e) {
		}

		return retVal;
	}

	public synchronized boolean loginWithoutCredentials(String serverName, String name, String communityID) {
		NdrOutputStream buf = new NdrOutputStream();
		// Type 6 carries an empty payload.
		byte[] data = buf.toByteArray();
		
		VpkAuthInfo authInfo = new VpkAuthInfo((short) 6,
			data);
		m_loginType &= ~0x2800;
		
		return login(serverName, name, authInfo, communityID, true);
	}

	/**
	 * Using Login By Token
	 * @param serverName name of server to login to
	 * @param name login name for end person
	 * @param sToken string token for login
	 * @param communityID name of community to login to
	 * @return true if succesful
	 */
	public synchronized boolean loginByToken(String serverName, String name, String sToken,
		String communityID) //only for clients!
	{
		boolean retVal = false;

		try {
			NdrOutputStream buf = new NdrOutputStream();

			buf.writeUTF(sToken);
			byte[] data = buf.toByteArray();
			VpkAuthInfo authInfo = new VpkAuthInfo((short) 1, data);
			m_loginType &= ~0x2800;
			retVal = login(serverName, name, authInfo, communityID, true);
		} catch (IOException e) {
		}

		return retVal;
	}
	
	/**
	 * Using Login By Tokens - a "token array"
	 * @param serverName name of server to login to
	 * @param name login name for end person
	 * @param tokens array of tokens to use
	 * @param communityID name of community to login to
	 * @return true if succesful
	 */
	public synchronized boolean loginByTokens(String serverName, String name, Token[] tokens,
		String communityID) //only for clients!
	{
		boolean retVal = false;
		// Must be set before login, so diffieEncryptAuth picks the multi-token type.
		// diffieEncryptAuth clears it when it runs.
		m_loginByTokensInProgress = true;
		try {
			NdrOutputStream buf = new NdrOutputStream();
			// Layout: an int count, then a short type and a UTF string for each token.
			buf.writeInt(tokens.length);
			for (int i = 0; i < tokens.length; i++) {
				buf.writeShort(tokens[i].getTokenType());
				buf.writeUTF(tokens[i].getTokenString());
			}
			byte[] data = buf.toByteArray();
			VpkAuthInfo authInfo = new VpkAuthInfo((short) 1, data);
			m_loginType &= ~0x2800;
			retVal = login(serverName, name, authInfo, communityID, true);
		} catch (IOException e) {
		}
		
		return retVal;
	}
	
	/**
	 * Logs in as an anonymous guest with a display name chosen by the client.
	 * An empty password is sent.
	 *
	 * @param serverName server name to log in to
	 * @param displayName display name of the guest
	 * @param communityID name of community to login to
	 * @return true if success
	 */
	public synchronized boolean loginAsAnon(String serverName, String displayName,
		String communityID)
	{
		boolean retVal = false;

		try {
			// A null display name becomes "", which is passed as the login name.
			if (displayName == null)
				displayName = "";
			
			NdrOutputStream buf = new NdrOutputStream();

			// Anonymous logins send an empty password as the type 3 payload.
			buf.writeUTF("");
			byte[] data = buf.toByteArray();
			VpkAuthInfo authInfo = new VpkAuthInfo((short) 3, data);
			// Sets the anonymous bit, which setUserName requires.
			m_loginType |= 0x800;
			retVal = login(serverName, displayName, authInfo, communityID, true);
		} catch (IOException e) {
		}

		return retVal;
	}
	
	/**
	 * Logs in as an anonymous guest using token data.
	 *
	 * @param serverName server name to login to
	 * @param displayName display name of the guest
	 * @param token token used for login
	 * @param communityID name of community to log in to
	 * @return true if success
	 */
	public synchronized boolean loginAsAnonByToken(String serverName, String displayName,
		String token, String communityID) {
		boolean retVal = false;

		try {			
			NdrOutputStream buf = new NdrOutputStream();

			buf.writeUTF(token);

			byte[] data = buf.toByteArray();
			VpkAuthInfo authInfo = new VpkAuthInfo((short) 8, data);
			m_loginType |= 0x800;
			retVal = login(serverName, displayName, authInfo, communityID, true);
		} catch (IOException e) {
		}

		return retVal;
	}

	/**
	 * Logs on as a server application.
	 *	 
	 * @param serverName server to log in to
	 * @param loginType the login type, combined with the server application flag
	 * @param displayName name of the server application
	 * @param serviceTypes services supported by this server application
	 * @return true if success
	 */
	public synchronized boolean loginAsServerApp(String serverName, short loginType,
		String displayName, int[] serviceTypes) {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "loginAsServerApp", "enter");
		}

		// The server-app bit is always added to the caller's login type.
		m_loginType = (short) (loginType | 0x2000);
		// A null list is sent as empty.
		m_serviceTypes = (serviceTypes == null ? new int[0] : serviceTypes);
		STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).setLoginInfo(2,
			serverName);
		
		// Server apps log in without auth info, without a community and without login status.
		return login(serverName, displayName, null, null, false);
	}

	/**
	 * Connects and logs on to the Virtual Presence Server.
	 * 
	 * @param serverName -
	 *            the name/address of the server
	 * @param name -
	 *            the user's name
	 * @param authInfo -
	 *            authentication info
	 * @param communityID -
	 *            the community ID
	 * @param includeStatus -
	 * 	          true if the login status should be sent with the handshake
	 * @return true on success, false on failure.  
	 */
	public final synchronized boolean login(String serverName, String name, VpkAuthInfo authInfo,
		String communityID, boolean includeStatus) {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "login", "enter");
		}
		boolean success = true;

		if (!isLoggedIn()) {
			m_encryptConnection = true;

			// Setting the system property turns off the key exchange for this login. A retry after
			// onConnectionClosed also turns it off.
			if (Boolean.getBoolean("stjavatkNoEncrypt")) {
				m_encryptConnection = false;
			}

			success = startLogin(serverName, name, authInfo, communityID, includeStatus);
		}
		
		return success;
	}

	/**
	 * Attempts to log in again with the last login information
	 * @return true on success, false on failure
	 */
	public final synchronized boolean reconnect() {
		boolean success = true;

		if (!isLoggedIn()) {
			// Server-app logins can reconnect without auth info. All other logins need the
			// original auth info.
			if ((m_name != null) && ((m_originalAuthInfo != null) || 
					((m_loginType & 0x2000) != 0)) && (m_host != null)) {
				// Restores the previous session's address and location, which onConnectionClosed
				// cleared.
				m_ip = m_prevIp;
				m_location = m_prevLocation;
				success = startLogin(m_host, m_name, m_originalAuthInfo, m_communityForLogin, true);
			} else {
				success = false;
			}
		}		
		return success;
	}

	/**
	 * Log out (Reference for the logout method).
	 * {@link VpKernel#logout(int)} for more details.
	 */
	public synchronized boolean logout() {
		// Fails when no connection handler exists. Listeners still get onLogout(0), and the
		// login-in-process flag is cleared.
		boolean success = destroyChannel(0, 0, null);
		
		if (!success) {
			m_loginInProcess = false;
			onLogout(0);
		}
		
		return success;
	}
	
	/**
	 * Terminates a session with the Virtual Presence Server. All open channels
	 * are closed.
	 * 
	 * @param reason - the reason to log out
	 */
	public final synchronized boolean logout(int reason) {
		// Returns false when there is no connection handler.
		return destroyChannel(0, reason, null);
	}

	/**
	 * Sets the clients privacy mode.
	 * 
	 * @param privacyMode - ST_PRIV_MODE_VISIBLE or ST_PRIV_MODE_INVISIBLE 
	 * 
	 * @return true on send success, false otherwise.  
	 */
	public final synchronized boolean setPrivacyMode(short privacyMode) {
		boolean success = false;

		if (isLoggedIn()) {
			VpkMsgSetPrivacyMode msg;

			try {
				msg = new VpkMsgSetPrivacyMode(m_masterChannelId, privacyMode);
			} catch (IOException e) {
				return success;
			}
			success = send(msg, (byte) 7);
		}
		
		return success;
	}

	/**
	 * Sets the clients privacy list. The new list format is used when the
	 * server supports group privacy.
	 * 
	 * @param list the privacy list
	 *
	 * @return true on send success, false otherwise.  
	 */
	public final synchronized boolean setPrivacyList(STPrivacyList list) {
		VpkMsgOut msg;
		boolean success;

		if (!isLoggedIn()) {
			return false;
		}

		try {
			// The list format follows the server's minor version, which is known only after the
			// handshake ack.
			if (isGroupPrivacySupported()) {
				msg = new VpkMsgSetNewPrivacyList(m_masterChannelId, list);
			} else {
				msg = new VpkMsgSetOldPrivacyList(m_masterChannelId, list);
			}
		} catch (IOException e) {
			return false;
		}
		success = send(msg, (byte) 7);

		return success;
	}

	/**
	 * Allows a user to set their status
	 * @param status the status to set
	 * @return true on send success, false otherwise.  
	 */
	public final synchronized boolean setUserStatus(STUserStatus status) {
		boolean success = false;
		
		if (isLoggedIn()) {
			VpkMsgSetUserStatus msg;

			try {
				msg = new VpkMsgSetUserStatus(m_masterChannelId, status);
			} catch (IOException e) {
				return success;
			}
			success = send(msg, (byte) 7);
		}
		
		return success;
	}

	public final synchronized boolean setUserName(String toName) {
		boolean success = false;

		//only anon clients can update display name
		if ((!isLoggedIn()) || ((getLoginInfo().getLoginType() & 0x800) == 0)) {
			// Denied with reason 0 when not logged in or when not logged in anonymously.
			onSetUserNameDenied(0);
			return success;
		}

		VpkMsgSetUserName msg;
		try {
			msg = new VpkMsgSetUserName(m_masterChannelId, toName);
		} catch (IOException e) {
			return success;
		}
		success = send(msg, (byte) 7);
		
		return success;
	}

	/**
	 * Senses presence of the specified service
	 * @param serviceId the service being queried
	 */
	public final synchronized boolean senseService(int serviceId) {
		boolean success = false;

		if (isLoggedIn()) {
			VpkMsgSenseService msg;

			try {
				msg = new VpkMsgSenseService(m_masterChannelId, serviceId);
			} catch (IOException e) {
				return success;
			}

			success = send(msg, (byte) 7);
		}
		
		return success;
	}

	// ************* CHANNEL MANAGEMENT METHODS
	//
	// The following methods are used for opening, accepting, redirecting and
	// closing channels with the Virtual Presence Server.
	/**
	 * Creates a new channel. Before the channel is created, an encryption request 
	 * is passed to the encryption manager; if it fails, the channel is reported
	 * as destroyed and the method returns false.
	 * <br>
	 * This method may be called only if the client is logged in and has a
	 * connection handler.
	 *
	 * @param channelId - The channel ID
	 * @param serviceId - The id of the target service
	 * @param prId - The id of the protocol running on this channel
	 * @param prVersion - The version of the protocol running on this channel
	 * @param extId - additional channel information
	 * @param encRequest - The requested encryption level
	 * @param appPayload - The application data
	 * @param connServiceType - additional channel information
	 * @param priority - The priority of the channel
	 * @param extInfo - Extended information about the user that creates the 
	 * channel
	 * 
	 * @return - true on send success, false otherwise.  
	 */
	public final synchronized boolean createChannel(int channelId, STId serviceId,
		int prId, int prVersion, int extId, EncLevel encRequest, byte[] appPayload,
		int connServiceType, byte priority, STUserInstance extInfo) {

		boolean success = false;
		int status;

		// may call this method only if logged in and has a Connection Handler
		if (!isLoggedIn() || m_connectionHandler == null) {
			return success;
		}
		
		// A null service id is sent as an empty id.
		if (serviceId == null) {
			serviceId = new STId("", "");
		}
		
		VpChannel newChannel = new VpChannel(channelId, encRequest, priority);

		// Add the current client user logon Id.
		EncData encData = newChannel.getEncData();

		// The creator id must be set before the encryption request is made.
		encData.setCreatorId(m_userInstance.getLoginId().getId());

		// Use the encryption manager to create the channel's encryption request
		status = vpkTransEncError(EncMngr.createRequest(encData));

		// If it is VpkFailed - destroy the channel and return
		if (STError.VpkFailed(status)) {
			// A channel refused by the encryption manager is reported as destroyed and never sent
			// to the server.
			onDestroyChannel(channelId, status, null);
			
			return success;
		}

		//initiate the request
		VpkMsgCreateCnl msg;
		try {
			msg = new VpkMsgCreateCnl(m_masterChannelId, channelId, serviceId, prId, prVersion,
				extId, connServiceType, appPayload, encData, priority, extInfo, m_useNgIpFormat);
		} catch (IOException e) {
			return success;
		}
		
		// Add to list of open channels and set the listener
		m_openChannels.put(new Integer(channelId), newChannel);
		// The channel is registered before the send, so the server's accept can be matched to it.
		m_connectionHandler.setListenerForCnl(channelId, this);

		success = send(msg, (byte) 7);
		
		return success;
	}

	/**
	 * Accepts an open channel. The encryption request is localized by the
	 * encryption manager first; if that fails, the channel is destroyed.
	 *
	 * @param channelId the channel id
	 * @param creatorUserInstance the user instance of the peer that created the channel
	 * @param acceptorUserInstance extended information about the user that accepted the channel
	 * @return true on success, false otherwise.  
	 */
	public final synchronized boolean acceptChannel(int channelId, int prid, int prver,
		int connServiceType, EncLevel encReplyAll, byte[] appPayload,
		STUserInstance creatorUserInstance, byte priority, STUserInstance acceptorUserInstance) {

		VpChannel channel;
		EncData encData;
		int status;

		// may call this method only if logged in
		if (!isLoggedIn()) {
			return false;
		}

		// get the channel from the open channels list
		channel = (VpChannel) m_openChannels.get(new Integer(channelId));
		// Accepting an unknown channel reports it as destroyed and sends nothing.
		if (channel == null) {
			onDestroyChannel(channelId, -2147483647, null);
			return false;
		}

		encData = channel.getEncData();

		// the encryption manager will give the final encryption level after 
		// localizing the request
		status = vpkTransEncError(EncMngr.localizeRequest(encReplyAll, encData));
		
		// if it is VpkFailed - destroy the channel and return
		if (STError.VpkFailed(status)) {
			destroyChannel(channelId, status, null);
			
			return false;
		}
		// Priority is raised to the caller's value but never lowered.
		if (priority > channel.getPriority()) {
			channel.setPriority(priority);
		}

		// Update the listeners and send the message
		onCreateChannel(channelId, prid, prver, connServiceType, 
			encData.remoteEncLevel(), encData.getMinAgreedLevel(), appPayload, creatorUserInstance, channel.getPriority());

		try {
			return send(new VpkMsgAcceptCnl(channelId, prid, prver, connServiceType, appPayload,
				encData, channel.getPriority(), acceptorUserInstance, m_useNgIpFormat), (byte) 7);
		} catch (IOException e) {
			m_logger.logp(Level.WARNING, "VpKernel", "acceptChannel",
				"Encountered an exception while accepting the channel. Propagating a ST_NETWORK_ERROR", e);
			destroyChannel(channelId, -2147483623, null);
			
			return false;
		}	
	}

	/**
	 * Redirects an open channel. The encryption request is localized by the
	 * encryption manager first; if that fails, the channel is destroyed.
	 *
	 * @param channelId the id of the redirected channel
	 * @param peerNewId the user/service id we want to redirect to
	 * @param encReplyAll encryption level
	 * @param appPayload the data to redirect
	 * @return true on success, false otherwise.  
	 */
	public final synchronized boolean redirectChannel(int channelId, STId peerNewId,
		EncLevel encReplyAll, byte[] appPayload, boolean smooth) {

		VpChannel tempChannelStruct;
		EncData encData;
		int status;

		if (!isLoggedIn()) {
			return false;
		}

		// get the channel from the open channels list
		tempChannelStruct = (VpChannel) m_openChannels.get(new Integer(channelId));
		if (tempChannelStruct == null) {
			onDestroyChannel(channelId, -2147483647, null);
			return false;
		}

		encData = tempChannelStruct.getEncData();

		// The encryption manager will give the final encryption level after 
		// localizing the request.
		status = vpkTransEncError(EncMngr.localizeRequest(encReplyAll, encData));
		
		// If it is VpkFailed - destroy the channel and return
		if (STError.VpkFailed(status)) {
			// A failed localization destroys the channel and notifies the server.
			destroyChannel(channelId, status, null);
			
			return false;
		}

		try {
			return send(new VpkMsgRedirectCnl(channelId, peerNewId, appPayload, encData, smooth), (byte) 7);
		} catch (IOException e) {
			m_logger.logp(Level.WARNING, "VpKernel", "redirectChannel",
				"Encountered an exception while redirecting the channel. Propagating a ST_NETWORK_ERROR", e);
			destroyChannel(channelId, -2147483623, null);
			
			return false;
		}
	}

	/**
	 * Destroys an open channel. Note that when channel 0 is closed, the action 
	 * has the same effect as closing the connection to the VP server. The 
	 * {@link #onDestroyChannel} callback notifies the user that the channel is 
	 * closed.
	 *
	 * @param channelId the id of the channel
	 * @param reason reason for close
	 * @param appPayload data to send with destroy
	 */
	public final synchronized boolean destroyChannel(int channelId, int reason, byte[] appPayload) {
		boolean success = false;

		// Channel 0 is allowed while logged out, so a login still in progress can be torn down.
		if (!isLoggedIn() && (channelId != 0)) {
			return success;
		}

		try {
			// Any id that is neither 0 nor the master id is an ordinary channel. Both 0 and the
			// master id close the whole session.
			if ((channelId != 0) && (channelId != m_masterChannelId)) { //close a gen. channel
				VpChannel tempChannelStruct = (VpChannel) m_openChannels.remove(new Integer(
					channelId));
				// An untracked channel is destroyed at default priority 7.
				byte priority = (tempChannelStruct == null) ? (byte) 7
					: tempChannelStruct.getPriority();
				// While logged out nothing is sent, but the listener and onDestroyChannel are
				// still cleaned up.
				success = isLoggedIn()
					&& send(new VpkMsgDestroyCnl(channelId, reason, appPayload), priority);
				if (m_connectionHandler != null) {
					m_connectionHandler.removeListenerForCnl(channelId);
				}
				onDestroyChannel(channelId, reason, appPayload);
			} else // close master channel
			{
				try {
					// A failed send is ignored, because the connection is closed anyway.
					send(new VpkMsgDestroyCnl(m_masterChannelId, reason, appPayload), (byte) 7);
				} catch (IOException e) {
					// the connection is closed anyway
				}

				if (m_connectionHandler != null) {
					// Only a kernel that owns the connection closes it. A kernel sharing one just
					// runs its own close handling.
					if (m_masterChannelId == 0) {
						m_connectionHandler.close(reason);
					} else {
						onConnectionClosed(reason, m_connectionHandler);
					}
					m_connectionHandler = null;
					// Success here means only that a handler existed.
					m_openChannels.clear();
					success = true;
				}
			}
		} catch (IOException e) {
			return success;
		}

		return success;
	}

	// **** MESSAGE SENDING METHODS
	//
	// The following methods are used to send data over an existing open channel
	// to the virtual presence server.
	/**
	 * Sends a message over an open channel
	 *
	 * @param channelId the id of the channel
	 * @param msgId the message id
	 * @param appData - the application data to be sent
	 * @param encrypted indicates whether to encrypt the message or not
	 * @return true on success, false otherwise.  
	 */
	public final synchronized boolean sendOnChannel(int channelId, short msgId, byte[] appData,
		boolean encrypted) {
		boolean success = false;

		// User is allowed to send only if logged in and not on channel 0
		if (!isLoggedIn() || (channelId == 0)) {
			// Channel 0 never carries application data.
			return success;
		}

		// Get the channel
		VpChannel sendOnChannel = (VpChannel) m_openChannels.get(new Integer(channelId));
		if (sendOnChannel == null) {
			return success;
		}
		
		// Get the encryption data from the channel
		EncData encData = sendOnChannel.getEncData();
		byte[] data;

		// The channel's forced encryption overrides the caller.
		encrypted |= encData.isEncryptionForced();
		// Data is encrypted only when the channel actually has encryption. The flag sent is the
		// requested one.
		if (encrypted && encData.isEncrypted()) {
			data = EncMngr.encrypt(appData, encData);
		} else {
			data = appData;
		}

		try {
			success = send(new VpkMsgSendOnCnl(channelId, msgId, data, encrypted), sendOnChannel.getPriority());
		} catch (IOException e) {
		}

		return success;
	}

	/**
	 * Sends a message over several open channels. Server applications sending
	 * unencrypted data use one message per channel priority.
	 *
	 * @param channelIds the ids of the channels
	 * @param msgId the message id
	 * @param appData - the application data to be sent
	 * @param encrypted indicates whether to encrypt the message or not
	 * @return true on success, false otherwise.  
	 */
	public final synchronized boolean multiSendOnChannel(int[] channelIds, short msgId,
		byte[] appData, boolean encrypted) {
		if (!isLoggedIn())
			return false;
		
		boolean allSuccess = true;
		STUserInstance userInstance = m_userInstance;
		
		try {
			// Unencrypted sends from server apps are batched by priority. All other sends go one
			// channel at a time.
			if (
			// is server app
			((userInstance.getLoginType() & 0x2000) != 0)
			// send unencrypted
				&& !encrypted) {
				// - allocate multi cast vectors
				// - link each channel to a multi cast group
				int[][] multiCastChannelGroups = new int[16][channelIds.length];
				// 16 groups, one for each priority 0 to 15. Each row is as long as the id list so
				// it can hold every id.
				int[] groupSizes = new int[16];
				for (int i = 0; i < channelIds.length; ++i) {
					VpChannel chInfo = (VpChannel) m_openChannels.get(new Integer(channelIds[i]));
					if (chInfo != null) {
						byte priority = chInfo.getPriority();
						// Ids of channels that are not open are skipped silently.
						multiCastChannelGroups[priority][groupSizes[priority]++] = channelIds[i];
					}
				}
				// send multi cast messages
				for (int i = 0; i < multiCastChannelGroups.length; ++i) {
					if (groupSizes[i] > 0) {
						int[] thisGroup = new int[groupSizes[i]];
						System.arraycopy(multiCastChannelGroups[i], 0, thisGroup, 0, groupSizes[i]);
						// Each batch goes out at its own priority. A single & is used so a failed
						// batch does not stop the others.
						allSuccess &= send(new VpkMsgMultiSendOnCnls(thisGroup, msgId, appData),
							(byte) i);
					}
				}
			} else {
				// send on each channel id
				for (int i = 0; i < channelIds.length; ++i) {
					// A single & keeps sending on the remaining channels after a failure. The
					// result is true only if every send succeeded.
					allSuccess &= sendOnChannel(channelIds[i], msgId, appData, encrypted);
				}
			}
		} catch (IOException e) {
			allSuccess = false;
		}

		return allSuccess;
	}

	/**
	 * Sends a message to a user or service without an open channel
	 * @param reqId request id
	 * @param targetId the target id
	 * @param msgId the message id
	 * @param appData - the application data to be sent
	 * @return true on success, false otherwise.  
	 */
	public final synchronized boolean sendTo(int reqId, STId targetId, int recipientUserId,
		int requestorUserId, int replyToId, short msgId, byte[] appData) {
		boolean success = false;

		if (!isLoggedIn()) {
			return success;
		}

		try {
			success = send(new VpkMsgSendTo(m_masterChannelId, reqId, targetId, recipientUserId,
				requestorUserId, replyToId, msgId, appData), (byte) 7);
		} catch (IOException e) {
			return false;
		}

		return success;
	}

	/**
	 * Denies a prior sendTo request
	 * @param reqId request id
	 * @param fromId the sender id
	 * @param errId the error reason
	 * @return true on success, false otherwise.  
	 */
	public final synchronized boolean denySend(int reqId, STId fromId, int errId) {
		boolean success = false;

		if (!isLoggedIn()) {
			return success;
		}

		try {
			success = send(new VpkMsgSendToDenied(m_masterChannelId, reqId, fromId, errId),
				(byte) 7);
		} catch (IOException e) {
			return success;
		}
		
		return success;
	}

	public boolean queryCommunities() {
		boolean success = false;

		if (!isLoggedIn()) {
			return success;
		}

		try {
			success = send(new VpkMsgQueryCommunities(m_masterChannelId),
				(byte) 7);
		} catch (IOException e) {
			return success;
		}
		
		return success;
	}
	
	/**
	 * Sends an administrative message to the server
	 * @param adminMessage the data to send
	 * @return true on success, false otherwise.  
	 */
	public boolean adminMsg(String adminMessage) {
		boolean success = false;

		if (!isLoggedIn()) {
			return success;
		}

		try {
			success = send(new VpkMsgAdminMsg(m_masterChannelId, adminMessage),
				(byte) 7);
		} catch (IOException e) {
			return success;
		}
		
		return success;
	}
	
	/**
	 * Sends a multicast message
	 * @param objVector the objects to target with this message
	 * @param msgId the message id
	 * @param appData the application data to send
	 */
	public boolean sendMultiCastMsg(STObject[] objVector, short msgId, byte[] appData) {
		boolean success = false;

		if (!isLoggedIn()) {
			return success;
		}

		try {
			success = send(new VpkMsgMultiCast(m_masterChannelId, objVector, msgId, appData),
				(byte) 7);
		} catch (IOException e) {
			return success;
		}
		
		return success;
	}
	
	public boolean setConnectivity(Connection[] connections) {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "setConnectivity",
				"setConnectivity: list of connections to try:");

			for (int i = 0; i < connections.length; ++i) {
				ConnectionInfo connInfo = connections[i].getConnectionInfo();

				m_logger.logp(Level.FINEST, this.getClass().getName(), "setConnectivity", i + " - "
					+ connInfo.toString());
			}

			m_logger.logp(Level.FINEST, this.getClass().getName(), "setConnectivity",
				"setConnectivity: end of connection list.");
		}

		// Used by the next startLogin that opens its own connection. Neither the array nor its
		// elements may be null.
		m_connectionsToTry = connections;

		for (int i = 0; i < m_connectionsToTry.length; ++i) {
			m_connectionsToTry[i].setSessionName(m_session.getName());
		}

		return true;
	}

	public synchronized void setKeepAliveRate(long newRate) {
		m_keepAliveRate = newRate;

		if (m_connectionHandler != null) {
			m_connectionHandler.setKeepAliveRate(m_keepAliveRate);
		}
	}

	/**
	 * Indicates to the server that a service is up
	 * @param services service ids being declared up by this server
	 */
	public synchronized void serviceUp(int[] services) {
		try {
			send(new VpkMsgServiceUp(0, services), (byte) 7);
		} catch (IOException e) {
			//Nothing much to do here...
		}
	}

	/**
	 * Indicates to the server that a service is down
	 * @param services service ids being declared down by this server
	 */
	public synchronized void serviceDown(int[] services) {
		try {
			send(new VpkMsgServiceDown(0, services), (byte) 7);
		} catch (IOException e) {
			//Nothing much to do here...
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// Message listeners methods
	// ////////////////////////////////////////////////////////////////////
	/**
	 * Callback: The user successfully logged in. The user is now on-line with
	 * the specified status.
	 */
	protected void onLogin() {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "onLogin", getKernelName()
				+ "onLogin: UserInstance = " + m_userInstance + "\n");
		}
		// Auth info is purged once logged in, so a later startLogin with it needs a valid quick
		// re-login cache.
		purgeAuthInfo();
	}

	/**
	 * Callback: The user logged out. He will be seen as off line from this
	 * point.
	 */
	protected void onLogout(int reason) {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "onLogout", getKernelName()
				+ "onLogout: reason = " + Integer.toHexString(reason));
		}
		// Auth info is purged on every logout, including failed connects.
		purgeAuthInfo();
	}

	/**
	 * Method to purge any potentially sensitive authentication information 
	 * held by this kernel. 
	 */
	private void purgeAuthInfo() {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), 
				"purgeAuthInfo", "Purging authentication info");
		}
		// All three references are purged, since they may share the same auth info object.
		if (null != m_authInfo) {
			m_authInfo.purge();	
		}
		if (null != m_originalAuthInfo) {
			m_originalAuthInfo.purge();
		}
		if (null != m_prevAuthInfo) {
			m_prevAuthInfo.purge();
		}
	}

	/**
	 * Callback: The user successfully set his/her privacy mode.
	 * @param privacyMode mode invisible/visible
	 */
	protected void onSetPrivacyMode(short privacyMode) {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "onSetPrivacyMode", getKernelName()
				+ "onSetPrivacyMode: privacyMode = " + Integer.toHexString(privacyMode));
		}
	}

	/**
	 * Callback: The user's new privacy list has been received.
	 *
	 * @param privacyList the client new privacy list
	 */
	protected void onSetPrivacyList(STPrivacyList privacyList) {
		StringBuffer buffer;
		if (m_logger.isLoggable(Level.FINER)) {
			buffer =  new StringBuffer("");

			buffer.append(getKernelName() + "onSetPrivacyList: privacyList = "
				+ (privacyList.isExcluding() ? "Excluding" : "Including") + " { ");
			for (Enumeration e = privacyList.elements(); e.hasMoreElements();) {
				STUser usr = (STUser) e.nextElement();
				STId id = usr.getId();
				buffer.append("( " + id.getId() + ", " + id.getCommunityName() + ") ");
			}
			buffer.append("}");
			m_logger.logp(Level.FINER, this.getClass().getName(), "onSetPrivacyList", buffer.toString());
		}
	}

	/**
	 * Callback: The user's visibility has been requested by other users.
	 *
	 * @param users the users who requested visibility
	 */
	protected void onVisibilityRequested(STUser[] users) {
		StringBuffer buffer;
		
		if (m_logger.isLoggable(Level.FINER)) {
			buffer = new StringBuffer("");

			buffer.append(getKernelName() + "onAckVisibilityRequested");
			buffer.append(" requestors list = { ");
			for (int i = 0; i < users.length; i++) {
				STId id = users[i].getId();
				buffer.append("( " + id.getId() + ", " + id.getCommunityName() + ") ");
			}
			buffer.append("}");
			m_logger.logp(Level.FINER, this.getClass().getName(), "onVisibilityRequested", buffer.toString());
		}
	}

	/**
	 * Callback: Visibility requests have been cancelled.
	 *
	 * @param users the users whose requests were cancelled
	 */
	protected void onVisibilityCancelled(STUser[] users) {
		StringBuffer buffer;
		
		if (m_logger.isLoggable(Level.FINER)) {
			buffer = new StringBuffer("");

			buffer.append(getKernelName() + "onVisibilityCancelled");
			buffer.append(" requestors list = { ");
			for (int i = 0; i < users.length; i++) {
				STId id = users[i].getId();
				buffer.append("( " + id.getId() + ", " + id.getCommunityName() + ") ");
			}
			buffer.append("}");
			m_logger.logp(Level.FINER, this.getClass().getName(), "onVisibilityCancelled", buffer.toString());
		}
	}

	/**
	 * Callback: Visibility requests have been accepted.
	 * 
	 * @param users the users whose requests were accepted
	 */
	protected void onAckVisibilityAccepted(STUser[] users) {
		StringBuffer buffer;

		if (m_logger.isLoggable(Level.FINER)) {
			buffer = new StringBuffer("");

			buffer.append(getKernelName() + "onAckVisibilityAccepted");
			buffer.append(" requestors list = { ");
			for (int i = 0; i < users.length; i++) {
				STId id = users[i].getId();
				buffer.append("( " + id.getId() + ", " + id.getCommunityName() + ") ");
			}
			buffer.append("}");
			m_logger.logp(Level.FINER, this.getClass().getName(), "onAckVisibilityAccepted", buffer.toString());
		}
	}

	/**
	 * Callback: The user's tried to set a privacy request and it was denied
	 * @param reason reason for denied
	 */
	protected void onSetPrivacyDenied(int reason) {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "onSetPrivacyDenied", getKernelName()
				+ "onSetPrivacyDenied: reason = " + reason);
		}
	}

	/**
	 * Callback: The user's status was set by the server.
	 * @param status status
	 */
	protected void onSetStatus(STUserStatus status) {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "onSetStatus", getKernelName()
				+ "onSetStatus: type = " + Integer.toHexString(status.getStatusType())
				+ ", time = " + status.getTime() + ", description = " + status.getStatusDescription());
		}
	}

	/**
	 * Callback: A new channel has been opened. The channel state is fully open
	 * and the peers may exchange messages.
	 * @param channelId local channel id
	 * @param appData bytes of data
	 */
	protected void onCreateChannel(int channelId, int prId, int prVersion, int connServiceType, EncLevel encNeed,
		EncLevel encAgreed, byte[] appData, STUserInstance peerUserInstance, byte priority) {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "onCreateChannel", getKernelName()
				+ "Channel created: chId = " + Integer.toHexString(channelId) + ", serviceType = "
				+ Integer.toHexString(prId) + ", prType = " + Integer.toHexString(prVersion)
				+ ", prVersion = " + Integer.toHexString(connServiceType) + ", encLevel = "
				+ encNeed.getValue() + ", minEncLevel = " + encAgreed.getValue()
				+ ", data len = " + ((appData != null) ? Integer.toHexString(appData.length) : "<None>") + ", " 
				+ "remote User Instance = " + peerUserInstance + ", Priority = " + priority);
		}
	}

	/**
	 * Callback: A peer asks to open a new channel. The returned value decides
	 * whether the channel is accepted, rejected or left pending.
	 *
	 * @param channelId the new channel id
	 * @param encLevel the encryption level
	 * @param data - the data associated with this protocol
	 * @param creatorUserInstance information about the creator
	 * @param priority the channel priority 
	 */
	protected int onAcceptChannel(int channelId, int prid, int prver, int connServiceType, EncLevel encLevel,
		byte[] data, byte[] data2, STUserInstance creatorUserInstance, byte priority, STId sourceServiceId) {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "onAcceptChannel", getKernelName()
				+ "Accept channel: chId = " + Integer.toHexString(channelId) + ", serviceType = "
				+ Integer.toHexString(prid) + ", prType = " + Integer.toHexString(prver)
				+ ", prVersion = " + Integer.toHexString(connServiceType) + ", encLevel = "
				+ Integer.toHexString(encLevel.getValue()) + ", creator user Instance = "
				+ creatorUserInstance + " Priority = " + (int) priority);
		}

		// 1 leaves the channel pending. See handleCreateChannel.
		return 1;
	}

	/**
	 * Callback: A channel has been destroyed.
	 * @param channelId local channel id
	 * @param reason reason for destroy
	 * @param appData bytes of data
	 */
	protected void onDestroyChannel(int channelId, int reason, byte[] appData) {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "onDestroyChannel", getKernelName()
				+ "Channel destroyed: chId = " + Integer.toHexString(channelId) + ", reason = "
				+ Integer.toHexString(reason) + ", data len = "
				+ ((appData != null) ? Integer.toHexString(appData.length) : "<None>"));
		}
	}

	/**
	 * Callback: Message received in open channel.
	 * @param channelId local channel id
	 * @param msgId message id
	 * @param data bytes of data
	 * @param encrypted true if message encrypted
	 */
	protected void onSendOnChannel(int channelId, short msgId, byte[] data, boolean encrypted) {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "onSendOnChannel", getKernelName()
				+ "onSendOnChannel chId = " + channelId + " msgType = " + msgId + " encrypted = "
				+ encrypted);
		}
	}

	/**
	 * Callback: Message received over multiple channels.
	 * @param channelIds local channel ids
	 * @param msgId message id
	 * @param appData bytes of data
	 */
	protected void onMultiSendOnChannel(int[] channelIds, short msgId, byte[] appData) {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "onMultiSendOnChannel", getKernelName()
				+ "onMultiSendOnChannel msgType = " + msgId);
		}
	}

	/**
	 * Callback: Message received without a channel.
	 * @param reqId request id
	 * @param msgId message id
	 * @param appData bytes of data
	 */
	protected void onSendTo(int reqId, STId fromId, int recipientUserId, int requestorUserId,
		int replyTo, short msgId, byte[] appData) {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "onSendTo", getKernelName()
				+ "SentTo: reqId = " + Integer.toHexString(reqId) + ", from (id) = " + fromId.getId()
				+ ", msgType " + Integer.toHexString(msgId) + ", data (len) = "
				+ ((appData != null) ? Integer.toHexString(appData.length) : "<None>"));
		}
	}

	/**
	 * Callback: A send request was denied
	 * @param reqId response request id
	 * @param fromId who we tried to reach.
	 * @param errId what the error was.
	 */
	protected void onSendToDenied(int reqId, STId fromId, int errId) {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "onSendToDenied", getKernelName()
				+ "SendToDenied: reqId = " + Integer.toHexString(reqId) + ", from (id) = "
				+ fromId.getId() + ", reason = " + Integer.toHexString(errId));
		}
	}

	/**
	 * Callback: Message received when a service is sensed
	 * @param service the service sensed
	 */
	protected void onServiceSensed(int service) {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "onServiceSensed", getKernelName()
				+ "Service sensed: serviceType = " + service);
		}
	}

	/**
	 * Callback: An administrative message was received
	 * @param adminMsg the message
	 */
	protected void onAdminMsg(String adminMsg) {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "onAdminMsg", getKernelName()
				+ "admin message receive: {" + adminMsg + "}");
		}
	}

	/**
	 * Callback: A multicast message was received
	 * @param sender the sender
	 * @param msgId the message id
	 * @param appData the application data
	 */
	protected void onMultiCast(STUser sender, short msgId, byte[] appData) {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "onMultiCast", getKernelName()
				+ "MultiCast message received, type: {" + msgId + "}");
		}
	}
	
	/**
	 * Callback: Message received when the client receives an updated list of communities
	 * @param communities the list of community names
	 */
	protected void onCommunitiesQueried(String[] communities) {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "onCommunitiesQueried", getKernelName() + "Communities message receive:");
			for (int i = 0; i < communities.length; ++i) {
				m_logger.logp(Level.FINER, this.getClass().getName(), "onCommunitiesQueried", communities[i]);
			}			
		}
	}

	protected void onSetUserName(String toName) {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "onSetUserName", getKernelName()
				+ "onSetUserName: new name = " + toName);
		}
	}

	protected void onSetUserNameDenied(int reason) {
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "onSetUserNameDenied", getKernelName()
				+ "onSetUserNameDenied: reason = " + reason);
		}
	}
	
	// --- end message listeners ***
	/**
	 * Attempts to send a message with the given priority.
	 * @param msgOut message to send
	 * @param priority the message priority
	 * @return true if sent successfully
	 */
	private final synchronized boolean send(VpkMsgOut msgOut, byte priority) {
		boolean success = false;

		// Without a handler nothing is sent, and false is returned.
		if (m_connectionHandler != null) {
			success = m_connectionHandler.send(msgOut, priority);
		} else {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, "VpKernel", "send", "The connection handler was NULL. "
					+ "Returning false on the send().");
			}
		}
		
		return success;
	}

	// ********************************************************
	// ****************** Class Callbacks *********************
	// ********************************************************
	public void onConnected(ConnectionHandler connection) {
		// Fills in values that were never set, for the shared-connection handshake below.
		if (m_ip == null) {
			m_ip = getLocalAddress();
		}

		if (m_location == null) {
			m_location = getDefaultLocationName();
		}
		
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "onConnected", getKernelName() 
					+ ": IP sent on handshake: " + (m_ip != null ? m_ip.getHostAddress() : null) 
					+ " Location: " + m_location);
		}
		
		// On an already open connection the handshake is sent from here
		if (m_masterChannelId != 0) {
			// The handshake is sent from here only on a shared connection. On an owned connection
			// the handler sends the first message.
			boolean ngIpFormat = false;
			if (m_connectionHandler.getConnectionInfo() != null)
				ngIpFormat = m_connectionHandler.getConnectionInfo().useNgIpFormat();
			
			if (!m_specificIpSet && m_connectionHandler.getConnection() != null && m_connectionHandler.getConnection().getLocalAddress() != null && UtilLibrary.isInetAddressValid(m_connectionHandler.getConnection().getLocalAddress())) {
				m_ip = m_connectionHandler.getConnection().getLocalAddress();				
				if (m_logger.isLoggable(Level.FINEST)) {
					m_logger.finest("Changing the handshake local IP to: " + m_ip.toString());
				}
			}
			
			VpkMsgHandshake msg = createHandshakeMsg(false, ngIpFormat);
			if (m_logger.isLoggable(Level.FINEST)) {
				if (ngIpFormat == false) {
					m_logger.finest("Sending handshake message in old, IPv4 compatible format.");
				}
				else {
					m_logger.finest("Sending handshake message in new generation IPv6 compatible format.");
				}					
			}			
			// A failed handshake ends the session with the network error code.
			if (!send(msg, (byte) 7)) {
				if (m_logger.isLoggable(Level.WARNING)) {
					m_logger.logp(Level.WARNING, "VpKernel", "onConnected",
						"Sending the handshake failed. Propagating a ST_NETWORK_ERROR");
				}
				destroyChannel(0, -2147483623, null);
			}
		}
	}

	public void onConnectFailed(ConnectionHandler connection, int reason) {
		// The listener is removed before the handler reference is dropped, so later events from it
		// are not delivered here.
		connection.removeMasterCnlListener(m_masterChannelId);
		m_connectionHandler = null;
		m_loginInProcess = false;

		onLogout(reason);
	}

	public void onProtocolErrorOccured(ConnectionHandler connection) {
		destroyChannel(0, -2147483633, null);
	}

	public synchronized void onConnectionClosed(int reason, ConnectionHandler connection) {
		connection.removeMasterCnlListener(m_masterChannelId);
		m_connectionHandler = null;
		m_userInstance = null;
		m_major = 0;
		m_minor = 0;
		m_authInfo = null;
		m_status = null;
		m_connectingServer = null;
		m_openChannels.clear();
		// Cleared so the next login finds its address again, unless reconnect restores m_prevIp.
		m_ip = null;
		m_specificIpSet = false;
		m_location = null;

		// Seconds since the epoch, the unit mayAttemptQuickRelogin compares against.
		m_prevLogoutTime = ((new Date()).getTime() / 1000);

		m_loginInProcess = false;

		// Try to connect with no encryption
		if ((m_encryptConnection) && (reason == -2147483136)) {
			// This reason code retries once without encryption. The flag stays false, so a second
			// failure goes to onLogout. login() turns encryption back on.
			m_encryptConnection = false;

			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, this.getClass().getName(), "onConnectionClosed", "Trying to connect w/out encryption");
			}

			// The retry reuses the original auth info and sends the login status.
			startLogin(m_host, m_name, m_originalAuthInfo, m_communityForLogin, true);
		} else {
			// Notify the logout
			m_loginInProcess = false;
			onLogout(reason);
		}
	}

	public void onReceive(VpkMsgIn msg) throws IOException {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "onReceive", getKernelName()
				+ ": Received message " + msg.getType());
		}
		
		// Old-format and new-generation variants share handlers, and the boolean argument chooses
		// how addresses are read.
		switch (msg.getType()) {
		case -32768: // handshake ack
			handleHandshakeAck(msg, false);
			break;
		case -32729: // handshake ack, new generation format
			handleHandshakeAck(msg, true);
			break;
		case VpkMsgMultiCast.TYPE: // multicast
			handleMultiCastMsg(msg, false);
			break;
		case 49: // multicast, new generation format
			handleMultiCastMsg(msg, true);
			break;
		case 24: // auth passed
			handleAuthPassed(msg);
			break;
		case -32767: // login ack
		case -32728: // login ack, new generation format
			handleLoginAck(msg, (msg.getType() == -32728));
			break;
		case VpkMsgSetUserStatus.TYPE: // set status
			handleSetStatus(msg);
			break;
		case VpkMsgSetPrivacyMode.TYPE: // set privacy mode
			handleSetPrivacyMode(msg);
			break;
		case VpkMsgSetNewPrivacyList.TYPE: // set new privacy list
			handleSetNewPrivacyList(msg);
			break;
		case VpkMsgSetOldPrivacyList.TYPE: // set old privacy list
			handleSetOldPrivacyList(msg);
			break;
		case 12: // set privacy denied
			handleSetPrivacyDenied(msg);
			break;
		case VpkMsgSendOnCnl.TYPE: // send on channel
			handleSendOnChannel(msg);
			break;
		case VpkMsgMultiSendOnCnls.TYPE: // multi send on channels
			handleMultiSendOnChannel(msg);
			break;
		case VpkMsgCreateCnl.TYPE: // create channel
		case VpkMsgCreateCnl.NG_TYPE: // create channel, new generation format
			handleCreateChannel(msg, (msg.getType() == VpkMsgCreateCnl.NG_TYPE));
			break;
		case VpkMsgAcceptCnl.TYPE: // accept channel
		case VpkMsgAcceptCnl.NG_TYPE: // accept channel, new generation format
			handleAcceptChannel(msg, (msg.getType() == VpkMsgAcceptCnl.NG_TYPE));
			break;
		case VpkMsgDestroyCnl.TYPE: // destroy channel
			handleDestroyChannel(msg);
			break;
		case VpkMsgSenseService.TYPE: // sense service
			handleSenseService(msg);
			break;
		case VpkMsgSetUserName.TYPE: // set user name
			handleSetUserName(msg);
			break;
		case 31: // set user name denied
			handleSetUserNameDenied(msg);
			break;
		case VpkMsgAdminMsg.TYPE: // admin message
			handleAdminMsg(msg);
			break;
		case VpkMsgQueryCommunities.TYPE: // query communities
			handleQueryCommunities(msg);
			break;
		case VpkMsgEncKey.TYPE: // key exchange
			handleKeyExchange(msg);
			break;
		case VpkMsgSendTo.TYPE: // send
		case 43:
			handleSend(msg);
			break;
		case VpkMsgSendToDenied.TYPE: // send denied
		case 44:
			handleSendDenied(msg);
			break;
		default: // unknown msg id
			// Unknown message types are otherwise ignored.
			Debug.stAssert(false);
			break;
		}
	}

	// *************************************************************
	// Message handling functions (for messages arriving form the server)
	// *************************************************************
	final void handleKeyExchange(VpkMsgIn msg) throws IOException {
		// Only the key exchange that startLogin opened is answered. The flag is cleared at the end
		// of this method, so any later key message is ignored.
		if (m_keyExchangeInProcess == false)
			return;

		byte[] serverAgreedKey;
		byte[] serverPublicKey;
		// An empty server key skips the agreed-key branch, so the connection stays unencrypted,
		// but the handshake below is still sent.
		serverPublicKey = msg.readBytes();
		// an empty public key means the server bypasses encryption
		if (serverPublicKey.length > 0) {
			byte[] clientAgreedKey;
			Debug.stAssert(m_privateKey != null);
			serverAgreedKey = m_keyGenerator.generateAgreedValue(m_privateKey, serverPublicKey);

			if (m_logger.isLoggable(Level.FINEST)) {
				m_logger.logp(Level.FINEST, this.getClass().getName(), "handleKeyExchange", "---------->Connection agreed key computed");
			}
			clientAgreedKey = new byte[RC2_KEY_LENGTH];

			// zero out the client key
			for (int i = 0; i < clientAgreedKey.length; i++) {
				clientAgreedKey[i] = 0;
			}

			// determine how much should be copied to the client key from the server key
			int offset = 0;
			int copySize = 0;
			// Keeps the low-order end of the agreed value and right-aligns it in the zeroed
			// 16-byte RC2 key. A 20-byte value gives offset 4, so its last 16 bytes fill the whole
			// key. A 10-byte value gives offset 0 and copies into key bytes 6 to 15, which leaves
			// bytes 0 to 5 zero.
			if (RC2_KEY_LENGTH >= serverAgreedKey.length) {
				// server key is less than or equal to client length.
				offset = 0;
				copySize = serverAgreedKey.length;
			} else {
				// server key is longer than client key, only take as much as needed
				// FROM the end.
				offset = serverAgreedKey.length - RC2_KEY_LENGTH;
				copySize = RC2_KEY_LENGTH;
			}

			// copy the key into the least significant portion of the zeroed client key
			System.arraycopy(serverAgreedKey, offset, clientAgreedKey, RC2_KEY_LENGTH - copySize, copySize);

			if (m_logger.isLoggable(Level.FINEST)) {
				m_logger.logp(Level.FINEST, this.getClass().getName(), "handleKeyExchange", "Switching on connection encrypting - server public key = "); //$NON-NLS-1$
				m_logger.logp(Level.FINEST, this.getClass().getName(), "handleKeyExchange", TkLogger.formatBytes(serverPublicKey));
			}

			m_connectionHandler.encryptConnection(clientAgreedKey);
		} else {
			if (m_logger.isLoggable(Level.FINEST)) {
				m_logger.logp(Level.FINEST, this.getClass().getName(), "handleKeyExchange", "handleKeyExchange warning: got request to bypass encryption");
			}
		}
		
		VpkMsgHandshake handshakeMsg;
		boolean ngIpFormat = false;
		if (m_connectionHandler.getConnectionInfo() != null)
			ngIpFormat = m_connectionHandler.getConnectionInfo().useNgIpFormat();
		// The socket's local address replaces m_ip unless setIp chose an address. m_specificIpSet
		// stays true until onConnectionClosed resets it.
		if (!m_specificIpSet && m_connectionHandler.getConnection() != null && m_connectionHandler.getConnection().getLocalAddress() != null && UtilLibrary.isInetAddressValid(m_connectionHandler.getConnection().getLocalAddress())) {
			m_ip = m_connectionHandler.getConnection().getLocalAddress();
			
			if (m_logger.isLoggable(Level.FINEST)) {
				m_logger.finest("Changing the handshake local IP to: " + m_ip.toString());
			}
		}
		
		// The handshake sent after a key exchange carries the login status. The one sent from
		// onConnected on a shared connection does not.
		handshakeMsg = createHandshakeMsg(true, ngIpFormat);
		if (m_logger.isLoggable(Level.FINEST)) {
			if (ngIpFormat == false) {
				m_logger.finest("Sending handshake message in old, IPv4 compatible format.");
			}
			else {
				m_logger.finest("Sending handshake message in new generation IPv6 compatible format.");
			}					
		}			
		
		if (!send(handshakeMsg, (byte) 7)) {
			if (m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, "VpKernel", "handleKeyExchange", "Sending the handshake failed. Propagating a ST_NETWORK_ERROR");
			}
			
			destroyChannel(0, -2147483623, null);
		}
		
		// Cleared even when the handshake send failed, so no second key message can restart the
		// exchange.
		m_keyExchangeInProcess = false;
	}

	final void handleHandshakeAck(VpkMsgIn msg, boolean generationIp) throws IOException {
		// Later channel create and accept messages are built in the same address format the server
		// answered with.
		m_useNgIpFormat = generationIp; // set in member var so we know how to send
		// The read order is fixed: major, minor, then the server point-of-view address, whose
		// width depends on the new-generation flag. Every later read in this method depends on it.
		m_major = msg.readShort();
		m_minor = msg.readShort();
		m_serverPovIp = msg.readInetAddress(generationIp); // server point of view IP
		if (!m_specificIpSet) {
			STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).setServerPovIp(m_serverPovIp);
		}
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "handleHandshakeAck", getKernelName()
					+ ": server point of view IP is " + m_serverPovIp.toString());
		}
		STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).setServerMajorVersion(m_major);
		STSessionHelperMgr.getInstance().getSTSessionHelper(m_session.getName()).setServerMinorVersion(m_minor);
		// Major in the high 16 bits, minor in the low 16. Major 30 with minor 9000 gives 30 *
		// 65536 + 9000 = 1975080, which is the SAMETIME9 threshold.
		m_serverVersion = (m_major << 16) | m_minor;
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "handleHandshakeAck", getKernelName()
				+ ": server version is " + m_minor);
		}

		// Send login request
		if (m_logger.isLoggable(Level.FINER)) {
			m_logger.logp(Level.FINER, this.getClass().getName(), "handleHandshakeAck", getKernelName()
				+ ": Logging in as " + m_name);
		}
		
		// Without an address from setIp, the local lookup or the socket, the address the server
		// saw is sent in the login.
		if (m_ip == null) {
			m_ip = m_serverPovIp;
		}

		// Server-app logins read one extra boolean, but only from servers at or above SAMETIME9.
		// Older servers do not send it, so the read must stay behind the version test.
		if ((m_loginType & 0x2000) != 0) { // server login
			Debug.stAssert(m_masterChannelId == 0);
		
			// Newer servers tell whether a dynamic TLS upgrade is requested
			if ((m_serverVersion >= SAMETIME9) && (msg.readBoolean())) {
				// try to negotiate
				Connection conn = m_connectionHandler.getConnection();
				
				// A failed TLS upgrade is only logged, and the login goes on over the plain
				// connection.
				if (conn.tlsEnabled()) {
					if(m_logger.isLoggable(Level.FINER)) {
						m_logger.logp(Level.FINER, this.getClass().getName(), 
							"handleHandshakeAck", "Dynamic TLS upgrade: TLS already enabled");
					}
				}
				else if (conn.tlsCapable()) {
					if (conn.enableTLS()) {
						if(m_logger.isLoggable(Level.FINER)) {
							m_logger.logp(Level.FINER, this.getClass().getName(), 
								"handleHandshakeAck", "Dynamic TLS upgrade success");
						}
					}
					else
						m_logger.logp(Level.FINE, this.getClass().getName(), "handleHandshakeAck", "Dynamic TLS failure, continue non-TLS");
	
				}
			} // end of check for servers which send TLS ack
		
			//login as server app			
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, this.getClass().getName(), 
					"handleHandshakeAck", "VpKernel: Attempting server login");
			}
			// Server-app logins send no auth info and skip the Diffie-Hellman and redirect
			// handling below.
			send(new VpkMsgServerLogin(m_masterChannelId, m_loginType, m_name, m_serviceTypes),
				(byte) 7);
		} else {
			// Cleared first, so only a Diffie-Hellman login (diffieEncryptAuth) can leave an
			// agreed key for a later quick re-login.
			m_prevAgreedKey = null;
			short authType = m_authInfo.getType();

			// determine if the authorization needs to be diffie helman encrypted
			// (password, token and anonymous token logins)
			if ((m_minor >= DIFFIE_SERVER_MINOR_VERSION)
					&& (authType == 0
						|| authType == 1
						|| authType == 8)) {
				// For Diffie-Hellman auth the salt is exactly 4 bytes and comes before the server
				// public key. Only servers at or above minor version 26 send them, and only for
				// auth types 0, 1 and 8.
				byte[] salt = new byte[4];
				msg.read(salt);
				byte[] serverPublicKey = msg.readBytes();
				if (serverPublicKey.length == 0) {
					destroyChannel(0, -2147483116, null);
				}
				
				diffieEncryptAuth(serverPublicKey, salt);				
			} else if (authType == 0) {
				// Password logins to servers below minor version 26 wrap the password in
				// VpkRC240AuthInfo instead.
				m_authInfo = new VpkRC240AuthInfo(m_authInfo, RandomGenerator.getRandomGenerator());
			}

			// If redirected, full login request already sent by handleAuthPassed
			if (!m_weAreRedirected) {
				// login as an application
				if (m_logger.isLoggable(Level.FINER)) {
					m_logger.logp(Level.FINER, this.getClass().getName(), "handleHandshakeAck",
						"VpKernel: Attempting full login");
				}

				// The login message is built from m_authInfo before purgeAuthInfo runs on the next
				// line, and it is sent only after the purge.
				VpkMsgLogin lm = new VpkMsgLogin(m_masterChannelId, m_loginType, m_name, m_authInfo,
					m_communityForLogin, m_loginProperty, m_appName);

				purgeAuthInfo();
				send(lm, (byte) 7);
			}

			// always reset the redirected flag here
			m_weAreRedirected = false;
		}
	}

	final void handleLoginAck(VpkMsgIn msg, boolean generationIp) throws IOException {
		
		// onConnectionClosed zeroes m_major and m_minor but keeps m_serverVersion. This splits the
		// kept value back out, e.g. 1975080 gives major 30 and minor 9000.
		if ((m_major == 0) && (m_minor == 0)) {
			m_minor = (short) (m_serverVersion & 0xFFFF);
			m_major = (short) (m_serverVersion >> 16);
		}

		// Keep the user instance data
		m_userInstance = new STUserInstance(msg, generationIp);

		// Build a privacy list
		m_privacyMode = msg.readShort();
		// The new list format is read only when the server supports group privacy and this is not
		// a server-app login. Both the choice and the read order must match the server's layout.
		if (isGroupPrivacySupported() && ((m_loginType & 0x2000) == 0)) {
			m_privacyList = STPrivacyList.loadNewList(msg);
		} else {
			m_privacyList = new STPrivacyList(msg, false);
		}
		
		// Read the user status
		short statusType;
		int timeInSecs;
		String descr;

		// Status comes as a short type, an int time in seconds and a UTF description, in that
		// order.
		statusType = msg.readShort();
		timeInSecs = msg.readInt();
		descr = msg.readUTF();
		
		m_status = new STUserStatus(statusType, timeInSecs, descr);

		// save the server that we connected to
		if (!m_readIDFromAuthMessage) {
			m_connectingServer = m_userInstance.getServerId();
		}
		// Reset after every login ack, so a server id taken from an auth-passed message is used
		// for one login only.
		m_readIDFromAuthMessage = false;
		
		// Everything from here on is an optional tail. If any read fails, the quick re-login cache
		// is cleared, so mayAttemptQuickRelogin fails on the next login.
		try {
			m_clusterName = msg.readUTF();
			m_quickTokenEncrypted = msg.readBytes();
			m_quickTokenCacheTime = msg.readInt();

			// Cache the new information that was arrived only on success
			// previousAgreedKey was already put in cache when the handshakeAck
			// arrived
			if ((m_quickTokenEncrypted != null) && (m_quickTokenEncrypted.length == 0)) {
				// An empty quick token is stored as null, which also disables quick re-login.
				m_quickTokenEncrypted = null;
			}

			// The previous-login cache is filled only after a login ack. It is checked against the
			// next login's name, auth info and community.
			m_prevName = m_name;
			m_prevAuthInfo = m_originalAuthInfo;
			m_prevCommunity = m_communityForLogin;
			m_prevLoginId = m_userInstance.getLoginId().getId();

			if (!isGroupPrivacySupported()) {
				// Older servers append the visibility requestors after the quick-login fields.
				// Group-privacy servers do not.
				m_privacyList.loadRequestors(msg);
			}
		} catch (IOException e) {
			m_clusterName = "";
			m_quickTokenEncrypted = null;
			m_quickTokenCacheTime = 0;

			m_prevName = null;
			m_prevAuthInfo = null;
			m_prevCommunity = null;
			m_prevLoginId = null;
		}

		// Kept even when the optional tail failed. reconnect and quick re-login restore these.
		m_prevIp = m_ip;
		m_prevLocation = m_location;
		
		try { 
			// The community id is the last optional field. If it is missing, the value from the
			// previous login stays.
			m_configredCommunityId = msg.readUTF();
		}
		catch (IOException ex) { /* not sent by every server */ }

		// Update the listeners
		onLogin();
		// onLogin runs just before this, so auth info is already purged when the privacy and
		// status listeners run.
		onSetPrivacyMode(m_privacyMode);
		onSetPrivacyList(m_privacyList);
		onSetStatus(m_status);
	}

	final void handleAuthPassed(VpkMsgIn msg) throws IOException {

		String szRedirectServer;
		szRedirectServer = msg.readUTF();

		// A kernel sharing another connection (master channel id not 0) never auto-relogins. It
		// always takes the redirected path.
		if (m_masterChannelId != 0) {
			// Client is already logged in, don't auto-relogin
			m_autoRelogin = false;
		}

		// Are we redirected or re-logging in
		if (m_autoRelogin) { // Re-login
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, this.getClass().getName(), "handleAuthPassed",
					getKernelName() + "Re-login to " + szRedirectServer);
			}
			// Re-login goes through login(), which does nothing while already logged in.
			login(szRedirectServer, m_name, m_authInfo, m_communityForLogin, true);
		}// auto re-login
		else // redirected login
		{
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, this.getClass().getName(), "handleAuthPassed",
					getKernelName() + "Login redirected by the server to " + szRedirectServer);
			}

			// try and read the connected server's id
			if (!m_readIDFromAuthMessage) {
				try {
					// A missing server name is tolerated. m_readIDFromAuthMessage is set anyway,
					// so handleLoginAck will not take the server id from the user instance.
					String connectedServerName = msg.readUTF();
					STLoginId loginId = new STLoginId(connectedServerName, "");
					m_connectingServer = new STServer(loginId, "", "");
				} catch (IOException ex) {
					// didn't get id
					if (m_logger.isLoggable(Level.FINER)) {
						m_logger.logp(Level.FINER, this.getClass().getName(), "handleAuthPassed",
							getKernelName() + "connecting server data unavailable");
					}
				}
				m_readIDFromAuthMessage = true;
			}
			// The next handshake ack sees this flag and skips the full login message, because the
			// login-continue message takes its place.
			m_weAreRedirected = true;
			send(new VpkMsgLoginCont(m_masterChannelId), (byte) 7);
		}
	}

	final void handleSetPrivacyMode(VpkMsgIn msg) throws IOException {
		m_privacyMode = msg.readShort();
		onSetPrivacyMode(m_privacyMode);
	}

	final void handleSetNewPrivacyList(VpkMsgIn msg) throws IOException {
		STPrivacyList privacyList;

		privacyList = STPrivacyList.loadNewList(msg);


		// A clone is stored, so listeners that change the list they receive do not change the
		// kernel's copy. getPrivacyList hands out clones for the same reason.
		m_privacyList = (STPrivacyList) privacyList.clone();

		onSetPrivacyList(privacyList);
	}

	final void handleSetOldPrivacyList(VpkMsgIn msg) throws IOException {
		STPrivacyList newPL;
		Hashtable newVisibilityReq, oldVisibilityReq, addedVisibilityReq, removedVisibilityReq;
		Hashtable visibilityAccepted, visibilityCancelled;
		Hashtable newList;

		// read the new list and the requestors list
		newPL = new STPrivacyList(msg, false);

		// Load the list of users that requested visibility
		if (newPL.loadRequestors(msg) == true) {
			// compare the old and new requestor lists: new requests, and
			// requests that are no longer pending
			oldVisibilityReq = m_privacyList.getRequestors();
			newVisibilityReq = newPL.getRequestors();
			// Diffs the requestor tables. Example: old requestors {A, B}, new requestors {B, C},
			// with A now in the list. C is reported as requested and A as accepted. Had A not been
			// in the list, A would be reported as cancelled.
			addedVisibilityReq = UtilLibrary.subtractTables(newVisibilityReq, oldVisibilityReq);
			removedVisibilityReq = UtilLibrary.subtractTables(oldVisibilityReq, newVisibilityReq);

			newList = newPL.getPeople();

			// Here - check the visibility requested, and call event
			if (addedVisibilityReq.size() > 0) {
				STUser[] temp = new STUser[addedVisibilityReq.size()];

				Enumeration e = addedVisibilityReq.keys();
				int i = 0;

				while (e.hasMoreElements()) {
					temp[i] = (STUser) addedVisibilityReq.get(e.nextElement());
					i++;
				}

				onVisibilityRequested(temp);
			}

			// Removed requests that are now in the list were accepted, the others cancelled
			if (removedVisibilityReq.size() > 0) {
				// Removed requestors that now appear in the privacy list count as accepted.
				visibilityAccepted = UtilLibrary.existInBothTables(removedVisibilityReq, newList);

				if (visibilityAccepted.size() > 0) {
					STUser[] temp = new STUser[visibilityAccepted.size()];

					Enumeration e = visibilityAccepted.keys();
					int i = 0;

					while (e.hasMoreElements()) {
						temp[i] = (STUser) visibilityAccepted.get(e.nextElement());
						i++;
					}

					onAckVisibilityAccepted(temp);
				}

				// Removed requestors absent from the list count as cancelled.
				visibilityCancelled = UtilLibrary.subtractTables(removedVisibilityReq, newList);

				if (visibilityCancelled.size() > 0) {
					STUser[] temp = new STUser[visibilityCancelled.size()];

					Enumeration e = visibilityCancelled.keys();
					int i = 0;

					while (e.hasMoreElements()) {
						temp[i] = (STUser) visibilityCancelled.get(e.nextElement());
						i++;
					}

					onVisibilityCancelled(temp);
				}
			}
		}

		// Save the new privacy list
		m_privacyList = (STPrivacyList) newPL.clone();

		// Update the listeners
		onSetPrivacyList(newPL);
	}

	final void handleSetPrivacyDenied(VpkMsgIn msg) throws IOException {
		onSetPrivacyDenied(msg.readInt());
	}

	final void handleSetStatus(VpkMsgIn msg) throws IOException {
		m_status = new STUserStatus(msg);
		// A later relogin that includes status sends the last status the server set, not the one
		// from setLoginStatus. m_forceChangeStatus is left as it was.
		m_userStatusOnLogin = m_status; // for relogin purposes

		// Update the listeners
		onSetStatus(m_status);
	}

	final void handleSenseService(VpkMsgIn msg) throws IOException {
		onServiceSensed(msg.readInt());
	}

	final void handleCreateChannel(VpkMsgIn msg, boolean generationIP) throws IOException {
		// Parse the message
		msg.readInt(); // not used

		// The read order is fixed by the server message. The ints read just before this and after
		// connServiceType are skipped but must still be consumed.
		int channelId = msg.readInt();
		STId svrDest = new STId(msg);
		int prId = msg.readInt();
		int prVersion = msg.readInt();
		int connServiceType = msg.readInt();
		msg.readInt(); // not used
		byte[] appData = msg.readBytes();

		// A create-channel message without a creator user instance is rejected as malformed.
		if (!msg.readBoolean()) {
			throw new IOException();
		}

		STUserInstance svrUserInstance = new STUserInstance(msg, generationIP);
		// Defaults used when the optional tail is missing: no encryption and priority 7.
		EncData encData = new EncData(EncLevel.ENC_LEVEL_NONE);
		byte priority = 7;

		try {
			encData.load(msg);
			msg.readInt(); // Client snatching info - not relevant
			msg.readBoolean();
			msg.readBytes();

			priority = msg.readByte();
			// Priorities stay within 0 to 15, because multiSendOnChannel indexes an array of 16
			// priority groups by priority.
			if ((priority > 15) || (priority < 0)) {
				priority = 7;
				if (m_logger.isLoggable(Level.FINER)) {
					m_logger.logp(Level.FINER, this.getClass().getName(), "handleCreateChannel",
							"handleCreateChannel with invalid priority level, chnaging to default level");
				}
			}

			svrUserInstance.setVersion(msg.readInt());
		} catch (IOException e) {
			// these fields are optional, continue with the defaults
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, this.getClass().getName(), "handleCreateChannel", getKernelName()
					+ "handleCreateChannel: Couldn't read of of the following: encData, "
					+ "snatching info, priority level");
			}
		}

		// Add the creator user id and acceptor
		encData.setCreatorId(svrUserInstance.getLoginId().getId());
		// The creator and acceptor ids are set in every case, including when the encryption tail
		// was missing.
		encData.setAcceptorId(m_userInstance.getLoginId().getId());

		// Create a new channel struct and add to the open channels list
		VpChannel channelData = new VpChannel(channelId, encData, priority);

		// The channel is registered before onAcceptChannel runs, so an accept from inside the
		// callback can find it.
		m_openChannels.put(new Integer(channelId), channelData);
		m_connectionHandler.setListenerForCnl(channelId, this);

		// Notify about the new channel being created - allows to 
		// reject and destroy this channel
		EncLevel initialEnc = encData.getEncLevel();

		int error = onAcceptChannel(channelId, prId, prVersion, connServiceType, initialEnc,
			appData, null, svrUserInstance, priority, svrDest);
		// 1 leaves the channel pending for a later acceptChannel call. Any other success code
		// accepts it now. A failure code removes the channel and destroys it with that code as the
		// reason.
		if ((1 != error)) {
			if (STError.VpkSucceeded(error)) {
				acceptChannel(channelId, prId, prVersion, connServiceType, initialEnc, null,
					svrUserInstance, priority, null);
			} else {
				// Destroy the channel and notify
				m_openChannels.remove(new Integer(channelId));
				m_connectionHandler.removeListenerForCnl(channelId);
				destroyChannel(channelId, error, null);
			}
		}
	}

	final void handleAcceptChannel(VpkMsgIn msg, boolean generationIP) throws IOException {
		// Parse the message
		int prid = msg.readInt();
		int prVersion = msg.readInt();
		int connServiceType = msg.readInt();
		byte[] appData = msg.readBytes();

		if (!msg.readBoolean()) {
			throw new IOException();
		}

		STUserInstance newUserInstance = new STUserInstance(msg, generationIP);
		// Get the accepted channel and validate it exists
		int channelId = msg.getChannelId();

		// The channel id comes from the message header, not the body. An accept for an unknown
		// channel is treated as a protocol error.
		VpChannel channelData = (VpChannel) m_openChannels.get(new Integer(channelId));
		if (channelData == null) {
			throw new IOException("Accept on a non-existing channel");
		}

		EncData encData = channelData.getEncData();
		// The level is captured before encData.load overwrites it. The reply is localized against
		// the level that was requested.
		EncLevel initialEnc = encData.getEncLevel();

		encData.setAcceptorId(newUserInstance.getLoginId().getId());

		byte priority;

		try {
			encData.load(msg);
			priority = msg.readByte();
			// Priority can only be raised by the peer, never lowered.
			if (priority > channelData.getPriority()) {
				channelData.setPriority(priority);
			}

			msg.readInt(); // Client Snatching info - not relevant
		} catch (IOException e) {
			// these fields are optional, continue with what was read
		}

		// The encryption layer will localize the REPLY 
		int encErr = vpkTransEncError(EncMngr.localizeReply(initialEnc, encData));

		// Notify anyway on the action
		if (STError.VpkFailed(encErr)) {
			// On an encryption failure the channel is destroyed with the encryption error as the
			// reason.
			destroyChannel(channelId, encErr, null);
			onDestroyChannel(channelId, encErr, null);
		} else {
			onCreateChannel(channelId, prid, prVersion, connServiceType, encData.remoteEncLevel(),
				encData.getMinAgreedLevel(), appData, newUserInstance, channelData.getPriority());
		}
	}

	final void handleDestroyChannel(VpkMsgIn msg) throws IOException {
		// The reason is mandatory. The payload is optional and stays null when absent.
		int reason = msg.readInt();
		byte[] appData = null;

		//may not always be sent!
		try {
			appData = msg.readBytes();
		} catch (IOException e) {
		}

		// Destroying the master channel closes the connection
		if ((msg.getChannelId() == 0) || (msg.getChannelId() == m_masterChannelId)) {
			destroyChannel(0, reason, appData);
		} else {
			// The channel is removed locally only. No destroy message is sent back to the server.
			m_openChannels.remove(new Integer(msg.getChannelId()));
			if (m_connectionHandler != null) {
				m_connectionHandler.removeListenerForCnl(msg.getChannelId());
			}
			onDestroyChannel(msg.getChannelId(), reason, appData);
		}
	}

	final void handleSendOnChannel(VpkMsgIn msg) throws IOException {
		// Parse the message
		short msgId = msg.readShort();
		byte[] appData = msg.readBytes();
		int channelId = msg.getChannelId();

		// An encrypted message on an unknown channel is dropped, because there is no key to
		// decrypt it. Unencrypted messages are dispatched even for channels this kernel does not
		// track.
		if (msg.isEncrypted()) {
			VpChannel channelData = (VpChannel) m_openChannels.get(new Integer(channelId));
			if (channelData == null) {
				return;
			}
			appData = EncMngr.decrypt(appData, channelData.getEncData());
			// A decrypt error is raised as an IOException and goes to whoever called onReceive.
			if (EncMngr.getEncError() != 0) {
				throw new IOException("Cannot decrypt message");
			}
		}

		// Dispatch the message
		onSendOnChannel(channelId, msgId, appData, msg.isEncrypted());
	}

	final void handleMultiSendOnChannel(VpkMsgIn msg) throws IOException {
		int numChannels = msg.readInt();
		// A negative count is rejected before any read. A count larger than the data fails on a
		// short read instead of on a large allocation.
		if (numChannels < 0) {
			throw new IOException("Invalid channel count");
		}

		// grow with the data actually read rather than the announced count
		Vector readIds = new Vector();
		for (int i = 0; i < numChannels; ++i) {
			readIds.addElement(new Integer(msg.readInt()));
		}

		int[] channelIDs = new int[readIds.size()];
		for (int i = 0; i < channelIDs.length; ++i) {
			channelIDs[i] = ((Integer) readIds.elementAt(i)).intValue();
		}
		// Java evaluates arguments left to right, so the short is read before the bytes, as the
		// message layout requires.
		onMultiSendOnChannel(channelIDs, msg.readShort(), msg.readBytes());
	}

	final void handleSend(VpkMsgIn msg) throws IOException {
		// Parse the message
		int reqId = msg.readInt();
		STId fromId = new STId(msg);
		int recipientUserId = msg.readInt();
		int requestorUserId = msg.readInt();
		int replyToId = msg.readInt();
		short dataType = msg.readShort(); // the message id
		byte[] data = msg.readBytes(); // the application data

		onSendTo(reqId, fromId, recipientUserId, requestorUserId, replyToId, dataType, data);
	}

	final void handleSendDenied(VpkMsgIn msg) throws IOException {
		// Parse the message
		int reqId = msg.readInt();
		STId fromId = new STId(msg);
		int errId = msg.readInt();

		// Dispatch the message
		onSendToDenied(reqId, fromId, errId);

	}

	final void handleAdminMsg(VpkMsgIn msg) throws IOException {
		// Only malformed UTF is ignored. Other IOExceptions reach the caller.
		try {
			onAdminMsg(msg.readUTF());
		} catch (UTFDataFormatException e) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, this.getClass().getName(), 
					"handleAdminMsg", getKernelName() + "A bad admin message was received and ignored.");
			}
		}
	}

	final void handleMultiCastMsg(VpkMsgIn msg, boolean generationNg) throws IOException {
		//Should always be a valid instance
		try {
			// The boolean is read as an argument, so it is consumed whether or not the assertion
			// checks it.
			Debug.stAssert(msg.readBoolean());
			onMultiCast(new STUserInstance(msg, generationNg), msg.readShort(), msg.readBytes());
		} catch (Exception e) {
			// Every failure while parsing a multicast is swallowed here and never reaches
			// onReceive's caller.
			e.printStackTrace();
		}
	}

	final void handleQueryCommunities(VpkMsgIn msg) throws IOException {
		int numCommunities = msg.readInt();
		if (numCommunities < 0) {
			throw new IOException("Invalid community count");
		}

		// grow with the data actually read rather than the announced count
		Vector readNames = new Vector();
		for (int i = 0; i < numCommunities; ++i) {
			readNames.addElement(msg.readUTF());
		}

		String[] communityNames = new String[readNames.size()];
		readNames.copyInto(communityNames);

		onCommunitiesQueried(communityNames);
	}

	final void handleSetUserName(VpkMsgIn msg) throws IOException {
		String displayName = msg.readUTF();
		// Throws NullPointerException if this arrives before a login ack sets m_userInstance.
		m_userInstance.setName(displayName);
		onSetUserName(displayName);
	}

	final void handleSetUserNameDenied(VpkMsgIn msg) throws IOException {
		int reason = msg.readInt();
		onSetUserNameDenied(reason);
	}

	private String getDefaultLocationName() {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "getDefaultLocationName",
				"Entry");
		}
		
		String computerName = null;
	
		InetAddress inetAddr = getLocalAddress();
		// If the resolved name is only the address text, no location is set. Otherwise the first
		// label is kept, e.g. "pc7.dept" becomes "pc7".
		if (inetAddr != null && !inetAddr.getHostAddress().equals(inetAddr.getHostName())) {		
			computerName = inetAddr.getHostName();
			if (computerName != null) {
				int pos = computerName.indexOf('.');
				// A name that starts with a dot is kept whole.
				if (pos > 0) {
					computerName = computerName.substring(0, pos);
				}
			}
		}

		return computerName;
	}
	
	public String getCommunityId() {
		return m_configredCommunityId;
	}
}
