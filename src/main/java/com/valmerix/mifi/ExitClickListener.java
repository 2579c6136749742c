/*
 * Cancel button of the update dialog. For a forced update (grade 1) it finishes the activity and
 * ends the process; for any other grade it only closes the dialog.
 */
package com.valmerix.mifi;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {
	final UpdateManager manager;
	final int grade;
	
	ExitClickListener(UpdateManager manager, int grade) {
		this.manager = manager;
		this.grade = grade;	
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    dialog.dismiss();
	    if (grade == 1) {
	        // exit system
	        manager.activity.finish();
	        System.exit(0);
	    }
	}
}
