package com.syvetia.gomel.andy.chat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.syvetia.gomel.andy.chat.AppHost;
import com.syvetia.gomel.andy.chat.R;

import communityserver.CommunityServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Login, a refused login and logout, through the app's screens as a user goes through them,
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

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

	private void login(String user, String password) throws Exception {
		Activity login = host.launch();
		((EditText) login.findViewById(R.id.server)).setText("localhost");
		((EditText) login.findViewById(R.id.port)).setText(String.valueOf(s_server.getPort()));
		((EditText) login.findViewById(R.id.user)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
	}

	@Test
	public void logsInToTheHomeScreenAndLogsOutToTheLoginScreen() throws Exception {
		login("anna", "anna-pw");
		Activity main = host.waitFor(MainActivity.class, 30);
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		host.waitFor(LoginActivity.class, 30);
		assertTrue(main.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheReasonOverTheLoginScreen() throws Exception {
		login("anna", "wrong");
		Activity error = host.waitFor(ErrorActivity.class, 30);
		assertEquals(error.getString(R.string.INCORRECT_LOGIN_OR_PASSWORD), ((TextView) error.findViewById(R.id.reason)).getText().toString());
		assertTrue(host.below() instanceof LoginActivity);
	}
}
