/*
 * Runs the same login and logout checks as the socket login test, but over an AgentConnection.
 * login() stores the community service and the queue of login results for the test bodies. A
 * successful login is followed by a client logout that is expected to report reason 0. A port with
 * nothing listening is expected to end in the same failure reason the socket connection reports.
 */
package com.pelrara.sametime.core.util.connection;

import static org.junit.Assert.assertEquals;

import com.pelrara.sametime.TestServer;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.core.comparch.STSession;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/**
 * Login and logout over an AgentConnection, on the native agent stand-in, against the server
 * stand-in.
 */
public class AgentConnectionTest {

	@Rule
	public final TestServer m_server = new TestServer();

	private TestServer.Logins m_events;

	private CommunityService m_community;

	private Object login(int port) throws Exception {
		STSession session = m_server.session();
		m_community = TestServer.community(session);
		m_events = TestServer.login(session, new AgentConnection(port, null, 0, false, null, null, false, 10000L),
			"anna", "anna-pw");
		// Returns either a Login or an Integer logout reason, whichever is queued first.
		return m_events.next();
	}

	@Test
	public void logsInAndOut() throws Exception {
		Login login = (Login) login(m_server.port());
		assertEquals("anna", login.getMyUserInstance().getId().getId());
		m_community.logout();
		// Reason 0 is expected after a logout asked for by the client.
		assertEquals(Integer.valueOf(0), m_events.poll(30, TimeUnit.SECONDS));
	}

	@Test
	public void closedPortEndsInLogout() throws Exception {
		// The port is reserved and then freed, so the connection attempt finds nothing listening
		// there.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		assertEquals(Integer.valueOf(-2147483129), login(port));
	}
}
