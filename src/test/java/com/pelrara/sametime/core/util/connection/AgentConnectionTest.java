package com.pelrara.sametime.core.util.connection;

import static org.junit.Assert.assertEquals;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.STSession;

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
 * Login and logout over an AgentConnection, on the native agent stand-in, against the server
 * stand-in.
 */
public class AgentConnectionTest {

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
		m_session = new STSession("AgentConnectionTest" + ++s_count);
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

	private Object login(int port) throws Exception {
		m_community.setLoginType((short) 4106);
		m_community.setConnectivity(new Connection[] {
			new AgentConnection(port, null, 0, false, null, null, false, 10000L) });
		m_community.loginByPassword("localhost", "anna", "anna-pw".toCharArray());
		return m_events.poll(30, TimeUnit.SECONDS);
	}

	@Test
	public void logsInAndOut() throws Exception {
		Login login = (Login) login(s_server.getPort());
		assertEquals("anna", login.getMyUserInstance().getId().getId());
		m_community.logout();
		assertEquals(Integer.valueOf(0), m_events.poll(30, TimeUnit.SECONDS));
	}

	@Test
	public void closedPortEndsInLogout() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		assertEquals(Integer.valueOf(-2147483129), login(port));
	}
}
