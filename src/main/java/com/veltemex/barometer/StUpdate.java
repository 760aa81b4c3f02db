/*
 * Records a single pressure reading per start: it registers for pressure sensor updates, and the
 * first event received is written into a 72-slot ring in the "pressure_prefs" preferences, after
 * which it unregisters and stops. Each slot i holds keys "data"+i, "dateTime"+i and "mills"+i, and
 * "sizeIndex" names the next slot to write. The service returns START_NOT_STICKY, so the system
 * does not restart it after killing it.
 */
package com.veltemex.barometer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.text.format.DateFormat;

public class StUpdate extends Service implements SensorEventListener{
	
	@Override
	public void onCreate() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Without a pressure sensor no listener is registered, nothing is recorded and the service stops.
		if(mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {

			mPSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
			mSensorManager.registerListener(this,
					mPSensor, SensorManager.SENSOR_DELAY_FASTEST);
		}else{
			stopSelf();
		}
	    return START_NOT_STICKY;

	}
	
	@Override 
	public void onDestroy() {
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}
	
	public void showNotification() {}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {

        // only the first reading per service start is stored
        if (firstReading) {

            firstReading = false;
            // An index past 71 wraps to 0, so the oldest reading is overwritten; after slot 71 is
            // written sizeIndex becomes 72, and the next reading goes to slot 0.
            int index = getSharedPreferences(PRESSURE_PREFS, Context.MODE_PRIVATE).getInt("sizeIndex", 0);
            if (index > 71) index = 0;
            long mills = System.currentTimeMillis();
            String dateTime = DateFormat.getDateFormat(this).format(mills) + " " + DateFormat.getTimeFormat(this).format(mills);
            // Each key goes through its own editor and apply, so the four writes are committed
            // separately.
            getSharedPreferences(PRESSURE_PREFS, Context.MODE_PRIVATE).edit().putFloat("data" + index, event.values[0]).apply();
            getSharedPreferences(PRESSURE_PREFS, Context.MODE_PRIVATE).edit().putString("dateTime" + index, dateTime).apply();
            getSharedPreferences(PRESSURE_PREFS, Context.MODE_PRIVATE).edit().putLong("mills" + index, mills).apply();
            getSharedPreferences(PRESSURE_PREFS, Context.MODE_PRIVATE).edit().putInt("sizeIndex", (index + 1)).apply();
            mSensorManager.unregisterListener(this);
            stopSelf();

        }
	}
	
	private SensorManager mSensorManager;
	private Sensor mPSensor;
	
	public static final String PRESSURE_PREFS = "pressure_prefs";
    private boolean firstReading = true;
}
