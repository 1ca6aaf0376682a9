/*
 * Tests a user's buddy list kept in server storage. Each one opens sessions through the TestServer
 * rule and registers a helper component in each session. That helper lets the test run service
 * calls as events of the session. Each login has its own event queue, and the tests assert the ids
 * of the events that arrive. The cases are a first retrieval with no list saved, saving, reading
 * back at a later login, notice of a save to another login, merging a classic list into the XML
 * list, and turning nested classic group names into subgroups.
 */
package com.pelrara.sametime.buddylist.xml.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrara.sametime.buddylist.BL;
import com.pelrara.sametime.buddylist.PrivateGroup;
import com.pelrara.sametime.buddylist.xml.XmlBuddyList;
import com.pelrara.sametime.buddylist.xml.XmlBuddyListEvent;
import com.pelrara.sametime.buddylist.xml.XmlBuddyListService;
import com.pelrara.sametime.buddylist.xml.XmlGroup;
import com.pelrara.sametime.buddylist.xml.XmlPerson;
import com.pelrara.sametime.buddylist.xml.XmlPrivateGroup;
import com.pelrara.sametime.buddylist.xml.internal.sync.BuddyListHelper;
import com.pelrara.sametime.TestServer;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.storage.StorageService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/**
 * The buddy list kept in the server's storage, used as ContactSTService and LoginSTService use
 * it, against the server stand-in.
 */
public class XmlBuddyListMgrTest {

	/**
	 * The helper component is registered under this name in each session, and call looks it up by
	 * the same name.
	 */
	private static final String CALLER = "XmlBuddyListMgrTest.caller";

	@Rule
	public final TestServer m_server = new TestServer();

	/**
	 * Logs in and waits until the buddy list service is available.
	 */
	private XmlBuddyListService login(String user, boolean sync, BlockingQueue<XmlBuddyListEvent> events)
		throws Exception {
		// The rule unloads this session once the test ends.
		STSession session = m_server.session();
		XmlBuddyListService service = (XmlBuddyListService) session
			.getCompApi("com.pelrara.sametime.buddylist.xml.internal.XmlBuddyListMgr");
		// Every event of this service goes to the queue that the test passes in, so two logins of
		// one user can be told apart.
		service.addBuddyListListener(events::add);
		// The helper runs the Runnable that each event carries as its source.
		session.registerComponent(CALLER, new STComp(CALLER, session) {
			@Override
			protected void processSTEvent(STEvent event) {
				((Runnable) event.getSource()).run();
			}
		});
		// The sync flag is set before logging in, while the service is not yet in use.
		service.setSynchronizeBuddyLists(sync);
		m_server.login(session, user, user + "-pw");
		// The login itself does not wait, so this waits for event 102 and fails after 10 seconds
		// if it does not come.
		assertEquals(102, next(events).getId());
		return service;
	}

	/**
	 * Makes the call on the session's event thread, as a listener would. The manager notes a
	 * request id only after the storage call returns it, and the in-process server can answer
	 * before a test thread gets that far.
	 */
	private static void call(XmlBuddyListService service, Runnable call) {
		STComp caller = (STComp) ((STComp) service).getSession().getCompApi(CALLER);
		// The event id is 0 and the helper does not read it; only the Runnable source matters.
		caller.sendEvent(new STEvent(call, 0));
	}

	private static XmlBuddyListEvent next(BlockingQueue<XmlBuddyListEvent> events) throws InterruptedException {
		XmlBuddyListEvent event = events.poll(10, TimeUnit.SECONDS);
		// Turns a missing event into a test failure rather than a null returned to the caller.
		assertNotNull(event);
		return event;
	}

	@Test
	public void newListIsSavedAndRetrievedAtTheNextLogin() throws Exception {
		BlockingQueue<XmlBuddyListEvent> first = new LinkedBlockingQueue<XmlBuddyListEvent>();
		XmlBuddyListService service = login("anna", false, first);
		// No list has been saved for anna yet, so the first retrieval gives event 4 with reason
		// 17.
		call(service, service::getBuddyList);
		XmlBuddyListEvent failed = next(first);
		assertEquals(4, failed.getId());
		assertEquals(17, failed.getReason());

		XmlBuddyList list = service.createNewBuddyList();
		XmlPrivateGroup friends = service.createPrivateGroup("Friends");
		friends.addPerson(service.createPerson(new STUser(new STId("boris", ""), "Boris Kim", "")));
		list.addRootGroup(friends);
		list.addRootGroup(service.createPublicGroup(new STGroup(new STId("developers", ""), "Developers", "")));
		// A successful save is confirmed with event 7 on the queue of the login that saved.
		call(service, () -> service.saveBuddyList(list));
		assertEquals(7, next(first).getId());

		BlockingQueue<XmlBuddyListEvent> second = new LinkedBlockingQueue<XmlBuddyListEvent>();
		// A second login for the same user gets its own queue, and the first login stays
		// connected.
		XmlBuddyListService again = login("anna", false, second);
		call(again, again::getBuddyList);
		XmlBuddyListEvent got = next(second);
		assertEquals(3, got.getId());
		assertEquals(list, got.getBuddyList());
		XmlGroup[] groups = got.getBuddyList().getRootGroups();
		assertEquals("Boris Kim", ((XmlPrivateGroup) groups[0]).getPersons()[0].getDisplayName());
		// The public group, made from an STGroup, comes back as belonging to the default
		// community.
		assertTrue(((XmlPublicGroupImpl) groups[1]).belongsToDefaultCommunity());

		// a save by one login is an update for the other
		call(again, () -> again.saveBuddyList(got.getBuddyList()));
		assertEquals(7, next(second).getId());
		// The first login hears of the second login's save as event 107.
		assertEquals(107, next(first).getId());
	}

