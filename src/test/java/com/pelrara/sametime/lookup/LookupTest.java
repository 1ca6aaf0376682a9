/*
 * Checks name resolution and group content through the lookup component. One session logs in for
 * the whole class, and a latch holds login until the lookup service reports available. Each test
 * builds a resolver with its own user and group flags, registers the test instance as listener and
 * reads one event string. JUnit makes a new instance per test, so the queue and the last resolved
 * object belong to one test, while the session and service are static and shared.
 */
package com.pelrara.sametime.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.TestServer;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Names and group content looked up with the resolvers and getter that LoginSTService creates,
 * against the server stand-in.
 */
public class LookupTest implements ResolveListener, GroupContentListener {

	@ClassRule
	public static final TestServer s_server = new TestServer();

	private static STSession s_session;

	private static LookupService s_lookup;

	private final BlockingQueue<String> m_events = new LinkedBlockingQueue<String>();

	/**
	 * Written in resolved() before the event is queued; a BlockingQueue makes writes before add
	 * visible after poll, so the test can read it without volatile.
	 */
	private STObject m_resolved;

	@BeforeClass
	public static void login() throws Exception {
		s_session = s_server.session();
		s_lookup = (LookupService) s_session.getCompApi("com.pelrara.sametime.lookup.LookupComp");
		// The latch counts down once, from the availability listener registered before the login.
		final CountDownLatch available = new CountDownLatch(1);
		s_lookup.addLookupServiceListener(new LookupServiceListener() {
			public void serviceAvailable(LookupEvent event) {
				available.countDown();
			}
		});
		s_server.login(s_session, "anna", "anna-pw");
		// Fails the class setup if the service is not available within 10 seconds.
		assertTrue(available.await(10, TimeUnit.SECONDS));
	}

	/**
	 * The first two flags are the same in every test; users and groups choose which kinds may
	 * match. Returns null after a 10-second timeout.
	 */
	private String resolve(boolean users, boolean groups, String name) throws Exception {
		Resolver resolver = s_lookup.createResolver(false, true, users, groups);
		resolver.addResolveListener(this);
		resolver.resolve(name);
		return m_events.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void uniqueNameResolvesToItsUser() throws Exception {
		assertEquals("resolved anna", resolve(true, false, "Anna Berg"));
	}

	@Test
	public void sharedNameIsAConflictWithBoth() throws Exception {
		// A shared name gives one conflict event listing both matching ids.
		assertEquals("conflict alex.novak alex.novak2", resolve(true, false, "alex novak"));
	}

	@Test
	public void unknownNamesAndGroupsForAUserResolverFail() throws Exception {
		assertEquals("failed Nobody", resolve(true, false, "Nobody"));
		// A group name fails with a resolver that accepts only users.
		assertEquals("failed Developers", resolve(true, false, "Developers"));
	}

	@Test
	public void groupResolvesAndListsItsMembers() throws Exception {
		assertEquals("resolved developers", resolve(false, true, "Developers"));
		GroupContentGetter getter = s_lookup.createGroupContentGetter();
		getter.addGroupContentListener(this);
		// The cast relies on the group-only resolver having returned a group.
		getter.queryGroupContent((STGroup) m_resolved);
		assertEquals("content Developers anna boris alex.novak", m_events.poll(10, TimeUnit.SECONDS));
		getter.queryGroupContent(new STGroup(new STId("nobody", ""), "Nobody", ""));
		// An unknown group fails with a reason printed in hex.
		assertEquals("content failed 80030000", m_events.poll(10, TimeUnit.SECONDS));
	}

	public void resolved(ResolveEvent event) {
		m_resolved = event.getResolved();
		// The single result is wrapped in an array so ids() formats it like the lists.
		m_events.add("resolved" + ids(new STObject[] { event.getResolved() }));
	}

	public void resolveConflict(ResolveEvent event) {
		m_events.add("conflict" + ids(event.getResolvedList()));
	}

	public void resolveFailed(ResolveEvent event) {
		m_events.add("failed " + String.join(" ", event.getFailedNames()));
	}

	public void groupContentQueried(GroupContentEvent event) {
		m_events.add("content " + event.getGroup().getName() + ids(event.getGroupContent()));
	}

	public void queryGroupContentFailed(GroupContentEvent event) {
		m_events.add("content failed " + Integer.toHexString(event.getReason()));
	}

	/**
	 * Each id gets a leading space, so the result appends straight onto the event word; two ids a
	 * and b give " a b", and an empty array gives "".
	 */
	private static String ids(STObject[] objects) {
		String ids = "";
		for (STObject object : objects) {
			ids += " " + object.getId().getId();
		}
		return ids;
	}
}
