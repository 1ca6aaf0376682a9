/*
 * Runs the app under Robolectric against a TestServer rule and checks the contact list, presence,
 * search and person details end to end. Each test logs a user in through AppHost into the main
 * field, which close later logs out. Edits are sent either as LocalBroadcastManager intents from
 * ContactHelper or through menus and dialogs, and each one counts as done only when the list's
 * last-updated preference changes. Screens are read back as compact strings, with status icons
 * named by their resource entry names, and waitFor polls such a string until it matches. Peers log
 * in on their own connections to change or watch presence.
 */
package com.syvetia.gomel.andy.chat.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvetia.gomel.andy.chat.AppHost;
import com.syvetia.gomel.andy.chat.Peer;
import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.SystemSearchManager;
import com.syvetia.gomel.andy.chat.activity.InviteActivity;
import com.syvetia.gomel.andy.chat.activity.LoginActivity;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.fragment.PersonInfoFragment;
import com.syvetia.gomel.andy.chat.fragment.SearchableFragment;
import com.syvetia.gomel.andy.chat.fragment.UserToGroupFragment;
import com.syvetia.gomel.andy.chat.util.PreferencesUtil;
import com.pelrara.sametime.TestServer;
import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.StatusEvent;
import com.pelrara.sametime.awareness.StatusListener;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.buddylist.xml.XmlBuddyListEvent;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;

