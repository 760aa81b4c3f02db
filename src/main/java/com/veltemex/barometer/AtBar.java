/*
 * Shows live readings from the device's pressure sensor with an altitude derived from them, charts
 * stored pressure records, and lets the user calibrate, pick units and schedule background
 * sampling. One on/off switch, kept as "switchstate" in the "pressure_prefs" preferences, drives
 * the sensor listener, enables the three spinners, and redraws the chart on each toggle and
 * resume. In onPause the switch decides whether a repeating broadcast alarm to RfAlarm is set at
 * the chosen sample interval or cancelled. Each reading adds the stored mbar offset before
 * converting to the selected unit, and unitIdx indexes the pressure and height unit arrays
 * together. Chart bounds come from the barometer view's size, measured on first launch and reused
 * from preferences afterwards.
 */
package com.veltemex.barometer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AtBar extends Activity implements SensorEventListener, 
		LocationListener{
	
	/**
	 * Written to PREF_KEY_CALIBRATION_TYPE when the calibration dialog is confirmed, to record
	 * whether the user calibrated in mbar or mmHg.
	 */
	public static final int CALIBRATION_TYPE_MBAR = 1;
	public static final int CALIBRATION_TYPE_MMHG = 2;
	
	protected static final String PREF_KEY_CALIBRATION = "calibration_key";
	protected static final String PREF_KEY_CALIBRATION_TYPE = "calibration_type_key";
	// calibration offset added to the sensor pressure, in mbar
	public static float calibration = 0;
	/**
	 * Loaded from preferences in onCreate with CALIBRATION_TYPE_MBAR as the default when nothing
	 * has been stored.
	 */
	public static int calibration_type = 0;
	
	/**
	 * Fixed view id given to every chart so removeChart can find the current one with findViewById
	 * and take it out before a new one is added.
	 */
	private static final int CHARTID = 10293;
	
	/**
	 * Both unit arrays are indexed by unitIdx, so index 0 pairs mbar with metres and index 1 pairs
	 * mmHg with feet.
	 */
	private final String[] unitP = {"mbar", "mmHg"};
	private final String[] unitH = {"m", "ft"};
	
	/**
	 * Multipliers applied to a pressure in mbar, so 1000 mbar shows as 1000 in mbar and 750 in
	 * mmHg.
	 */
	private static final float[] paramsPressure = {1.0f,0.75f};  // {"mbar","mmHg"};
	/**
	 * Multipliers applied to a height in metres, so 100 m shows as 328 ft after truncation or
	 * rounding.
	 */
	private static final float[] paramsHeight = {1.0f, 3.281f};	 // {"m","ft"}
	/**
	 * Sample intervals in minutes, since startPressureCal multiplies the chosen entry by 60 * 1000
	 * to get milliseconds.
	 */
	private static final int[] paramsSample = {30,60,120,240};	 
	/**
	 * Entries are passed to UtChart as the period for both the record list and the column labels.
	 */
	private static final int[] paramsPeriod = {12,24,48,72};
	/**
	 * These three indices are static, so they are shared by every instance of the activity;
	 * onPause saves them and onCreate reads them back from "size_pref".
	 */
	private static int sampleIdx = 0;
    private static int periodIdx = 0;
    private static int unitIdx = 0;
	
    // indicate the atRecord activity is called if flagAtRecord is true showing AtRecord
	public static boolean flagAtRecord = false;
	
	/**
	 * Read from preferences in onCreate; it decides whether chart bounds are measured from the
	 * view or loaded from stored width and height.
	 */
	private boolean firstLaunch;
	
	private TextView valueTV;
	private TextView altitudeTV;
	private Spinner unitSpinner;
	private Spinner sampleSpinner;
	private Spinner showSpinner;
	private Switch  onOffSwitch;
	
	private SensorManager mSensorManager;
	private Sensor mPSensor;
	private Sensor mBarSensor;
	
	private View barometer;
	private ViewGroup rLayout;	

	private AdView adView;
	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";

	// for locating
	private LocationManager locationManager;
	private String provider;
	/**
	 * Set to true only in initLocation when a last known location has an altitude; after that
	 * onLocationChanged writes the altitude view and onSensorChanged stops writing it.
	 */
	private boolean gpsFlag = false;
	
	/**
	 * Both points stay null until initOtherTime or initFirstTime runs; the spinner listeners check
	 * startPoint before redrawing the chart.
	 */
	private ViewPoint startPoint;
	private ViewPoint endPoint;
	
	/**
	 * Starts at 100 and is overwritten by every sensor reading; the calibration dialog treats a
	 * value still equal to 100 as meaning no reading has been shown yet.
	 */
	private float vTV = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.layout_atbar);
        
        // Offset and type are loaded before any view or sensor is set up, so the first reading
        // already includes the stored offset.
        calibration = getSharedPreferences("pressure_prefs", MODE_PRIVATE).getFloat(PREF_KEY_CALIBRATION, calibration);
        calibration_type = getSharedPreferences("pressure_prefs", MODE_PRIVATE).getInt(PREF_KEY_CALIBRATION_TYPE, CALIBRATION_TYPE_MBAR);
        
        barometer = findViewById(R.id.barometer);
        rLayout = (ViewGroup)findViewById(R.id.rl);

        valueTV = (TextView) findViewById(R.id.atbar_tv_value);
        altitudeTV = (TextView) findViewById(R.id.atbar_tv_altitude);
        unitSpinner = (Spinner) findViewById(R.id.atbar_unit_spinner);
        sampleSpinner = (Spinner) findViewById(R.id.atbar_sample_spinner);
        showSpinner = (Spinner) findViewById(R.id.atbar_show_spinner);
        onOffSwitch = (Switch) findViewById(R.id.on_off_switch);

        firstLaunch = getSharedPreferences("pressure_prefs", MODE_PRIVATE).getBoolean("firstLaunch", true);
        // On any launch after the first, chart bounds are rebuilt from the stored size, so the
        // spinner callbacks and onResume can draw the chart without measuring the layout again.
        if (!firstLaunch){
        	initOtherTime();
        }

        initSpinner();
        initSwitch();
        initAd();

        // Indices are restored after the spinner listeners are attached, so the selections below
        // go through those listeners and may redraw the chart once startPoint exists.
        sampleIdx = getSharedPreferences("size_pref", MODE_PRIVATE).getInt("sampleIdx", 0);
        unitIdx = getSharedPreferences("size_pref", MODE_PRIVATE).getInt("unitIdx", 0);
        periodIdx = getSharedPreferences("size_pref", MODE_PRIVATE).getInt("periodIdx", 0);

        unitSpinner.setSelection(unitIdx, true);
        sampleSpinner.setSelection(sampleIdx, true);
        showSpinner.setSelection(periodIdx, true);
    }
    
    /**
     * Runs from the action_settings menu item; it opens the system location settings when GPS is
     * off and seeds the altitude view from the last known location.
     */
    private void initLocation(){
	    
		LocationManager status = (LocationManager) (this.getSystemService(Context.LOCATION_SERVICE));
		
		if (!status.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
		}
	    
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    // Define the criteria how to select the locatioin provider -> use
	    // default
	    Criteria criteria = new Criteria();
	    // With an empty Criteria and enabledOnly set to false, the chosen provider may be one that
	    // is currently disabled.
	    provider = locationManager.getBestProvider(criteria, false);
	    
	    Location location = locationManager.getLastKnownLocation(provider);
	
	    if (location != null && location.hasAltitude()) {
	      gpsFlag = true;
	      onLocationChanged(location);
	    } else {
	    	// Without a last known location that has an altitude gpsFlag stays false, so the
	    	// sensor-based altitude keeps updating this view.
	    	altitudeTV.setText("N/A");
	    }
	}

	/**
	 * Within this class it is called directly from initLocation with the last known location; it
	 * writes only while gpsFlag is true.
	 */
	@Override
	public void onLocationChanged(Location location) {

		if (location != null) {
	      double alt = location.getAltitude();
	      if (gpsFlag){
		      // The altitude is truncated rather than rounded by cutting the decimal text: 123.7 m
		      // in feet is 405.8547, which shows as "405ft", and -5.6 shows as "-5m".
		      String temp = String.valueOf(paramsHeight[unitIdx] * alt);
		      if (temp.contains(".")){
		    	  int idxDot = temp.indexOf('.');
		    	  String height = temp.substring(0, idxDot);
		    	  altitudeTV.setText(height + unitH[unitIdx]);
		      }else{
		    	  altitudeTV.setText(temp + unitH[unitIdx]);
		      }
	      }

	    }
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}
	
	/**
	 * Builds a banner ad in code, adds it to the ad_linearlayout container and loads a request
	 * that lists the emulator as a test device; onResume, onPause and onDestroy pass lifecycle
	 * changes on to it.
	 */
	private void initAd(){
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AD_UNIT_ID);
        LinearLayout layout = (LinearLayout)findViewById(R.id.ad_linearlayout);
        layout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder()
        	.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        	.addTestDevice("YOUR_AD_UNIT_ID")
        	.build();
        adView.loadAd(adRequest);
	}
	
    /**
     * Each spinner gets its list from a string-array resource, and positions in those arrays must
     * line up with the unit, sample and period parameter arrays above.
     */
    private void initSpinner() {
        ArrayAdapter<CharSequence> spinneradapterUnit = ArrayAdapter.createFromResource(this,
                R.array.atBar_unit_array, android.R.layout.simple_spinner_item);
        ArrayAdapter<CharSequence> spinneradapterSample = ArrayAdapter.createFromResource(this,
                R.array.atBar_sample_array, android.R.layout.simple_spinner_item);
        ArrayAdapter<CharSequence> spinneradapterShow = ArrayAdapter.createFromResource(this,
                R.array.atBar_show_array, android.R.layout.simple_spinner_item);
        spinneradapterUnit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinneradapterSample.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinneradapterShow.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(spinneradapterUnit);
        sampleSpinner.setAdapter(spinneradapterSample);
        showSpinner.setAdapter(spinneradapterShow);
        sampleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Only the index changes here; the new interval takes effect when onPause saves it
                // and reschedules the alarm.
                sampleIdx = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	            // Changing the unit redraws the chart because the record list and labels are
	            // fetched with the pressure factor of the new unit.
	            unitIdx = pos;
	
				if (startPoint != null) {
	            	removeChart();
	            	showChart(startPoint, endPoint);
				}
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        showSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            	// The period sets how much recorded history is fetched and how the time axis is
            	// labelled, so the chart is rebuilt.
            	periodIdx = pos;
            	
            	if (startPoint != null) {
	            	removeChart();
	            	showChart(startPoint, endPoint);
				}
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    
    /**
     * The checked state is restored before the listener is attached, so restoring it does not save
     * preferences, remove the chart or run first-launch setup again.
     */
    private void initSwitch(){
        boolean state = getSharedPreferences("pressure_prefs", MODE_PRIVATE).getBoolean("switchstate", false);
		if (!state){
			onOffSwitch.setChecked(false);
	        unitSpinner.setEnabled(false);
	        sampleSpinner.setEnabled(false);	
	        showSpinner.setEnabled(false);
		}else{
			// When the saved state is on, the sensor listener is registered straight away so
			// readings appear without touching the switch.
			startPSensor();
			onOffSwitch.setChecked(true);
	        unitSpinner.setEnabled(true);
	        sampleSpinner.setEnabled(true);
	        showSpinner.setEnabled(true);
		}
		
		onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if (isChecked) {
		        	startPSensor();
		            unitSpinner.setEnabled(true);
		            sampleSpinner.setEnabled(true);
		            showSpinner.setEnabled(true);
		            
		        	getSharedPreferences("pressure_prefs", MODE_PRIVATE).edit().putBoolean("switchstate", true).apply();
		        	
		            // Any previous chart is removed before showChart adds a new one, so only one
		            // view with CHARTID exists at a time.
		            removeChart();
		        	
		            // set chart based on whether it is first time launch the app
		            if (firstLaunch){
		            	// On the very first switch-on the barometer view has been laid out, so its
		            	// size can be measured and stored for later launches.
		            	initFirstTime();
		            	firstLaunch = false;
		            	getSharedPreferences("pressure_prefs", MODE_PRIVATE).edit().putBoolean("firstLaunch", firstLaunch).apply();
		            }

		    		showChart(startPoint, endPoint);
		        } else {
		        	stopPSensor();
		            unitSpinner.setEnabled(false);
		            sampleSpinner.setEnabled(false);
		            showSpinner.setEnabled(false);
		            
		        	getSharedPreferences("pressure_prefs", MODE_PRIVATE).edit().putBoolean("switchstate", false).apply();

		            // Turning off leaves the last reading on screen but removes the chart; the
		            // alarm is cancelled in the next onPause because the saved state is now false.
		            removeChart();
		        }
		    }
		});
    }

	/**
	 * Each reading updates the pressure text and, unless GPS altitude has been found, the altitude
	 * text; both use the offset added in mbar before any unit change.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		float value = event.values[0]; // this is pressure value from
										// sensor in * mbar *

		vTV = Math.round(paramsPressure[unitIdx]*(calibration + value)*100)/100f;
		valueTV.setText(String.valueOf(vTV)+unitP[unitIdx]);
		
		// formula to convert value into height in meters (multiply param for feet if required)
		float h = (float) (7924 * Math.log(1013.25 / (calibration+value)) * paramsHeight[unitIdx]);
		
		int hInt = Math.round(h);

		// Once a last known location with an altitude has been found, GPS altitude wins and the
		// sensor-based value is no longer shown.
		if (!gpsFlag) {
			altitudeTV.setText(String.valueOf(hInt) + unitH[unitIdx]);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	/**
	 * Re-registers the sensor and redraws the chart when the saved switch state is on, since
	 * onPause unregistered the listener and the record list may have grown in the meantime.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (adView != null) {
			adView.resume();
		}

        boolean state = getSharedPreferences("pressure_prefs", MODE_PRIVATE).getBoolean("switchstate", false);
		if (state){
			// register pressure sensor 
			startPSensor();
            
        	removeChart();
        	
            // set chart based on whether it is first time launch the app
            if (firstLaunch) {
            	// reset the flag
            	initFirstTime();
            	firstLaunch = false;
            	getSharedPreferences("pressure_prefs", MODE_PRIVATE).edit().putBoolean("firstLaunch", firstLaunch).apply();
            }
        
			showChart(startPoint, endPoint);
		}
	}

	/**
	 * Saves the sample rate in minutes as well as the three indices, then either schedules or
	 * cancels the sampling alarm before the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		
		if (mSensorManager != null){
			mSensorManager.unregisterListener(this);
		}
 
		// The "samplerate" key stores the interval value itself, for example 60, rather than its
		// spinner index.
		getSharedPreferences("pressure_prefs", MODE_PRIVATE).edit().putInt("samplerate", paramsSample[sampleIdx]).apply();
		getSharedPreferences("size_pref", MODE_PRIVATE).edit().putInt("sampleIdx", sampleIdx).apply();
		getSharedPreferences("size_pref", MODE_PRIVATE).edit().putInt("periodIdx", periodIdx).apply();
		getSharedPreferences("size_pref", MODE_PRIVATE).edit().putInt("unitIdx", unitIdx).apply();

		// if the switch is on start a alarm. 
		// if AtRecord is started or the switch is off, cancel the alarm.
        boolean state = getSharedPreferences("pressure_prefs", MODE_PRIVATE).getBoolean("switchstate", false);
		// The alarm repeats only while the switch is on and the record screen has not been opened
		// from the menu; otherwise any pending alarm with the same request is cancelled.
		if (state && !flagAtRecord){
			startPressureCal(paramsSample[sampleIdx]);
		}else{
			cancelPressureCal();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_at_bar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id){
		case R.id.action_record:			
            // Set before starting AtRecord so the onPause that follows cancels the alarm rather
            // than scheduling it.
            flagAtRecord = true;
            Intent intent = new Intent(this,AtRecord.class);
            // The extra carries the pressure multiplier, 1.0 or 0.75, rather than the unit index.
            intent.putExtra("unit", paramsPressure[unitIdx]);
            startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
			return true;
		case R.id.action_settings:
			initLocation();
			return true;
		case R.id.action_calibration:
    		showCalibrationDlg();
            return true;
		case R.id.action_reset:
			// Clears the offset in memory and in preferences, so the next reading shows the raw
			// sensor value.
			calibration = 0;
			getApplicationContext().getSharedPreferences("pressure_prefs", MODE_PRIVATE).edit().putFloat(PREF_KEY_CALIBRATION, calibration).apply();
			Toast.makeText(this,getResources().getString(R.string.reset_success), Toast.LENGTH_SHORT).show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Shows the current reading and lets the user enter the true value; the difference is folded
	 * into the stored offset, which is always kept in mbar.
	 */
	private void showCalibrationDlg(){

		final Dialog dCalibration = new Dialog(AtBar.this);
		dCalibration.setContentView(R.layout.dialog_calibration);
		dCalibration.setTitle(getResources().getString(R.string.calibration));
		dCalibration.setCancelable(true);
		final EditText edit = (EditText) dCalibration.findViewById(R.id.editText1);
		
		Button btnCancel = (Button)dCalibration.findViewById(R.id.button_cancel_calibration);
		Button btnOK = (Button) dCalibration.findViewById(R.id.button_ok_calibration);

		final TextView currentTV = (TextView) dCalibration.findViewById(R.id.tv_current_value);
		// The dialog copies the text shown in the main view, unit suffix included, so the user
		// sees the same value they are correcting.
		String temp = (String) valueTV.getText();
		currentTV.setText(temp);
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty or non-numeric text keeps the dialog open and the offset as it was.
				float newValue;
				try {
					newValue = Float.valueOf(edit.getText().toString());
				} catch (NumberFormatException e) {
					return;
				}
	
				// While vTV still holds its starting value of 100 the offset is reset to zero
				// instead of being shifted.
				if (vTV != 100){
					if ( unitIdx == 0) {
						// The gap between the entered value and the shown (already calibrated) value
						// is added to the offset. Example: shown 1000.00, entered 1003 adds 3 mbar.
						calibration += newValue - vTV;
					}else{
						// An mmHg gap is turned back into mbar so the stored offset stays in mbar.
						// Example: shown 750.00, entered 753 adds 3 / 0.75 = 4 mbar.
						calibration += (newValue - vTV) / 0.75f;
					}
				}else{
					calibration = 0;
				}
		        // The offset is saved in mbar, and the type saved next records which unit was
		        // selected when the user calibrated.
		        getApplicationContext().getSharedPreferences("pressure_prefs", MODE_PRIVATE).edit().putFloat(PREF_KEY_CALIBRATION, calibration).apply();
		        if ( unitIdx == 0) {
			        getApplicationContext().getSharedPreferences("pressure_prefs", MODE_PRIVATE).edit().putInt(PREF_KEY_CALIBRATION_TYPE, CALIBRATION_TYPE_MBAR).apply();
		        } else{
					getApplicationContext().getSharedPreferences("pressure_prefs", MODE_PRIVATE).edit().putInt(PREF_KEY_CALIBRATION_TYPE, CALIBRATION_TYPE_MMHG).apply();
		        }
		        
				dCalibration.dismiss();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dCalibration.dismiss();
			}
		});

		// Keeps the soft keyboard open so the number can be typed as soon as the dialog appears.
		dCalibration.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dCalibration.show();

	}

	/**
	 * Rebuilds the chart corners from a fixed 30 dp by 88 dp start and the width and height stored
	 * on first launch, falling back to 200 each when none were saved.
	 */
	private void initOtherTime(){
        final float density = getResources().getDisplayMetrics().density;

        int startX_dp = 30;
    	int startY_dp = 88;
    	// Converts dp to pixels: on a screen with density 2 the start point is (60, 176).
    	float startX = startX_dp * density;
        float startY = startY_dp * density;
    	startPoint = new ViewPoint(startX, startY);

    	int h = getSharedPreferences("pressure_prefs", MODE_PRIVATE).getInt("viewHeight",200);
    	int w = getSharedPreferences("pressure_prefs", MODE_PRIVATE).getInt("viewWidth",200);
    	
    	endPoint = startPoint.add(w, h);
	}
	
	/**
	 * Measures the barometer view as it is now laid out and stores its size, so later launches can
	 * use initOtherTime without measuring.
	 */
	private void initFirstTime(){

        final float density = getResources().getDisplayMetrics().density;

        int startX_dp = 30;
    	int startY_dp = 88;
    	float startX = startX_dp * density;
        float startY = startY_dp * density;
    	startPoint = new ViewPoint(startX, startY);
    	
    	int h = barometer.getHeight();
    	int w = barometer.getWidth();

    	getSharedPreferences("pressure_prefs", MODE_PRIVATE).edit().putInt("viewHeight", h).apply();
    	getSharedPreferences("pressure_prefs", MODE_PRIVATE).edit().putInt("viewWidth", w).apply();
    	
    	endPoint = startPoint.add(w, h);
	}

	/**
	 * Does nothing when no chart is attached, so it can be called before the first chart exists.
	 */
	private void removeChart(){
        LineChart lineChart = (LineChart)findViewById(CHARTID);
        if (lineChart != null) {
        	rLayout.removeView(lineChart);
        }
	}
	
	/**
	 * Unregisters this listener from every sensor it was registered for, which here is the
	 * pressure sensor.
	 */
	private void stopPSensor(){
        if (mSensorManager != null){
        	mSensorManager.unregisterListener(this);
        }
	}
	
	/**
	 * Looks up the sensor service on each call and registers for the default pressure sensor at
	 * the fastest rate; onPause and stopPSensor undo this.
	 */
	private void startPSensor(){
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (mSensorManager!=null){
	        mPSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
	        // set delay as immediate
	        mSensorManager.registerListener(this, mPSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
	}
	
	/**
	 * Picks the chart form from how many records come back for the chosen period and unit: zero to
	 * two records give an empty sketch, three or more give a plotted path.
	 */
	public void showChart(ViewPoint startPoint, ViewPoint endPoint) {

		ViewPoint startP = new ViewPoint(startPoint);
		ViewPoint endP = new ViewPoint(endPoint);

        List<Record> rList = UtChart.getRecordList(this,paramsPeriod[periodIdx], paramsPressure[unitIdx]);
        if (rList.isEmpty() || rList.size() <= 2){
        	drawSketch(startP, endP);
        }else{
        	drawPath(startP, endP,rList);
        }
        
	}
	
	/**
	 * Draws axes with fixed pressure labels and no data points; its margins and size use the same
	 * rules as drawPath so both charts line up.
	 */
	private void drawSketch(ViewPoint startPoint, ViewPoint endPoint){
		
		ViewPoint startP = new ViewPoint(startPoint);
		ViewPoint endP   = new ViewPoint(endPoint);
		
		float[] margin = new float[4];
		// Margins scale with the end point: for an end point of (460, 576) the first two entries
		// are 28.8 and the last is 3 * 460 / 20 = 69.
		margin[0] = margin[1] = endP.y/20;
		margin[2] = 0;
		margin[3] = 3*endP.x/20;

		String[] rowLabel = {"995.00","1000.00","1005.00"};
		String[] colLabel = UtChart.getColumnLabel(paramsPeriod[periodIdx], 5);

		LineChart chart = new LineChart
				.Builder(AtBar.this, startP, endP, margin)
				.columnLabel(colLabel)
				.rowLabel(rowLabel)
				.build();
   	
		// The chart's width and height are the horizontal and vertical distance between the two
		// corner points.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
   				(int)(endP.x - startP.x), (int)(endP.y - startP.y));
		params.leftMargin = 0;
		params.topMargin = 0;
    	
		chart.setId(CHARTID);
		rLayout.addView(chart, params);
	}
	
	/**
	 * Plots the records as a path, with row labels taken from the records and column labels from
	 * the chosen period.
	 */
	private void drawPath(ViewPoint startPoint, ViewPoint endPoint, List<Record> rList){
		
		ViewPoint startP = new ViewPoint(startPoint);
		ViewPoint endP   = new ViewPoint(endPoint);
		
		float[] margin = new float[4];
		margin[0] = margin[1] = endP.y/20;
		margin[2] = 0;
		margin[3] = 3*endP.x/20;
		
		// The records are copied into a separate list, which is then used for both the labels and
		// the points.
		List<Record> tempList = new ArrayList<Record>();

		for (int i = 0; i < rList.size(); ++i) {
			tempList.add(rList.get(i));
		}
		
		String[] colLabel = UtChart.getColumnLabel(paramsPeriod[periodIdx], 5);
		String[] rowLabel = UtChart.getRowLabel(tempList, 3);
		// UtChart turns the records into screen points within the corners and margins for the
		// chosen period.
		List<ViewPoint> listP = UtChart.getPath(tempList, startP, endP, margin, paramsPeriod[periodIdx]);

		LineChart chart = new LineChart
				.Builder(AtBar.this, startP, endP, margin)
				.columnLabel(colLabel)
				.rowLabel(rowLabel)
				.listPoint(listP)
				.build();
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int)(endP.x - startP.x), (int)(endP.y - startP.y));
        params.leftMargin = 0;
        params.topMargin = 0;

        chart.setId(CHARTID);
        rLayout.addView(chart, params);
	}
	
	/**
	 * Builds a PendingIntent with the same request code and intent as startPressureCal, so the
	 * alarm manager matches it and cancels that alarm.
	 */
	private void cancelPressureCal(){
		// Cancel the alarm
        Intent intent = new Intent(this, RfAlarm.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 234324243, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
	}
	
	private void startPressureCal(int sampleMinutes){
		// Set the alarm
        Intent intent = new Intent(this, RfAlarm.class);
        // Using the same request code each time means a new schedule replaces the earlier alarm
        // rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 234324243, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        // The first broadcast fires at the current time, then repeats every sampleMinutes; 30
        // minutes gives 30 * 60 * 1000 = 1,800,000 ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sampleMinutes * 60 * 1000, pendingIntent);
	}

    /**
     * Fills a dialog with the default pressure sensor's name, vendor, version, power, range and
     * resolution; when the device has no such sensor the fields keep their layout text.
     */
    public void showSensorInfo(View view){
    	final Dialog dDetail = new Dialog(AtBar.this);
    	dDetail.setTitle("Details");
    	dDetail.setCancelable(true);
    	dDetail.setContentView(R.layout.dialog_sensor_detail);
    	
		TextView tvName = (TextView) dDetail.findViewById(R.id.dialog_tv_name_summary);
		TextView tvVendor = (TextView) dDetail.findViewById(R.id.dialog_tv_vendor_summary);
		TextView tvVersion = (TextView) dDetail.findViewById(R.id.dialog_tv_version_summary);
		TextView tvPower = (TextView) dDetail.findViewById(R.id.dialog_tv_power_summary);
		TextView tvRange = (TextView) dDetail.findViewById(R.id.dialog_tv_range_summary);
		TextView tvRes = (TextView) dDetail.findViewById(R.id.dialog_tv_resolution_summary);

		Button btn_OK_Properties = (Button) dDetail.findViewById(R.id.dialog_btn_ok);

    	// Reassigns the shared sensor manager field, which startPSensor and stopPSensor also use.
    	mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);	

    	if (mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null){
    		mBarSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    		tvName.setText(mBarSensor.getName());
    		tvVendor.setText(mBarSensor.getVendor());
    		tvVersion.setText(String.valueOf(mBarSensor.getVersion()));
    		tvPower.setText(String.valueOf(mBarSensor.getPower()));
    		tvRange.setText(String.valueOf(mBarSensor.getMaximumRange()));
    		tvRes.setText(String.valueOf(mBarSensor.getResolution()));
    	}	

		btn_OK_Properties.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dDetail.dismiss();
			}
		});

		dDetail.show();	
    }
}
