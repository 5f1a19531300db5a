/*
 * Reacts to connectivity broadcasts by checking whether the network is now available. If
 * play-forever mode had been switched off because the network was lost, it turns that mode back
 * on. It then sends an app-local broadcast so other in-app receivers can react.
 */
package com.alvovan.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.utils.Utils;

public class NetworkChangeReceiver extends BroadcastReceiver {

	/**
	 * Action string of the local broadcast sent after play-forever mode is re-enabled.
	 */
	public static final String NETWORK_CHANGED_ACTION = "network_changed";

	@Override
	public void onReceive(Context context, Intent intent) {
		if(Utils.isNetworkAvailable(context)){
			// Only acts when the mode was disabled for network reasons, so the local broadcast
			// goes out only on that transition and not on every connectivity change.
			if(PlayForeverManager.isPlayForeverModeDisabledDueNetwork()) {
				PlayForeverManager.enableForeverMode();
				//tell other broadcast receivers that the network changed
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(NETWORK_CHANGED_ACTION));
			}
		}
	}

}
