// Stand-in for the support library's ListFragment: the framework ListFragment under the support name.
package android.support.v4.app;

public class ListFragment extends android.app.ListFragment {

	@Override
	public LoaderManager getLoaderManager() {
		return new LoaderManager(super.getLoaderManager());
	}
}
