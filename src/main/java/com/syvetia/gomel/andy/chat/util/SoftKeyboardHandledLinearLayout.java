package com.syvetia.gomel.andy.chat.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells its listener when the soft keyboard comes up, seen as the layout
 * losing a good part of its height at once.
 */
public class SoftKeyboardHandledLinearLayout extends LinearLayout {

	/**
	 * Given in dp so the threshold scales with the screen: at density 2 it is 200 px.
	 */
	private static final int KEYBOARD_MIN_HEIGHT_DP = 100;

	private SoftKeyboardVisibilityChangeListener listener;

	public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSoftKeyboardVisibilityChangeListener(SoftKeyboardVisibilityChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// An old height of 0 is the first layout and is ignored. Only a shrink counts, e.g. 1200
		// to 700 px at density 2 is past 200 px. Growing back reports nothing.
		if (listener != null && oldh > 0 && oldh - h > KEYBOARD_MIN_HEIGHT_DP * getResources().getDisplayMetrics().density) {
			listener.onSoftKeyboardShow();
		}
	}

	public interface SoftKeyboardVisibilityChangeListener {
		void onSoftKeyboardShow();
	}
}
