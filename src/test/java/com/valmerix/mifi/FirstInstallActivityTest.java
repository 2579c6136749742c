/*
 * Drives the tour's ScrollLayout with synthetic touch sequences and reads the settled page from
 * the dot row, where exactly one dot, the current page's, is disabled. Fast drags step one page,
 * slow drags settle on the nearest page, and Start opens MainActivity.
 */
package com.valmerix.mifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstInstallActivityTest {

	/** Drags across the pages from one share of their width to another, taking the given time. */
	private static void drag(ScrollLayout pages, float from, float to, long millis) {
		float y = pages.getHeight() / 2f;
		// Positions are shares of the layout's width, so 0.9 to 0.1 is a leftward drag of 0.8
		// widths.
		pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from * pages.getWidth(), y, 0));
		for (int i = 1; i <= 4; i++) {
			// Four moves evenly spaced in both distance and time give the VelocityTracker a steady
			// speed; the up event lands on the end point at the full duration.
			float x = (from + (to - from) * i / 4) * pages.getWidth();
			pages.dispatchTouchEvent(MotionEvent.obtain(0, millis * i / 4, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pages.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, to * pages.getWidth(), y, 0));
	}

	private static int currentDot(ViewGroup dots) {
		int current = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			if (!dots.getChildAt(i).isEnabled()) {
				assertEquals(-1, current);
				current = i;
			}
		}
		return current;
	}

	@Test
	public void tourSwipesThroughItsPagesAndStartOpensTheMainPage() {
		FirstInstallActivity tour = Robolectric.setupActivity(FirstInstallActivity.class);
		// Merely opening the tour stores mifi_firstinstall as false.
		assertFalse(tour.getSharedPreferences("mifiparams", 0).getBoolean("mifi_firstinstall", true));
		ScrollLayout pages = tour.findViewById(R.id.scrollLayout);
		ViewGroup dots = tour.findViewById(R.id.pointLayout);
		assertEquals(3, pages.getChildCount());
		assertEquals(0, currentDot(dots));

		// 0.8 widths in 100 ms is a leftward fling that goes to page 1; the reverse fling returns
		// to page 0.
		drag(pages, 0.9f, 0.1f, 100);
		assertEquals(1, currentDot(dots));
		drag(pages, 0.1f, 0.9f, 100);
		assertEquals(0, currentDot(dots));

		tour.findViewById(R.id.startBtn).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tour.isFinishing());
	}

	@Test
	public void slowDragSettlesOnTheNearestPage() {
		FirstInstallActivity tour = Robolectric.setupActivity(FirstInstallActivity.class);
		ScrollLayout pages = tour.findViewById(R.id.scrollLayout);
		ViewGroup dots = tour.findViewById(R.id.pointLayout);

		// Over 2 s these drags stay slow: 0.3 widths leaves the offset nearer page 0, while 0.7
		// widths passes the halfway point and settles on page 1.
		drag(pages, 0.6f, 0.3f, 2000);
		assertEquals(0, currentDot(dots));
		drag(pages, 0.9f, 0.2f, 2000);
		assertEquals(1, currentDot(dots));
	}
}
