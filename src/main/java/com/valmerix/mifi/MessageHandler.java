/*
 * Handles messages on the UI thread for the activity. It reloads the local index page with the
 * gateway IP, starts the startup check, queues an update check, shows the update dialog, and
 * passes the IP to a page callback.
 */
package com.valmerix.mifi;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class MessageHandler extends Handler {
	
	final MainActivity activity;
	
    MessageHandler(MainActivity activity) {
    	this.activity = activity;
    }
    
    @Override
    public void handleMessage(Message msg) {
        // Codes are shared with senders: 5 update check, 6 update dialog, 101 startup, 104 wifi
        // callback.
        switch (msg.what) {
        // Both codes reload the page, passing the current hostIp as the gatewayip query parameter.
        case 100:
        case 103:
            Log.d("mifi", "loading page");
            activity.webView.loadUrl("file:///" + activity.indexPath + "?gatewayip=" + activity.hostIp);
            break;
        case 101:
            new StartupThread(this).start();
            break;
        case 5:
            try {
                // No task is submitted once the executor is shut down; a shutdown racing with
                // submit can still throw, which the catch absorbs.
                if (!activity.executor.isShutdown()) {
                    activity.executor.submit(new UpdateCheckTask(activity));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case 6:
            activity.monitor.startUpdate();
            break;
        case 104:
            // hostIp is placed inside single quotes in the script; WifiStateReceiver sets it to
            // none on disconnect.
            activity.webView.loadUrl("javascript:onWifiStateCallback('" + activity.hostIp + "')");
            break;
        }
    }
}
