package com.syvetia.gomel.andy.chat.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvetia.gomel.andy.chat.AppHost;
import com.syvetia.gomel.andy.chat.Peer;
import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.activity.LoginActivity;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.fragment.UserToGroupFragment;
import com.syvetia.gomel.andy.chat.util.PreferencesUtil;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;

import communityserver.CommunityServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The contact list of the home screen's contacts tab: loaded after login, edited and saved to the
 * server, and the presence of the contacts in it, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	private CommunityServer server;

	private AppHost host;

	private Activity main;

	@Before
	public void launch() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		server = new CommunityServer(0, "stubs/directory.txt");
		server.start();
		host = new AppHost();
	}

	@After
	public void close() throws Exception {
		host.close();
		server.stop();
	}

	private void login(String user) throws Exception {
		main = host.login(server.getPort(), user, user + "-pw");
		host.waitUntil("saved list", 20, () -> PreferencesUtil.getBuddyListLastUpdated(main) != null);
	}

	/**
	 * Sends the request of ContactHelper and waits until the service has saved the list.
	 */
	private void edit(Intent request) throws Exception {
		String saved = PreferencesUtil.getBuddyListLastUpdated(main);
		LocalBroadcastManager.getInstance(main).sendBroadcast(request);
		host.waitUntil("save after " + request.getAction(), 20, () -> !saved.equals(PreferencesUtil.getBuddyListLastUpdated(main)));
	}

	private long group(String name) {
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
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.contacts);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			text.append(i > 0 ? " " : "").append(((TextView) adapter.getGroupView(i, false, null, list).findViewById(android.R.id.text1)).getText()).append(":");
			for (int j = 0; j < adapter.getChildrenCount(i); j++) {
				View row = adapter.getChildView(i, j, false, null, list);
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
		try {
			host.waitUntil("tab " + expected, 20, () -> tab().equals(expected));
		} catch (AssertionError e) {
			assertEquals(expected, tab());
		}
	}

	private String icon(Drawable icon) {
		// a mobile status is the status icon under the mobile one
		Drawable top = icon instanceof LayerDrawable ? ((LayerDrawable) icon).getDrawable(1) : icon;
		return main.getResources().getResourceEntryName(shadowOf(top).getCreatedFromResId());
	}

	/**
	 * Clicks the group's row in the tab, which expands or collapses it.
	 */
	private void click(String group) throws Exception {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.contacts);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			if (((TextView) adapter.getGroupView(i, false, null, list).findViewById(android.R.id.text1)).getText().toString().equals(group)) {
				boolean expand = !list.isGroupExpanded(i);
				list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i)), adapter.getGroupId(i));
				host.waitUntil("state of " + group, 10, () -> expanded(group) == expand);
			}
		}
	}

	private boolean expanded(String group) {
		Cursor c = main.getContentResolver().query(AndyContract.Groups.CONTENT_URI, null, "name=?", new String[] { group }, null);
		c.moveToFirst();
		boolean expanded = c.getInt(c.getColumnIndex("expanded")) != 0;
		c.close();
		return expanded;
	}

	/**
	 * Opens the context menu of the contact's row in the tab, as a long press does, and picks the
	 * item.
	 */
	private void contextMenu(String contact, int item) throws Exception {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.contacts);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.user_name);
			if (name != null && name.getText().toString().equals(contact)) {
				main.openContextMenu(list.getChildAt(i));
			}
		}
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(null, item, 0);
	}

	@Test
	public void newUsersListIsSavedAndTheTabShowsItsContactsWithStatusIcons() throws Exception {
		Peer boris = new Peer(server.getPort(), "boris");
		login("anna");
		edit(ContactHelper.createNewPrivateGroupIntent(main, "Friends"));
		edit(ContactHelper.createNewContactIntent(main, new STUser(new STId("boris", ""), "Boris Kim", ""), group("Friends"),
				main.getClass(), "saveCompleted"));
		waitForTab("Friends: Boris Kim stat_active;");
		boris.logout();
	}

	@Test
	public void editsAreSavedToTheServerAndSurviveANewLogin() throws Exception {
		login("anna");
		edit(ContactHelper.createNewPrivateGroupIntent(main, "Friends"));
		edit(ContactHelper.createNewPrivateGroupIntent(main, "Work"));
		edit(ContactHelper.createNewGroupIntent(main, new STGroup(new STId("developers", ""), "Developers", "")));
		edit(ContactHelper.createNewContactIntent(main, new STUser(new STId("maria", ""), "Maria Lind", ""), group("Work"),
				main.getClass(), "saveCompleted"));

		// Boris is found and added to Friends on the screen for adding a contact
		shadowOf(main).clickMenuItem(R.id.menu_add_contact);
		host.waitUntil("add contact screen", 10, () -> main.getFragmentManager().findFragmentByTag("user_to_group") != null);
		UserToGroupFragment add = (UserToGroupFragment) main.getFragmentManager().findFragmentByTag("user_to_group");
		((SearchView) add.getView().findViewById(R.id.search_view)).setQuery("boris", false);
		host.waitUntil("search result", 20, () -> add.getListAdapter() != null && add.getListAdapter().getCount() == 1);
		add.getListView().setItemChecked(0, true);
		((Spinner) add.getView().findViewById(R.id.group)).setSelection(0);
		String saved = PreferencesUtil.getBuddyListLastUpdated(main);
		shadowOf(main).clickMenuItem(R.id.menu_save);
		host.waitUntil("saved contact", 20, () -> !saved.equals(PreferencesUtil.getBuddyListLastUpdated(main)));

		edit(ContactHelper.createRenameGroupIntent(main, group("Friends"), "Mates"));
		waitForTab("Developers: Alex Novak stat_dsc Anna Berg stat_mobile_active I am available Boris Kim stat_dsc; Mates: Boris Kim stat_dsc;"
				+ " Work: Maria Lind stat_dsc;");
		click("Work");
		contextMenu("Maria Lind", 2);
		edit(ContactHelper.createDeleteGroupIntent(main, group("Work")));

		shadowOf(main).clickMenuItem(R.id.menu_logout);
		host.waitFor(LoginActivity.class, 30);
		login("anna");
		waitForTab("Developers: Alex Novak stat_dsc Anna Berg stat_mobile_active I am available Boris Kim stat_dsc; Mates: Boris Kim stat_dsc;");
	}
}
