/*
 * Creates an EC key pair and self-signed certificate for a server, another for an unrelated host
 * and a SHA-1-signed one, all with keytool, once per class in a temporary folder, and builds trust
 * stores from them. The socket tests start a one-connection TLS server thread for each connect()
 * and talk to it through StTlsSocket. One test drives two StTlsEngines against each other in
 * memory. The server-application tests start a CommunityServer with the same TLS context and pass
 * trust through system properties, which stop() clears after each test.
 */
package com.pelrara.sametime.core.util.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelrara.sametime.community.kernel.VpKernel;
import com.pelrara.sametime.core.comparch.STSession;

import communityserver.CommunityServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The TLS client socket against the JDK's own TLS server on loopback, with a key made here by
 * keytool; and a server application login that the server stand-in upgrades to TLS.
 */
public class TlsTest {

	/**
	 * As a class rule, the folder exists before makeKeys runs and is deleted after the last test.
	 */
	@ClassRule
	public static TemporaryFolder s_dir = new TemporaryFolder();

	/**
	 * The same password that keytool is given and that trust() puts into the properties.
	 */
	private static final char[] PASSWORD = "secret".toCharArray();

	/**
	 * Server side only. It holds key managers and no trust managers.
	 */
	private static SSLContext s_serverContext;

	private static File s_trusted;

	private static File s_untrusted;

	/** A weak CA (SHA-1 signed) ahead of the server's certificate. */
	private static File s_weak;

