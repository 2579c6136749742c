/*
 * Runs the activity's checkUiUpdate on a separate thread; message 101 starts it.
 */
package com.valmerix.mifi;

class StartupThread extends Thread {

	final MessageHandler handler;
	
	StartupThread(MessageHandler handler) {
		this.handler = handler;
	}
	
    public void run() {
        this.handler.activity.checkUiUpdate();
    }
}
