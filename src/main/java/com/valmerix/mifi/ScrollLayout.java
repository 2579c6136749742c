/*
 * A drag moves the scroll offset directly. On release a target page is picked from fling speed or
 * position, and snapToPage starts a Scroller slide that computeScroll advances on each redraw.
 * currentPage holds the last page snapped to, and flings count from it.
 */
package com.valmerix.mifi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side as pages, each as wide as itself, and follows a sideways drag.
 * On release it settles on the nearest page, or the next one on a fling, and tells the listener
 * which page it settled on.
 */
public class ScrollLayout extends ViewGroup {

	/**
	 * Pixels per second, matching computeCurrentVelocity(1000); it is not scaled for screen
	 * density.
	 */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller scroller;
	private final int touchSlop;
	private VelocityTracker velocityTracker;
	private float lastMotionX;
	private boolean dragging = false;
	private int currentPage = 0;
	private IntCallback listener = null;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnViewChangeListener(IntCallback listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Page i spans x from i*width to (i+1)*width; at width 480 the second page covers
			// 480..960.
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
	}

	private void snapToPage(int page) {
		currentPage = Math.max(0, Math.min(page, getChildCount() - 1));
		int delta = currentPage * getWidth() - getScrollX();
		// Slide duration in ms equals its distance in pixels: from scrollX 600 to page 1 at width
		// 480, delta is -120 and the slide takes 120 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		invalidate();
		// Called at once, before the slide ends, and on every release even if the page did not
		// change.
		if (listener != null) {
			listener.onStateChanged(currentPage);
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
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// A sideways drag that starts on a page's button still moves the pages.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastMotionX = event.getX();
			dragging = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE
				&& Math.abs(event.getX() - lastMotionX) > touchSlop) {
			dragging = true;
		}
		// lastMotionX is not updated on moves here, so the slop counts from the down point; once
		// this returns true the child gets a cancel and later events go to onTouchEvent.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scroller.abortAnimation();
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			scrollBy((int) (lastMotionX - x), 0);
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			float velocityX = velocityTracker.getXVelocity();
			// Positive velocity means the finger moved right, so a fast one goes back a page.
			if (velocityX > SNAP_VELOCITY) {
				snapToPage(currentPage - 1);
			} else if (velocityX < -SNAP_VELOCITY) {
				snapToPage(currentPage + 1);
			} else {
				// Nearest page by rounding: at width 480, scrollX 250 gives (250+240)/480 = 1 and
				// scrollX 230 gives 470/480 = 0.
				snapToPage((getScrollX() + getWidth() / 2) / getWidth());
			}
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			break;
		}
		return true;
	}
}
