// Stand-in for the support library's LocalBroadcastManager: an in-process registry that delivers each broadcast on the main looper to the receivers whose filter matches.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class LocalBroadcastManager {

	private static final String TAG = "LocalBroadcastManager";

	private static LocalBroadcastManager instance;
	private static final Map<Context, LocalBroadcastManager> instances = new WeakHashMap<>();

	private final Context appContext;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Registration> registrations = new ArrayList<>();

	private static final class Registration {
		final BroadcastReceiver receiver;
		final IntentFilter filter;
		volatile boolean dead;

		Registration(BroadcastReceiver receiver, IntentFilter filter) {
			this.receiver = receiver;
			this.filter = filter;
		}
	}

	private LocalBroadcastManager(Context appContext) {
		this.appContext = appContext;
	}

	/**
	 * One manager per application; a new application (as each test under Robolectric makes) gets
	 * a new one. A late call from an earlier application gets that application's manager.
	 */
	public static synchronized LocalBroadcastManager getInstance(Context context) {
		// A service's field initializers run before it has a base context: they get the manager there is.
		Context appContext = context instanceof ContextWrapper && ((ContextWrapper) context).getBaseContext() == null
				? null : context.getApplicationContext();
		// The support library keeps the first manager for the whole process and never replaces it;
		// this stub makes a new one for a new application.
		if (instance == null || appContext != null && instance.appContext != appContext) {
			LocalBroadcastManager earlier = instances.get(appContext);
			if (earlier != null) {
				return earlier;
			}
			instance = new LocalBroadcastManager(appContext);
			if (appContext != null) {
				instances.put(appContext, instance);
			}
		}
		return instance;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (registrations) {
			registrations.add(new Registration(receiver, filter));
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (registrations) {
			for (int i = registrations.size() - 1; i >= 0; i--) {
				Registration registration = registrations.get(i);
				if (registration.receiver == receiver) {
					registration.dead = true;
					registrations.remove(i);
				}
			}
		}
	}

	/**
	 * Queues the intent for every receiver whose filter matches it, and returns whether there was
	 * one. A receiver unregistered before the delivery runs no longer gets it.
	 */
	public boolean sendBroadcast(final Intent intent) {
		String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
		List<Registration> matches = new ArrayList<>();
		synchronized (registrations) {
			for (Registration registration : registrations) {
				if (registration.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
						intent.getCategories(), TAG) >= 0) {
					matches.add(registration);
				}
			}
		}
		for (final Registration registration : matches) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!registration.dead) {
						registration.receiver.onReceive(appContext, intent);
					}
				}
			});
		}
		return !matches.isEmpty();
	}
}
