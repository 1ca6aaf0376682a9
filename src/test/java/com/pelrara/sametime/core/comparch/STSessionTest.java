/*
 * Exercises component loading in the session. A list of class names, one of them unknown, is
 * loaded, and the test checks that the loaded component is found by name and that a second
 * component with the same name is refused. It then starts the session and sends a request event
 * through the two halves of EchoComp, expecting the negated id back.
 */
package com.pelrara.sametime.core.comparch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class STSessionTest {

	/** A component whose implementation half answers each request id n with the id -n. */
	public static class EchoComp extends STComp {
		final BlockingQueue<Integer> m_replies = new LinkedBlockingQueue<Integer>();

		public EchoComp(STSession session) throws DuplicateObjectException {
			super("test.EchoComp", session);
			// Registers under its name. A second EchoComp on the same session throws
			// DuplicateObjectException here, which the test relies on.
			session.registerComponent(getName(), this);
			// An anonymous implementation half under the same name. It consumes each positive-id
			// event and answers with the negated id.
			new STCompImpl(getName(), session) {
				@Override
				protected void processSTEvent(STEvent event) {
					// Only positive ids get an answer, so the negative replies it sends are never
					// answered again.
					if (event.getId() > 0) {
						event.setConsumed(true);
						sendEvent(new STEvent(this, -event.getId()));
					}
				}
			};
		}

		@Override
		protected void processSTEvent(STEvent event) {
			// The API half keeps only the replies; its own positive requests are ignored here.
			if (event.getId() < 0) {
				m_replies.add(event.getId());
			}
		}
	}

	@Test
	public void loadsComponentsByClassNameFindsThemByNameAndRefusesDuplicates() throws Exception {
		STSession session = new STSession("STSessionTest");
		try {
			// The list starts with a class that doesn't exist. The test expects loading to go on
			// past it, because EchoComp must still be found next.
			session.loadComponents(new String[] { "no.such.Comp", EchoComp.class.getName() });
			EchoComp comp = (EchoComp) session.getCompApi("test.EchoComp");
			try {
				new EchoComp(session);
				fail("a second component of the same name was registered");
			} catch (DuplicateObjectException expected) {
			}
			// The refused duplicate leaves the first registration in place.
			assertSame(comp, session.getCompApi("test.EchoComp"));

			// The session is started before the event is sent. With 7 as the request id, the reply
			// awaited for up to 5 seconds is -7.
			session.start();
			comp.sendEvent(new STEvent(comp, 7));
			assertEquals(Integer.valueOf(-7), comp.m_replies.poll(5, TimeUnit.SECONDS));
		} finally {
			// Unloading in finally releases the session even when an assertion fails.
			session.unloadSession();
		}
	}
}
