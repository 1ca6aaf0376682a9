package com.pelrara.sametime.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.SocketConnection;

import communityserver.CommunityServer;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Login, status and logout through the session and its community component, as the app joins
 * them, against the server stand-in.
 */
public class LoginTest {

	private static CommunityServer s_server;

	private static int s_count = 0;

	private final BlockingQueue<Object> m_events = new LinkedBlockingQueue<Object>();

	private STSession m_session;

	private CommunityService m_community;

	@BeforeClass
	public static void startServer() throws Exception {
		s_server = new CommunityServer(0, "stubs/directory.txt");
		s_server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		s_server.stop();
	}

	@Before
	public void loadSession() throws Exception {
		m_session = new STSession("LoginTest" + ++s_count);
		m_session.loadSemanticComponents();
		m_session.start();
		m_community = (CommunityService) m_session.getCompApi("com.pelrara.sametime.community.STBase");
		m_community.addLoginListener(new LoginListener() {
			public void loggedIn(LoginEvent event) {
				m_events.add(event.getLogin());
			}

			public void loggedOut(LoginEvent event) {
				m_events.add(Integer.valueOf(event.getReason()));
			}
		});
	}

	@After
	public void unloadSession() {
		m_session.stop();
		m_session.unloadSession();
	}

	private Object login(int port, String user, String password) throws Exception {
		m_community.setLoginType((short) 4106);
		m_community.setLoginStatus(true, new STUserStatus((short) 0x20, 0, "In"));
		m_community.setConnectivity(new Connection[] { new SocketConnection(port, 10000L) });
		m_community.loginByPassword("localhost", user, password.toCharArray());
		return m_events.poll(30, TimeUnit.SECONDS);
	}

	@Test
	public void logsInChangesStatusAndLogsOut() throws Exception {
		Login login = (Login) login(s_server.getPort(), "anna", "anna-pw");
		assertEquals("anna", login.getMyUserInstance().getId().getId());

		login.addMyStatusListener(new MyStatusListener() {
			public void myStatusChanged(MyStatusEvent event) {
				m_events.add(((Login) event.getSource()).getMyStatus());
			}
		});
		login.changeMyStatus(new STUserStatus((short) 0x60, 0, "Out for lunch"));
		// The login status may still be echoed before the change, so wait for the new one.
		STUserStatus status;
		do {
			status = (STUserStatus) m_events.poll(30, TimeUnit.SECONDS);
		} while (status != null && status.getStatusType() != 0x60);
		assertNotNull(status);
		assertEquals("Out for lunch", status.getStatusDescription());

		m_community.logout();
		assertEquals(Integer.valueOf(0), m_events.poll(30, TimeUnit.SECONDS));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		assertEquals(Integer.valueOf(-2147483119), login(s_server.getPort(), "anna", "nope"));
	}

	@Test
	public void closedPortEndsInLogout() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		assertEquals(Integer.valueOf(-2147483129), login(port, "anna", "anna-pw"));
	}
}
