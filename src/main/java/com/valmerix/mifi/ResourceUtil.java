/*
 * Small static helpers for posting a handler message with a payload, decoding a drawable resource
 * into a bitmap and showing a short toast.
 */
package com.valmerix.mifi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.Toast;

/**
 * Shared helpers; bitmaps and toasts take their context from MifiApplication.
 */
public class ResourceUtil {

	public static void sendMessage(Handler handler, int what, Object obj) {
		// obtainMessage takes a Message from the pool; it is handled later on the handler's own
		// thread, not during this call.
		handler.sendMessage(handler.obtainMessage(what, obj));
	}

	public static Bitmap loadBitmap(int resId) {
		return BitmapFactory.decodeResource(MifiApplication.getInstance().getResources(), resId);
	}

	public static void showToast(String text) {
		Toast.makeText(MifiApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
	}
}
