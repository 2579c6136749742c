/*
 * Callback that receives a single integer state value.
 */
package com.valmerix.mifi;

public interface IntCallback {
	void onStateChanged(int state);
}
