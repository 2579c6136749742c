package com.valmerix.mifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Android's part around the app, for the tests and the start: the Wi-Fi's gateway, the WebView
 * reporting a page load, and time for the app's own threads.
 */
final class AppHost {

	/** 127.0.0.1: this machine stands for the router. */
	static final int GATEWAY = 0x0100007F;

	static void setGateway(int gateway) {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = gateway;
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	/** Runs the UI thread's messages, for up to 5 s, until the condition holds. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}

	/** Starts MainActivity and waits until it loads its first page. */
	static MainActivity startMain() throws InterruptedException {
		setGateway(GATEWAY);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		waitFor(() -> shadowOf(activity.webView).getLastLoadedUrl() != null);
		return activity;
	}

	/** The user's tap on a dialog's button. */
	static AlertDialog click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/** What Android's WebView reports to the app's client once the page has loaded. */
	static MainActivity finishLoad(MainActivity activity) {
		WebView webView = activity.webView;
		String url = shadowOf(webView).getLastLoadedUrl();
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		return activity;
	}
}
