/*
 * Handles the button of the page-error alert built by MainWebViewClient by closing the AlertDialog
 * it was constructed with, which is that same alert.
 */
package com.valmerix.mifi;

import android.app.AlertDialog;
import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final MainWebViewClient outerClient;
    final AlertDialog dialog;
    
    DismissListener(MainWebViewClient client, AlertDialog dialog) { 
	this.outerClient = client;
	this.dialog = dialog;
	}
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	this.dialog.dismiss();
    }
}
