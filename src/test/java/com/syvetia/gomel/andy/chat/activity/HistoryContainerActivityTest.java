/*
 * Checks the chat history screen from start to finish. boris sends anna two IMs through a Peer,
 * and the test waits until both are stored in the app's message table. It then opens history from
 * the home screen's menu, picks the single chat and checks its messages. It exports a range as
 * HTML and checks the chooser, the type and the escaped text of the file. Last, it checks that a
 * range starting a year later is refused with a toast and starts nothing.
 */
package com.syvetia.gomel.andy.chat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetia.gomel.andy.chat.AppHost;
import com.syvetia.gomel.andy.chat.Peer;
import com.syvetia.gomel.andy.chat.R;
import com.syvetia.gomel.andy.chat.data.AndyContract;
import com.pelrara.sametime.TestServer;
import com.pelrara.sametime.im.Im;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The history of a chat that a peer started, from the home screen's menu, and its export to an
 * HTML file offered to share.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryContainerActivityTest {

	@ClassRule
	public static final TestServer s_server = new TestServer();

	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void listsPastChatsShowsTheMessagesAndExportsARange() throws Exception {
		Activity main = host.login(s_server.port(), "anna", "anna-pw");
		Peer boris = new Peer(s_server.port(), "boris");
		try {
			Im im = boris.openIm("anna");
			im.sendText(true, "Hello <Anna>");
			im.sendText(true, "See you");
			// The wait polls the content provider, not the UI, counting rows whose chat_id is
			// boris's user id; the cursor is closed on every poll.
			host.waitUntil("messages", 20, () -> {
				Cursor c = main.getContentResolver().query(AndyContract.Messages.CONTENT_URI, null, "chat_id='boris'", null, null);
				int n = c.getCount();
				c.close();
				return n == 2;
			});
		} finally {
			boris.logout();
		}

		shadowOf(main).clickMenuItem(R.id.menu_history);
		Activity history = host.waitFor(HistoryContainerActivity.class, 10);
		ListView chats = (ListView) history.findViewById(android.R.id.list);
		host.waitUntil("chats", 10, () -> chats.getCount() == 1);
		// Clicks the first row as the list would, passing its id; the fragment it opens is then
		// found by its tag.
		chats.performItemClick(chats.getChildAt(0), 0, chats.getItemIdAtPosition(0));
		host.waitUntil("chat history", 10, () -> history.getFragmentManager().findFragmentByTag("history_fragment") != null);
		ListView messages = ((ListFragment) history.getFragmentManager().findFragmentByTag("history_fragment")).getListView();
		host.waitUntil("messages", 10, () -> messages.getCount() == 2);
		// Child 1 holds the later message, so the list runs oldest first.
		assertEquals("See you", ((TextView) messages.getChildAt(1).findViewById(R.id.text)).getText().toString());

		// the range of the messages, today, is exported and offered to share
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AlertDialog range = openRange(history);
		range.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The chooser is read straight from the application shadow, before an AppHost step can
		// take it.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", share.getType());
		// The shared stream is a file URI, so its path is read from disk and decoded as UTF-8.
		String html = new String(Files.readAllBytes(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()), "UTF-8");
		// The angle brackets of the first message must come out as entities, so message text is
		// HTML-escaped in the export; the whole html serves as the failure message.
		assertTrue(html, html.contains("<dd>Hello &lt;Anna&gt;</dd>") && html.contains("<dd>See you</dd>"));

		// a start after the end is refused with its message
		range = openRange(history);
		DatePicker from = (DatePicker) range.findViewById(R.id.from);
		// Moving the start a year ahead puts it after the end date.
		from.updateDate(from.getYear() + 1, from.getMonth(), from.getDayOfMonth());
		range.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(history.getString(R.string.interval_invalid), ShadowToast.getTextOfLatestToast());
		// null shows that the refused range started no share chooser.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * Clicks menu item id 1 and waits until a dialog shows, then returns the latest dialog, which
	 * the test uses as the range dialog with its from picker and positive button.
	 */
	private AlertDialog openRange(Activity history) throws Exception {
		shadowOf(history).clickMenuItem(1);
		host.waitUntil("range", 10, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
