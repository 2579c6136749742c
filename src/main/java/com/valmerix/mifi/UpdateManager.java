/*
 * Checks a server for a newer version, asks the user, downloads the package and starts the
 * installer. checkForUpdate fills updateInfo and compares its version with the app_version string.
 * startUpdate then shows the update dialog, whose confirm button opens the progress dialog and
 * starts a DownloadTask thread. DownloadTask and DownloadHandler work directly on the
 * package-private fields, and the handler calls installApk, which checks the package signature
 * before launching. The updating flag makes checkForUpdate return false from startUpdate until an
 * install, a rejection or a forced cancel clears it.
 */
package com.valmerix.mifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

public class UpdateManager {
    /**
     * Sent as the appType query parameter of the version request.
     */
    public static int appType = 4;

	/**
	 * State codes passed to the listener for an install, an available update, a forced cancel and
	 * a failed download.
	 */
	public static int STATE_INSTALLED = 1;
	public static int STATE_UPDATE_AVAILABLE = 2;	
	public static int STATE_FORCE_CANCELLED = 3;
	public static int STATE_DOWNLOAD_FAILED = 4;
	
    /**
     * Set by checkForUpdate, even to null; startUpdate reads its grade, so a successful check must
     * come first.
     */
    VersionInfo updateInfo = null;
    /**
     * Written by the cancel button and read by the download loop after each chunk.
     */
    boolean cancelled = false;

    private String statusText = "";
    private String apkPath = "";

    Activity activity;
    ProgressBar progressBar;
    /**
     * Percentage written by the download thread and read by the handler on message 1.
     */
    int progress = 0;
	private Thread downloadThread;
	AlertDialog progressDialog = null;
	/**
	 * Cleared by installApk and the forced-cancel button; while it is true, checkForUpdate returns
	 * false without fetching.
	 */
	boolean updating = false;
	
	UpdateStateListener listener = null;
	
	/**
	 * The handler binds to the Looper of the thread that constructs this manager, so that thread
	 * receives the download messages.
	 */
	private Runnable downloadTask = new DownloadTask(this);
	Handler progressHandler = new DownloadHandler(this);
	
	public UpdateManager(Activity activity, UpdateStateListener listener) {
		this.activity = activity;
		this.listener = listener;
		// This is the file DownloadTask writes through openFileOutput, which saves into
		// getFilesDir.
		apkPath = this.activity.getFilesDir().toString() + File.separator + "mifiupdate.apk";
	}

	/**
	 * @param version
	 *            version is x.y.z => code is (x << 24 | y << 8 | z)
	 */
	private int parseVersionCode(String version) {
		// Example: 1.2.3 gives (1<<16|2)<<8 = 0x01000200, then |3 = 0x01000203. Fewer than three
		// parts or a non-numeric part throws, and checkForUpdate catches it. The order of the
		// codes holds only while z stays below 256 and y below 65536.
		String[] parts = version.split("\\.");
		int length = parts.length;
		Log.d("UpdateManager", "length: " + length);
		int versionCode = (Integer.parseInt(parts[0]) << 16 | Integer.parseInt(parts[1])) << 8;
		versionCode |= Integer.parseInt(parts[2]);

		return versionCode;
	}

	/**
	 * @return update lastest version entity;
	 */
	private VersionInfo fetchUpdateInfo() {
		VersionInfo versionInfo = null;
		// Any connection error, a body that cannot be read, or a status other than 200 makes this
		// return null.
		String url = "http://api.vendor.example:80/lbs/rest/appVersion.json?appType=" + appType;
        HttpGet getRequest = new HttpGet(url);
        HttpResponse response = null;
        try {
        	response = HttpClientHolder.getClient().execute(getRequest);
        } catch (ConnectTimeoutException e) {
        	e.printStackTrace();
        	return versionInfo;
		} catch (Exception e) {
			Log.d("UpdateManager", e.toString());
        	e.printStackTrace();
        	return versionInfo;
		}
        // response is non-null here, because each failed execute returns early.
        int httpcode = response.getStatusLine().getStatusCode();
        String responseMsg = null;
        try {
			responseMsg = EntityUtils.toString(response.getEntity());
		} catch (ParseException e) {
        	e.printStackTrace();
        	return versionInfo;
		} catch (IOException e) {
        	e.printStackTrace();
        	return versionInfo;
		}
        
		Log.d("UpdateManager", "httpcode:" + httpcode + "; response:" + responseMsg);
        if (httpcode == 200) {
        	// The body is parsed only for status 200, and whatever the parser returns is passed
        	// back unchanged.
        	VersionParser parser = new VersionParser(responseMsg);
        	versionInfo = parser.parse();
        }
        
        return versionInfo;
	}

