/*
 * Serves update files from a temporary folder through VendorServer on loopback port 80 and lets
 * MainActivity and its UpdateManager fetch them. The web UI check compares mifi.ver with the
 * recorded ui_version, checks mifi.zip against mifi.zip.md5 and unpacks it on the next start; the
 * app check reads appVersion.json, offers the download, compares the APK's signature and hands it
 * to the installer. Each test starts with an empty folder.
 */
package com.valmerix.mifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import vendor.VendorServer;

/**
 * The web UI and app updates, against the stand-in vendor server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws IOException {
		// One server, started once, serves every test in this class.
		server = VendorServer.start(folder.getRoot(), 80);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void emptyFolder() throws IOException {
		// delete removes the root too, so it is recreated; files from an earlier test would
		// otherwise still be served.
		folder.delete();
		folder.getRoot().mkdirs();
	}

	private static void serve(String path, byte[] body) throws IOException {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body);
	}

	private static void serveApp(String version, int grade, String downloadPath) throws IOException {
		// Writes appVersion.json with appType 4, which VersionParser needs, as
		// versionParserRejectsABodyWithoutAppTypeOrThatIsNoJson shows.
		serve("lbs/rest/appVersion.json", ("{\"appType\":4,\"grade\":" + grade + ",\"ver\":\"" + version
				+ "\",\"downloadPath\":\"" + downloadPath + "\",\"memo\":\"\"}").getBytes());
	}

	private static byte[] zip(String name, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// One-entry zip built in memory; closing the stream writes the zip's central directory, so
		// toByteArray must come after it.
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes());
		zip.close();
		return bytes.toByteArray();
	}

	/** Serves a web UI package of the given version and its checksum. */
	private static void serveUi(String version, String md5) throws Exception {
		byte[] ui = zip("index.html", "<p>UI " + version + "</p>");
		serve("base/mifi.ver", version.getBytes());
		serve("base/mifi.zip", ui);
		serve("base/mifi.zip.md5", (md5 != null ? md5
				: String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(ui)))).getBytes());
	}

	@Test
	public void newerWebUiIsDownloadedCheckedAndUnpackedOnTheNextStart() throws Exception {
		serveUi("2", null);
		MainActivity activity = AppHost.finishLoad(AppHost.startMain());
		SharedPreferences prefs = activity.getSharedPreferences("mifiparams", 0);
		// The download runs off the test thread, so the test polls for ui_update; by then
		// ui_version reads 2.
		assertTrue(AppHost.waitFor(() -> prefs.getBoolean("ui_update", false)));
		assertEquals(2, prefs.getInt("ui_version", 0));

		// The second start finds ui_update, unpacks the downloaded package over index.html and
		// clears the flag; prefs reads the same store, so it sees that.
		MainActivity next = AppHost.startMain();
		assertEquals("<p>UI 2</p>", Files.readString(new File(next.uiDirectory, "index.html").toPath()));
		assertFalse(prefs.getBoolean("ui_update", true));
	}

	@Test
	public void webUiUpdateRecordsNothingForABadOrEmptyChecksumOrNoNewerVersion() throws Exception {
		MainActivity activity = AppHost.startMain();
		SharedPreferences prefs = activity.getSharedPreferences("mifiparams", 0);
		serveUi("2", "00000000000000000000000000000000");
		activity.checkUiUpdate();
		// After this checksum and the empty one below, ui_version stays 1; this first case also
		// leaves ui_update unset.
		assertEquals(1, prefs.getInt("ui_version", 0));
		assertFalse(prefs.getBoolean("ui_update", false));
		serveUi("2", "");
		activity.checkUiUpdate();
		assertEquals(1, prefs.getInt("ui_version", 0));

		File download = new File(activity.uiDirectory, "mifi.zip");
		// Removing any earlier download first makes its absence below mean version 1 caused no
		// download at all.
		download.delete();
		serveUi("1", null);
		activity.checkUiUpdate();
		assertFalse(download.exists());
	}

	@Test
	public void unzipSkipsEntriesOutsideTheUiFolder() throws Exception {
		MainActivity activity = AppHost.startMain();
		// The entry's ../ name points above uiDirectory; the test checks it was not written into
		// the files folder.
		activity.unzip(new ByteArrayInputStream(zip("../escaped.html", "x")), activity.uiDirectory, true);
		assertFalse(new File(activity.getFilesDir(), "escaped.html").exists());
	}

	/** Tells the host's package manager the signatures Android would read off the app and the APK. */
	private static void sign(MainActivity activity, String app, String apk) {
		// Signature takes the signature as hex text; equal strings make the app's and the APK's
		// signatures match.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] {new Signature(app)};
		PackageInfo archive = new PackageInfo();
		archive.packageName = activity.getPackageName();
		archive.signatures = new Signature[] {new Signature(apk)};
		// Keyed by the path the download is saved to, files/mifiupdate.apk, so a lookup of that
		// archive returns these values.
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(
				new File(activity.getFilesDir(), "mifiupdate.apk").getPath(), archive);
	}

	@Test
	public void newerAppIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		byte[] apk = "signed package".getBytes();
		serve("app/mifi-1.1.0.apk", apk);
		serveApp("1.1.0", 0, "app/mifi-1.1.0.apk");
		MainActivity activity = AppHost.finishLoad(AppHost.startMain());
		sign(activity, "0a0b", "0a0b");
		assertTrue(AppHost.waitFor(() -> activity.monitor.updating));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.update_msg), shadowOf(offer).getMessage());

		AppHost.click(offer, AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent points at the saved file, whose bytes must equal what was served.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertEquals(UpdateManager.STATE_INSTALLED, activity.updateState);
		assertTrue(activity.monitor.progressBar.getProgress() > 0);
	}

	@Test
	public void onlyAHigherVersionThatParsesIsAnUpdate() throws Exception {
		UpdateManager monitor = AppHost.startMain().monitor;
		serveApp("1.0.0", 0, "");
		// Equal 1.0.0 is no update while 1.0.1 is; 0.9.10 is lower, and the two-part 1.1 gives
		// false though it reads higher.
		assertFalse(monitor.checkForUpdate());
		serveApp("1.0.1", 0, "");
		assertTrue(monitor.checkForUpdate());
		serveApp("0.9.10", 0, "");
		assertFalse(monitor.checkForUpdate());
		serveApp("1.1", 0, "");
		assertFalse(monitor.checkForUpdate());
	}

	@Test
	public void versionParserRejectsABodyWithoutAppTypeOrThatIsNoJson() {
		// Both a body lacking appType and a truncated one give null rather than a result.
		assertNull(new VersionParser("{\"grade\":1,\"ver\":\"2.0.0\"}").parse());
		assertNull(new VersionParser("{\"appType\":4,").parse());
	}

	@Test
	public void decliningAForcedUpdateEndsTheAppAndAPlainOneOnlyCloses() throws Exception {
		MainActivity activity = AppHost.startMain();
		// showUpdateDialog(0) is the plain offer: its negative button just closes it.
		activity.monitor.showUpdateDialog(0);
		assertFalse(AppHost.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE).isShowing());
		assertFalse(activity.isFinishing());

		activity.monitor.showUpdateDialog(1);
		AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.update_force_msg), shadowOf(forced).getMessage());
		// Turns the app's System.exit into a catchable exception that carries the status;
		// checkPermission allows everything else, including installing this manager and removing
		// it in finally.
		SecurityManager exit = new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(exit);
		try {
			AppHost.click(forced, AlertDialog.BUTTON_NEGATIVE);
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue(activity.isFinishing());
	}

	/** Offers the served update, with an APK signed as given, and confirms it: the download starts. */
	private static MainActivity confirmUpdate(String downloadPath, String apkSignature) throws Exception {
		serveApp("9.0.0", 0, downloadPath);
		MainActivity activity = AppHost.startMain();
		sign(activity, "0a0b", apkSignature);
		// Asserts 9.0.0 counts as newer, then startUpdate shows the offer and its positive button
		// starts the download.
		assertTrue(activity.monitor.checkForUpdate());
		activity.monitor.startUpdate();
		AppHost.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		return activity;
	}

	@Test
	public void downloadReportsFailureAForeignSignatureAndCancel() throws Exception {
		// The missing APK gets a 404 from the server, which ends in STATE_DOWNLOAD_FAILED and the
		// failed-download toast.
		MainActivity failed = confirmUpdate("app/missing.apk", "0a0b");
		assertTrue(AppHost.waitFor(() -> failed.updateState == UpdateManager.STATE_DOWNLOAD_FAILED));
		assertEquals(failed.getString(R.string.update_failed_download), ShadowToast.getTextOfLatestToast());

		serve("app/mifi.apk", new byte[64 * 1024]);
		// An APK signed 0c0d, unlike the app's 0a0b, is downloaded, then deleted without starting
		// the installer.
		MainActivity foreign = confirmUpdate("app/mifi.apk", "0c0d");
		assertTrue(AppHost.waitFor(() -> foreign.updateState == UpdateManager.STATE_DOWNLOAD_FAILED));
		assertFalse(new File(foreign.getFilesDir(), "mifiupdate.apk").exists());
		assertNull(shadowOf(foreign).getNextStartedActivity());

		MainActivity cancelled = confirmUpdate("app/mifi.apk", "0a0b");
		// The dialog shown after confirming is dismissed with its negative button, and the test
		// checks STATE_FORCE_CANCELLED straight after the click.
		AppHost.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(UpdateManager.STATE_FORCE_CANCELLED, cancelled.updateState);
	}
}
