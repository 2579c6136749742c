/*
 * Handles the positive button of the exit prompt: it closes the dialog, then runs the activity's
 * default back handling so the activity closes.
 */
package com.valmerix.mifi;

import android.content.DialogInterface;

class OkDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;    
    
    OkDialogListener(MainActivity activity) {
	this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	dialog.dismiss();
	activity.exitAfterConfirm();
    }
}
