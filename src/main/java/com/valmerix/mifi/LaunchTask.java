/*
 * Runs from the splash screen's delayed post. It reads "mifi_firstinstall", which defaults to true
 * when never written, opens FirstInstallActivity or MainActivity to match, and finishes the splash
 * so it leaves the back stack.
 */
package com.valmerix.mifi;

import android.content.Intent;
import android.content.SharedPreferences;

class LaunchTask implements Runnable {
    final AppStart activity;
    
    LaunchTask(AppStart activity) { this.activity = activity; }

    @Override
    public void run() {
	SharedPreferences sharedPref = activity.getSharedPreferences("mifiparams", activity.MODE_PRIVATE);
	boolean isFirst = sharedPref.getBoolean("mifi_firstinstall", true);

	Intent intent = null;
	if( isFirst ) {
	    intent = new Intent(activity, FirstInstallActivity.class);
	} else {
	    
	    intent = new Intent(activity, MainActivity.class);
	}			
	activity.startActivity(intent);
	activity.overridePendingTransition(R.anim.fade, R.anim.hold);
	activity.finish();
    }
}
