/*
 * Checks the capability service end to end: two sessions log in, one subscribes to capability 7 of
 * the other, and the other sets and then removes it. A Recorder turns each listener callback into
 * a short string and puts it in a queue, and the tests read those strings in order. The login
 * helper adds the listener before logging in, so the first string it reads is the service's
 * availability. The second test logs out and back in on the same session and expects the service
 * to become available again.
 */
package com.pelrara.sametime.capability;

import static com.pelrara.sametime.TestServer.community;
import static org.junit.Assert.assertEquals;

import com.pelrara.sametime.TestServer;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/**
 * Capabilities published by one user and seen by a watcher, through the components loaded by
 * name, the login attribute component and awareness, against the server stand-in.
 */
public class CapabilityTest {

	/**
	 * JUnit builds a new test object for each test method, so each test gets its own rule
	 * instance.
	 */
	@Rule
	public final TestServer m_server = new TestServer();

	/**
	 * @return the session, logged in, once its capability service is available
	 */
	private STSession login(String user, Recorder recorder) throws Exception {
		// The session loads the capability component by its name, and the helper below finds it
		// under that same name.
		STSession session = m_server.session(CapabilityService.COMP_NAME);
		// The listener must be in place before the login, or the availability event fired during
		// login would be missed and next() would time out.
		capability(session).addCapabilitiesServiceListener(recorder);
		m_server.login(session, user, user + "-pw");
		// next() waits up to 10 seconds; a timeout returns null, and the equality check then
		// fails.
		assertEquals("available", recorder.next());
		return session;
	}

	private static CapabilityService capability(STSession session) {
		return (CapabilityService) session.getCompApi(CapabilityService.COMP_NAME);
	}

	@Test
	public void watcherSeesCapabilitySetAndRemoved() throws Exception {
		Recorder boris = new Recorder();
		STSession anna = login("anna", new Recorder());
		// boris watches anna's capability 7. His session's Recorder is thrown away here because
		// only boris's events are checked.
		capability(login("boris", boris)).subscribeToUserCapability(
			new STUser(new STId("anna", ""), "anna", ""), 7);

		capability(anna).setMyCapability(7, new byte[] { 5 });
		// The change line carries the login id the server gave anna's session, not her user id,
		// because Recorder prints each Capability by getLoginId. If that id were "L1", the
		// expected line would be "changed anna 7 [L1=5]".
		String annaLogin = community(anna).getLogin().getMyUserInstance().getLoginId().getId();
		assertEquals("changed anna 7 [" + annaLogin + "=5]", boris.next());

		// After the removal, boris's next event must be the removal, with no list of values.
		capability(anna).removeMyCapability(7);
		assertEquals("removed anna 7", boris.next());
	}

	@Test
	public void sessionWorksAfterALogout() throws Exception {
		Recorder recorder = new Recorder();
		STSession anna = login("anna", recorder);
		community(anna).logout();
		assertEquals("unavailable", recorder.next());
		m_server.login(anna, "anna", "anna-pw");
		String event;
		// Logging out and back in can queue more than one "unavailable"; these are skipped. A
		// timeout yields null, which ends the loop and fails the check below.
		do {
			event = recorder.next();
		} while ("unavailable".equals(event));
		assertEquals("available", event);
	}

	private static class Recorder implements CapabilitiesServiceListener {

		final BlockingQueue<String> m_events = new LinkedBlockingQueue<String>();

		/**
		 * Returns null if nothing arrives within 10 seconds, so a missing event fails the
		 * assertion instead of hanging the test.
		 */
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
				// Only the first byte of each value is recorded. The test sets a single byte, so
				// one byte is enough.
				capabilities.add(capability.getLoginId().getId() + "=" + capability.getValue()[0]);
			}
			// The list prints through List.toString, for example "changed anna 7 [L1=5]".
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
