// Stand-in for the support library's v7 ActionBar: the activity's framework ActionBar under the support name.
package android.support.v7.app;

import android.view.View;

public class ActionBar {

	private final android.app.ActionBar actionBar;

	/**
	 * The support ActionBar is abstract; this wraps a framework ActionBar it is given.
	 */
	public ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void setCustomView(int resId) {
		actionBar.setCustomView(resId);
	}

	public View getCustomView() {
		return actionBar.getCustomView();
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setDisplayShowCustomEnabled(boolean showCustom) {
		actionBar.setDisplayShowCustomEnabled(showCustom);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}
}
