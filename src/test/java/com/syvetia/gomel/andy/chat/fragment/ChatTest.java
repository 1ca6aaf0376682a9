/*
 * Runs the app as anna under Robolectric against one server shared by the class, with other users
 * logged in as Peer objects whose callbacks the tests poll by name. Before each test, login makes
 * a new AppHost, logs boris in as a peer and logs anna in. After each test, logout logs anna out,
 * closes the host and logs boris out. Steps drive views and menus directly, then wait with
 * waitUntil, which also advances the main looper, or with expect, which returns the next event of
 * a named peer callback. The row, title, typing and count helpers read the chat screen, its action
 * bar and the content provider.
 */
package com.syvetia.gomel.andy.chat.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.syvetia.gomel.andy.chat.AppHost;
import com.syvetia.gomel.andy.chat.Peer;
import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.SystemSearchManager;
import com.syvetia.gomel.andy.chat.activity.InvitationActivity;
import com.syvetia.gomel.andy.chat.activity.InviteActivity;
import com.syvetia.gomel.andy.chat.activity.LoginActivity;
import com.syvetia.gomel.andy.chat.activity.MainActivity;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.service.ContactHelper;
import com.syvetia.gomel.andy.chat.util.PreferencesUtil;
import com.pelrara.sametime.TestServer;
import com.pelrara.sametime.chat.MeetingInfo;
import com.pelrara.sametime.chat.invitation.Invitation;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STGroup;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.filetransfer.FileTransfer;
import com.pelrara.sametime.filetransfer.FileTransferEvent;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.places.MyselfEvent;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.places.SectionEvent;
import com.pelrara.sametime.places.UserInPlace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Chats of anna, through the app's screens, with boris and maria logged in through the toolkit:
 * one-to-one chats, group chats and their invitations, and files sent in a chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemSearchManager.class)
public class ChatTest {

	/**
	 * Anna as a toolkit user, used as the invitee of boris's group invitations and the receiver of
	 * his file offers.
	 */
	private static final STUser ANNA = new STUser(new STId("anna", ""), "Anna Berg", "");

	@ClassRule
	public static final TestServer s_server = new TestServer();

	/**
	 * Made in login for each test and closed in logout.
	 */
	private AppHost host;

	private Activity main;

	private Peer boris;

	/**
	 * boris is logged in before anna's app starts, so he is already on the server when the app
	 * loads.
	 */
	@Before
	public void login() throws Exception {
		host = new AppHost();
		boris = new Peer(s_server.port(), "boris");
		main = host.login(s_server.port(), "anna", "anna-pw");
	}

	@After
	public void logout() throws Exception {
		// Anna logs out through the menu and the wait for LoginActivity comes before the host is
		// closed; boris logs out last.
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		host.waitFor(LoginActivity.class, 30);
		host.close();
		boris.logout();
	}

