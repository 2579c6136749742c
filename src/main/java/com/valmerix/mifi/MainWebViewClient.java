/*
 * Tracks page loads in MainActivity's WebView. A loading dialog appears when a page starts and is
 * removed when it finishes or fails. The first finished page clears firstLoad, posts messages 101
 * and 5 to uiHandler and registers the network receiver, so these run once per activity. Load
 * errors appear in an alert unless their description starts with "MifiLog:", in which case they
 * are only logged.
 */
package com.valmerix.mifi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class MainWebViewClient extends WebViewClient {
    final MainActivity activity;
    
    MainWebViewClient(MainActivity activity) { this.activity = activity; }

    @Override
    public void onPageFinished(WebView view, String url ) {
	
	// Nothing is done while the activity is finishing, so no dialog is touched on a closing
	// window.
	if(activity.isFinishing()) {
	    return;
	}

	Log.d("mifi", "onPageFinished");
	
	if( activity.firstLoad ) {
	    activity.firstLoad = false;
	    ResourceUtil.sendMessage(activity.uiHandler, 101, null);
	    ResourceUtil.sendMessage(activity.uiHandler, 5, null);

	    //register wifi adapter broadcast
	    IntentFilter f = new IntentFilter();
            f.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            f.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            f.addAction("android.net.wifi.STATE_CHANGE");
			f.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
            activity.registerReceiver(activity.networkReceiver, f);
	}

	if( activity.loadingDialog != null ) {
	    activity.loadingDialog.dismiss();
	    activity.loadingDialog = null;
	}
	
	// Message 5 is posted whenever the index page finishes; if the first loaded page is the index,
	// message 5 goes out twice.
	if( activity.isIndexPage() ) {
	    ResourceUtil.sendMessage(activity.uiHandler, 5, null);
	}
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	
	Log.d("mifi", "onPageStarted");
	
	if(activity.isFinishing()) {
	    return;
	}
	
	// Any earlier dialog is closed before the new one replaces it, so overlapping page starts
	// leave at most one dialog open.
	if( activity.loadingDialog != null ) {
	    activity.loadingDialog.dismiss();
	}
	activity.loadingDialog = ProgressDialog.show(activity, "", activity.getString(R.string.loading));	
    }
    
    @Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl ) {

		if(activity.isFinishing()) {
	    	return;
		}

		if( activity.loadingDialog != null ) {
	    	activity.loadingDialog.dismiss();
	    	activity.loadingDialog = null;
		}

		if( !description.startsWith("MifiLog:")) {
	    	AlertDialog dlgAlert = new AlertDialog.Builder(activity).create();
	    	dlgAlert.setTitle(activity.getString(R.string.error_occur));
	    	dlgAlert.setMessage(description);
			dlgAlert.setButton(activity.getString(R.string.confirm), new DismissListener(this, dlgAlert));
	    	dlgAlert.show();
		} else {
	    	Log.d("mifi", description);
		}		
    }    
}
