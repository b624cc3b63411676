/*
 * onReceive only forwards the context and intent to gotBroadcast, so each subclass does all
 * filtering by action and all handling.
 */
package com.torderio.android.chat.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the chat service's broadcasts and hands each to gotBroadcast.
 */
public abstract class MainBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		gotBroadcast(context, intent);
	}

	public abstract void gotBroadcast(Context context, Intent intent);
}