    /**
     * Called by the confirm button. It builds the dialog and assigns progressBar and
     * progressDialog before starting the download, so the handler's messages find them set.
     */
    final void showProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View v = LayoutInflater.from(activity).inflate(R.layout.updateprogress, null);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);

        builder.setTitle(activity.getString(R.string.update_progress_tip));
        builder.setView(v);
        builder.setNegativeButton(activity.getString(R.string.cancel), new CancelClickListener(this));

        progressDialog = builder.create();
        progressDialog.show();

        // begin download apk task
        startDownload();
    }

    /**
     * Each call wraps the same DownloadTask instance in a new thread.
     */
    private void startDownload() {
        downloadThread = new Thread(downloadTask);
        downloadThread.start();
    }
    
    /**
     * Runs on the handler's thread after message 2. If the file is missing it returns without
     * clearing updating or telling the listener.
     */
    final void installApk() {
        File file = new File(apkPath);
        if (!file.exists()) {
            return;
        }

        // A package whose package name or signatures differ from the running app is deleted and
        // reported as a failed download.
        if (!hasOwnSignature(file)) {
            file.delete();
            updating = false;
            listener.onStateChanged(STATE_DOWNLOAD_FAILED);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file URI with the package MIME type opens the system installer; STATE_INSTALLED is
        // reported once the intent is started, not when installation ends.
        intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
        activity.startActivity(intent);
        
        updating = false;
        listener.onStateChanged(STATE_INSTALLED);
    }

    /**
     * True only when the archive parses, has at least one signature, carries this app's package
     * name, and its signature set equals the installed app's. Comparing HashSets ignores order and
     * duplicates.
     */
    private boolean hasOwnSignature(File file) {
        PackageManager pm = activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !activity.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

	/**
	 * Sets updating before showing the dialog, so checks return false from here on.
	 */
	public void startUpdate() {
        updating = true;
		showUpdateDialog(updateInfo.grade);
    }
	
    /**
     * Grade 1 is a forced update: it gets its own message, and its cancel button exits the app
     * through ExitClickListener; for other grades cancel only closes the dialog.
     */
    public void showUpdateDialog(int grade) {
        int id = (grade == 1) ? R.string.update_force_msg : R.string.update_msg; 

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(activity.getString(R.string.update_tip));
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setMessage(activity.getString(id));
        alertDialog.setPositiveButton(activity.getString(R.string.confirm), new ConfirmClickListener(this));
        alertDialog.setNegativeButton(activity.getString(R.string.cancel), new ExitClickListener(this, grade));

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }
    
    /**
     * Fetches again on every call and replaces updateInfo, even with null. Returns true only when
     * the server version differs from app_version and its code is higher, for example 1.3.0 over
     * 1.2.9.
     */
    public boolean checkForUpdate() {
    	if (updating) {
    		return false;
    	}
    	boolean updateAvailable = false;
    	
		updateInfo = fetchUpdateInfo();
		if (updateInfo != null) {
			String currentVersion = activity.getString(R.string.app_version);
			if (!currentVersion.equals(updateInfo.version)) {
				try {
					Log.d("UpdateManager", "air: " + updateInfo.version + " cur: " + currentVersion);
					if (parseVersionCode(updateInfo.version) > parseVersionCode(currentVersion)) {
						updateAvailable = true;
					}
				} catch (Exception e) {
	            	e.printStackTrace();
				}
			}
		}
		return updateAvailable;
    }
}
