/*
 * Runs an update check on the executor and, when one is found, posts message 6 so the update
 * dialog is shown by the UI handler.
 */
package com.valmerix.mifi;

class UpdateCheckTask implements Runnable {
	
	final MainActivity activity;
	
	UpdateCheckTask(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		if (activity.monitor.checkForUpdate()) {
			ResourceUtil.sendMessage(activity.uiHandler, 6, null);
		}
	}
}
