/*
 * Callback type for Timer; onTimer receives the object given to addEvent.
 */
package com.bralatec.atlas.sdk.library;

interface TimerListener {
	void onTimer(Object obj);
	String getName();
}
