/*
 * Copies each state reported through UpdateStateListener into MainActivity.updateState.
 */
package com.valmerix.mifi;

class MonitorListenerImpl implements UpdateStateListener
{
    final MainActivity activity;
    
    MonitorListenerImpl(MainActivity activity) {
	this.activity = activity;
    }    

    @Override
    public void onStateChanged(int state) {
	this.activity.updateState = state;
    }	

}
