// Stand-in for the support library's CursorLoader: a support Loader that runs a framework CursorLoader and hands on its results.
package android.support.v4.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Unlike the support class, an AsyncTaskLoader, this queries nothing itself: the framework loader
 * does, and its results and cancellations are passed on.
 */
public class CursorLoader extends Loader<Cursor>
		implements android.content.Loader.OnLoadCompleteListener<Cursor>, android.content.Loader.OnLoadCanceledListener<Cursor> {

	private final android.content.CursorLoader loader;

	public CursorLoader(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		super(context);
		loader = new android.content.CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder);
		loader.registerListener(0, this);
		loader.registerOnLoadCanceledListener(this);
	}

	@Override
	public void onLoadComplete(android.content.Loader<Cursor> source, Cursor data) {
		deliverResult(data);
	}

	@Override
	public void onLoadCanceled(android.content.Loader<Cursor> source) {
		deliverCancellation();
	}

	@Override
	protected void onStartLoading() {
		loader.startLoading();
	}

	@Override
	protected void onForceLoad() {
		loader.forceLoad();
	}

	@Override
	protected boolean onCancelLoad() {
		return loader.cancelLoad();
	}

	@Override
	protected void onStopLoading() {
		loader.stopLoading();
	}

	@Override
	protected void onReset() {
		loader.reset();
	}
}
