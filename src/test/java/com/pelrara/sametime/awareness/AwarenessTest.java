/*
 * Each test logs users in to a fresh server from the TestServer rule, gives one session a watch
 * list, and checks the status and attribute events it reports. The server's awareness handler is
 * registered before any login so that it answers the lists. It can also push attribute changes
 * itself. Recorder turns each event into a string on a queue, and the tests compare those strings
 * in arrival order.
 */
package com.pelrara.sametime.awareness;

import static com.pelrara.sametime.TestServer.community;
import static org.junit.Assert.assertEquals;

import com.pelrara.sametime.TestServer;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.SvcTypes;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STObject;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;

import communityserver.Awareness;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Watch lists used as LoginSTService and StatusService use them, against the server stand-in.
 */
public class AwarenessTest {

	@Rule
	public final TestServer m_server = new TestServer();

	/**
	 * The tests call this handler directly to push or remove a user's attributes, with no client
	 * sending them.
	 */
	private Awareness m_serverAwareness = new Awareness();

	private final Recorder m_rec = new Recorder();

	@Before
	public void registerAwareness() {
		// Each test gets a new server, so the handler must be registered again every time.
		m_server.server.register(SvcTypes.ST_SVC_TYPE_WIO, m_serverAwareness);
	}

	private STSession login(String user, String password) throws Exception {
		return m_server.login(user, password);
	}

	/**
	 * Every list reports to the one shared recorder, so a test reads all its events from a single
	 * queue.
	 */
	private WatchList watchList(STSession session) {
		WatchList list = ((AwarenessService) session.getCompApi("com.pelrara.sametime.awareness.AwarenessComp"))
			.createWatchList();
		list.addStatusListener(m_rec);
		list.addAttrListener(m_rec);
		return list;
	}

	private static STUser user(String id) {
		return new STUser(new STId(id, ""), id, "");
	}

	@Test
	public void watcherSeesStatusChangesAndLogout() throws Exception {
		STSession anna = login("anna", "anna-pw");
		STSession boris = login("boris", "boris-pw");
		watchList(anna).addItems(new STObject[] { user("boris"), user("maria") });
		// Each entry is id, hex status type and description: boris is logged in and shows 20 with
		// an empty description, while maria is not logged in and shows 0.
		assertEquals("[boris 20 , maria 0 ]", m_rec.next());

		// The status type 0x60 is recorded as "60" by Integer.toHexString.
		community(boris).getLogin().changeMyStatus(new STUserStatus((short) 0x60, 0, "Out for lunch"));
		assertEquals("[boris 60 Out for lunch]", m_rec.next());

		community(boris).logout();
		assertEquals("[boris 0 ]", m_rec.next());
	}

	@Test
	public void watchedGroupReportsItsLoggedInMembers() throws Exception {
		STSession anna = login("anna", "anna-pw");
		login("maria", "maria-pw");
		watchList(anna).addItem(new STGroup(new STId("support", ""), "Support", ""));
		// Watching a group reports its logged-in members, and each entry is tagged " in " plus the
		// group id.
		assertEquals("[maria 20  in support]", m_rec.next());

		// A member who logs in after the group is watched produces a new event.
		login("alex.novak2", "alex2-pw");
		assertEquals("[alex.novak2 20  in support]", m_rec.next());
	}

	@Test
	public void attributesOfTheFilterReachTheWatcher() throws Exception {
		STSession anna = login("anna", "anna-pw");
		login("boris", "boris-pw");
		((AwarenessService) anna.getCompApi("com.pelrara.sametime.awareness.AwarenessComp"))
			.addToAttrFilter(new int[] { 1001 });
		watchList(anna).addItem(user("boris"));
		assertEquals("[boris 20 ]", m_rec.next());

		// The change to 1002 must produce no event, because the next event checked is the one for
		// 1001.
		m_serverAwareness.attributeChanged("boris", new STExtendedAttribute(1002, new byte[] { 1 }));
		m_serverAwareness.attributeChanged("boris", new STExtendedAttribute(1001, new byte[] { 7 }));
		assertEquals("boris 1001=7", m_rec.next());
		m_serverAwareness.attributeRemoved("boris", 1001);
		assertEquals("boris 1001 removed", m_rec.next());
	}

	private static class Recorder implements StatusListener, AttributeListener {

		final BlockingQueue<String> m_events = new LinkedBlockingQueue<String>();

		String next() throws InterruptedException {
			// Gives null after 10 seconds, so a missing event fails the assertion instead of
			// blocking the test.
			return m_events.poll(10, TimeUnit.SECONDS);
		}

		public void userStatusChanged(StatusEvent event) {
			List<String> users = new ArrayList<String>();
			for (STWatchedUser user : event.getWatchedUsers()) {
				STUserStatus status = user.getStatus();
				// For example, id boris with status 0x60, description "Out for lunch" and no group
				// gives "boris 60 Out for lunch".
				users.add(user.getId().getId() + " " + Integer.toHexString(status.getStatusType()) + " "
					+ status.getStatusDescription() + (user.getGroup() == null ? "" : " in " + user.getGroup().getId().getId()));
			}
			m_events.add(users.toString());
		}

		public void groupCleared(StatusEvent event) {
			m_events.add("cleared " + event.getGroup().getId().getId());
		}

		public void attrChanged(AttributeEvent event) {
			// Only the first attribute of the event is recorded, as key=first byte of its value.
			STExtendedAttribute attr = event.getAttributeList()[0];
			m_events.add(event.getWatchedObject().getId().getId() + " " + attr.getKey() + "=" + attr.getValue()[0]);
		}

		public void attrRemoved(AttributeEvent event) {
			m_events.add(event.getWatchedObject().getId().getId() + " " + event.getAttributeKey() + " removed");
		}

		public void attrContentQueried(AttributeEvent event) {
		}

		public void queryAttrContentFailed(AttributeEvent event) {
		}
	}
}