	@Test
	public void classicListIsMergedIntoXmlList() throws Exception {
		BlockingQueue<XmlBuddyListEvent> first = new LinkedBlockingQueue<XmlBuddyListEvent>();
		XmlBuddyListService service = login("maria", false, first);
		XmlBuddyList list = service.createNewBuddyList();
		XmlPrivateGroup work = service.createPrivateGroup("Work");
		work.addPerson(service.createPerson(new STUser(new STId("anna", ""), "Anna Berg", "")));
		list.addRootGroup(work);
		list.addRootGroup(service.createPrivateGroup("Friends"));
		// Builds an external group with the id "partners", which must keep its type when merged
		// and converted.
		XmlGroup partners = XmlGroupUtil.getGroup("external", "partners", null);
		partners.setName("Partners");
		list.addRootGroup(partners);
		call(service, () -> service.saveBuddyList(list));
		assertEquals(7, next(first).getId());

		BlockingQueue<XmlBuddyListEvent> second = new LinkedBlockingQueue<XmlBuddyListEvent>();
		XmlBuddyListService synced = login("maria", true, second);
		StorageService storage = (StorageService) ((STComp) service).getSession().getCompApi("com.pelrara.sametime.storage.StorageComp");
		// Writes a classic list to storage attribute 0: Work with boris, a Partners group under a
		// prefixed id, and Team. The synced login is told of it with event 107.
		storage.storeAttr(new STAttribute(0, "Version=3.1.3\nG Work2 Work O\nU boris1:: Boris;Kim,\n\nG $ICTDYN$partners2 Partners O\nG Team2 Team O\n"));
		assertEquals(107, next(second).getId());
		call(synced, synced::getBuddyList);
		XmlBuddyListEvent merged = next(second);
		assertEquals(3, merged.getId());

		XmlBuddyListImpl result = (XmlBuddyListImpl) merged.getBuddyList();
		// The XML list has Work, Friends and Partners, and the classic list adds only Team, so
		// Work and Partners are merged by name and there are 4 groups.
		assertEquals(4, result.getRootGroups().length);
		assertNotNull(result.getRootGroup("Friends"));
		assertNotNull(result.getRootGroup("Team"));
		assertEquals("external", result.getRootGroup("Partners").getType());
		XmlPerson[] persons = ((XmlPrivateGroup) result.getRootGroup("Work")).getPersons();
		assertEquals(2, persons.length);
		// In the merged Work group, the classic entry for boris comes before anna from the XML
		// list.
		assertEquals("Boris Kim", persons[0].getDisplayName());
		assertEquals("anna", persons[1].getContactId());
	}

	@Test
	public void externalGroupKeepsItsTypeInTheClassicList() throws Exception {
		BlockingQueue<XmlBuddyListEvent> first = new LinkedBlockingQueue<XmlBuddyListEvent>();
		XmlBuddyListService service = login("maria", false, first);
		XmlBuddyList list = service.createNewBuddyList();
		XmlGroup partners = XmlGroupUtil.getGroup("external", "partners", null);
		partners.setName("Partners");
		list.addRootGroup(partners);
		call(service, () -> service.saveBuddyList(list));
		assertEquals(7, next(first).getId());

		// the first retrieval copies the list to the classic one, the second reads that back
		BlockingQueue<XmlBuddyListEvent> second = new LinkedBlockingQueue<XmlBuddyListEvent>();
		XmlBuddyListService synced = login("maria", true, second);
		// With sync on, this first retrieval copies the XML list to the classic list.
		call(synced, synced::getBuddyList);
		assertEquals(3, next(second).getId());
		// The second retrieval reads the list back from the classic form, so type and id must
		// survive the conversion both ways.
		call(synced, synced::getBuddyList);
		XmlGroup group = ((XmlBuddyListImpl) next(second).getBuddyList()).getRootGroup("Partners");
		assertEquals("external", group.getType());
		assertEquals("partners", group.getId());
	}

	@Test
	public void nestedClassicGroupBecomesASubGroup() {
		// Needs no server: the classic list model is built by hand and converted directly.
		BL bl = new BL();
		bl.getblGroups().add(new PrivateGroup("Work", "Work", true, ""));
		bl.getblGroups().add(new PrivateGroup("Work$ICTNESTED$Team", "Team", true, ""));
		XmlBuddyList list = BuddyListHelper.getInstance().createBuddyListModel(bl, "c", "c");
		XmlGroup[] subGroups = ((XmlPrivateGroup) list.getRootGroups()[0]).getSubGroups();
		assertEquals(1, list.getRootGroups().length);
		// The $ICTNESTED$ name puts Team under Work, so only Work stays a root group.
		assertEquals("Team", subGroups[0].getName());
	}
}
