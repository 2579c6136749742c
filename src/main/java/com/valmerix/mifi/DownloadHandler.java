/*
 * Carries download events from the background thread to the thread whose Looper it was created on,
 * so views are touched there. Code 1 updates the progress bar, 2 closes the progress dialog and
 * installs the file, and 3 reports a failed download and closes the dialog.
 */
package com.valmerix.mifi;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class DownloadHandler extends Handler {
	
	final UpdateManager manager;
	
	DownloadHandler(UpdateManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case 1:
	        manager.progressBar.setProgress(manager.progress);
	        break;
	    case 2:
	        // The dialog is dismissed before installApk runs, so it is already closed whether the
	        // install goes ahead or the file is rejected.
	        manager.progressDialog.dismiss();
	        manager.installApk();
	        break;
	    case 3:
	    	Log.d("UpdateManager", "cancel");
	    	manager.listener.onStateChanged(UpdateManager.STATE_DOWNLOAD_FAILED);
	        ResourceUtil.showToast(manager.activity.getString(R.string.update_failed_download));
	        manager.progressDialog.dismiss();
	        break;
	    }
	}
}
