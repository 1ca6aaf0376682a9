/*
 * Logs anna in through an HTTP tunnel and boris over a direct socket to one server that the whole
 * class shares, then has them exchange instant messages across the two transports. Each user's
 * Events object is both the login listener and the IM listener, so login results, IM objects,
 * texts and "opened"/"closed" markers arrive in one queue per user, read in order. The second test
 * points the HTTP connection at a closed port and expects an Integer logout reason.
 */
package com.pelrara.sametime.core.util.connection;

import static com.pelrara.sametime.TestServer.community;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.TestServer;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.im.ImListener2;
import com.pelrara.sametime.im.ImServiceListener;
import com.pelrara.sametime.im.InstantMessagingService;

import communityserver.HttpTunnel;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Logging in through HTTP tunnelling, as a caller hands the connection to the community
 * service, against the HTTP endpoint of the server stand-in.
 */
public class HybridPollingConnectionTest {

	@ClassRule
	public static final TestServer s_server = new TestServer();

	private static HttpTunnel s_tunnel;

	@BeforeClass
	public static void startServer() throws Exception {
		// The tunnel listens on a free port (0) and forwards to the server's port.
		s_tunnel = new HttpTunnel(0, s_server.port());
		s_tunnel.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// The tunnel stops before the class rule shuts the server down.
		s_tunnel.stop();
	}

	private static STSession login(String user, Connection connection, Events events)
		throws Exception {
		// The login listener is added before the login, so the first login result lands in events.
		// The queue returned by TestServer.login isn't used.
		STSession session = TestServer.start();
		community(session).addLoginListener(events);
		TestServer.login(session, connection, user, user + "-pw");
		return session;
	}

	private static InstantMessagingService ims(STSession session, Events events) {
		InstantMessagingService ims = (InstantMessagingService) session.getCompApi("com.pelrara.sametime.im.ImComp");
		// IM type 1 is registered on both sessions and is the type passed to createIm.
		ims.registerImType(1);
		ims.addImServiceListener(events);
		return ims;
	}

	private static HybridPollingConnection http(int port) {
		return new HybridPollingConnection(port, null, false, false, null, (short) 0, false, null,
			null, false, 10000L);
	}

	@Test
	public void logsInOverHttpAndChatsWithADirectUser() throws Exception {
		Events anna = new Events(), boris = new Events();
		STSession annaSession = login("anna", http(s_tunnel.getPort()), anna);
		STSession borisSession = login("boris", new SocketConnection(s_server.port(), 10000L), boris);
		try {
			// The login result comes first in each user's queue, before any IM event.
			assertEquals("anna", ((Login) anna.next()).getMyUserInstance().getId().getId());
			assertTrue(boris.next() instanceof Login);

			// boris registers his listener before anna opens the IM, so the incoming IM reaches
			// his queue.
			ims(borisSession, boris);
			Im im = ims(annaSession, anna).createIm(new STUser(new STId("boris", ""), "boris", ""),
				EncLevel.ENC_LEVEL_ALL, 1);
			im.addImListener(anna);
			// open() is asynchronous, and the next event in anna's queue confirms it.
			im.open();
			assertEquals("opened", anna.next());
			im.sendText(true, "Hello over HTTP");
			// imReceived queues the Im and then attaches Events to it, so the text follows the Im
			// in boris's queue.
			Im borisIm = (Im) boris.next();
			assertEquals("Hello over HTTP", boris.next());
			borisIm.sendText(true, "Hi back");
			assertEquals("Hi back", anna.next());

			// the virtual connection's close ends the session at the server
			im.removeImListener(anna);
			// anna's IM listener is removed first, so her queue shows the logout reason 0 and no
			// "closed".
			community(annaSession).logout();
			assertEquals(Integer.valueOf(0), anna.next());
			// boris sees the IM closed because anna's session has ended.
			assertEquals("closed", boris.next());
		} finally {
			// Both sessions are unloaded even if an assertion fails.
			annaSession.unloadSession();
			borisSession.unloadSession();
		}
	}

	@Test
	public void serverThatIsNotThereEndsInLoggedOut() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		Events events = new Events();
		STSession session = login("anna", http(port), events);
		try {
			// Only the type is checked; no particular reason code is required for this failure.
			assertTrue(events.next() instanceof Integer);
		} finally {
			session.unloadSession();
		}
	}

	/**
	 * Extends the login-result queue with IM callbacks. Data callbacks record nothing, because
	 * only text is checked.
	 */
	private static class Events extends TestServer.Logins implements ImServiceListener, ImListener2 {

		public void imReceived(ImEvent event) {
			// Listening on each received IM is what routes its texts and close into this queue.
			event.getIm().addImListener(this);
			add(event.getIm());
		}

		public void imOpened(ImEvent event) {
			add("opened");
		}

		public void openImFailed(ImEvent event) {
			add("openFailed");
		}

		public void imClosed(ImEvent event) {
			add("closed");
		}

		public void textReceived(ImEvent event) {
			add(event.getText());
		}

		public void dataReceived(ImEvent event) {
		}

		public void sendTextFailed(ImEvent event) {
			add("sendTextFailed");
		}

		public void sendDataFailed(ImEvent event) {
		}
	}
}
