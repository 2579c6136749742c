/*
 * Gives callers access to the activity: opening a URL with an external viewer, reading and writing
 * strings in the private mifiparams preferences, logging Base64-encoded text, and starting a
 * barcode scan.
 */
package com.valmerix.mifi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.google.zxing.client.android.CaptureActivity;

import java.io.IOException;

public class JsBridge {
	
	final MainActivity activity;
	
	public JsBridge(MainActivity activity) {
		this.activity = activity;
	}
	
	public void browser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Any app that handles ACTION_VIEW for this URI is started, so the URL scheme decides what
		// opens.
		intent.setData(Uri.parse(url));   
		activity.startActivity(intent);
	}
	
	public String getString(String key, String defValue) {
		String value = activity.getSharedPreferences("mifiparams", MainActivity.MODE_PRIVATE)
		        .getString(key, defValue);
		Log.d("mifi", "Get key: " + key + ", value:" + value);
		return value;
	}
	
	public void log(String log) {
        try {
        	// The text arrives Base64-encoded and is decoded as UTF-8 before it is logged.
        	byte[] bytes = Base64.decode(log, Base64.DEFAULT);
        	String decoded = new String(bytes, "UTF-8");
        	DebugLog.log(decoded);
            Log.d("mifi", decoded);
        } catch (IOException e) {
            e.printStackTrace();            
        }
	}
	
	public void scanBarcode() {
		// The busy flag stops a second scan while it is set; it is not cleared here. Request code
		// 1 tags the scan result when it comes back to the activity.
		if (!activity.busy) {
			activity.busy = true;
			Log.d("mifi", "scanBarcode start");
			Intent intent = new Intent(activity, CaptureActivity.class);
			activity.startActivityForResult(intent, 1);
			Log.d("mifi", "scanBarcode end");
		}
	}
	
	public void setString(String key, String value) {		    	    	
		SharedPreferences.Editor editor = activity.getSharedPreferences("mifiparams", MainActivity.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes synchronously, so a later getString with the same key sees the new value.
		editor.commit();
		Log.d("mifi", "Set key: " + key + ", value:" + value);
	}
}
