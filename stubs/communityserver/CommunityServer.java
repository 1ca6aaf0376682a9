// Stand-in for the community server: speaks the toolkit kernel's protocol to its clients.
package communityserver;

import com.pelrara.sametime.core.constants.SvcTypes;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.location.LocationImpl;
import com.pelrara.sametime.loginattribute.LoginAttributeImpl;
import com.pelrara.sametime.storage.StorageImpl;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

/**
 * The community server stand-in: logs in the users of a directory file and carries channels
 * between them and to the services registered by their service type.
 * Start: CommunityServer PORT DIRECTORY-FILE [HTTP-PORT, for the HttpTunnel endpoint]
 */
public class CommunityServer {

	private static final String SERVER_ID = "community-server";

	private static Logger m_logger = Logger.getLogger("communityserver");

	private final Directory m_directory;

	private final ServerSocket m_serverSocket;

	private final STUserInstance m_serverInstance;

	private final Hashtable<Integer, Service> m_services = new Hashtable<Integer, Service>();

	private final List<ClientSession> m_sessions = new ArrayList<ClientSession>();

	private final AtomicInteger m_lastId = new AtomicInteger();

	private volatile SSLContext m_tlsContext = null;

	/**
	 * @param port the port to listen on, 0 for a free one
	 */
	public CommunityServer(int port, String directoryFile) throws IOException {
		m_directory = new Directory(directoryFile);
		m_serverSocket = new ServerSocket(port);
		STLoginId serverId = new STLoginId(SERVER_ID, "");
		m_serverInstance = new STUserInstance(new STId(SERVER_ID, ""), "Community server",
			serverId, (short) 0x2000, m_serverSocket.getInetAddress(),
			new STServer(serverId, "Community server", ""));
		register(SvcTypes.ST_SVC_TYPE_WIO, new Awareness());
		register(StorageImpl.STORAGE_SERVICE_TYPE, new AttributeStorage());
		register(SvcTypes.ST_SVC_TYPE_RESOLVE, new Resolve());
		register(SvcTypes.ST_SVC_TYPE_GROUP_CONTENT, new GroupContent());
		register(SvcTypes.ST_SVC_USER_USER_INFO, new UserInfo());
		register(LocationImpl.LOCATION_SERVICE_TYPE, new Locations());
		register(SvcTypes.ST_SVC_TYPE_PLACE, new Places());
		register(LoginAttributeImpl.LOGIN_ATTRIBUTE_SERVICE_TYPE, new LoginAttributes());
		register(SvcTypes.ST_SVC_TYPE_SELECTIVE_STATUS, new SelectiveStatus());
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2 && args.length != 3) {
			System.err.println("usage: CommunityServer PORT DIRECTORY-FILE [HTTP-PORT]");
			System.exit(2);
		}
		CommunityServer server = new CommunityServer(Integer.parseInt(args[0]), args[1]);
		if (args.length == 3) {
			new HttpTunnel(Integer.parseInt(args[2]), server.getPort()).start();
		}
		if (System.getProperty("javax.net.ssl.keyStore") != null) {
			server.setTlsContext(SSLContext.getDefault());
		}
		System.out.println("Community server stand-in listening on port " + server.getPort());
		server.run();
	}

	/**
	 * Accepts clients on a thread of its own.
	 */
	public void start() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				CommunityServer.this.run();
			}
		}, "CommunityServer");
		thread.setDaemon(true);
		thread.start();
	}

	private void run() {
		try {
			while (true) {
				Socket socket = m_serverSocket.accept();
				ClientSession session = new ClientSession(this, socket);
				synchronized (m_sessions) {
					m_sessions.add(session);
				}
				Thread thread = new Thread(session, "ClientSession " + socket.getRemoteSocketAddress());
				thread.setDaemon(true);
				thread.start();
			}
		} catch (IOException e) {
			if (!m_serverSocket.isClosed() && m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, getClass().getName(), "run", "Accept failed", e);
			}
		}
	}

	/**
	 * Stops listening and drops every client.
	 */
	public void stop() throws IOException {
		m_serverSocket.close();
		for (ClientSession session : getSessions()) {
			session.close();
		}
	}

	public int getPort() {
		return m_serverSocket.getLocalPort();
	}

	/**
	 * @param context the server's key for the TLS upgrade of server application logins; null
	 * for no upgrade
	 */
	public void setTlsContext(SSLContext context) {
		m_tlsContext = context;
	}

	SSLContext getTlsContext() {
		return m_tlsContext;
	}

	public Directory getDirectory() {
		return m_directory;
	}

	/**
	 * @return the server as the peer of the channels to its services
	 */
	STUserInstance getServerInstance() {
		return m_serverInstance;
	}

	public void register(int serviceType, Service service) {
		m_services.put(Integer.valueOf(serviceType), service);
	}

	Service getService(int serviceType) {
		return m_services.get(Integer.valueOf(serviceType));
	}

	int nextId() {
		return m_lastId.incrementAndGet();
	}

	/**
	 * @return an id for a channel that the server opens to a client; the high bit keeps it
	 * apart from the ids that the client picks
	 */
	int nextChannelId() {
		return 0x80000000 | nextId();
	}

	private ClientSession[] getSessions() {
		synchronized (m_sessions) {
			return m_sessions.toArray(new ClientSession[0]);
		}
	}

	/**
	 * @return the logged-in client with the login id, else the first with the user id, or null
	 */
	ClientSession findSession(STId id) {
		ClientSession found = null;
		for (ClientSession session : getSessions()) {
			STUserInstance instance = session.getUserInstance();
			if (instance == null) {
				continue;
			}
			if (instance.getLoginId().getId().equals(id.getId())) {
				return session;
			}
			if (found == null && instance.getId().getId().equals(id.getId())) {
				found = session;
			}
		}
		return found;
	}

	void removeSession(ClientSession session) {
		synchronized (m_sessions) {
			m_sessions.remove(session);
		}
	}

	void loggedIn(ClientSession session) {
		for (Service service : m_services.values()) {
			service.loggedIn(session);
		}
	}

	void loggedOut(ClientSession session) {
		for (Service service : m_services.values()) {
			service.loggedOut(session);
		}
	}

	void statusChanged(ClientSession session) {
		for (Service service : m_services.values()) {
			service.statusChanged(session);
		}
	}
}
