/*
 * Single-method listener called once start-up has finished.
 */
package com.torderio.android.core;

/**
 * Told when the SDK has started and its floating button is on screen.
 */
public interface TordeRioInitCallback {
	public void onInited();
}
