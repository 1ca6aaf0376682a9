package com.pelrara.sametime.core.util.connection;

import static org.junit.Assert.assertEquals;

import com.pelrara.sametime.TestServer;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUserStatus;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Login through a real SOCKS5 proxy (Debian's microsocks, started here on loopback) to the
 * server stand-in, as a caller joins a Socks5Connection to the community service.
 */
public class Socks5ConnectionTest {

	@ClassRule
	public static final TestServer s_server = new TestServer();

	/**
	 * Every proxy started, so stop() can end all of them.
	 */
	private static final List<Process> s_proxies = new ArrayList<Process>();

	private static int s_openProxy;

	private static int s_authProxy;

	@BeforeClass
	public static void start() throws Exception {
		s_openProxy = startProxy();
		// The second proxy requires this user name and password.
		s_authProxy = startProxy("-u", "proxyuser", "-P", "proxy-pw");
	}

	@AfterClass
	public static void stop() throws Exception {
		for (Process proxy : s_proxies)
			proxy.destroy();
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts microsocks on a free loopback port, waits until it listens, and returns the port. */
	private static int startProxy(String... auth) throws Exception {
		int port = freePort();
		List<String> command = new ArrayList<String>(Arrays.asList("microsocks", "-i", "127.0.0.1", "-p", "" + port));
		command.addAll(Arrays.asList(auth));
		s_proxies.add(new ProcessBuilder(command).inheritIO().start());
		// Tries up to 101 times, 50 ms apart, about 5 seconds in all, then rethrows the last
		// connect failure.
		for (int i = 0; ; ++i) {
			try {
				// A successful connect shows the proxy is listening. The probe socket is closed at
				// once.
				new Socket("127.0.0.1", port).close();
				return port;
			} catch (IOException e) {
				if (i == 100)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	/** Logs anna in through the proxy; returns the logged-in user id, or the reason of the logout. */
	private Object login(int proxyPort, int serverPort, String user, String password, short resolve)
		throws Exception {
		// A new session for each login, unloaded in finally, so the cases do not share state.
		STSession session = TestServer.start();
		try {
			TestServer.community(session).setLoginStatus(true, new STUserStatus((short) 0x20, 0, "In"));
			Object result = TestServer.login(session, new Socks5Connection(serverPort, "127.0.0.1",
				proxyPort, user, password, 10000L, resolve), "anna", "anna-pw").next();
			if (result instanceof Login)
				return ((Login) result).getMyUserInstance().getId().getId();
			return result;
		} finally {
			session.unloadSession();
		}
	}

	@Test
	public void logsInWithHostResolvedLocally() throws Exception {
		assertEquals("anna", login(s_openProxy, s_server.port(), null, null,
			SocksConnection.RESOLVE_LOCALLY));
	}

	@Test
	public void logsInWithHostResolvedByProxy() throws Exception {
		assertEquals("anna", login(s_openProxy, s_server.port(), null, null,
			SocksConnection.RESOLVE_ON_SERVER));
	}

	@Test
	public void logsInWithUserAndPassword() throws Exception {
		assertEquals("anna", login(s_authProxy, s_server.port(), "proxyuser", "proxy-pw",
			SocksConnection.RESOLVE_LOCALLY));
	}

	@Test
	public void refusalEndsInLogout() throws Exception {
		// Both refusals must end in the same reason as a refused direct connection.
		Integer failed = Integer.valueOf(-2147483129);
		// the proxy refuses the password
		assertEquals(failed, login(s_authProxy, s_server.port(), "proxyuser", "nope",
			SocksConnection.RESOLVE_LOCALLY));
		// the proxy cannot reach the server
		assertEquals(failed, login(s_openProxy, freePort(), null, null,
			SocksConnection.RESOLVE_LOCALLY));
	}
}
