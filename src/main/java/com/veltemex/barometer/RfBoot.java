/*
 * After the device finishes booting, schedules a repeating wake-up alarm that broadcasts to
 * RfAlarm, first firing now and then every "samplerate" minutes, 30 when unset.
 */
package com.veltemex.barometer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class RfBoot extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		int samplerate = context.getSharedPreferences("pressure_prefs", Context.MODE_PRIVATE).getInt("samplerate", 30);
		// Other actions are ignored, although the preference has already been read.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			
			Intent alarm = new Intent(context, RfAlarm.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 234324243, alarm, 0);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Calendar cal = Calendar.getInstance();
			
			// The interval converts minutes to milliseconds: 30 gives 1,800,000.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
									  cal.getTimeInMillis(),
									  samplerate * 60 * 1000, pendingIntent);
		}
	}
}
