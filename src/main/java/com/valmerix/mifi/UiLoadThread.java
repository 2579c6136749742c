/*
 * Prepares the UI directory off the main thread, then posts message 100 to uiHandler. On a first
 * run it creates the directory and unzips the bundled asset. After a downloaded update, it unzips
 * that file over the existing files and clears the "ui_update" flag.
 */
package com.valmerix.mifi;

import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

class UiLoadThread extends Thread {
    
    final MainActivity activity;
    
    UiLoadThread(MainActivity activity) { this.activity = activity;	}

    @Override
    public void run() {

	SharedPreferences sharedPref = activity.getSharedPreferences("mifiparams", activity.MODE_PRIVATE);
	boolean hasUpdated = sharedPref.getBoolean("ui_update", false);

	File uiDirObject = new File(activity.uiDirectory);
	if( !uiDirObject.exists() ) {
	    uiDirObject.mkdirs();

	    AssetManager am = activity.getAssets();	
	    InputStream assetstream;
	    try {
		assetstream = am.open("mifi.zip");
		activity.unzip(assetstream, activity.uiDirectory, true);
	    } catch (Exception e) {
		e.printStackTrace();
		uiDirObject.delete();
		// Returning here skips message 100 for this failed attempt.
		return;
	    }
	} else if( hasUpdated ) {
	    	
	    File fobj = new File(activity.uiDirectory + File.separator + "mifi.zip");
	    FileInputStream is;
	    try {
		is = new FileInputStream(fobj);
		activity.unzip(is, activity.uiDirectory, true);

		SharedPreferences.Editor prefedit = activity.getSharedPreferences("mifiparams", activity.MODE_PRIVATE).edit();
		prefedit.putBoolean("ui_update", false);
		prefedit.commit();

	    } catch (FileNotFoundException e1) {
		e1.printStackTrace();
		// If the downloaded zip cannot be opened, the flag stays set and no message is posted.
		return;
	    }
	}

	ResourceUtil.sendMessage(activity.uiHandler, 100, null);
    }	
}
