package com.syvetia.gomel.andy.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.syvetia.gomel.andy.chat.activity.MainActivity;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.ImListener2;

import communityserver.CommunityServer;

import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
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

	private static CommunityServer s_server;

	private AppHost host;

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
	public void launch() {
		host = new AppHost();
	}

	@After
	public void close() {
		host.close();
	}

	@Test
	public void showsTheMessagesStepsThroughThemAndOpensTheApp() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int id = widgets.createWidget(ChatWidgetBig.class, R.layout.chat_widget_big);
		Activity main = host.login(s_server.getPort(), "anna", "anna-pw");
		Peer boris = new Peer(s_server.getPort(), "boris");
		try {
			Im im = boris.ims().createIm(new STUser(new STId("anna", ""), "anna", ""), EncLevel.ENC_LEVEL_ALL, 1);
			im.addImListener((ImListener2) boris.listener);
			im.open();
			boris.expect("imOpened");
			im.sendText(true, "one");
			host.waitUntil("first", 20, () -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
				return "one".equals(text(widgets, id, R.id.widget_big_message));
			});
			im.sendText(true, "two");
			host.waitUntil("second", 20, () -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
				return "2".equals(text(widgets, id, R.id.widget_big_header_count));
			});
		} finally {
			boris.logout();
		}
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

		click(widgets, id, R.id.widget_big_layout);
		assertEquals(MainActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	private static void click(ShadowAppWidgetManager widgets, int id, int view) {
		widgets.getViewFor(id).findViewById(view).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(ShadowAppWidgetManager widgets, int id, int view) {
		View widget = widgets.getViewFor(id);
		return widget == null ? null : ((TextView) widget.findViewById(view)).getText().toString();
	}
}
