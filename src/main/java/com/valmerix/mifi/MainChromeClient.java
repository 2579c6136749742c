/*
 * Shows page JavaScript alerts as native dialogs and passes load progress on to the activity's
 * window progress.
 */
package com.valmerix.mifi;

import android.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class MainChromeClient extends WebChromeClient {
    
    final MainActivity activity;
    
    MainChromeClient(MainActivity activity) { this.activity = activity;	}
    
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	
	AlertDialog.Builder b = new AlertDialog.Builder(activity);	
	
	b.setTitle(activity.getString(R.string.alert_title));
	b.setMessage("url:" + url + "  msg:"+ message + " "+ result.toString());
	b.setNegativeButton(R.string.confirm, new ConfirmListener(this,result));
	
	// Because the dialog cannot be cancelled, its button is the only way to release the waiting
	// script.
	b.setCancelable(false);
	b.create();		
	b.show();	
	// Returning true tells the WebView the alert was handled, so it shows no dialog of its own.
	return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {

	// WebView reports 0 to 100 while window progress runs 0 to 10000, so 50 becomes 5000.
	activity.setProgress(newProgress * 100);

    }

    @Override
    public void onReceivedTitle(WebView view, String newTitle) {

	super.onReceivedTitle(view, newTitle);
    }
}
