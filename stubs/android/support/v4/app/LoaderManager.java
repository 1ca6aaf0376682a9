// Stand-in for the support library's LoaderManager: the framework LoaderManager, handing out the support Loader type.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Unlike the support library, whose LoaderManager is its own abstract class, this one is a
 * framework LoaderManager that passes each call to the wrapped manager.
 */
public class LoaderManager extends android.app.LoaderManager {

	private final android.app.LoaderManager manager;

	LoaderManager(android.app.LoaderManager manager) {
		this.manager = manager;
	}

	/**
	 * Callbacks that create and receive support Loaders; the framework calls reach them through
	 * the default methods.
	 */
	public interface LoaderCallbacks<D> extends android.app.LoaderManager.LoaderCallbacks<D> {

		@Override
		Loader<D> onCreateLoader(int id, Bundle args);

		void onLoadFinished(Loader<D> loader, D data);

		void onLoaderReset(Loader<D> loader);

		@Override
		default void onLoadFinished(android.content.Loader<D> loader, D data) {
			onLoadFinished((Loader<D>) loader, data);
		}

		@Override
		default void onLoaderReset(android.content.Loader<D> loader) {
			onLoaderReset((Loader<D>) loader);
		}
	}

	@Override
	public <D> android.content.Loader<D> initLoader(int id, Bundle args, android.app.LoaderManager.LoaderCallbacks<D> callback) {
		return manager.initLoader(id, args, callback);
	}

	@Override
	public <D> android.content.Loader<D> restartLoader(int id, Bundle args, android.app.LoaderManager.LoaderCallbacks<D> callback) {
		return manager.restartLoader(id, args, callback);
	}

	@Override
	public void destroyLoader(int id) {
		manager.destroyLoader(id);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <D> Loader<D> getLoader(int id) {
		return (Loader<D>) manager.getLoader(id);
	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		manager.dump(prefix, fd, writer, args);
	}
}
