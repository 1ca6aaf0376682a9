/*
 * Checks a selective-status list through the component loaded by name and through awareness. Each
 * login opens a session that loads the component, attaches a Recorder, logs in and waits for the
 * available event. The first user makes a list that shows ACTIVE to the listed watcher when her
 * status is AWAY; two other users then watch her with WatchLists, and a change to AWAY should
 * reach the unlisted watcher as it is and the listed one as ACTIVE. After a logout and a new
 * login, the list comes back from the server both as an update event and from getAll. The @Rule
 * gives each test its own server.
 */
package com.pelrara.sametime.selectivestatus;

import static com.pelrara.sametime.TestServer.community;
import static org.junit.Assert.assertEquals;

import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.StatusEvent;
import com.pelrara.sametime.awareness.StatusListener;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.TestServer;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/**
 * A selective-status list made through the component loaded by name, as the listed watcher and
 * another watcher see it through awareness, and as the server keeps it, against the server
 * stand-in.
 */
public class SelectiveStatusTest {

	/**
	 * describe() prints these in decimal, so AWAY 0x60 shows as 96 and ACTIVE 0x20 as 32;
	 * userStatusChanged prints them in hex as 60 and 20.
	 */
	private static final short ACTIVE = 0x20, AWAY = 0x60;

	@Rule
	public final TestServer m_server = new TestServer();

	/**
	 * @return the session, logged in, once its selective status service is available
	 */
	private STSession login(String user, Recorder recorder) throws Exception {
		// The component is named when the session is made, and the listener goes on before the
		// login so available is not missed.
		STSession session = m_server.session(SelectiveStatusService.COMP_NAME);
		selectiveStatus(session).addSelectiveStatusListener(recorder);
		m_server.login(session, user, user + "-pw");
		// Fails if the first event on this recorder is anything other than available.
		assertEquals("available", recorder.next());
		return session;
	}

	private static SelectiveStatusService selectiveStatus(STSession session) {
		return (SelectiveStatusService) session.getCompApi(SelectiveStatusService.COMP_NAME);
	}

	/**
	 * The recorder is attached before the item is added, so the first status of the watched user
	 * is caught.
	 */
	private static Recorder watchAnna(STSession session) {
		Recorder recorder = new Recorder();
		WatchList list = ((AwarenessService) session.getCompApi("com.pelrara.sametime.awareness.AwarenessComp"))
			.createWatchList();
		list.addStatusListener(recorder);
		list.addItem(new STUser(new STId("anna", ""), "anna", ""));
		return recorder;
	}

	@Test
	public void listedWatcherSeesDisplayStatusAndListIsKept() throws Exception {
		Recorder annaEvents = new Recorder();
		STSession anna = login("anna", annaEvents);
		// describe shows AWAY as the trigger and ACTIVE as the display status with one listed
		// user; the two booleans are not part of what the event prints.
		selectiveStatus(anna).createList(true, false, AWAY, ACTIVE,
			new STUser[] { new STUser(new STId("boris", ""), "Boris Kim", "") });
		assertEquals("updated 96>32 [boris]", annaEvents.next());

		Recorder boris = watchAnna(login("boris", new Recorder()));
		Recorder maria = watchAnna(login("maria", new Recorder()));
		// Before any change both watchers see 20 with an empty description, hence the trailing
		// space.
		assertEquals("anna 20 ", boris.next());
		assertEquals("anna 20 ", maria.next());

		community(anna).getLogin().changeMyStatus(new STUserStatus(AWAY, 0, "Lunch"));
		// The unlisted watcher sees the real status 60 with its description, while the listed
		// watcher still sees 20 with none.
		assertEquals("anna 60 Lunch", maria.next());
		assertEquals("anna 20 ", boris.next());

		community(anna).logout();
		Recorder annaAgain = new Recorder();
		STSession annaAgainSession = login("anna", annaAgain);
		assertEquals("updated 96>32 [boris]", annaAgain.next());
		// Exactly one list survives the new login.
		SelectiveStatusList[] lists = selectiveStatus(annaAgainSession).getAll();
		assertEquals(1, lists.length);
		assertEquals("96>32 [boris]", Recorder.describe(lists[0]));
	}

	private static class Recorder implements SelectiveStatusListener, StatusListener {

		final BlockingQueue<String> m_events = new LinkedBlockingQueue<String>();

		String next() throws InterruptedException {
			return m_events.poll(10, TimeUnit.SECONDS);
		}

		static String describe(SelectiveStatusList list) {
			List<String> users = new ArrayList<String>();
			for (STUser user : list.getUsers()) {
				users.add(user.getId().getId());
			}
			// Renders as trigger>display followed by the ids in List.toString form, e.g. 96>32
			// [id].
			return list.getTriggerStatus() + ">" + list.getDisplayStatus() + " " + users;
		}

		public void statusListUpdated(SelectiveStatusEvent event) {
			m_events.add("updated " + describe(event.getList()));
		}

		public void statusListUpdatedFailed(SelectiveStatusEvent event) {
			m_events.add("update failed " + event.getReason());
		}

		public void statusListRemoved(SelectiveStatusEvent event) {
			m_events.add("removed " + event.getListId());
		}

		public void statusListRemovedFailed(SelectiveStatusEvent event) {
			m_events.add("remove failed " + event.getReason());
		}

		public void serviceAvailable(SelectiveStatusEvent event) {
			m_events.add("available");
		}

		public void serviceUnavailable(SelectiveStatusEvent event) {
			m_events.add("unavailable");
		}

		public void userStatusChanged(StatusEvent event) {
			// One event string per watched user in the event.
			for (STWatchedUser user : event.getWatchedUsers()) {
				m_events.add(user.getId().getId() + " " + Integer.toHexString(user.getStatus().getStatusType())
					+ " " + user.getStatus().getStatusDescription());
			}
		}

		public void groupCleared(StatusEvent event) {
		}
	}
}
