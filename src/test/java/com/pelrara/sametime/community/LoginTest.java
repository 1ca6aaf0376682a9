/*
 * Logs a session in over a plain socket connection and checks the result that TestServer.login
 * queues: a Login on success, or an Integer reason when the login ends in a logout. One test
 * changes the status through a listener that feeds the same queue and then logs out. The other two
 * tests expect fixed reason codes, one for a wrong password and one for a port where nothing
 * listens.
 */
package com.pelrara.sametime.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.TestServer;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.connection.SocketConnection;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/**
 * Login, status and logout through the session and its community component, as the app joins
 * them, against the server stand-in.
 */
public class LoginTest {

	@Rule
	public final TestServer m_server = new TestServer();

	/**
	 * The queue shared by login() and the test bodies. Status events from the listener are added
	 * to it too, so their order matters.
	 */
	private TestServer.Logins m_events;

	private CommunityService m_community;

	private Object login(int port, String user, String password) throws Exception {
		STSession session = m_server.session();
		m_community = TestServer.community(session);
		// This login status is set before logging in, so the status loop below may first see it
		// echoed rather than the changed one.
		m_community.setLoginStatus(true, new STUserStatus((short) 0x20, 0, "In"));
		m_events = TestServer.login(session, new SocketConnection(port, 10000L), user, password);
		// Blocks until the first login result, which is either a Login or an Integer reason.
		return m_events.next();
	}

	@Test
	public void logsInChangesStatusAndLogsOut() throws Exception {
		Login login = (Login) login(m_server.port(), "anna", "anna-pw");
		assertEquals("anna", login.getMyUserInstance().getId().getId());

		login.addMyStatusListener(new MyStatusListener() {
			public void myStatusChanged(MyStatusEvent event) {
				// Each status change goes into the same queue as the login events.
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
		// A logout asked for by the client is expected to report reason 0.
		assertEquals(Integer.valueOf(0), m_events.poll(30, TimeUnit.SECONDS));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		// A refused password ends in a logout with this specific reason code.
		assertEquals(Integer.valueOf(-2147483119), login(m_server.port(), "anna", "nope"));
	}

	@Test
	public void closedPortEndsInLogout() throws Exception {
		// Binding to port 0 takes a free port; closing the socket then leaves nothing listening on
		// that port.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		assertEquals(Integer.valueOf(-2147483129), login(port, "anna", "anna-pw"));
	}
}
