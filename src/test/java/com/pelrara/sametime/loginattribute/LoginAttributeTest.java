/*
 * Publishes and removes a login attribute on one session and checks the answers. The listener goes
 * on before the login, so the service-available event is caught, and only then does the test
 * publish under request id 3 and remove under request id 4. Each answer must echo its request id
 * and status 0. The @Rule gives each test its own server.
 */
package com.pelrara.sametime.loginattribute;

import static org.junit.Assert.assertEquals;

import com.pelrara.sametime.TestServer;
import com.pelrara.sametime.core.comparch.STSession;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/**
 * A login attribute published and removed, with the server's answers, against the server stand-in.
 */
public class LoginAttributeTest {

	@Rule
	public final TestServer m_server = new TestServer();

	@Test
	public void publishAndRemoveAreAnswered() throws Exception {
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		// The session is created without logging in so the listener can be registered before the
		// service becomes available.
		STSession session = m_server.session();
		LoginAttributeService service =
			(LoginAttributeService) session.getCompApi(LoginAttributeComp.class.getName());
		service.addLoginAttrServiceListener(new LoginAttributeServiceListener() {
			public void publishLoginAttributeResponse(LoginAttributeEvent event) {
				events.add("published " + event.getRequestId() + " " + event.getStatus());
			}

			public void removeLoginAttributeResponse(LoginAttributeEvent event) {
				events.add("removed " + event.getRequestId() + " " + event.getStatus());
			}

			public void serviceAvailable(LoginAttributeEvent event) {
				events.add("available");
			}

			public void serviceUnavailable(LoginAttributeEvent event) {
			}
		});
		m_server.login(session, "anna", "anna-pw");
		assertEquals("available", events.poll(10, TimeUnit.SECONDS));

		// The first argument is the request id that comes back in the answer; the remove uses the
		// same second argument, 7.
		service.publishLoginAttribute(3, 7, new byte[] { 5 });
		assertEquals("published 3 0", events.poll(10, TimeUnit.SECONDS));
		service.removeLoginAttribute(4, 7);
		assertEquals("removed 4 0", events.poll(10, TimeUnit.SECONDS));
	}
}
