package com.pelrara.sametime;

import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.SocketConnection;

import communityserver.CommunityServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.rules.ExternalResource;

/**
 * The server stand-in of a test, as a rule: started before it and stopped after it, once the
 * sessions made here are unloaded. Sessions log in as the app joins a session and its community
 * component.
 */
public class TestServer extends ExternalResource {

	/**
	 * Shared across instances so that each session name is unique within the run.
	 */
	private static final AtomicInteger s_count = new AtomicInteger();

	public CommunityServer server;

	private final List<STSession> m_sessions = new ArrayList<STSession>();

	@Override
	protected void before() throws IOException {
		// The port is read back through port(), so tests never rely on a fixed one.
		server = new CommunityServer(0, "stubs/directory.txt");
		server.start();
	}

	@Override
	protected void after() {
		// Sessions are unloaded before the server stops. Clearing the list keeps a reused rule
		// from unloading them twice.
		m_sessions.forEach(STSession::unloadSession);
		m_sessions.clear();
		try {
			server.stop();
		} catch (IOException e) {
			// after() cannot throw a checked exception, so the IOException is wrapped.
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return server.getPort();
	}

	/**
	 * @return a started session with the semantic components and those named, unloaded at the end
	 */
	public STSession session(String... components) throws Exception {
		STSession session = start(components);
		// Recorded so that after() unloads it.
		m_sessions.add(session);
		return session;
	}

	/**
	 * Logs the session in to this server over a socket.
	 */
	public Logins login(STSession session, String user, String password) {
		// The session is not recorded here, so whoever made it unloads it.
		return login(session, new SocketConnection(port(), 10000L), user, password);
	}

	/**
	 * @return a new session, logged in to this server, unloaded at the end
	 */
	public STSession login(String user, String password) throws Exception {
		STSession session = loggedIn(port(), user, password);
		m_sessions.add(session);
		return session;
	}

	/**
	 * @return a started session with the semantic components and those named
	 */
	public static STSession start(String... components) throws Exception {
		STSession session = new STSession("TestServer " + s_count.incrementAndGet());
		// Components are loaded before the session starts.
		session.loadSemanticComponents();
		session.loadComponents(components);
		session.start();
		return session;
	}

	public static CommunityService community(STSession session) {
		return (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
	}

	/**
	 * Logs the session in over the connection, without waiting.
	 *
	 * @return the logins and logouts to come
	 */
	public static Logins login(STSession session, Connection connection, String user, String password) {
		CommunityService community = community(session);
		Logins logins = new Logins();
		// The listener is added before the login starts, so no early event is missed.
		community.addLoginListener(logins);
		community.setLoginType((short) 4106);
		community.setConnectivity(new Connection[] { connection });
		community.loginByPassword("localhost", user, password.toCharArray());
		return logins;
	}

	/**
	 * @return a new session, logged in over a socket to the port
	 */
	public static STSession loggedIn(int port, String user, String password) throws Exception {
		// The session is not recorded by this static method; the instance login records it.
		STSession session = start();
		// A logout reason or a 30 s timeout (null) instead of a Login fails here.
		assertTrue(login(session, new SocketConnection(port, 10000L), user, password).next() instanceof Login);
		return session;
	}

	/**
	 * The Login of each login and the reason of each logout, as an Integer, in order.
	 */
	public static class Logins extends LinkedBlockingQueue<Object> implements LoginListener {

		public Object next() throws InterruptedException {
			// Returns null after 30 s without an event.
			return poll(30, TimeUnit.SECONDS);
		}

		public void loggedIn(LoginEvent event) {
			add(event.getLogin());
		}

		public void loggedOut(LoginEvent event) {
			// Boxed so that a logout reason can be told apart from a Login in the queue.
			add(Integer.valueOf(event.getReason()));
		}
	}
}
