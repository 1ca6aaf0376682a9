/*
 * Drives the big home-screen widget from start to finish. A widget is created through
 * Robolectric's AppWidgetManager shadow, anna logs in through AppHost, and a Peer session for
 * boris sends her two IMs. The test then reads the widget's rendered views and clicks its buttons,
 * idling the main looper after each click so that work posted by the click runs before the next
 * read.
 */
package com.syvetia.gomel.andy.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.syvetia.gomel.andy.chat.activity.MainActivity;
import com.pelrara.sametime.TestServer;
import com.pelrara.sametime.im.Im;

import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The big widget on the home screen: the messages that a peer sends, stepped through with next
 * and previous, and a tap that opens the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatWidgetBigTest {

	/**
	 * One server serves the whole class and is started before the test; its port goes to both the
	 * app's login and the Peer.
	 */
	@ClassRule
	public static final TestServer s_server = new TestServer();

	/**
	 * As a rule, after() closes every opened activity and the service, even when the test fails.
	 */
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void showsTheMessagesStepsThroughThemAndOpensTheApp() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// The widget exists before login, so it is already there when the first message arrives.
		int id = widgets.createWidget(ChatWidgetBig.class, R.layout.chat_widget_big);
		Activity main = host.login(s_server.port(), "anna", "anna-pw");
		Peer boris = new Peer(s_server.port(), "boris");
		try {
			Im im = boris.openIm("anna");
			im.sendText(true, "one");
			// Each check first moves the main looper's clock on by two seconds, so posts delayed
			// within that span run before the widget text is read; waitUntil's own step moves it
			// only 50 ms.
			host.waitUntil("first", 20, () -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
				return "one".equals(text(widgets, id, R.id.widget_big_message));
			});
			im.sendText(true, "two");
			host.waitUntil("second", 20, () -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
				// After the second message it is the header count that changes to 2, while the
				// shown message stays on the first one, as the asserts below check.
				return "2".equals(text(widgets, id, R.id.widget_big_header_count));
			});
		} finally {
			// Logging out in finally keeps a failed wait from leaving boris's session open on the
			// server the class shares.
			boris.logout();
		}
		// The user line shows a display name, which differs from the id boris.
		assertEquals("Boris Kim", text(widgets, id, R.id.widget_big_user));
		assertEquals("one", text(widgets, id, R.id.widget_big_message));

		click(widgets, id, R.id.widget_big_next_button);
		assertEquals("two", text(widgets, id, R.id.widget_big_message));
		assertEquals("2", text(widgets, id, R.id.widget_big_header_count_message));
		// next on the last one stays on it
		click(widgets, id, R.id.widget_big_next_button);
		assertEquals("two", text(widgets, id, R.id.widget_big_message));
		click(widgets, id, R.id.widget_big_previous_button);
		assertEquals("one", text(widgets, id, R.id.widget_big_message));

		// The intent is read straight from the application shadow, since AppHost only takes
		// started activities during its own steps.
		click(widgets, id, R.id.widget_big_layout);
		assertEquals(MainActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Clicks a view inside the widget's rendered view, then idles the main looper so what the
	 * click posts has run before the caller reads the widget again.
	 */
	private static void click(ShadowAppWidgetManager widgets, int id, int view) {
		widgets.getViewFor(id).findViewById(view).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns null while the widget has no rendered view yet, so a wait condition that compares a
	 * literal with equals is false instead of throwing.
	 */
	private static String text(ShadowAppWidgetManager widgets, int id, int view) {
		View widget = widgets.getViewFor(id);
		return widget == null ? null : ((TextView) widget.findViewById(view)).getText().toString();
	}
}
