/*
 * Checks the splash screen's timing and where it leads: it shows a welcome bitmap, waits 3
 * seconds, then finishes with a fade transition and opens the tour on the first run, or the main
 * page once the tour has been opened.
 */
package com.valmerix.mifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private static ShadowActivity splash() {
		AppStart activity = Robolectric.setupActivity(AppStart.class);
		BitmapDrawable welcome = (BitmapDrawable) activity.findViewById(R.id.welcomeimg).getBackground();
		assertNotNull(welcome.getBitmap());
		// Idling 2900 ms and then 100 ms more brackets the 3 s delay: nothing has started before
		// it, and the next screen and finish happen by it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(activity).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(activity.isFinishing());
		assertEquals(R.anim.fade, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.hold, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
		return shadowOf(activity);
	}

	@Test
	public void splashOpensTheTourOnTheFirstRunAndTheMainPageAfter() {
		assertEquals(FirstInstallActivity.class.getName(), splash().getNextStartedActivity().getComponent().getClassName());

		// Opening the tour once records that the first run is over, so the second splash goes to
		// MainActivity.
		Robolectric.setupActivity(FirstInstallActivity.class);
		assertEquals(MainActivity.class.getName(), splash().getNextStartedActivity().getComponent().getClassName());
	}
}
