// Stand-in for the design library's Snackbar: a bar with the text and an optional action button, shown at the bottom of the screen's content.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Snackbar {

	public static final int LENGTH_INDEFINITE = -2;
	public static final int LENGTH_SHORT = -1;
	public static final int LENGTH_LONG = 0;

	private final ViewGroup parent;
	private final LinearLayout bar;
	private final int duration;

	private Snackbar(ViewGroup parent, CharSequence text, int duration) {
		this.parent = parent;
		this.duration = duration;
		Context context = parent.getContext();
		bar = new LinearLayout(context);
		bar.setBackgroundColor(0xFF323232);
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(Color.WHITE);
		bar.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}

	/**
	 * Shows in the screen's content frame that holds the view, or else in the outermost frame
	 * above it.
	 */
	public static Snackbar make(View view, int resId, int duration) {
		ViewGroup frame = null;
		// Unlike the design library, which prefers a CoordinatorLayout over the content frame,
		// this stub looks only for FrameLayouts.
		for (ViewParent v = view instanceof ViewParent ? (ViewParent) view : view.getParent(); v instanceof View; v = v.getParent()) {
			if (v instanceof FrameLayout) {
				frame = (FrameLayout) v;
				if (frame.getId() == android.R.id.content) {
					break;
				}
			}
		}
		if (frame == null) {
			throw new IllegalArgumentException("No suitable parent found from the given view.");
		}
		return new Snackbar(frame, view.getResources().getText(resId), duration);
	}

	public Snackbar setAction(int resId, final View.OnClickListener listener) {
		Button button = new Button(bar.getContext());
		button.setText(resId);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				dismiss();
			}
		});
		bar.addView(button);
		return this;
	}

	/**
	 * This stub adds the bar at once, with no animation and no queue, so several bars can show
	 * together, unlike the library, which shows one at a time.
	 */
	public void show() {
		parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		if (duration != LENGTH_INDEFINITE) {
			bar.postDelayed(new Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			}, duration == LENGTH_SHORT ? 1500 : 2750);
		}
	}

	private void dismiss() {
		parent.removeView(bar);
	}
}
