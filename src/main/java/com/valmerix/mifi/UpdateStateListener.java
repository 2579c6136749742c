/*
 * Receives UpdateManager's STATE_ codes as an update is installed, fails or is force-cancelled.
 */
package com.valmerix.mifi;

public interface UpdateStateListener {
	void onStateChanged(int state);
}
