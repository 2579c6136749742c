package com.valmerix.mifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start, not a test: Robolectric plays Android for the app. It starts AppStart as
 * Android's launcher would, lets the splash pass, starts each activity that the app starts in
 * turn (tapping the tour's Start button as a user would) and prints the app's log.
 * Run: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(AppLauncher.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		AppHost.setGateway(AppHost.GATEWAY);
		Activity activity = Robolectric.setupActivity(AppStart.class);
		System.out.println("screen: AppStart");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		while (true) {
			View start = activity.findViewById(R.id.startBtn);
			if (start != null) {
				start.performClick();
			}
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null) {
				break;
			}
			System.out.println("screen: " + next.getComponent().getShortClassName());
			activity = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			if (activity instanceof MainActivity) {
				MainActivity main = (MainActivity) activity;
				AppHost.waitFor(() -> shadowOf(main.webView).getLastLoadedUrl() != null);
				AppHost.finishLoad(main);
				// Gives the update checks 5 s to talk to the vendor's server.
				AppHost.waitFor(() -> false);
			}
		}
	}
}
