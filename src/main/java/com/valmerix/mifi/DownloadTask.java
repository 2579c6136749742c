/*
 * Downloads the update package on its own thread into the app's files as mifiupdate.apk. It
 * reports to the manager's progress handler with message 1 for progress, 2 on completion and 3 on
 * any failure.
 */
package com.valmerix.mifi;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class DownloadTask implements Runnable {
	
	final UpdateManager manager;
	
	DownloadTask(UpdateManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
	    try {
        	// Reset before the loop so a cancel left over from an earlier run does not stop this
        	// download at once.
        	manager.cancelled = false;
	        String downloadPath = "http://api.vendor.example/" + manager.updateInfo.downloadPath;
	        Log.d("UpdateManager", "download url:" + manager.updateInfo.downloadPath);
	        URL url = new URL(downloadPath);
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.connect();
	        int length = conn.getContentLength();
	        Log.d("UpdateManager", "length:" + length);
	        InputStream is = conn.getInputStream();
	
	        FileOutputStream fos = manager.activity.openFileOutput("mifiupdate.apk", Context.MODE_WORLD_READABLE);
	
	        byte[] buffer = new byte[1024];
	        int read;
	        int count = 0;
	        // The loop ends at end of stream or when the cancel button sets the flag; a cancelled
	        // run never sends 2, so nothing is installed.
	        do {
	            read = is.read(buffer);
	            count += read;
	            // Example: 51200 of 102400 bytes read gives 50.
	            manager.progress = (int) (((float) count / length) * 100);
	            // update progress
	            manager.progressHandler.sendEmptyMessage(1);
	            // A read of -1 marks end of stream; message 2 makes the handler close the dialog
	            // and install the file.
	            if (read <= 0) {
	                // download complete
	                manager.progressHandler.sendEmptyMessage(2);
	                break;
	            }
	            fos.write(buffer, 0, read);
	        } while (!manager.cancelled);
	
	        fos.close();
	        is.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// Message 3 makes the handler show the failure toast and notify the listener.
			manager.progressHandler.sendEmptyMessage(3);
	    } catch (Exception e) {
	        e.printStackTrace();
			manager.progressHandler.sendEmptyMessage(3);
	    }
	}
}
