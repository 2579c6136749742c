/*
 * Reacts to Wi-Fi network state broadcasts. On connect it refreshes the activity's hostIp from
 * fetchHostIp, and on disconnect it sets hostIp to none. In both cases it then posts message 104,
 * so the UI handler passes hostIp to the page's onWifiStateCallback. Connecting, disconnecting,
 * suspended and unknown states are only logged and leave hostIp unchanged.
 */
package com.valmerix.mifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

class WifiStateReceiver extends BroadcastReceiver {

	final MainActivity activity;
	
	WifiStateReceiver(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();    
        // Other actions are ignored; the NetworkInfo extra read below comes with this action.
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            Parcelable parcelableExtra = intent    
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);    
            // A broadcast without the extra is ignored.
            if (null != parcelableExtra) {    
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;    
                State state = networkInfo.getState();    
                boolean isConnected = state == State.CONNECTED;    
                if (isConnected) {
            		// hostIp is set before message 104 is posted, so the handler reads the new
            		// value.
            		activity.hostIp = activity.fetchHostIp();
                	Log.d("mifi", "wifi connected, GWIP: " + activity.hostIp);
                	DebugLog.log("wifi connected, GWIP: " + activity.hostIp);
            		ResourceUtil.sendMessage(activity.uiHandler, 104, null);
                } else if (state == State.CONNECTING) {
                	Log.d("mifi", "wifi connecting");
                } else if (state == State.DISCONNECTING) {
                	Log.d("mifi", "wifi disconnecting");
                } else if (state == State.DISCONNECTED) {
                	Log.d("mifi", "wifi disconnected");                	
                	// none is the value the page callback receives while Wi-Fi is disconnected.
                	activity.hostIp = "none";
                	DebugLog.log("wifi disconnected");
            		ResourceUtil.sendMessage(activity.uiHandler, 104, null);
                } else if (state == State.SUSPENDED) {
                	Log.d("mifi", "wifi suspended");
                } else if (state == State.UNKNOWN) {
                	Log.d("mifi", "wifi unknown");
                }
            }
        }
	}
}
