/*
 * Handles the cancel button of the download progress dialog by dismissing it, setting the
 * manager's cancelled flag so the download loop stops, clearing updating and reporting a forced
 * cancel.
 */
package com.valmerix.mifi;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

	final UpdateManager manager;
	
	CancelClickListener(UpdateManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    dialog.dismiss();
	    // DownloadTask checks this flag after each chunk it writes, so the download stops at the
	    // next loop turn and posts no completion message.
	    manager.cancelled = true;
	    manager.updating = false;
	    manager.listener.onStateChanged(UpdateManager.STATE_FORCE_CANCELLED);
	}
}
