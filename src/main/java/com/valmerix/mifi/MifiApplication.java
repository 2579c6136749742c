/*
 * Keeps a static reference to the application object, set once in onCreate; getInstance returns
 * null before that.
 */
package com.valmerix.mifi;

import android.app.Application;

public class MifiApplication extends Application {

	private static MifiApplication instance = null;

	public static MifiApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if (instance == null) {
			// 初期化
			instance = this;
		}

	}

}
