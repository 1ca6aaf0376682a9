// Stand-in for the support library's FragmentManager: the activity's framework FragmentManager under the support name.
package android.support.v4.app;

import android.app.Fragment;
import android.app.FragmentTransaction;

public class FragmentManager {

	private final android.app.FragmentManager manager;

	FragmentManager(android.app.FragmentManager manager) {
		this.manager = manager;
	}

	public FragmentTransaction beginTransaction() {
		return manager.beginTransaction();
	}

	public Fragment findFragmentByTag(String tag) {
		return manager.findFragmentByTag(tag);
	}

	public int getBackStackEntryCount() {
		return manager.getBackStackEntryCount();
	}

	public void popBackStack() {
		manager.popBackStack();
	}
}
