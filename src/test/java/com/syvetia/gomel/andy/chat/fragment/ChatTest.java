package com.syvetia.gomel.andy.chat.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetia.gomel.andy.chat.AppHost;
import com.syvetia.gomel.andy.chat.Peer;
import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.activity.MainActivity;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.syvetia.gomel.andy.chat.service.ContactHelper;
import com.syvetia.gomel.andy.chat.util.PreferencesUtil;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.im.ImListener2;
import com.pelrara.sametime.core.constants.EncLevel;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import communityserver.CommunityServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One-to-one chats through the app's screens, with the other user logged in through the toolkit.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = com.syvetia.gomel.andy.chat.SystemSearchManager.class)
public class ChatTest {

	private static CommunityServer s_server;

	private AppHost host;

	private Peer boris;

	@BeforeClass
	public static void startServer() throws Exception {
		s_server = new CommunityServer(0, "stubs/directory.txt");
		s_server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		s_server.stop();
	}

	@Before
	public void launch() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		host = new AppHost();
		boris = new Peer(s_server.getPort(), "boris");
	}

	@After
	public void close() {
		host.close();
		boris.logout();
	}

	/**
	 * Logs anna in with boris in her contacts, and opens the chat with him from the contact list.
	 */
	private ChatFragment openChatWithBoris() throws Exception {
		final Activity main = host.login(s_server.getPort(), "anna", "anna-pw");
		host.waitUntil("contact list", 20, () -> PreferencesUtil.getBuddyListLastUpdated(main) != null);
		LocalBroadcastManager.getInstance(main).sendBroadcast(ContactHelper.createNewPrivateGroupIntent(main, "Friends"));
		host.waitUntil("group", 20, () -> count(main, AndyContract.Groups.CONTENT_URI, "name='Friends'") == 1);
		Cursor c = main.getContentResolver().query(AndyContract.Groups.CONTENT_URI, null, "name='Friends'", null, null);
		c.moveToFirst();
		long id = c.getLong(c.getColumnIndex("_id"));
		c.close();
		LocalBroadcastManager.getInstance(main).sendBroadcast(ContactHelper.createNewContactIntent(main,
				new STUser(new STId("boris", ""), "Boris Kim", ""), id, main.getClass(), "saveCompleted"));
		final ExpandableListView contacts = (ExpandableListView) main.findViewById(R.id.contacts);
		host.waitUntil("boris online", 20, () -> contacts.getExpandableListAdapter().getGroupCount() == 1
				&& contacts.getExpandableListAdapter().getChildrenCount(0) == 1
				&& count(main, AndyContract.Users.CONTENT_URI, "users.user_id='boris' AND status<>0") == 1);
		contacts.expandGroup(0);
		View child = contacts.getExpandableListAdapter().getChildView(0, 0, true, null, contacts);
		contacts.performItemClick(child, 1, contacts.getExpandableListAdapter().getChildId(0, 0));
		host.waitUntil("chat screen", 20, () -> host.top() != main);
		final Activity chat = host.top();
		host.waitUntil("chat fragment", 20, () -> chat.getFragmentManager().findFragmentById(R.id.fragment_container) != null);
		return (ChatFragment) chat.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static int count(Activity a, android.net.Uri uri, String where) {
		Cursor c = a.getContentResolver().query(uri, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Runs the app, its clock going with the wall clock, until the condition holds.
	 */
	private void waitUntil(String what, BooleanSupplier condition) throws Exception {
		host.waitUntil(what, 20, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.getAsBoolean();
		});
	}

	private Object expect(String callback) throws Exception {
		return expectOf(boris, callback);
	}

	private Object expectOf(Peer peer, String callback) throws Exception {
		Object[] event = new Object[1];
		waitUntil(callback, () -> (event[0] = peer.poll(callback)) != null);
		return event[0];
	}

	@Test
	public void explore1() throws Exception {
		final Activity main = host.login(s_server.getPort(), "anna", "anna-pw");
		Im im = boris.openIm("anna");
		im.sendText(true, "Hi Anna :)");
		main.findViewById(R.id.tab_chats).performClick();
		final ListView chats = (ListView) main.findViewById(R.id.chats);
		waitUntil("chat listed", () -> chats.getAdapter().getCount() == 1 && ((TextView) chats.getAdapter().getView(0, null, chats).findViewById(android.R.id.text2)).length() > 0);
		View row = chats.getAdapter().getView(0, null, chats);
		System.out.println("EXPLORE row " + ((TextView) row.findViewById(android.R.id.text1)).getText() + " / " + ((TextView) row.findViewById(android.R.id.text2)).getText());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil("notification", () -> shadowOf(nm).getNotification(1) != null);
		System.out.println("EXPLORE notif " + shadowOf(nm).getNotification(1).extras);
		chats.performItemClick(row, 0, chats.getAdapter().getItemId(0));
		waitUntil("chat screen", () -> host.top() != main);
		final Activity chatScreen = host.top();
		ChatFragment chat = (ChatFragment) chatScreen.getFragmentManager().findFragmentById(R.id.fragment_container);
		final View view = chat.getView();
		final ListView list = (ListView) view.findViewById(android.R.id.list);
		waitUntil("message", () -> list.getAdapter().getCount() == 1);
		View msg = list.getAdapter().getView(0, null, list);
		CharSequence shown = ((TextView) msg.findViewById(R.id.text)).getText();
		System.out.println("EXPLORE shown " + shown + " spans " + ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
		waitUntil("send enabled", () -> view.findViewById(R.id.send_btn).isEnabled());
		EditText message = (EditText) view.findViewById(R.id.message);
		message.setText("Hello Boris");
		Object typing = expect("dataReceived");
		System.out.println("EXPLORE typing " + ((ImEvent) typing).getDataType() + "/" + ((ImEvent) typing).getDataSubType());
		view.findViewById(R.id.send_btn).performClick();
		Object text = expect("textReceived");
		System.out.println("EXPLORE got " + ((ImEvent) text).getText());
		im.sendData(true, 1, 0, null);
		final TextView typingStatus = (TextView) chatScreen.getActionBar().getCustomView().findViewById(R.id.typing_status);
		waitUntil("typing", () -> typingStatus.getVisibility() == View.VISIBLE);
		System.out.println("EXPLORE typing shown " + typingStatus.getText());
		shadowOf(chatScreen).clickMenuItem(R.id.close_chat);
		expect("imClosed");
		System.out.println("EXPLORE closed");
	}

	@Test
	public void explore2() throws Exception {
		final Activity main = host.login(s_server.getPort(), "anna", "anna-pw");
		Im im = boris.openIm("anna");
		im.sendText(true, "Hi");
		main.findViewById(R.id.tab_chats).performClick();
		final ListView chats = (ListView) main.findViewById(R.id.chats);
		waitUntil("chat listed", () -> chats.getAdapter().getCount() == 1);
		chats.performItemClick(null, 0, chats.getAdapter().getItemId(0));
		waitUntil("chat screen", () -> host.top() != main);
		final Activity chatScreen = host.top();
		ChatFragment chat = (ChatFragment) chatScreen.getFragmentManager().findFragmentById(R.id.fragment_container);
		final View view = chat.getView();
		waitUntil("send enabled", () -> view.findViewById(R.id.send_btn).isEnabled());
		boris.community().getLogin().changeMyStatus(new com.pelrara.sametime.core.types.STUserStatus((short) 128, 0, "busy"));
		waitUntil("dnd stored", () -> count(main, AndyContract.Users.buildUserUri("boris"), "status=128") == 1);
		for (int i = 0; i < 40; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		((EditText) view.findViewById(R.id.message)).setText("Hello");
		view.findViewById(R.id.send_btn).performClick();
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("EXPLORE2 dialog " + (d == null ? null : shadowOf(d).getMessage()));
		boris.logout();
		waitUntil("send disabled", () -> !view.findViewById(R.id.send_btn).isEnabled());
		view.findViewById(R.id.send_btn).performClick();
		d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("EXPLORE2 dialog " + (d == null ? null : shadowOf(d).getMessage()));
		boris = new Peer(s_server.getPort(), "boris");
	}

	@Test
	public void explore3() throws Exception {
		final Activity main = host.login(s_server.getPort(), "anna", "anna-pw");
		Peer maria = new Peer(s_server.getPort(), "maria");
		Im im = boris.openIm("anna");
		im.sendText(true, "Hi");
		main.findViewById(R.id.tab_chats).performClick();
		final ListView chats = (ListView) main.findViewById(R.id.chats);
		waitUntil("chat listed", () -> chats.getAdapter().getCount() == 1);
		chats.performItemClick(null, 0, chats.getAdapter().getItemId(0));
		waitUntil("chat screen", () -> host.top() != main);
		final Activity chatScreen = host.top();
		waitUntil("menu", () -> shadowOf(chatScreen).getOptionsMenu() != null);
		shadowOf(chatScreen).clickMenuItem(R.id.menu_invite);
		waitUntil("invite screen", () -> host.top() instanceof com.syvetia.gomel.andy.chat.activity.InviteActivity);
		final Activity invite = host.top();
		System.out.println("EXPLORE3 menu " + shadowOf(invite).getOptionsMenu());
		final android.widget.SearchView sv = (android.widget.SearchView) shadowOf(invite).getOptionsMenu().findItem(R.id.menu_search).getActionView();
		System.out.println("EXPLORE3 sv " + sv + " adapter " + sv.getSuggestionsAdapter());
		sv.setQuery("maria", true);
		waitUntil("suggestions", () -> sv.getSuggestionsAdapter().getCount() > 0);
		android.widget.AutoCompleteTextView text = (android.widget.AutoCompleteTextView) sv.findViewById(android.content.res.Resources.getSystem().getIdentifier("search_src_text", "id", "android"));
		text.getOnItemClickListener().onItemClick(null, null, 0, 0);
		final android.view.View buttons = invite.findViewById(R.id.invite_buttons);
		waitUntil("buttons", () -> buttons.getVisibility() == View.VISIBLE);
		System.out.println("EXPLORE3 chat name " + ((TextView) invite.findViewById(R.id.invite_chat_name)).getText());
		((TextView) invite.findViewById(R.id.invite_chat_name)).setText("Plans");
		final com.syvetia.gomel.andy.chat.fragment.SearchableFragment search = (com.syvetia.gomel.andy.chat.fragment.SearchableFragment) invite.getFragmentManager().findFragmentByTag("searchable_fragment");
		waitUntil("online", () -> !search.checkForOffline(search.getData()));
		((android.view.ViewGroup) buttons).getChildAt(0).performClick();
		waitUntil("group chat", () -> host.top() != invite && host.top() != chatScreen);
		final Activity group = host.top();
		System.out.println("EXPLORE3 group " + group + " " + group.getIntent().getExtras());
		com.pelrara.sametime.chat.invitation.Invitation inv = (com.pelrara.sametime.chat.invitation.Invitation) expectOf(maria, "invitedToMeeting");
		System.out.println("EXPLORE3 invitation " + inv.getMeetingInfo().getName() + " " + inv.getMeetingInfo().getDisplayName());
		Object binv = expect("invitedToMeeting");
		inv.accept();
		com.pelrara.sametime.places.Place place = maria.places().createPlace(inv.getMeetingInfo().getName(), inv.getMeetingInfo().getDisplayName(), EncLevel.ENC_LEVEL_DONT_CARE, 0, (short) 2);
		place.addPlaceListener((com.pelrara.sametime.places.PlaceListener) maria.listener);
		place.enter("", (short) 1, true);
		com.pelrara.sametime.places.PlaceEvent sa = null;
		expectOf(maria, "entered");
		while (true) { sa = (com.pelrara.sametime.places.PlaceEvent) expectOf(maria, "sectionAdded"); if (sa.getSection().isStage()) break; }
		sa.getSection().sendText("Hello all :D");
		ChatFragment gchat = (ChatFragment) group.getFragmentManager().findFragmentById(R.id.fragment_container);
		final ListView glist = (ListView) gchat.getView().findViewById(android.R.id.list);
		waitUntil("group message", () -> glist.getAdapter().getCount() > 0);
		View grow = glist.getAdapter().getView(glist.getAdapter().getCount() - 1, null, glist);
		System.out.println("EXPLORE3 gmsg " + ((TextView) grow.findViewById(R.id.author)).getText() + ": " + ((TextView) grow.findViewById(R.id.text)).getText());
		System.out.println("EXPLORE3 members " + count(main, AndyContract.Chats.buildUsersDirUri(inv.getMeetingInfo().getName()), null));
		place.getMyselfInPlace().changeAttribute(new com.pelrara.sametime.core.types.STExtendedAttribute(8));
		final TextView gtyping = (TextView) group.getActionBar().getCustomView().findViewById(R.id.typing_status);
		waitUntil("gtyping", () -> gtyping.getVisibility() == View.VISIBLE);
		System.out.println("EXPLORE3 gtyping " + gtyping.getText());
		EditText gm = (EditText) gchat.getView().findViewById(R.id.message);
		gm.setText("Hi Maria");
		Object ma = expectOf(maria, "attributeChanged");
		gchat.getView().findViewById(R.id.send_btn).performClick();
		Object said = expectOf(maria, "textReceived");
		System.out.println("EXPLORE3 maria got " + ((com.pelrara.sametime.places.MyselfEvent) said).getText());
		place.leave(0);
		waitUntil("left", () -> count(main, AndyContract.Chats.buildUsersDirUri(inv.getMeetingInfo().getName()), null) == 1);
		shadowOf(group).clickMenuItem(R.id.close_chat);
		Object ul = expectOf(boris, "invitedToMeeting");
		System.out.println("EXPLORE3 done");
		System.out.println("EXPLORE3 top " + host.top() + " adapter " + sv.getSuggestionsAdapter() + " count " + (sv.getSuggestionsAdapter() == null ? -1 : sv.getSuggestionsAdapter().getCount()));
		maria.logout();
	}

	@Test
	public void explore4() throws Exception {
		final Activity main = host.login(s_server.getPort(), "anna", "anna-pw");
		shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Im im = boris.openIm("anna");
		im.sendText(true, "Hi");
		main.findViewById(R.id.tab_chats).performClick();
		final ListView chats = (ListView) main.findViewById(R.id.chats);
		waitUntil("chat listed", () -> chats.getAdapter().getCount() == 1);
		chats.performItemClick(null, 0, chats.getAdapter().getItemId(0));
		waitUntil("chat screen", () -> host.top() != main);
		final Activity chatScreen = host.top();
		ChatFragment chat = (ChatFragment) chatScreen.getFragmentManager().findFragmentById(R.id.fragment_container);
		final ListView list = (ListView) chat.getView().findViewById(android.R.id.list);
		waitUntil("menu", () -> shadowOf(chatScreen).getOptionsMenu() != null && list.getAdapter().getCount() == 1);
		java.io.File f = java.io.File.createTempFile("report", ".txt");
		java.nio.file.Files.write(f.toPath(), "the report".getBytes());
		shadowOf(chatScreen).clickMenuItem(R.id.menu_send_file);
		shadowOf(main.getApplication()).getNextStartedActivity();
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(chatScreen).getNextStartedActivityForResult();
		System.out.println("EXPLORE4 pick " + pick.intent);
		shadowOf(chatScreen).receiveResult(pick.intent, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(f)));
		com.pelrara.sametime.filetransfer.FileTransferEvent offer = (com.pelrara.sametime.filetransfer.FileTransferEvent) expect("fileTransferReceived");
		System.out.println("EXPLORE4 boris offered " + offer.getFileTransfer().getFileName() + " " + offer.getFileTransfer().getFileSize());
		java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
		offer.getFileTransfer().accept(got);
		expect("fileTransferCompleted");
		System.out.println("EXPLORE4 boris got " + got);
		waitUntil("sent row", () -> list.getAdapter().getCount() == 2 && ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.file_transfer_status)).getText().toString().startsWith("Completed"));
		System.out.println("EXPLORE4 sent done");
		byte[] content = "incoming notes".getBytes();
		boris.files().sendFile(new STUser(new STId("anna", ""), "anna", ""), "notes.txt", content.length, new java.io.ByteArrayInputStream(content));
		waitUntil("offer row", () -> list.getAdapter().getCount() == 3);
		View row = list.getAdapter().getView(2, null, list);
		System.out.println("EXPLORE4 offer row " + ((TextView) row.findViewById(R.id.file_name)).getText() + " " + ((TextView) row.findViewById(R.id.file_transfer_status)).getText() + " buttons " + row.findViewById(R.id.buttons_bar).getVisibility());
		row.findViewById(R.id.acceptFileBtn).performClick();
		expect("fileTransferCompleted");
		waitUntil("recv row", () -> ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.file_transfer_status)).getText().toString().startsWith("Completed"));
		java.io.File stored = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "notes.txt");
		System.out.println("EXPLORE4 stored " + new String(java.nio.file.Files.readAllBytes(stored.toPath())));
		boris.files().sendFile(new STUser(new STId("anna", ""), "anna", ""), "b.txt", 3, new java.io.ByteArrayInputStream(new byte[3]));
		waitUntil("offer row2", () -> list.getAdapter().getCount() == 4);
		list.getAdapter().getView(3, null, list).findViewById(R.id.declineFileBtn).performClick();
		expect("fileTransferDeclined");
		waitUntil("decl row", () -> ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.file_transfer_status)).getText().toString().startsWith("Declined"));
		System.out.println("EXPLORE4 done");
	}
}
