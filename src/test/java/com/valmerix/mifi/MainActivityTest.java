/*
 * Runs MainActivity under Robolectric with the gateway set by AppHost and drives its WebView
 * clients, its JavaScript bridge and Wi-Fi broadcasts by hand, checking what the app loads, stores
 * in the mifiparams preferences, starts and shows. Tests invoke the WebViewClient's page callbacks
 * themselves, directly or through AppHost.finishLoad.
 */
package com.valmerix.mifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void mainPageUnpacksTheUiAndLoadsTheIndexWithTheGateway() throws Exception {
		MainActivity activity = AppHost.startMain();
		assertEquals(1, activity.getSharedPreferences("mifiparams", 0).getInt("ui_version", 0));
		assertEquals("127.0.0.1", activity.getSharedPreferences("mifiparams", 0).getString("hostip", null));
		File index = new File(activity.getFilesDir(), "mifi/index.html");
		assertTrue(Files.readString(index.toPath()).contains("onWifiStateCallback"));
		ShadowWebView web = shadowOf(activity.webView);
		// The index is opened from the app's files folder with the gateway passed in the query
		// string.
		assertEquals("file:///" + index + "?gatewayip=127.0.0.1", web.getLastLoadedUrl());
		assertTrue(web.getJavascriptInterface("MifiHttp") instanceof JsBridge);

		// Two page starts in a row, as in a redirect: the second replaces the loading dialog and
		// hides the first, and onPageFinished hides the one left.
		web.getWebViewClient().onPageStarted(activity.webView, web.getLastLoadedUrl(), null);
		AlertDialog redirected = activity.loadingDialog;
		web.getWebViewClient().onPageStarted(activity.webView, web.getLastLoadedUrl(), null);
		AlertDialog loading = activity.loadingDialog;
		assertFalse(redirected.isShowing());
		assertTrue(loading.isShowing());
		web.getWebViewClient().onPageFinished(activity.webView, web.getLastLoadedUrl());
		assertFalse(loading.isShowing());
	}

	@Test
	public void pageBridgeKeepsValuesLogsAndOpensTheBrowserAndTheScanner() throws Exception {
		MainActivity activity = AppHost.startMain();
		// The bridge is the object the page reaches under the name MifiHttp.
		JsBridge bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("MifiHttp");
		// getString gives the default until setString stores a value under that key.
		assertEquals("none", bridge.getString("note", "none"));
		bridge.setString("note", "router in the hall");
		assertEquals("router in the hall", bridge.getString("note", "none"));

		// log takes Base64 of UTF-8 text and logs the decoded text under tag mifi, so non-ASCII
		// characters survive the trip.
		bridge.log(Base64.encodeToString("gateway: ü".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
		assertTrue(ShadowLog.getLogsForTag("mifi").stream().anyMatch(log -> log.msg.equals("gateway: ü")));

		// browser opens the given URL with an ACTION_VIEW intent.
		bridge.browser("http://127.0.0.1/");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/"), browser.getData());

		// The scanner starts once until its result comes back.
		bridge.scanBarcode();
		Intent scan = shadowOf(activity).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		bridge.scanBarcode();
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A cancelled result is enough to clear the pending scan.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
		bridge.scanBarcode();
		assertEquals(scan.getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
	}

	/**
	 * Broadcasts a Wi-Fi network state change with the given state and runs the main looper, so
	 * the app's receiver has handled it before this returns.
	 */
	private static void wifi(NetworkInfo.State state) {
		Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				null, ConnectivityManager.TYPE_WIFI, 0, true, state));
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wifiChangesReachThePageAfterTheFirstLoad() throws Exception {
		MainActivity activity = AppHost.startMain();
		String index = shadowOf(activity.webView).getLastLoadedUrl();
		// Before the first load finishes, a Wi-Fi change loads nothing into the page.
		wifi(NetworkInfo.State.DISCONNECTED);
		assertEquals(index, shadowOf(activity.webView).getLastLoadedUrl());

		AppHost.finishLoad(activity);
		// A new gateway, which the page callback and hostip then both see as 127.0.0.2.
		AppHost.setGateway(0x0200007F);
		wifi(NetworkInfo.State.CONNECTED);
		assertEquals("javascript:onWifiStateCallback('127.0.0.2')", shadowOf(activity.webView).getLastLoadedUrl());
		assertEquals("127.0.0.2", activity.getSharedPreferences("mifiparams", 0).getString("hostip", null));

		wifi(NetworkInfo.State.DISCONNECTED);
		// Losing Wi-Fi passes 'none' instead of an address.
		assertEquals("javascript:onWifiStateCallback('none')", shadowOf(activity.webView).getLastLoadedUrl());
	}

	@Test
	public void backKeyGoesBackInHistoryAndAsksToExitOnTheIndex() throws Exception {
		MainActivity activity = AppHost.startMain();
		ShadowWebView web = shadowOf(activity.webView);
		String index = web.getLastLoadedUrl();
		// History is the index and then status.html, so the first back returns to the index
		// without asking.
		web.pushEntryToHistory(index);
		web.pushEntryToHistory("file:///android_asset/status.html");
		activity.onBackPressed();
		assertEquals(index, activity.webView.getUrl());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With the index on top, back asks to exit: the negative button closes the dialog and
		// keeps the activity, the positive one finishes it.
		web.pushEntryToHistory(index);
		activity.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.exit_alert), shadowOf(ask).getMessage());
		assertFalse(AppHost.click(ask, AlertDialog.BUTTON_NEGATIVE).isShowing());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		AppHost.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageAlertsAndLoadErrorsShowDialogsButMifiLogIsOnlyLogged() throws Exception {
		MainActivity activity = AppHost.startMain();
		WebView webView = activity.webView;
		boolean[] confirmed = {false};
		// The JsResult's receiver runs when the result completes; here the dialog's negative
		// button completes it.
		shadowOf(webView).getWebChromeClient().onJsAlert(webView, "file:///index.html", "saved", new JsResult(result -> confirmed[0] = true));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(alert).getMessage().toString().contains("saved"));
		AppHost.click(alert, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(confirmed[0]);

		// A real load error gets its own dialog titled error_occur.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "http://router/");
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(alert, error);
		assertEquals(activity.getString(R.string.error_occur), shadowOf(error).getTitle());
		assertTrue(error.isShowing());

		// A MifiLog message arriving as an error only goes to the log: no new dialog replaces the
		// error one.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -1, "MifiLog: page ready", "http://router/");
		assertSame(error, ShadowDialog.getLatestDialog());
		assertTrue(ShadowLog.getLogsForTag("mifi").stream().anyMatch(log -> log.msg.equals("MifiLog: page ready")));
	}
}
