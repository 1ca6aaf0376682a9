package com.pelrara.sametime.core.util.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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

	@ClassRule
	public static TemporaryFolder s_dir = new TemporaryFolder();

	private static final char[] PASSWORD = "secret".toCharArray();

	private static SSLContext s_serverContext;

	private static File s_trusted;

	private static File s_untrusted;

	@BeforeClass
	public static void makeKeys() throws Exception {
		KeyStore keyStore = makeKey("server");
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore, PASSWORD);
		s_serverContext = SSLContext.getInstance("TLS");
		s_serverContext.init(factory.getKeyManagers(), null, null);
		s_trusted = trustStore("trusted.p12", keyStore.getCertificate("server"));
		s_untrusted = trustStore("untrusted.p12", makeKey("other").getCertificate("other"));
	}

	/** A key store with a new EC key and its self-signed certificate, made by the JDK's keytool. */
	private static KeyStore makeKey(String alias) throws Exception {
		File file = new File(s_dir.getRoot(), alias + ".p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
			"-genkeypair", "-alias", alias, "-keyalg", "EC", "-validity", "2",
			"-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", file.getPath(),
			"-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			keyStore.load(in, PASSWORD);
		}
		return keyStore;
	}

	private static File trustStore(String name, Certificate certificate) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setCertificateEntry("trusted", certificate);
		File file = new File(s_dir.getRoot(), name);
		try (OutputStream out = new FileOutputStream(file)) {
			keyStore.store(out, PASSWORD);
		}
		return file;
	}

	/** A client socket with the trust store, on a TLS server that echoes 4 bytes and closes at the end. */
	private static Socket connect(File trustStore) throws Exception {
		final ServerSocket server = s_serverContext.getServerSocketFactory().createServerSocket(0, 1,
			InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try (Socket socket = server.accept()) {
					byte[] data = new byte[4];
					new DataInputStream(socket.getInputStream()).readFully(data);
					socket.getOutputStream().write(data);
					while (socket.getInputStream().read() != -1)
						;
				} catch (IOException e) {
				}
				try {
					server.close();
				} catch (IOException e) {
				}
			}
		}.start();
		Properties properties = new Properties();
		properties.setProperty(StTlsConfig.TLS_TRUST_STORE_FILE, trustStore.getPath());
		properties.setProperty(StTlsConfig.TLS_TRUST_STORE_PASSWORD, "secret");
		return new StTlsSocket(StTlsConfig.create(properties), InetAddress.getLoopbackAddress(),
			server.getLocalPort(), null, 0);
	}

	@Test
	public void exchangesDataWithATrustedServer() throws Exception {
		Socket socket = connect(s_trusted);
		socket.getOutputStream().write("ping".getBytes("US-ASCII"));
		byte[] echo = new byte[4];
		new DataInputStream(socket.getInputStream()).readFully(echo);
		assertArrayEquals("ping".getBytes("US-ASCII"), echo);
		socket.close();
		assertTrue(socket.isClosed());
	}

	@Test
	public void refusesAServerThatTheTrustStoreLacks() throws Exception {
		Socket socket = connect(s_untrusted);
		try {
			socket.getOutputStream().write("ping".getBytes("US-ASCII"));
			fail("sent to an untrusted server");
		} catch (IOException e) {
		}
		socket.close();
	}

	private CommunityServer m_server;

	private STSession m_session;

	private SocketConnection m_connection;

	/** TRUE at a login, and the reason at a logout. */
	private final BlockingQueue<Object> m_logins = new LinkedBlockingQueue<Object>();

	/** A server application login to the stand-in, which asks for the TLS upgrade. */
	private VpKernel loginAsServerApp() throws Exception {
		m_server = new CommunityServer(0, "stubs/directory.txt");
		m_server.setTlsContext(s_serverContext);
		m_server.start();
		m_session = new STSession("TlsTest");
		VpKernel kernel = new VpKernel() {
			{
				m_session = TlsTest.this.m_session;
			}

			protected void onLogin() {
				super.onLogin();
				m_logins.add(Boolean.TRUE);
			}

			protected void onLogout(int reason) {
				super.onLogout(reason);
				m_logins.add(Integer.valueOf(reason));
			}
		};
		m_connection = new SocketConnection(m_server.getPort(), 10000L);
		kernel.setConnectivity(new Connection[] { m_connection });
		kernel.loginAsServerApp("localhost", (short) 0, "tls-app", null);
		return kernel;
	}

	@After
	public void stop() throws IOException {
		System.clearProperty(StTlsConfig.TLS_TRUST_STORE_FILE);
		System.clearProperty(StTlsConfig.TLS_TRUST_STORE_PASSWORD);
		if (m_server != null) {
			m_server.stop();
			m_session.unloadSession();
		}
	}

	@Test
	public void serverApplicationLoginGoesOnOverTls() throws Exception {
		VpKernel kernel = loginAsServerApp();
		assertEquals(Boolean.TRUE, m_logins.poll(30, TimeUnit.SECONDS));
		assertTrue(m_connection.tlsEnabled());
		kernel.logout();
		assertTrue(m_logins.poll(30, TimeUnit.SECONDS) instanceof Integer);
	}

	@Test
	public void untrustedUpgradeEndsInALogout() throws Exception {
		System.setProperty(StTlsConfig.TLS_TRUST_STORE_FILE, s_untrusted.getPath());
		System.setProperty(StTlsConfig.TLS_TRUST_STORE_PASSWORD, "secret");
		loginAsServerApp();
		Object logout = m_logins.poll(10, TimeUnit.SECONDS);
		assertTrue(logout instanceof Integer && ((Integer) logout).intValue() != 0);
	}
}
