/*
 * On each broadcast it starts the update service, but only when the stored "switchstate"
 * preference is true; a missing preference counts as false.
 */
package com.veltemex.barometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RfAlarm extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		
		boolean switchstate = context.getSharedPreferences("pressure_prefs", Context.MODE_PRIVATE).getBoolean("switchstate", false);
		if (intent!=null && switchstate) {

			Intent updateserviceIntent = new Intent(context, StUpdate.class);
			context.startService(updateserviceIntent);
		}
	}
}
