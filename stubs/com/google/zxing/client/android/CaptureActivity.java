/*
 * Stand-in for zxing's barcode scanner screen, which needs a camera (a device). It scans nothing:
 * it answers its caller with RESULT_CANCELED and finishes.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
