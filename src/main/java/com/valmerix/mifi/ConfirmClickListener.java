/*
 * Confirm button of the update dialog: it dismisses that dialog and opens the progress dialog,
 * which also starts the download.
 */
package com.valmerix.mifi;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {

	final UpdateManager manager;
	
	ConfirmClickListener(UpdateManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		manager.showProgressDialog();
	}
}