	@BeforeClass
	public static void makeKeys() throws Exception {
		KeyStore keyStore = makeKey("server");
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore, PASSWORD);
		s_serverContext = SSLContext.getInstance("TLS");
		// Null trust managers and a null random let the JSSE defaults apply.
		s_serverContext.init(factory.getKeyManagers(), null, null);
		// The trusted store holds the server's own self-signed certificate, which is the only link
		// in its chain.
		s_trusted = trustStore("trusted.p12", keyStore.getCertificate("server"));
		// This store trusts a different certificate, so the server's certificate can't be verified
		// against it.
		s_untrusted = trustStore("untrusted.p12", makeKey("other").getCertificate("other"));
		// The SHA-1-signed certificate comes before the server's. With security level 2 the test
		// still expects a working connection.
		s_weak = trustStore("weak.p12", makeKey("weak", "-sigalg", "SHA1withECDSA").getCertificate("weak"),
			keyStore.getCertificate("server"));
	}

	/** A key store with a new EC key and its self-signed certificate, made by the JDK's keytool. */
	private static KeyStore makeKey(String alias, String... options) throws Exception {
		// The file name is the alias, so the server key ends up in server.p12, which the engine
		// test later uses as a key store.
		File file = new File(s_dir.getRoot(), alias + ".p12");
		// The running JDK's keytool is used. Each certificate is valid for 2 days and names
		// CN=localhost.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
			"-genkeypair", "-alias", alias, "-keyalg", "EC", "-validity", "2",
			"-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", file.getPath(),
			"-storepass", "secret"));
		// Extra options, such as -sigalg, go after the fixed ones.
		command.addAll(Arrays.asList(options));
		Process keytool = new ProcessBuilder(command).inheritIO().start();
		// A nonzero exit from keytool fails the setup.
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			// For a PKCS12 store, keytool protects the key with the store password, so PASSWORD
			// opens both.
			keyStore.load(in, PASSWORD);
		}
		return keyStore;
	}

	private static File trustStore(String name, Certificate... certificates) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// Loading from null creates an empty store.
		keyStore.load(null, null);
		// The entries are named trusted0, trusted1 and so on, in the order given.
		for (int i = 0; i < certificates.length; i++)
			keyStore.setCertificateEntry("trusted" + i, certificates[i]);
		File file = new File(s_dir.getRoot(), name);
		try (OutputStream out = new FileOutputStream(file)) {
			keyStore.store(out, PASSWORD);
		}
		return file;
	}

	/** The properties of a client that trusts the trust store, or configures none when it is null. */
	private static Properties trust(File trustStore) {
		Properties properties = new Properties();
		// A null store leaves the properties empty, so the client has no trust store configured.
		if (trustStore != null) {
			properties.setProperty(StTlsConfig.TLS_TRUST_STORE_FILE, trustStore.getPath());
			properties.setProperty(StTlsConfig.TLS_TRUST_STORE_PASSWORD, "secret");
		}
		return properties;
	}

	private static Socket connect(File trustStore) throws Exception {
		return connect(trust(trustStore), "");
	}

	/**
	 * A client socket with the properties, on a TLS server that echoes 4 bytes, and then, as then
	 * says, drops the TCP connection without closing TLS ("drop"), renegotiates and sends "pong"
	 * ("renegotiate"), or reads to the end and closes.
	 */
	private static Socket connect(Properties properties, final String then) throws Exception {
		// A backlog of 1 on loopback, since only one client ever connects.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				// The accepted plain socket is wrapped as the server end. Because autoClose is
				// false, tcp can be closed on its own for "drop" without a TLS close.
				try (Socket tcp = server.accept();
					final SSLSocket socket = (SSLSocket) s_serverContext.getSocketFactory().createSocket(tcp, null,
						tcp.getPort(), false)) {
					socket.setUseClientMode(false);
					byte[] data = new byte[4];
					// Waits for exactly 4 bytes, then echoes them back.
					new DataInputStream(socket.getInputStream()).readFully(data);
					socket.getOutputStream().write(data);
					if (then.equals("drop"))
						tcp.close();
					if (then.equals("renegotiate")) {
						// The write happens once the renegotiation completes, so the client reads
						// "ping" followed by "pong".
						socket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
							public void handshakeCompleted(HandshakeCompletedEvent event) {
								try {
									socket.getOutputStream().write("pong".getBytes("US-ASCII"));
								} catch (IOException e) {
								}
							}
						});
						// A handshake started on an already established socket renegotiates, and
						// the client has to answer it while it is blocked reading.
						socket.startHandshake();
					}
					// Drains until the client closes, so the server doesn't close first.
					while (socket.getInputStream().read() != -1)
						;
				} catch (IOException e) {
				}
				// The listening socket serves a single connection and is closed afterwards.
				try {
					server.close();
				} catch (IOException e) {
				}
			}
		}.start();
		// The client connects right away; the connection waits in the backlog until the thread
		// accepts it.
		return new StTlsSocket(StTlsConfig.create(properties), InetAddress.getLoopbackAddress(),
			server.getLocalPort(), null, 0);
	}

	@Test
	public void exchangesDataWithATrustedServer() throws Exception {
		// The weak trust store combined with security level 2.
		Properties strict = trust(s_weak);
		strict.setProperty(StTlsConfig.TLS_SECURITY_LEVEL, "2");
		for (Properties properties : new Properties[] { trust(s_trusted), strict }) {
			Socket socket = connect(properties, "");
			socket.getOutputStream().write("ping".getBytes("US-ASCII"));
			byte[] echo = new byte[4];
			new DataInputStream(socket.getInputStream()).readFully(echo);
			assertArrayEquals("ping".getBytes("US-ASCII"), echo);
			socket.close();
			assertTrue(socket.isClosed());
		}
	}

	@Test
	public void refusesAServerThatTheTrustStoreLacks() throws Exception {
		// A store that lacks the server's certificate, and no store at all.
		for (File trustStore : new File[] { s_untrusted, null }) {
			Socket socket = connect(trustStore);
			try {
				// The failed handshake surfaces as an IOException on the first write.
				socket.getOutputStream().write("ping".getBytes("US-ASCII"));
				fail("sent to an untrusted server");
			} catch (IOException e) {
			}
			socket.close();
		}
	}

	@Test
	public void closesTheSocketWhenTheServerDropsTheConnection() throws Exception {
		Socket socket = connect(trust(s_trusted), "drop");
		socket.getOutputStream().write("ping".getBytes("US-ASCII"));
		// The echo arrives before the server drops the TCP connection.
		new DataInputStream(socket.getInputStream()).readFully(new byte[4]);
		try {
			// close() may throw because the peer is gone; only the closed state is asserted.
			socket.close();
		} catch (IOException e) {
		}
		assertTrue(socket.isClosed());
	}

	@Test
	public void answersARenegotiationWhileReading() throws Exception {
		Socket socket = connect(trust(s_trusted), "renegotiate");
		// With the 10-second timeout, a client that never answers the renegotiation fails the test
		// instead of blocking it.
		socket.setSoTimeout(10000);
		socket.getOutputStream().write("ping".getBytes("US-ASCII"));
		// Eight bytes: the 4-byte echo, then "pong".
		byte[] echo = new byte[8];
		new DataInputStream(socket.getInputStream()).readFully(echo);
		assertArrayEquals("pingpong".getBytes("US-ASCII"), echo);
		socket.close();
	}

	@Test
	public void aServerWithTrustedHostsRefusesAClientWithoutCertificate() throws Exception {
		Properties properties = new Properties();
		properties.setProperty(StTlsConfig.TLS_KEY_STORE_FILE, new File(s_dir.getRoot(), "server.p12").getPath());
		properties.setProperty(StTlsConfig.TLS_KEY_STORE_PASSWORD, "secret");
		// The server engine has trusted hosts set. The client engine is given only a trust store,
		// so it has no certificate to present.
		properties.setProperty(StTlsConfig.TLS_TRUSTED_HOSTS, "localhost");
		StTlsEngine server = new StTlsEngine(StTlsConfig.create(properties), false);
		StTlsEngine client = new StTlsEngine(StTlsConfig.create(trust(s_trusted)), true);
		// encode(null) starts the client's handshake. Each turn, the server decodes the client's
		// output and the client decodes the server's, until the server finishes or a step returns
		// false.
		boolean passed = client.encode(null);
		while (passed && !server.handshakeCompleted())
			passed = server.decode(client.getOutNetBuffer()) && client.decode(server.getOutNetBuffer());
		// The handshake must stop on a failed step before the server completes it.
		assertFalse(passed);
	}

	/**
	 * The timeout fails the test if reading the stash file hangs.
	 */
	@Test(timeout = 20000)
	public void anUnreadableStashFileFailsTheConfiguration() {
		Properties properties = trust(s_trusted);
		properties.remove(StTlsConfig.TLS_TRUST_STORE_PASSWORD);
		// A stash file that can't be read as a stash; create() is expected to return null rather
		// than throw.
		properties.setProperty(StTlsConfig.TLS_TRUST_STORE_PASSWORD_STASH_FILE, "/proc/self/mem");
		assertNull(StTlsConfig.create(properties));
	}

	/**
	 * The next three fields are set only by loginAsServerApp and released in stop().
	 */
	private CommunityServer m_server;

	private STSession m_session;

	private SocketConnection m_connection;

	/** TRUE at a login, and the reason at a logout. */
	private final BlockingQueue<Object> m_logins = new LinkedBlockingQueue<Object>();

	/** A server application login to the stand-in, which asks for the TLS upgrade. */
	private VpKernel loginAsServerApp() throws Exception {
		// The server listens on a free port (0) and reads users from the stubs directory file.
		m_server = new CommunityServer(0, "stubs/directory.txt");
		// Given the TLS context, the server can offer the upgrade.
		m_server.setTlsContext(s_serverContext);
		m_server.start();
		m_session = new STSession("TlsTest");
		// The instance initializer sets the kernel's inherited m_session field. TlsTest.this is
		// needed because that field hides the outer one with the same name.
		VpKernel kernel = new VpKernel() {
			{
				m_session = TlsTest.this.m_session;
			}

			protected void onLogin() {
				// The superclass runs first, then the login is recorded in the test's queue.
				super.onLogin();
				m_logins.add(Boolean.TRUE);
			}

			protected void onLogout(int reason) {
				super.onLogout(reason);
				m_logins.add(Integer.valueOf(reason));
			}
		};
		m_connection = new SocketConnection(m_server.getPort(), 10000L);
		// The kernel gets a single plain socket connection; the server upgrades it to TLS.
		kernel.setConnectivity(new Connection[] { m_connection });
		// The login result arrives later, through onLogin or onLogout.
		kernel.loginAsServerApp("localhost", (short) 0, "tls-app", null);
		return kernel;
	}

	@After
	public void stop() throws IOException {
		// These properties are set only by the server-application tests. Clearing them keeps them
		// out of later tests.
		System.clearProperty(StTlsConfig.TLS_TRUST_STORE_FILE);
		System.clearProperty(StTlsConfig.TLS_TRUST_STORE_PASSWORD);
		// Socket and engine tests never start a server, so there is nothing to stop.
		if (m_server != null) {
			m_server.stop();
			m_session.unloadSession();
		}
	}

	@Test
	public void serverApplicationLoginGoesOnOverTls() throws Exception {
		// Here trust comes from system properties, not from a Properties object.
		System.setProperty(StTlsConfig.TLS_TRUST_STORE_FILE, s_trusted.getPath());
		System.setProperty(StTlsConfig.TLS_TRUST_STORE_PASSWORD, "secret");
		VpKernel kernel = loginAsServerApp();
		assertEquals(Boolean.TRUE, m_logins.poll(30, TimeUnit.SECONDS));
		// After the login, the connection reports that TLS is on.
		assertTrue(m_connection.tlsEnabled());
		kernel.logout();
		// Any reason is accepted after the logout; its value isn't checked.
		assertTrue(m_logins.poll(30, TimeUnit.SECONDS) instanceof Integer);
	}

	@Test
	public void untrustedUpgradeEndsInALogout() throws Exception {
		System.setProperty(StTlsConfig.TLS_TRUST_STORE_FILE, s_untrusted.getPath());
		System.setProperty(StTlsConfig.TLS_TRUST_STORE_PASSWORD, "secret");
		loginAsServerApp();
		// A nonzero reason shows the login ended because the upgrade failed, not through a normal
		// logout.
		Object logout = m_logins.poll(10, TimeUnit.SECONDS);
		assertTrue(logout instanceof Integer && ((Integer) logout).intValue() != 0);
	}
}