	/**
	 * Runs the app, its clock going with the wall clock, until the condition holds.
	 */
	private void waitUntil(String what, BooleanSupplier condition) throws Exception {
		// Each check first idles the main looper for 50 ms of its clock, so messages the app
		// posted with a delay run while the host waits.
		host.waitUntil(what, 20, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.getAsBoolean();
		});
	}

	/**
	 * Runs the app until the peer gets the callback, and returns its event.
	 */
	private Object expect(Peer peer, String callback) throws Exception {
		// The one-element array carries the polled event out of the lambda. A null from poll means
		// the callback has not come yet, so waiting goes on.
		Object[] event = new Object[1];
		waitUntil(callback, () -> (event[0] = peer.poll(callback)) != null);
		return event[0];
	}

	/**
	 * Opens the one chat of the chats tab, and returns its screen once the chat is loaded.
	 */
	private Activity openChat() throws Exception {
		// Waits for exactly one chat in the chats tab and opens it. The new top activity counts as
		// loaded once it has an options menu and a non-empty title.
		main.findViewById(R.id.tab_chats).performClick();
		ListView chats = (ListView) main.findViewById(R.id.chats);
		waitUntil("the chat listed", () -> chats.getAdapter().getCount() == 1);
		chats.performItemClick(null, 0, chats.getAdapter().getItemId(0));
		waitUntil("the chat screen", () -> host.top() != main);
		Activity screen = host.top();
		waitUntil("the chat loaded", () -> shadowOf(screen).getOptionsMenu() != null && title(screen).length() > 0);
		return screen;
	}

	private static View chatView(Activity screen) {
		// The fragment in fragment_container holds the chat's views.
		return screen.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
	}

	private static CharSequence title(Activity screen) {
		return ((TextView) screen.getActionBar().getCustomView().findViewById(R.id.title)).getText();
	}

	private static View typing(Activity screen) {
		return screen.getActionBar().getCustomView().findViewById(R.id.typing_status);
	}

	private static View row(Activity screen, int position) {
		// Builds a new view for the adapter position instead of reading the list's children, so
		// rows off screen can be checked; null past the end.
		ListView list = (ListView) chatView(screen).findViewById(android.R.id.list);
		return position < list.getAdapter().getCount() ? list.getAdapter().getView(position, null, list) : null;
	}

	private static String text(View row, int id) {
		// A missing row gives an empty string, so waits can compare with equals before the row
		// exists.
		return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
	}

	private int count(Uri uri, String where) {
		Cursor c = main.getContentResolver().query(uri, null, where, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Collects every live thread whose stack mentions ScheduledThreadPoolExecutor; comparing two
	 * such sets shows whether a timer thread has ended.
	 */
	private static Set<Thread> timerThreads() {
		Set<Thread> threads = new HashSet<>();
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			if (Arrays.toString(stack).contains("ScheduledThreadPoolExecutor")) {
				threads.add(thread);
			}
		});
		return threads;
	}

	@Test
	public void talksWithAContactWhoseAnswersAreCountedShownAndClosed() throws Exception {
		host.waitUntil("the contact list", 20, () -> PreferencesUtil.getBuddyListLastUpdated(main) != null);
		// Adds a group named Developers from an STGroup through a local broadcast.
		LocalBroadcastManager.getInstance(main).sendBroadcast(ContactHelper.createNewGroupIntent(main,
				new STGroup(new STId("developers", ""), "Developers", "")));
		ExpandableListView contacts = (ExpandableListView) main.findViewById(R.id.contacts);
		// The group must list three contacts, and boris's user row must have a non-zero status.
		waitUntil("boris online in the developers", () -> contacts.getExpandableListAdapter().getGroupCount() == 1
				&& contacts.getExpandableListAdapter().getChildrenCount(0) == 3
				&& count(AndyContract.Users.buildUserUri("boris"), "status<>0") == 1);
		contacts.expandGroup(0);
		// the contacts by name: Alex Novak, Anna Berg, Boris Kim
		contacts.performItemClick(null, contacts.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 2)), 0);
		waitUntil("the chat screen", () -> host.top() != main);
		Activity chat = host.top();
		waitUntil("the chat loaded", () -> chatView(chat).findViewById(R.id.send_btn).isEnabled());
		assertEquals("Boris Kim", title(chat).toString());
		EditText message = (EditText) chatView(chat).findViewById(R.id.message);
		message.setText("Hello");
		// Puts the cursor after the five characters of Hello, so the emoticon goes there and the
		// text sent is "Hello :) ".
		message.setSelection(5);
		chatView(chat).findViewById(R.id.emotion_btn).performClick();
		((GridView) chatView(chat).findViewById(R.id.emoticons)).performItemClick(null, 0, 0);
		chatView(chat).findViewById(R.id.send_btn).performClick();
		ImEvent sent = (ImEvent) expect(boris, "textReceived");
		assertEquals("Hello :) ", sent.getText());
		// typing is told once the IM is open
		Set<Thread> timers = timerThreads();
		message.setText("How");
		// Polls dataReceived events until one has sub-type 0, dropping any others.
		while (((ImEvent) expect(boris, "dataReceived")).getDataSubType() != 0) {
		}

		chat.onBackPressed();
		waitUntil("the home screen", () -> host.top() == main);
		// its end is told 20 seconds on, also with the screen gone, and then the timer's thread ends
		while (((ImEvent) expect(boris, "dataReceived")).getDataSubType() != 1) {
		}
		// The wait ends once every timer thread now running was already running before typing
		// began.
		waitUntil("the timer's thread ended", () -> timers.containsAll(timerThreads()));
		// boris answers on the IM the app opened with him.
		sent.getIm().sendText(true, "Hi Anna :)");
		main.findViewById(R.id.tab_chats).performClick();
		ListView chats = (ListView) main.findViewById(R.id.chats);
		// text2 of the first chats row shows the unread count of the closed chat.
		waitUntil("the unread count", () -> text(chats.getAdapter().getView(0, null, chats), android.R.id.text2).equals("1 unread"));
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The unread notice is looked up under id 1.
		waitUntil("the notification", () -> shadowOf(notifications).getNotification(1) != null);
		assertEquals("New messages: 1", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
		Activity reopened = openChat();
		// Row 1 is boris's answer, after anna's message in row 0. Its text stays "Hi Anna :)" with
		// the smiley drawn by one ImageSpan.
		CharSequence shown = ((TextView) row(reopened, 1).findViewById(R.id.text)).getText();
		assertEquals("Hi Anna :)", shown.toString());
		assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
		waitUntil("the answer read", () -> shadowOf(notifications).getNotification(1) == null);

		// This data message from boris is expected to show the typing status in the reopened chat.
		sent.getIm().sendData(true, 1, 0, null);
		waitUntil("boris typing", () -> typing(reopened).getVisibility() == View.VISIBLE);
		assertEquals(reopened.getString(R.string.is_typing), ((TextView) typing(reopened)).getText().toString());
		// Closing from the menu must close the IM on boris's side and finish the screen.
		shadowOf(reopened).clickMenuItem(R.id.close_chat);
		expect(boris, "imClosed");
		assertTrue(reopened.isFinishing());
	}

	@Test
	public void threePartnersWritingAtOnceAllGetTheirFirstMessageStored() throws Exception {
		Peer maria = new Peer(s_server.port(), "maria");
		Peer alex = new Peer(s_server.port(), "alex.novak", "alex-pw");
		try {
			// boris writes on while maria and alex write their first
			Im fromBoris = boris.openIm("anna");
			// Thirty messages from boris plus one each from maria and alex make the 32 rows
			// starting with Hi.
			for (int i = 0; i < 30; i++) {
				fromBoris.sendText(true, "Hi " + i);
			}
			maria.openIm("anna").sendText(true, "Hi");
			alex.openIm("anna").sendText(true, "Hi");
			waitUntil("all messages", () -> count(AndyContract.Messages.CONTENT_URI, "text LIKE 'Hi%'") == 32);
		} finally {
			maria.logout();
			alex.logout();
		}
	}

	@Test
	public void aPeerInDoNotDisturbOrOfflineGetsTheDialogInsteadOfTheMessage() throws Exception {
		// boris's message creates the one chat that openChat needs.
		boris.openIm("anna").sendText(true, "Busy now");
		// Status 128 with the text Busy, which the next wait names do not disturb.
		boris.community().getLogin().changeMyStatus(new STUserStatus((short) 128, 0, "Busy"));
		waitUntil("do not disturb", () -> count(AndyContract.Users.buildUserUri("boris"), "status=128") == 1);
		Activity chat = openChat();
		((EditText) chatView(chat).findViewById(R.id.message)).setText("Hello");
		chatView(chat).findViewById(R.id.send_btn).performClick();
		// Sending shows a dialog naming the contact instead of the message going out.
		assertEquals(chat.getString(R.string.NOT_DISTURB_MODE, "Boris Kim"), dialogMessage());

		boris.logout();
		// After boris logs out, his user row must have status 0.
		waitUntil("offline", () -> count(AndyContract.Users.buildUserUri("boris"), "status=0") == 1);
		chat.onBackPressed();
		waitUntil("the chats tab", () -> host.top() == main);
		chat = openChat();
		View send = chatView(chat).findViewById(R.id.send_btn);
		// The send button is disabled, yet a click still shows the offline dialog, and boris
		// receives no text.
		assertFalse(send.isEnabled());
		send.performClick();
		assertEquals(chat.getString(R.string.IS_OFFLINE, "Boris Kim"), dialogMessage());
		assertNull(boris.poll("textReceived"));
	}

	@Test
	public void invitingUsersFromAChatOpensAGroupChat() throws Exception {
		Peer maria = new Peer(s_server.port(), "maria");
		try {
			// with no active chat the invite screen has nothing to invite to
			main.startActivity(new Intent(main, InviteActivity.class));
			Activity noChat = host.waitFor(InviteActivity.class, 10);
			waitUntil("the chat queried", () -> {
				StringWriter loaders = new StringWriter();
				noChat.getLoaderManager().dump("", null, new PrintWriter(loaders), null);
				return loaders.toString().contains("mHaveData=true");
			});
			((ViewGroup) noChat.findViewById(R.id.invite_buttons)).getChildAt(0).performClick();
			// The first invite button does nothing here, and the screen stays open.
			assertFalse(noChat.isFinishing());
			noChat.finish();
			waitUntil("the home screen", () -> host.top() == main);

			boris.openIm("anna").sendText(true, "Let's ask Maria");
			Activity chat = openChat();
			shadowOf(chat).clickMenuItem(R.id.menu_invite);
			waitUntil("the invite screen", () -> host.top() instanceof InviteActivity);
			Activity invite = host.top();
			SearchView search = (SearchView) shadowOf(invite).getOptionsMenu().findItem(R.id.menu_search).getActionView();
			// in a shown window the suggestions filter again at once when the tap clears the query
			ViewRootImpl window = invite.getWindow().getDecorView().getViewRootImpl();
			// Made visible before the query and hidden again in finally, even when the click
			// fails.
			window.dispatchAppVisibility(true);
			// Submits maria as the query; the wait expects exactly one suggestion.
			search.setQuery("maria", true);
			waitUntil("maria found", () -> search.getSuggestionsAdapter().getCount() == 1);
			try {
				((AutoCompleteTextView) search.findViewById(Resources.getSystem().getIdentifier("search_src_text", "id", "android")))
						.getOnItemClickListener().onItemClick(null, null, 0, 0);
			} finally {
				window.dispatchAppVisibility(false);
			}
			ViewGroup buttons = (ViewGroup) invite.findViewById(R.id.invite_buttons);
			SearchableFragment invited = (SearchableFragment) invite.getFragmentManager().findFragmentByTag("searchable_fragment");
			// Waits until the invite buttons are visible and checkForOffline returns false for the
			// chosen users.
			waitUntil("maria picked", () -> buttons.getVisibility() == View.VISIBLE && !invited.checkForOffline(invited.getData()));
			assertEquals("maria", ((STUser) invited.getData()[0]).getId().getId());
			EditText chatName = (EditText) invite.findViewById(R.id.invite_chat_name);
			// The chat name field starts as "Group chat" and is replaced before inviting.
			assertEquals("Group chat", chatName.getText().toString());
			chatName.setText("Plans");
			buttons.getChildAt(0).performClick();

			// Both maria and boris, the open chat's partner, get an invitation to the same
			// meeting, whose display name is the one typed.
			Invitation toMaria = (Invitation) expect(maria, "invitedToMeeting");
			Invitation toBoris = (Invitation) expect(boris, "invitedToMeeting");
			assertEquals("Plans", toMaria.getMeetingInfo().getDisplayName());
			assertEquals(toMaria.getMeetingInfo().getName(), toBoris.getMeetingInfo().getName());
			waitUntil("the group chat", () -> host.top() instanceof MainActivity && host.top() != chat && title(host.top()).length() > 0);
			// The new group chat screen carries the meeting's name as its chat id extra.
			assertEquals(toMaria.getMeetingInfo().getName(), host.top().getIntent().getStringExtra("com.syvetia.gomel.andy.chat.util.EXTRA_CHAT_ID"));
			assertEquals("Plans", title(host.top()).toString());
		} finally {
			maria.logout();
		}
	}

	@Test
	public void anInvitationIsDeclinedOrJoinedAndTheGroupChatRunsUntilLeft() throws Exception {
		Peer maria = new Peer(s_server.port(), "maria");
		try {
			// boris enters a place named release, and the meeting he invites anna to uses the same
			// name.
			Place place = boris.enter("release", "Release", (short) 0);
			expect(boris, "entered");
			MeetingInfo meeting = new MeetingInfo(MeetingTypes.ST_CHAT_MEETING, "Release", EncLevel.ENC_LEVEL_RC2_40, "release", "", "");
			boris.inviter.invite(meeting, "Release", new STUser[] { ANNA }, true);
			waitUntil("the invitation", () -> host.top() instanceof InvitationActivity);
			InvitationActivity invitation = (InvitationActivity) host.top();
			assertEquals("Boris Kim invites you to a group chat.", text(invitation.findViewById(android.R.id.content), R.id.invitation_info));
			// a tap before the screen has the service does nothing
			ActivityController<InvitationActivity> early = Robolectric.buildActivity(InvitationActivity.class, invitation.getIntent()).create();
			early.get().onClickDeclineBtn(null);
			assertFalse(early.get().isFinishing());
			early.destroy();
			// Declining on the shown screen must reach boris as invitationDeclined.
			invitation.onClickDeclineBtn(null);
			expect(boris, "invitationDeclined");

			// one that comes while the screen is locked is opened again from its notification
			shadowOf((KeyguardManager) main.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
			boris.inviter.invite(meeting, "Release", new STUser[] { ANNA }, true);
			waitUntil("the invitation again", () -> host.top() instanceof InvitationActivity && host.top() != invitation);
			Activity locked = host.top();
			NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			waitUntil("the notification", () -> shadowOf(notifications).getNotification(2) != null);
			// The invitation's notification has id 2; sending its content intent must open a new
			// invitation screen.
			shadowOf(notifications).getNotification(2).contentIntent.send();
			waitUntil("the invitation opened", () -> host.top() != locked);
			assertEquals("Boris Kim invites you to a group chat.", text(host.top().findViewById(android.R.id.content), R.id.invitation_info));
			((InvitationActivity) host.top()).onClickJoinBtn(null);
			expect(boris, "invitationAccepted");
			waitUntil("the group chat", () -> host.top() instanceof MainActivity && host.top() != main && title(host.top()).length() > 0);
			Activity chat = host.top();
			// The group chat's intent carries 1 in its tab extra, and the file sending menu item
			// is hidden.
			assertEquals(1, chat.getIntent().getIntExtra("com.syvetia.gomel.andy.chat.util.tab", 0));
			assertEquals("Release", title(chat).toString());
			assertFalse(shadowOf(chat).getOptionsMenu().findItem(R.id.menu_send_file).isVisible());

			maria.enter("release", "Release", (short) 1);
			Uri members = AndyContract.Chats.buildUsersDirUri("release");
			// The members are anna, boris and maria.
			waitUntil("three members", () -> count(members, null) == 3);
			boris.stage.sendText("Release at five");
			waitUntil("the message", () -> text(row(chat, 0), R.id.text).equals("Release at five"));
			assertEquals("Boris Kim", text(row(chat, 0), R.id.author));
			// Changing boris's attribute 8 in the place is expected to show the typing status in
			// anna's chat.
			place.getMyselfInPlace().changeAttribute(new STExtendedAttribute(8));
			waitUntil("boris typing", () -> typing(chat).getVisibility() == View.VISIBLE);

			((EditText) chatView(chat).findViewById(R.id.message)).setText("OK");
			// Typing makes anna change an attribute in the place; boris's attributeChanged events
			// are polled until one is for anna.
			while (!"anna".equals(((UserInPlace) ((PlaceMemberEvent) expect(boris, "attributeChanged")).getPlaceMember()).getId().getId())) {
			}
			chatView(chat).findViewById(R.id.send_btn).performClick();
			while (!"OK".equals(((MyselfEvent) expect(boris, "textReceived")).getText())) {
			}
			// boris leaving the place drops the members from three to two.
			place.leave(0);
			waitUntil("boris gone", () -> count(members, null) == 2);
			shadowOf(chat).clickMenuItem(R.id.close_chat);
			// Closing the chat makes anna leave, which maria sees as userLeft.
			while (!"anna".equals(((SectionEvent) expect(maria, "userLeft")).getUser().getId().getId())) {
			}
		} finally {
			maria.logout();
		}
	}

	@Test
	public void filesAreSentFromTheChatMenuAndOffersAcceptedOrDeclined() throws Exception {
		// Granted because the received file is saved in the downloads directory.
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boris.openIm("anna").sendText(true, "Any files?");
		Activity chat = openChat();
		File report = File.createTempFile("report", ".txt");
		Files.write(report.toPath(), "the report".getBytes());
		shadowOf(chat).clickMenuItem(R.id.menu_send_file);
		// Takes the next activity start recorded on the application, then answers the one the chat
		// started for a result with the report file's uri.
		shadowOf(main.getApplication()).getNextStartedActivity();
		ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
		shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report)));
		FileTransfer offer = ((FileTransferEvent) expect(boris, "fileTransferReceived")).getFileTransfer();
		assertEquals(report.getName(), offer.getFileName());
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// boris accepts the offer into memory, and the bytes must equal the file's text.
		offer.accept(received);
		expect(boris, "fileTransferCompleted");
		assertEquals("the report", received.toString());
		// Row 1 is the transfer, after boris's message in row 0.
		waitUntil("sent", () -> text(row(chat, 1), R.id.file_transfer_status).equals("Completed"));

		byte[] notes = "the notes".getBytes();
		boris.files().sendFile(ANNA, "notes.txt", notes.length, new ByteArrayInputStream(notes));
		// The offer from boris comes as row 2 with its accept and decline bar shown.
		waitUntil("the offer", () -> text(row(chat, 2), R.id.file_transfer_status).equals("Offered"));
		assertEquals(View.VISIBLE, row(chat, 2).findViewById(R.id.buttons_bar).getVisibility());
		row(chat, 2).findViewById(R.id.acceptFileBtn).performClick();
		waitUntil("received", () -> text(row(chat, 2), R.id.file_transfer_status).equals("Completed"));
		// The accepted file is saved as notes.txt in the public downloads directory.
		File stored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
		assertArrayEquals(notes, Files.readAllBytes(stored.toPath()));
		// with no app for the file, its tap offers the system's chooser
		shadowOf(main.getApplication()).checkActivities(true);
		ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(chooser);
		IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
		choose.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(chooser, choose);
		row(chat, 2).findViewById(R.id.file_name).performClick();
		Intent offered = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, offered.getAction());
		// The chooser's wrapped intent must point at the stored file.
		assertEquals(Uri.fromFile(stored), ((Intent) offered.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

		// A third offer comes as row 3; declining it must reach boris and show Declined.
		boris.files().sendFile(ANNA, "spam.txt", 3, new ByteArrayInputStream(new byte[3]));
		waitUntil("the second offer", () -> row(chat, 3) != null);
		row(chat, 3).findViewById(R.id.declineFileBtn).performClick();
		expect(boris, "fileTransferDeclined");
		waitUntil("declined", () -> text(row(chat, 3), R.id.file_transfer_status).equals("Declined"));
	}
}
