package com.syvetia.gomel.andy.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.EditText;

import com.syvetia.gomel.andy.chat.activity.MainActivity;
import com.syvetia.gomel.andy.chat.service.STService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the system's part for the app under Robolectric: launches the manifest's launcher
 * activity, creates STService for the activities that bind it and hands it each start, opens each
 * activity the app starts over the others (a singleTop one already on top gets the new intent),
 * and closes each one that finishes. As a rule, it closes them all after the test.
 */
public class AppHost extends ExternalResource {

	private final Application app = RuntimeEnvironment.getApplication();

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	/**
	 * One instance for the host's life: every bind and start reaches it, and close destroys it.
	 */
	private final ServiceController<STService> service;

	private int startId;

	public AppHost() {
		Intent intent = new Intent(app, STService.class);
		service = Robolectric.buildService(STService.class, intent).create();
		// Every bind to STService gets this same instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
		// as on a device, an unbind tells the connection nothing
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	public Activity launch() throws Exception {
		// Needs a launcher activity in the manifest; otherwise the intent is null.
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		return top();
	}

	/**
	 * Fills in the login screen and taps login, as a user does.
	 */
	public void submitLogin(String server, String port, String user, String password) throws Exception {
		Activity login = stack.isEmpty() ? launch() : top();
		((EditText) login.findViewById(R.id.server)).setText(server);
		((EditText) login.findViewById(R.id.port)).setText(port);
		((EditText) login.findViewById(R.id.user)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
	}

	/**
	 * Logs in from the login screen and runs the app until the home screen is on top.
	 */
	public Activity login(int port, String user, String password) throws Exception {
		submitLogin("localhost", String.valueOf(port), user, password);
		return waitFor(MainActivity.class, 30);
	}

	/**
	 * Runs the app until the condition holds, or fails after the seconds given.
	 */
	public void waitUntil(String what, int seconds, BooleanSupplier condition) throws Exception {
		// The long product keeps large counts from overflowing int: 60 gives 60000 ms.
		long end = System.currentTimeMillis() + seconds * 1000L;
		// A condition that already holds returns without running the app.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + what);
			}
			step();
			Thread.sleep(50);
		}
	}

	public STService service() {
		return service.get();
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	public Activity below() {
		return stack.get(stack.size() - 2).get();
	}

	/**
	 * Runs the app until the top activity is of the type, or fails after the seconds given.
	 */
	public Activity waitFor(Class<? extends Activity> type, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		// Steps before each check, so even a type already on top is seen only after one step.
		while (System.currentTimeMillis() < end) {
			step();
			if (type.isInstance(top())) {
				return top();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " on top, but " + top().getClass().getSimpleName());
	}

	@Override
	protected void after() {
		close();
	}

	public void close() {
		// Only the top one was resumed, so only it is paused before all are destroyed top down.
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause();
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			stack.remove(i).stop().destroy();
		}
		service.destroy();
	}

	private void step() throws Exception {
		// the app's clock moves on with the real one, so delayed posts run too
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		ShadowApplication system = shadowOf(app);
		for (Intent intent; (intent = system.getNextStartedService()) != null; ) {
			if (STService.class.getName().equals(intent.getComponent().getClassName())) {
				// Each start gets the next id, counting from 1.
				service.withIntent(intent).startCommand(0, ++startId);
			}
		}
		List<Intent> started = new ArrayList<>();
		for (Intent intent; (intent = system.getNextStartedActivity()) != null; ) {
			started.add(0, intent); // the latest comes first
		}
		// Starts made by the activities opened here wait for the next step.
		for (Intent intent : started) {
			open(intent);
		}
		// Top down, so a removal leaves lower indexes valid; a finishing top is paused and the one
		// below resumed.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> activity = stack.get(i);
			if (activity.get().isFinishing()) {
				boolean onTop = i == stack.size() - 1;
				if (onTop) {
					activity.pause();
				}
				activity.stop().destroy();
				stack.remove(i);
				if (onTop && !stack.isEmpty()) {
					stack.get(stack.size() - 1).resume();
				}
			}
		}
	}

	private void open(Intent intent) throws Exception {
		ComponentName name = intent.getComponent();
		Class<? extends Activity> type = Class.forName(name.getClassName()).asSubclass(Activity.class);
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
			// A singleTop activity of the same type on top gets the intent instead of a second
			// instance.
			if (type.isInstance(top.get())
					&& app.getPackageManager().getActivityInfo(name, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
				top.newIntent(intent);
				return;
			}
			top.pause();
		}
		stack.add(Robolectric.buildActivity(type, intent).setup());
	}
}
