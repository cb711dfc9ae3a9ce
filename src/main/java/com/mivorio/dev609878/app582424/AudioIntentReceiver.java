/*
 * BroadcastReceiver whose onReceive does nothing, so any intent delivered to it has no effect.
 */
package com.mivorio.dev609878.app582424;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	public AudioIntentReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
