/*
 * Handles the button of the JavaScript alert dialog built by MainChromeClient; confirming the
 * JsResult releases the page script, which waits until this is called.
 */
package com.valmerix.mifi;

import android.content.DialogInterface;
import android.webkit.JsResult;

class ConfirmListener implements DialogInterface.OnClickListener {
    final MainChromeClient outerClient;
    final JsResult result;
    
    ConfirmListener(MainChromeClient client, JsResult result) {
	this.outerClient = client;
	this.result = result;
	}
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	this.result.confirm();
    }
}