/**
 * The contact list of the home screen's contacts tab (loaded after login, edited and saved to the
 * server, with the presence of its contacts), one's own status and settings, the directory search
 * and a person's details, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemSearchManager.class)
public class ContactsTest {

	/**
	 * A JUnit rule field, so each test method gets its own server; its port is what logins and
	 * peers connect to.
	 */
	@Rule
	public final TestServer server = new TestServer();

	/**
	 * Created fresh before every test and closed after it; it performs logins, polls conditions
	 * and exposes the service and the top activity.
	 */
	private AppHost host;

	/**
	 * Set by login; stays null in a test that never logs in, which close checks for.
	 */
	private Activity main;

	@Before
	public void launch() throws Exception {
		host = new AppHost();
	}

	@After
	public void close() throws Exception {
		// Tests that never logged in skip the logout and only close the host.
		if (main != null) {
			// the app's session ends here, not in the next test
			shadowOf(main).clickMenuItem(R.id.menu_logout);
			// The logout counts as done once the main activity is finishing, with a limit of 30
			// passed to waitUntil.
			host.waitUntil("logout", 30, main::isFinishing);
		}
		// Runs whether or not a logout happened.
		host.close();
	}

	private void login(String user) throws Exception {
		// The password is the user name with a fixed suffix, so every test user logs in the same
		// way.
		main = host.login(server.port(), user, user + "-pw");
		// Login is only complete once a last-updated value exists, because waitForSave calls
		// equals on the value read before an edit and would throw on null.
		host.waitUntil("saved list", 20, () -> PreferencesUtil.getBuddyListLastUpdated(main) != null);
	}

	/**
	 * Sends the request of ContactHelper and waits until the service has saved the list.
	 */
	private void edit(Intent request) throws Exception {
		// Read before the broadcast goes out, so a save that finishes quickly still shows up as a
		// change.
		String before = PreferencesUtil.getBuddyListLastUpdated(main);
		LocalBroadcastManager.getInstance(main).sendBroadcast(request);
		waitForSave(before);
	}

	/**
	 * Makes the edit on the screens and waits until the service has saved the list.
	 */
	private void edit(ThrowingRunnable onScreens) throws Throwable {
		String before = PreferencesUtil.getBuddyListLastUpdated(main);
		// Any throw from the screen actions propagates before the wait starts.
		onScreens.run();
		waitForSave(before);
	}

	/**
	 * Types the name into the name dialog shown and taps OK.
	 */
	private void name(String name) {
		// Takes whichever dialog was shown last, so this must be called right after the action
		// that opens the name dialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private void waitForSave(String before) throws Exception {
		// Returns at the first change of the stored value; if a save stored the same string as
		// before, the wait would run out instead.
		host.waitUntil("save", 20, () -> !before.equals(PreferencesUtil.getBuddyListLastUpdated(main)));
	}

	private long group(String name) {
		// Precondition: a group with this name exists; if several do, the first row's id is taken.
		Cursor c = main.getContentResolver().query(AndyContract.Groups.CONTENT_URI, null, "name=?", new String[] { name }, null);
		c.moveToFirst();
		long id = c.getLong(c.getColumnIndex("_id"));
		c.close();
		return id;
	}

	/**
	 * The contacts tab as text: each group with its contacts, their status icons and messages.
	 */
	private String tab() {
		// Reads every group and child through the adapter with no recycled view, so collapsed or
		// scrolled-off rows are included, e.g. "Friends: Name stat_active;".
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.contacts);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			// A space goes between groups only, and every group ends with ";" even when it has no
			// children.
			text.append(i > 0 ? " " : "").append(((TextView) adapter.getGroupView(i, false, null, list).findViewById(android.R.id.text1)).getText()).append(":");
			for (int j = 0; j < adapter.getChildrenCount(i); j++) {
				View row = adapter.getChildView(i, j, false, null, list);
				// An empty status message is left out, so such a row reads "name icon" with no
				// trailing space.
				String message = ((TextView) row.findViewById(R.id.status_message)).getText().toString();
				text.append(" ").append(((TextView) row.findViewById(R.id.user_name)).getText()).append(" ")
					.append(icon(((ImageView) row.findViewById(R.id.status_icon)).getDrawable()))
					.append(message.isEmpty() ? "" : " " + message);
			}
			text.append(";");
		}
		return text.toString();
	}

	private void waitForTab(String expected) throws Exception {
		waitFor(expected, this::tab);
	}

	private void waitFor(String expected, Supplier<String> actual) throws Exception {
		try {
			// Keeps polling while the supplier returns null or another string, since expected is
			// never null.
			host.waitUntil(expected, 20, () -> expected.equals(actual.get()));
		} catch (AssertionError e) {
			// After the wait gives up, compares once more so the failure shows both strings; if
			// the value matched just then, the test goes on.
			assertEquals(expected, actual.get());
		}
	}

	private String icon(Drawable icon) {
		// a mobile status is the status icon under the mobile one
		Drawable top = icon instanceof LayerDrawable ? ((LayerDrawable) icon).getDrawable(1) : icon;
		// The entry name drops package and type, giving e.g. "stat_dsc" rather than a number.
		return main.getResources().getResourceEntryName(shadowOf(top).getCreatedFromResId());
	}

	/**
	 * Clicks the group's row in the tab, which expands or collapses it.
	 */
	private void click(String group) throws Exception {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.contacts);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Does not stop at the first match: every group row with this name is clicked.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			if (((TextView) adapter.getGroupView(i, false, null, list).findViewById(android.R.id.text1)).getText().toString().equals(group)) {
				// The wanted state is taken before the click, as the opposite of the current one.
				boolean expand = !list.isGroupExpanded(i);
				list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i)), adapter.getGroupId(i));
				// Waits on the expanded column in the database, not on the view, so this relies on
				// the app storing the state.
				host.waitUntil("state of " + group, 10, () -> expanded(group) == expand);
			}
		}
	}

	private boolean expanded(String group) {
		Cursor c = main.getContentResolver().query(AndyContract.Groups.CONTENT_URI, null, "name=?", new String[] { group }, null);
		c.moveToFirst();
		// Any nonzero stored value counts as expanded; same precondition as group, a row with this
		// name must exist.
		boolean expanded = c.getInt(c.getColumnIndex("expanded")) != 0;
		c.close();
		return expanded;
	}

	/**
	 * Opens the context menu of the contact's row in the tab (without a contact, of the group's
	 * row), as a long press does, and returns its items.
	 */
	private ListView contextMenu(String group, String contact) throws Exception {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.contacts);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			if (((TextView) adapter.getGroupView(i, false, null, list).findViewById(android.R.id.text1)).getText().toString().equals(group)) {
				// With no contact the loop starts at -1, so the one pass with j < 0 targets the
				// group row, and later children never match a null name.
				for (int j = contact == null ? -1 : 0; j < adapter.getChildrenCount(i); j++) {
					if (j < 0 || ((TextView) adapter.getChildView(i, j, false, null, list).findViewById(R.id.user_name)).getText().toString().equals(contact)) {
						// The packed position turns into a flat list position for a group header
						// or a child row.
						long row = j < 0 ? ExpandableListView.getPackedPositionForGroup(i) : ExpandableListView.getPackedPositionForChild(i, j);
						// Copies, since the lambda below needs effectively final values.
						int g = i, c = j;
						// scrolled to until laid out in view, as a reload may collapse the group again
						host.waitUntil("row of " + group + " " + contact, 10, () -> {
							// The selection is redone on every poll because a reload may collapse
							// the group and move the row out of view.
							int position = list.getFlatListPosition(row);
							if (c < 0) {
								list.setSelectedGroup(g);
							} else {
								list.setSelectedChild(g, c, true);
							}
							return position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition();
						});
						// getChildAt counts only rows laid out on screen, so the flat position is
						// shifted by the first visible position.
						main.openContextMenu(list.getChildAt(list.getFlatListPosition(row) - list.getFirstVisiblePosition()));
					}
				}
			}
		}
		// The context menu is read as the latest dialog; if no row matched, this is whatever
		// dialog was shown last.
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	/**
	 * The rows of the list as text: each name with its status icon.
	 */
	private String rows(ListAdapter adapter, ListView list) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is made without a recycled view; rows are joined by ", ", and no rows give
			// "".
			View row = adapter.getView(i, null, list);
			text.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.user_name)).getText()).append(" ")
				.append(icon(((ImageView) row.findViewById(R.id.status_icon)).getDrawable()));
		}
		return text.toString();
	}

	private void search(String query, String expected) throws Exception {
		// the options menu as the action bar makes it
		Menu menu = new PopupMenu(main, main.findViewById(R.id.home)).getMenu();
		main.onCreateOptionsMenu(menu);
		((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery(query, true);
		waitFor(expected, () -> {
			// Null until the results fragment exists and has an adapter, which keeps waitFor
			// polling.
			SearchableFragment results = (SearchableFragment) main.getFragmentManager().findFragmentByTag("searchable_fragment");
			return results == null || results.getListAdapter() == null ? null : rows(results.getListAdapter(), results.getListView());
		});
	}

	@Test
	public void newUsersListIsSavedAndTheTabShowsItsContactsWithStatusIcons() throws Exception {
		// The peer logs in before the user, so its first status in the tab is active.
		Peer boris = new Peer(server.port(), "boris");
		login("anna");
		// The group comes first, because the contact request takes the group's id.
		edit(ContactHelper.createNewPrivateGroupIntent(main, "Friends"));
		edit(ContactHelper.createNewContactIntent(main, new STUser(new STId("boris", ""), "Boris Kim", ""), group("Friends"),
				main.getClass(), "saveCompleted"));
		waitForTab("Friends: Boris Kim stat_active;");
		// Two clicks expand and then collapse the group, and each click waits for the stored flag
		// to flip.
		click("Friends");
		click("Friends");
		// Only main is logged out in close, so peers log out themselves.
		boris.logout();
	}

	@Test
	public void aFailedRetrievalOfTheListKeepsTheSavedOne() throws Exception {
		login("anna");
		edit(ContactHelper.createNewPrivateGroupIntent(main, "Friends"));
		// The event goes straight to the handler rather than coming from the server; the test's
		// name calls it a failed retrieval.
		host.service().getContactSTService().handleBuddyListEvent(new XmlBuddyListEvent(this, 4, 0x80000001));
		AtomicBoolean handled = new AtomicBoolean();
		// A task handed to the service's executor; the test treats its run as the point where the
		// event has been handled.
		host.service().execute(() -> handled.set(true));
		host.waitUntil("the event handled", 10, handled::get);
		Cursor c = main.getContentResolver().query(AndyContract.Groups.CONTENT_URI, null, "name=?", new String[] { "Friends" }, null);
		// Exactly one "Friends" group remains after the event.
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void statusChangesOfContactsAndPublicGroupMembersReachTheTab() throws Exception {
		Peer boris = new Peer(server.port(), "boris");
		login("anna");
		// Joining a public group brings in its members from the server, the logged-in user among
		// them, shown with their own status and message.
		edit(ContactHelper.createNewGroupIntent(main, new STGroup(new STId("developers", ""), "Developers", "")));
		waitForTab("Developers: Alex Novak stat_dsc Anna Berg stat_mobile_active I am available Boris Kim stat_active;");
		// A peer status change is expected to reach the tab with its new icon and message.
		boris.community().getLogin().changeMyStatus(new STUserStatus((short) 0x60, 0, "Out for lunch"));
		waitForTab("Developers: Alex Novak stat_dsc Anna Berg stat_mobile_active I am available Boris Kim stat_away Out for lunch;");
		boris.logout();
		// After the peer logs out, its row shows the disconnected icon and no message.
		waitForTab("Developers: Alex Novak stat_dsc Anna Berg stat_mobile_active I am available Boris Kim stat_dsc;");
	}

	@Test
	public void editsAreSavedToTheServerAndSurviveANewLogin() throws Throwable {
		login("anna");
		// without a private group a checked user is added nowhere, and the screen stays
		shadowOf(main).clickMenuItem(R.id.menu_add_contact);
		host.waitUntil("add contact screen", 10, () -> main.getFragmentManager().findFragmentByTag("user_to_group") != null);
		UserToGroupFragment none = (UserToGroupFragment) main.getFragmentManager().findFragmentByTag("user_to_group");
		((SearchView) none.getView().findViewById(R.id.search_view)).setQuery("boris", false);
		// The search must return exactly one user before that row is checked.
		host.waitUntil("search result", 20, () -> none.getListAdapter() != null && none.getListAdapter().getCount() == 1);
		none.getListView().setItemChecked(0, true);
		shadowOf(main).clickMenuItem(R.id.menu_save);
		// The same fragment is still on top, so saving without a private group did not leave the
		// screen.
		assertEquals(none, main.getFragmentManager().findFragmentByTag("user_to_group"));
		// Leaves the screen by hand before any private group exists.
		main.getFragmentManager().popBackStackImmediate();
		edit(() -> {
			shadowOf(main).clickMenuItem(R.id.menu_new_group);
			name("Friends");
		});

		// Boris and Maria are found and added to Friends on the screen for adding a contact
		for (String user : new String[] { "boris", "maria" }) {
			shadowOf(main).clickMenuItem(R.id.menu_add_contact);
			host.waitUntil("add contact screen", 10, () -> main.getFragmentManager().findFragmentByTag("user_to_group") != null);
			UserToGroupFragment add = (UserToGroupFragment) main.getFragmentManager().findFragmentByTag("user_to_group");
			((SearchView) add.getView().findViewById(R.id.search_view)).setQuery(user, false);
			host.waitUntil("search result", 20, () -> add.getListAdapter() != null && add.getListAdapter().getCount() == 1);
			add.getListView().setItemChecked(0, true);
			((Spinner) add.getView().findViewById(R.id.group)).setSelection(0);
			edit(() -> shadowOf(main).clickMenuItem(R.id.menu_save));
		}

		edit(() -> {
			// The group menu's first item opens the name dialog, and the tab later shows the group
			// under the new name.
			contextMenu("Friends", null).performItemClick(null, 0, 0);
			name("Mates");
		});
		// the public group is found by the group search and picked from its results
		edit(() -> {
			shadowOf(main).clickMenuItem(R.id.menu_add_public_group);
			// The name dialog here takes the search text for public groups.
			name("developers");
			// Waits until a dialog with a list of found groups is the latest one, then picks its
			// first result.
			host.waitUntil("groups found", 20, () -> ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		});
		waitForTab("Developers: Alex Novak stat_dsc Anna Berg stat_mobile_active I am available Boris Kim stat_dsc;"
				+ " Mates: Boris Kim stat_dsc Maria Lind stat_dsc;");
		// a public group's member is not offered for removal, a private group's is
		assertEquals(2, contextMenu("Developers", "Boris Kim").getCount());
		// Index 2 of a private group member's menu removes the contact, and the removal is saved.
		edit(() -> contextMenu("Mates", "Maria Lind").performItemClick(null, 2, 0));
		// Index 1 of the group menu removes the whole group, so only the public group is left.
		edit(() -> contextMenu("Mates", null).performItemClick(null, 1, 0));

		shadowOf(main).clickMenuItem(R.id.menu_logout);
		// The logout ends on the login screen.
		host.waitFor(LoginActivity.class, 30);
		login("anna");
		// After the new login the tab shows the list as the server stored it.
		waitForTab("Developers: Alex Novak stat_dsc Anna Berg stat_mobile_active I am available Boris Kim stat_dsc;");
	}

	@Test
	public void ownStatusReachesAWatchingPeerAndTheNotificationAndSettingsApplyToIt() throws Exception {
		Peer boris = new Peer(server.port(), "boris");
		List<String> seen = new CopyOnWriteArrayList<>();
		// The peer watches presence through its own awareness service.
		WatchList watch = ((AwarenessService) boris.session.getCompApi("com.pelrara.sametime.awareness.AwarenessComp")).createWatchList();
		watch.addStatusListener(new StatusListener() {
			public void userStatusChanged(StatusEvent event) {
				// Records the first watched user's status type as hex plus the status description.
				seen.add(Integer.toHexString(event.getWatchedUsers()[0].getStatus().getStatusType()) + " "
						+ event.getWatchedUsers()[0].getStatus().getStatusDescription());
			}

			public void groupCleared(StatusEvent event) {
			}
		});
		// The watch is set before the login, so the peer can see the status changes that follow
		// it.
		watch.addItem(new STUser(new STId("anna", ""), "Anna Berg", ""));
		login("anna");
		ShadowService service = shadowOf(host.service());
		// The foreground notification shown at login carries the status message.
		assertEquals("I am available", shadowOf(service.getLastForegroundNotification()).getContentText());

		shadowOf(main).clickMenuItem(R.id.menu_status);
		host.waitUntil("status screen", 10, () -> main.getFragmentManager().findFragmentByTag("change_status") != null);
		View screen = main.getFragmentManager().findFragmentByTag("change_status").getView();
		// Away is chosen first and the message typed after it; the peer then sees "260 Out for
		// lunch".
		screen.findViewById(R.id.status_away).performClick();
		((EditText) screen.findViewById(R.id.status_message)).setText("Out for lunch");
		host.waitUntil("away at the peer", 20, () -> seen.contains("260 Out for lunch"));
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// the notification of the login is there already: its text is what tells the update
		host.waitUntil("notification of the new status", 10, () -> shadowOf(notifications).getNotification(R.string.app_name) != null
				&& "Out for lunch".contentEquals(shadowOf(shadowOf(notifications).getNotification(R.string.app_name)).getContentText()));

		// the settings' first item is mobile presence, the second the notification icon
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		// The settings list is read from the fragment's standard list view.
		host.waitUntil("settings", 10, () -> main.getFragmentManager().findFragmentByTag("settings") != null);
		ListView settings = (ListView) main.getFragmentManager().findFragmentByTag("settings").getView().findViewById(android.R.id.list);
		// Clicking the first item changes what the peer sees to "60 Out for lunch", the entry the
		// wait calls away without mobile.
		settings.performItemClick(null, 0, 0);
		host.waitUntil("away without mobile at the peer", 20, () -> seen.contains("60 Out for lunch"));
		// The second item takes the notification icon away, which shows as the foreground state
		// being stopped.
		settings.performItemClick(null, 1, 0);
		host.waitUntil("notification icon gone", 10, () -> service.isForegroundStopped());
		boris.logout();
	}

	@Test
	public void searchListsTheDirectoryMatchesWithTheirStatuses() throws Exception {
		Peer boris = new Peer(server.port(), "boris");
		login("anna");
		// A search for an online peer shows it as active.
		search("boris", "Boris Kim stat_active");
		// Two directory matches with the same name both appear, in one ", "-joined string.
		search("alex", "Alex Novak stat_dsc, Alex Novak stat_dsc");
		// No matches give an empty string, not null, once the results adapter exists.
		search("nobody", "");
		// a list update still pending as the results screen is left is dropped
		((SearchableFragment) main.getFragmentManager().findFragmentByTag("searchable_fragment")).updateListView(new STUser(new STId("boris", ""), "Boris Kim", ""));
		// Leaves the results screen while that update may still be pending.
		main.getFragmentManager().popBackStackImmediate();
		// A new search after leaving still gives the usual results.
		search("Alex Novak", "Alex Novak stat_dsc, Alex Novak stat_dsc");

		// a chat with Boris, from the results of a search, and his invitation to a group chat
		search("boris", "Boris Kim stat_active");
		((SearchableFragment) main.getFragmentManager().findFragmentByTag("searchable_fragment")).getListView().performItemClick(null, 0, 0);
		// Tapping the result opens a chat, which becomes the top activity in place of main.
		host.waitUntil("chat", 10, () -> host.top() != main);
		shadowOf(host.top()).clickMenuItem(R.id.menu_invite);
		Activity invite = host.waitFor(InviteActivity.class, 10);
		// The invite screen's own search view, taken from its options menu.
		SearchView query = (SearchView) shadowOf(invite).getOptionsMenu().findItem(R.id.menu_search).getActionView();
		// Submits the query, which fills the search view's suggestions.
		query.setQuery("Alex Novak", true);
		waitFor("Alex Novak stat_dsc, Alex Novak stat_dsc", () -> {
			// A null cursor or no rows give "", which keeps the wait going.
			Cursor c = query.getSuggestionsAdapter().getCursor();
			StringBuilder text = new StringBuilder();
			for (int i = 0; c != null && c.moveToPosition(i); i++) {
				// Column 1 is read as the name and column 3 as the icon's resource id.
				text.append(i > 0 ? ", " : "").append(c.getString(1)).append(" ").append(invite.getResources().getResourceEntryName(c.getInt(3)));
			}
			return text.toString();
		});
		boris.logout();
	}

	@Test
	public void personInfoShowsTheDirectoryDetailsPhotoAndLocationOfAContact() throws Exception {
		Peer boris = new Peer(server.port(), "boris");
		// The status is set before the login, so the contact is away from its first appearance in
		// the tab.
		boris.community().getLogin().changeMyStatus(new STUserStatus((short) 0x60, 0, "Out for lunch"));
		login("anna");
		edit(ContactHelper.createNewPrivateGroupIntent(main, "Friends"));
		edit(ContactHelper.createNewContactIntent(main, new STUser(new STId("boris", ""), "Boris Kim", ""), group("Friends"),
				main.getClass(), "saveCompleted"));
		waitForTab("Friends: Boris Kim stat_away Out for lunch;");
		// The first item of a contact's menu opens the person info screen.
		contextMenu("Friends", "Boris Kim").performItemClick(null, 0, 0);
		waitFor("Boris Kim, Out for lunch: Business card, Company Gomel Soft, Title Team Lead, E-mail boris.kim@example.org,"
				+ " Phone +375 232 555 102, Address Minsk, Location, City Minsk, Phone +375 232 555 102", () -> {
			Fragment info = main.getFragmentManager().findFragmentByTag("person_info");
			// Null while the fragment is missing or its main view not yet shown, so waitFor keeps
			// polling.
			if (info == null || info.getView().findViewById(R.id.main).getVisibility() != View.VISIBLE) {
				return null;
			}
			// Rows that are plain TextViews are section headers; others read as title then value.
			ListView details = (ListView) info.getView().findViewById(R.id.location);
			StringBuilder text = new StringBuilder(((TextView) info.getView().findViewById(R.id.name)).getText() + ", "
					+ ((TextView) info.getView().findViewById(R.id.status_message)).getText() + ":");
			for (int i = 0; i < details.getAdapter().getCount(); i++) {
				View row = details.getAdapter().getView(i, null, details);
				// The first row follows the colon after a space, later rows after ", ".
				text.append(i > 0 ? ", " : " ").append(row instanceof TextView ? ((TextView) row).getText()
						: ((TextView) row.findViewById(R.id.title)).getText() + " " + ((TextView) row.findViewById(R.id.value)).getText());
			}
			return text.toString();
		});
		ImageView photo = (ImageView) main.getFragmentManager().findFragmentByTag("person_info").getView().findViewById(R.id.photo);
		// The photo is shown as a bitmap 16 pixels wide.
		assertEquals(16, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		// a user with no row of the contacts shows the server's details
		main.getFragmentManager().beginTransaction().replace(R.id.fragment_container, PersonInfoFragment.newInstance("maria"), "maria_info").commit();
		// A user with no row in the contacts is opened by user id in its own fragment and only its
		// shown name is checked.
		waitFor("Maria Lind", () -> {
			Fragment info = main.getFragmentManager().findFragmentByTag("maria_info");
			return info == null || info.getView().findViewById(R.id.main).getVisibility() != View.VISIBLE ? null
					: ((TextView) info.getView().findViewById(R.id.name)).getText().toString();
		});
		// The peer logs out on its own, as close only handles main.
		boris.logout();
	}
}
