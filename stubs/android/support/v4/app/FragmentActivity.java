// Stand-in for the support library's FragmentActivity: the framework Activity, its fragment and loader managers and action bar under the support names.
package android.support.v4.app;

import android.app.Activity;
import android.support.v7.app.ActionBar;

public class FragmentActivity extends Activity {

	public FragmentManager getSupportFragmentManager() {
		// A new wrapper per call, where the support library returns one manager.
		return new FragmentManager(getFragmentManager());
	}

	public LoaderManager getSupportLoaderManager() {
		return new LoaderManager(getLoaderManager());
	}

	public ActionBar getSupportActionBar() {
		android.app.ActionBar actionBar = getActionBar();
		return actionBar == null ? null : new ActionBar(actionBar);
	}
}
