// Stand-in for the maker's own library in.renvalio.peterson (not served by any registry):
// a small working replacement with only the members the app calls.
package in.renvalio.peterson.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A paging container: the children are laid side by side, each one pager wide, and the pager
 * shows one of them (a "screen") at a time. A horizontal swipe moves to the neighbouring screen;
 * setCurrentScreen moves to any screen.
 */
public class HorizontalPager extends ViewGroup {

	private static final int SNAP_DURATION = 300;

	private final Scroller scroller;

	private final int touchSlop;

	private final int minimumFlingVelocity;

	private int currentScreen;

	private HorizontalPagerListener listener;

	private VelocityTracker velocityTracker;

	private boolean dragging;

	private float downX;

	private float downY;

	private float lastMotionX;

	public HorizontalPager(Context context) {
		this(context, null);
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HorizontalPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Moves to the screen (clamped to the children there are), scrolling there when animate is
	 * true and jumping otherwise, and tells the listener at once.
	 */
	public void setCurrentScreen(int screen, boolean animate) {
		int last = Math.max(getChildCount() - 1, 0);
		currentScreen = Math.max(0, Math.min(screen, last));

		int targetX = currentScreen * getWidth();
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		if (animate && getWidth() > 0) {
			int startX = getScrollX();
			scroller.startScroll(startX, 0, targetX - startX, 0, SNAP_DURATION);
			invalidate();
		} else {
			scrollTo(targetX, 0);
		}

		if (listener != null) {
			listener.onScreenSwitch(currentScreen);
		}
	}

	public void setListener(HorizontalPagerListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int maxChildHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
		}
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec)
				: resolveSize(maxChildHeight, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(childLeft, 0, childLeft + width, child.getMeasuredHeight());
			childLeft += width;
		}
		if (scroller.isFinished() && !dragging) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) {
			listener.onScrollChanged(l, t, oldl, oldt);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastMotionX = ev.getX();
			downY = ev.getY();
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			checkStartDrag(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			downX = lastMotionX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				checkStartDrag(ev);
			}
			if (dragging) {
				float x = ev.getX();
				int maxScrollX = Math.max(getChildCount() - 1, 0) * getWidth();
				int newScrollX = (int) (getScrollX() + lastMotionX - x);
				lastMotionX = x;
				scrollTo(Math.max(0, Math.min(newScrollX, maxScrollX)), 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				velocityTracker.computeCurrentVelocity(1000);
				float velocityX = velocityTracker.getXVelocity();
				int target;
				if (velocityX > minimumFlingVelocity) {
					target = currentScreen - 1;
				} else if (velocityX < -minimumFlingVelocity) {
					target = currentScreen + 1;
				} else {
					target = nearestScreen();
				}
				dragging = false;
				setCurrentScreen(target, true);
			}
			releaseVelocityTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				setCurrentScreen(nearestScreen(), true);
			}
			releaseVelocityTracker();
			break;
		}
		return true;
	}

	private void checkStartDrag(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		float dy = Math.abs(ev.getY() - downY);
		if (dx > touchSlop && dx > dy) {
			dragging = true;
			lastMotionX = ev.getX();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	private int nearestScreen() {
		int width = getWidth();
		return width > 0 ? (getScrollX() + width / 2) / width : currentScreen;
	}

	private void releaseVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
