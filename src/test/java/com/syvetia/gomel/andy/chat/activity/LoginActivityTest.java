/*
 * Runs login and logout through the app's screens with AppHost: the login form is filled in and
 * submitted, and each test waits for a given activity to come on top. Another test sends the app's
 * own action names as broadcasts and checks that nothing reacts to them.
 */
package com.syvetia.gomel.andy.chat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.syvetia.gomel.andy.chat.AppHost;
import com.syvetia.gomel.andy.chat.R;
import com.pelrara.sametime.TestServer;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Login, a refused login and logout, through the app's screens as a user goes through them,
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@ClassRule
	public static final TestServer s_server = new TestServer();

	@Rule
	public final AppHost host = new AppHost();

	/**
	 * Always targets localhost at the class server's port, so each test picks only the
	 * credentials.
	 */
	private void login(String user, String password) throws Exception {
		host.submitLogin("localhost", String.valueOf(s_server.port()), user, password);
	}

	@Test
	public void logsInToTheHomeScreenAndLogsOutToTheLoginScreen() throws Exception {
		login("anna", "anna-pw");
		Activity main = host.waitFor(MainActivity.class, 30);
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		host.waitFor(LoginActivity.class, 30);
		// On logout the home screen finishes, so it does not stay below the login screen.
		assertTrue(main.isFinishing());
	}

	@Test
	public void broadcastsOfAnotherAppReachNoneOfTheAppsReceivers() throws Exception {
		Activity login = host.launch();
		for (String action : new String[] { "LOGGED_IN", "LOGGED_OUT", "ERROR", "INVITATION_TO_GROUP_CHAT", "ENTRY_TO_GROUP_CHAT", "BACK_PRESSED" }) {
			// Each action is the app's package path plus a name, with a reason extra; together
			// they must start no activity and must leave the service's back-pressed flag unset.
			login.sendBroadcast(new Intent("com.syvetia.gomel.andy.chat.util." + action).putExtra("reason", -2147483119));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(login.getApplication()).getNextStartedActivity());
		assertFalse(host.service().isBackPressed());
	}

	@Test
	public void wrongPasswordShowsTheReasonOverTheLoginScreen() throws Exception {
		login("anna", "wrong");
		Activity error = host.waitFor(ErrorActivity.class, 30);
		assertEquals(error.getString(R.string.INCORRECT_LOGIN_OR_PASSWORD), ((TextView) error.findViewById(R.id.reason)).getText().toString());
		// The error screen opens over the login screen, which stays just below it on the stack.
		assertTrue(host.below() instanceof LoginActivity);
	}
}
