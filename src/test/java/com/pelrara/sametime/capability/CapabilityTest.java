package com.pelrara.sametime.capability;

import static org.junit.Assert.assertEquals;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.SocketConnection;

import communityserver.CommunityServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Capabilities published by one user and seen by a watcher, through the components loaded by
 * name, the login attribute component and awareness, against the server stand-in.
 */
public class CapabilityTest {

	private static int s_count = 0;

	private CommunityServer m_server;

	private final List<STSession> m_sessions = new ArrayList<STSession>();

	@Before
	public void startServer() throws Exception {
		m_server = new CommunityServer(0, "stubs/directory.txt");
		m_server.start();
	}

	@After
	public void stop() throws Exception {
		for (STSession session : m_sessions) {
			session.unloadSession();
		}
		m_server.stop();
	}

	/**
	 * @return the session, logged in, once its capability service is available
	 */
	private STSession login(String user, Recorder recorder) throws Exception {
		STSession session = new STSession("CapabilityTest" + ++s_count);
		m_sessions.add(session);
		session.loadSemanticComponents();
		session.loadComponents(new String[] { CapabilityService.COMP_NAME });
		session.start();
		capability(session).addCapabilitiesServiceListener(recorder);
		CommunityService comm = community(session);
		comm.setConnectivity(new Connection[] { new SocketConnection(m_server.getPort(), 10000L) });
		comm.loginByPassword("127.0.0.1", user, (user + "-pw").toCharArray());
		assertEquals("available", recorder.next());
		return session;
	}

	private static CommunityService community(STSession session) {
		return (CommunityService) session.getCompApi("com.pelrara.sametime.community.STBase");
	}

	private static CapabilityService capability(STSession session) {
		return (CapabilityService) session.getCompApi(CapabilityService.COMP_NAME);
	}

	@Test
	public void watcherSeesCapabilitySetAndRemoved() throws Exception {
		Recorder boris = new Recorder();
		STSession anna = login("anna", new Recorder());
		capability(login("boris", boris)).subscribeToUserCapability(
			new STUser(new STId("anna", ""), "anna", ""), 7);

		capability(anna).setMyCapability(7, new byte[] { 5 });
		String annaLogin = community(anna).getLogin().getMyUserInstance().getLoginId().getId();
		assertEquals("changed anna 7 [" + annaLogin + "=5]", boris.next());

		capability(anna).removeMyCapability(7);
		assertEquals("removed anna 7", boris.next());
	}

	private static class Recorder implements CapabilitiesServiceListener {

		final BlockingQueue<String> m_events = new LinkedBlockingQueue<String>();

		String next() throws InterruptedException {
			return m_events.poll(10, TimeUnit.SECONDS);
		}

		public void capabilityServiceAvailable(CapabilityEvent event) {
			m_events.add("available");
		}

		public void capabilityServiceUnavailable(CapabilityEvent event) {
			m_events.add("unavailable");
		}

		public void capabilityChanged(CapabilityEvent event) {
			List<String> capabilities = new ArrayList<String>();
			for (Capability capability : event.getCapabilities()) {
				capabilities.add(capability.getLoginId().getId() + "=" + capability.getValue()[0]);
			}
			m_events.add("changed " + event.getSTUser().getId().getId() + " " + event.getCapabilityId()
				+ " " + capabilities);
		}

		public void myCapabilitySetFailed(CapabilityEvent event) {
			m_events.add("set failed " + event.getCapabilityId());
		}

		public void myCapabilityRemoveFailed(CapabilityEvent event) {
			m_events.add("remove failed " + event.getCapabilityId());
		}

		public void capabilityRemoved(CapabilityEvent event) {
			m_events.add("removed " + event.getSTUser().getId().getId() + " " + event.getCapabilityId());
		}
	}
}
