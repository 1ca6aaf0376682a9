// Stand-in for the support library's SwipeRefreshLayout: a FrameLayout whose downward pull from the top of its content starts a refresh, shown as a bar while it runs.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener listener;
	private boolean refreshing;
	private final Paint paint = new Paint();
	private final float pullDistance;
	private final float barHeight;
	/** Where the current pull started, or NaN when the content was not at its top. */
	private float startY = Float.NaN;

	public SwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		pullDistance = 64 * density;
		barHeight = 4 * density;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		invalidate();
	}

	public void setColorSchemeResources(int... colorResIds) {
		// Only the first colour is used, unlike the support library, whose spinner cycles through
		// all the colours given.
		paint.setColor(getContext().getColor(colorResIds[0]));
		invalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		View child = getChildAt(0);
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startY = child != null && child.canScrollVertically(-1) ? Float.NaN : ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() - startY > pullDistance
				&& isEnabled() && !refreshing) {
			startY = Float.NaN;
			setRefreshing(true);
			if (listener != null) {
				listener.onRefresh();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (refreshing) {
			canvas.drawRect(0, 0, getWidth(), barHeight, paint);
		}
	}
}
