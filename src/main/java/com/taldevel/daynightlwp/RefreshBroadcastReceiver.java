/*
 * Receives the engine's refresh alarm and forwards it to the engine held in
 * DayNightService.refresher; it does nothing while no live engine has registered.
 */
package com.taldevel.daynightlwp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RefreshBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (DayNightService.refresher != null) {
			DayNightService.refresher.refresh();
		}
	}
}
