/*
 * Drives the app under Robolectric as anna against one server for the whole class, working on the
 * presence alerts kept for her contact boris. The first test adds a group and contact through
 * local broadcasts. It then creates and edits alerts through openAlerts, addAlert and chooseWhen,
 * and reads them back from the server after the local table is emptied. It also watches one fire
 * as a notification, deletes one from its row, and rebuilds the editor's dialogs from saved state.
 * The second test calls the alert service directly to compare popup and non-popup alerts.
 */
package com.syvetia.gomel.andy.chat.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetia.gomel.andy.chat.AppHost;
import com.syvetia.gomel.andy.chat.Peer;
import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.activity.LoginActivity;
import com.syvetia.gomel.andy.chat.activity.MainActivity;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.service.ContactHelper;
import com.syvetia.gomel.andy.chat.util.PreferencesUtil;
import com.syvetia.gomel.andy.chat.xml.Alert;
import com.syvetia.gomel.andy.chat.xml.AlertProperties;
import com.syvetia.gomel.andy.chat.xml.EventType;
import com.pelrara.sametime.TestServer;
import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;

import java.util.HashMap;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Presence alerts on a contact, through the home screen's context menu, the alerts screen and the
 * alert editor, stored on the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsFragmentTest {

	/**
	 * One server instance serves every test in the class, unlike the host rule, which is made
	 * again for each test.
	 */
	@ClassRule
	public static final TestServer s_server = new TestServer();

	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void alertsAreEditedKeptOnTheServerAndFireWhenTheContactMatches() throws Exception {
		Activity main = host.login(s_server.port(), "anna", "anna-pw");
		// Waits until the buddy list has a last-updated time before the group and contact are
		// added to it.
		host.waitUntil("saved list", 20, () -> PreferencesUtil.getBuddyListLastUpdated(main) != null);
		LocalBroadcastManager.getInstance(main).sendBroadcast(ContactHelper.createNewPrivateGroupIntent(main, "Friends"));
		// The new group's row id is read back from the provider and given as boris's group;
		// reading the first row relies on Friends being the only group.
		host.waitUntil("group", 20, () -> rows(main, AndyContract.Groups.CONTENT_URI, null) == 1);
		Cursor c = main.getContentResolver().query(AndyContract.Groups.CONTENT_URI, null, null, null, null);
		c.moveToFirst();
		// The display name given here is what the alert notification later shows as its title.
		LocalBroadcastManager.getInstance(main).sendBroadcast(ContactHelper.createNewContactIntent(main,
				new STUser(new STId("boris", ""), "Boris Kim", ""), c.getLong(c.getColumnIndex("_id")), main.getClass(), "saveCompleted"));
		c.close();

		openAlerts(main);
		// The second argument is the position picked in the when dialog: position 1 shows as "When
		// unavailable" and position 2 below as "When offline". The position 0 alert, marked
		// recurring, is left to match boris logging in.
		addAlert(main, 1, "lunch", false);
		addAlert(main, 0, null, true);
		// Both the list and the app's service must hold two alerts, so the wait also covers saving
		// them.
		host.waitUntil("two alerts", 20, () -> alerts(main).getCount() == 2 && host.service().getAlerts().size() == 2);
		assertEquals("When unavailable", text(main, 0, R.id.eventType));
		assertEquals("lunch", text(main, 0, R.id.note));

		// edits the first: offline instead of unavailable
		alerts(main).performItemClick(alerts(main).getChildAt(0), 0, alerts(main).getItemIdAtPosition(0));
		host.waitUntil("editor", 10, () -> main.findViewById(R.id.ok) != null);
		assertEquals("lunch", ((TextView) main.findViewById(R.id.note_message)).getText().toString());
		chooseWhen(main, 2);
		main.findViewById(R.id.ok).performClick();
		host.waitUntil("edited", 20, () -> "When offline".equals(text(main, 0, R.id.eventType)));

		// a new login reads them back from the server
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		Activity login = host.waitFor(LoginActivity.class, 30);
		// Emptying the local alerts table before logging in again means the two rows counted next
		// can only come from the server.
		login.getContentResolver().delete(AndyContract.Alerts.CONTENT_URI, null, null);
		Activity mainAgain = host.login(s_server.port(), "anna", "anna-pw");
		host.waitUntil("alerts from the server", 20, () -> rows(mainAgain, AndyContract.Alerts.CONTENT_URI, null) == 2);

		// boris comes online: the available alert fires
		NotificationManager notifications = (NotificationManager) mainAgain.getSystemService(Context.NOTIFICATION_SERVICE);
		// Logging in a peer as boris changes his presence. The notification is looked up by the
		// id's hashCode, and the peer is logged out in finally even when the wait fails.
		Peer boris = new Peer(s_server.port(), "boris");
		try {
			host.waitUntil("alert notification", 20, () -> shadowOf(notifications).getNotification("boris".hashCode()) != null);
		} finally {
			boris.logout();
		}
		Notification n = shadowOf(notifications).getNotification("boris".hashCode());
		assertEquals("Boris Kim", shadowOf(n).getContentTitle());
		assertEquals(mainAgain.getString(R.string.alert_text_available), shadowOf(n).getContentText());

		// with more alerts than the screen shows, the last one is deleted from its row
		openAlerts(mainAgain);
		// Inserted through MainActivity rather than the editor; with the two earlier alerts the
		// list holds 10, n0 to n7 being the last eight.
		for (int i = 0; i < 8; i++) {
			((MainActivity) mainAgain).insertAlert(new AlertProperties(-1, "boris", 0, "n" + i, 0, 1, 0));
		}
		host.waitUntil("listed", 20, () -> alerts(mainAgain).getCount() == 10 && host.service().getAlerts().size() == 10);
		// Scrolls in two steps, to 4 and then 9, waiting each time until the last visible position
		// reaches it, so the last child is the tenth row.
		for (int position : new int[] { 4, 9 }) {
			alerts(mainAgain).setSelection(position);
			host.waitUntil("scrolled", 10, () -> alerts(mainAgain).getLastVisiblePosition() >= position);
		}
		assertEquals("n7", text(mainAgain, alerts(mainAgain).getChildCount() - 1, R.id.note));
		// The row's indicator asks for confirmation in a dialog, and its positive button deletes.
		alerts(mainAgain).getChildAt(alerts(mainAgain).getChildCount() - 1).findViewById(R.id.indicator).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The deletion must reach the server (10 becomes 9) and the local provider (no row with
		// note n7).
		host.waitUntil("deleted", 20, () -> host.service().getAlerts().size() == 9);
		assertEquals(0, rows(mainAgain, AndyContract.Alerts.CONTENT_URI, "note='n7'"));

		// the editor's dialogs come back with the alert when the app returns after its process was killed
		alerts(mainAgain).performItemClick(null, 0, alerts(mainAgain).getItemIdAtPosition(0));
		host.waitUntil("editor", 10, () -> mainAgain.findViewById(R.id.ok) != null);
		assertEquals("lunch", ((TextView) mainAgain.findViewById(R.id.note_message)).getText().toString());
		// Opens the when dialog and then the note dialog, so both fragments are present when state
		// is saved.
		mainAgain.findViewById(R.id.alert_when_layout).performClick();
		mainAgain.findViewById(R.id.note_layout).performClick();
		host.waitUntil("dialogs", 10, () -> mainAgain.getFragmentManager().findFragmentByTag("note") != null);
		Bundle state = new Bundle();
		new Instrumentation().callActivityOnSaveInstanceState(mainAgain, state);
		// A new MainActivity built from the same intent and the saved bundle must restore both
		// dialog fragments by their tags.
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, mainAgain.getIntent()).setup(state);
		Dialog when = ((DialogFragment) again.get().getFragmentManager().findFragmentByTag("alert_when")).getDialog();
		Dialog note = ((DialogFragment) again.get().getFragmentManager().findFragmentByTag("note")).getDialog();
		// The when list still has position 2, chosen as offline earlier, checked, and the note
		// editor still holds lunch.
		assertEquals(2, listIn(when.getWindow().getDecorView()).getCheckedItemPosition());
		assertEquals("lunch", ((EditText) note.findViewById(R.id.note_edit)).getText().toString());
		// Both activities hold the two fragments. Dismissing with state loss allowed avoids the
		// exception a fragment transaction throws after the first activity's state was saved.
		for (Activity a : new Activity[] { mainAgain, again.get() }) {
			((DialogFragment) a.getFragmentManager().findFragmentByTag("alert_when")).dismissAllowingStateLoss();
			((DialogFragment) a.getFragmentManager().findFragmentByTag("note")).dismissAllowingStateLoss();
		}
		host.waitUntil("dialogs closed", 10, () -> again.get().getFragmentManager().findFragmentByTag("note") == null);
		again.pause().stop().destroy();
	}

	@Test
	public void anAlertWithoutPopupPostsNoNotification() throws Exception {
		Activity main = host.login(s_server.port(), "anna", "anna-pw");
		// The two calls differ only in displayPopup; maria's alert, with popup, is the one
		// expected to post.
		host.service().getAlertService().alert(alert(false), watched("boris"));
		host.service().getAlertService().alert(alert(true), watched("maria"));
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		host.waitUntil("the popup alert", 20, () -> shadowOf(notifications).getNotification("maria".hashCode()) != null);
		assertNull(shadowOf(notifications).getNotification("boris".hashCode()));
		// the app's session ends here, not in the next test
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		host.waitFor(LoginActivity.class, 30);
	}

	/**
	 * An alert with an empty property map, the AVAILABLE event type and the given popup flag.
	 */
	private static Alert alert(boolean popup) {
		Alert alert = new Alert(new HashMap<String, String>());
		alert.setEventType(EventType.AVAILABLE.getName());
		alert.setDisplayPopup(popup);
		return alert;
	}

	/**
	 * A watched user whose id is also its display name, given a fixed status so the alert service
	 * has a contact in a state to test.
	 */
	private static STWatchedUser watched(String id) {
		STWatchedUser user = new STWatchedUser(new STUser(new STId(id, ""), id, ""));
		user.setStatus(new STUserStatus((short) 0x20, 0, ""));
		return user;
	}

	/**
	 * Waits for two rows in the contacts list and long-presses the second, boris. Item 1 of the
	 * context menu opens the alerts screen, known by its add_alarm button.
	 */
	private void openAlerts(Activity main) throws Exception {
		ExpandableListView contacts = (ExpandableListView) main.findViewById(R.id.contacts);
		host.waitUntil("contact", 20, () -> contacts.getChildCount() == 2);
		contacts.getChildAt(1).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		host.waitUntil("alerts screen", 10, () -> main.findViewById(R.id.add_alarm) != null);
	}

	/**
	 * Null when the alerts screen is not shown; text handles that case.
	 */
	private static ListView alerts(Activity main) {
		return (ListView) main.findViewById(android.R.id.list);
	}

	/**
	 * A null note skips the note dialog, and recurring is turned on by a click on its layout. Ends
	 * once the editor has closed back to the alerts screen.
	 */
	private void addAlert(Activity main, int when, String note, boolean recurring) throws Exception {
		main.findViewById(R.id.add_alarm).performClick();
		host.waitUntil("editor", 10, () -> main.findViewById(R.id.ok) != null);
		chooseWhen(main, when);
		if (note != null) {
			main.findViewById(R.id.note_layout).performClick();
			host.waitUntil("note dialog", 10, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.note_edit)).setText(note);
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			host.waitUntil("note", 10, () -> !dialog.isShowing());
		}
		if (recurring) {
			main.findViewById(R.id.recurring_layout).performClick();
		}
		main.findViewById(R.id.ok).performClick();
		host.waitUntil("alerts screen", 10, () -> main.findViewById(R.id.add_alarm) != null);
	}

	private void chooseWhen(Activity main, int when) throws Exception {
		main.findViewById(R.id.alert_when_layout).performClick();
		host.waitUntil("when dialog", 10, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// Clicks the item at position when, with the same value as its id.
		listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, when, when);
	}

	/**
	 * Depth-first search for the first ListView in the tree; returns null when there is none.
	 */
	private static ListView listIn(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		// The instanceof test in the loop condition ends the loop at once for a view that is not a
		// ViewGroup.
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			ListView list = listIn(((android.view.ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	/**
	 * Position counts the visible children, not adapter positions; null when the list or that
	 * child is absent.
	 */
	private static String text(Activity main, int position, int id) {
		View row = alerts(main) == null ? null : alerts(main).getChildAt(position);
		return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * A null where counts every row at the uri.
	 */
	private static int rows(Activity a, Uri uri, String where) {
		Cursor c = a.getContentResolver().query(uri, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
