/*
 * Drives the whole app under Robolectric: each test starts AtBar from the launcher intent, feeds
 * readings through a shadow pressure sensor, picks spinner positions and menu items, and checks
 * the texts, chart drawing, alarms, dialogs and preferences that result. The app and the tests
 * share the "pressure_prefs" file. There each stored reading sits in a slot pair, "dataN" in mbar
 * and "millsN" as epoch time, next to "sizeIndex", "samplerate" and the calibration keys. Helpers
 * write this file directly to model earlier sampling. Readings reach only the listeners registered
 * when send is called, so the activity or service must be started first.
 */
package com.veltemex.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One test a job, driving the app as it is joined: AtBar from its launcher intent, the receivers by broadcast. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("pressure_prefs", Context.MODE_PRIVATE);
	private SensorManager sensorManager;
	private Sensor sensor;

	@Before
	public void setUp() {
		// The offset is a static field, so it can outlive an earlier test's activity and would
		// shift every reading checked here; it is zeroed before each test.
		AtBar.calibration = 0;
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Registering a pressure sensor with the shadow SensorManager gives AtBar and StUpdate one
		// to listen to, and send below feeds events through it.
		sensor = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		shadowOf(sensorManager).addSensor(sensor);
	}

	private ActivityController<AtBar> start() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs create, start, postCreate, resume and visible; idling the main looper then
		// runs whatever the activity posted during start-up.
		ActivityController<AtBar> controller = Robolectric.buildActivity(AtBar.class, launch).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	private ActivityController<AtBar> startSwitchedOn() {
		ActivityController<AtBar> controller = start();
		((Switch) controller.get().findViewById(R.id.on_off_switch)).setChecked(true);
		return controller;
	}

	private void select(AtBar atBar, int spinnerId, int position) {
		((Spinner) atBar.findViewById(spinnerId)).setSelection(position);
		// setSelection only posts the onItemSelected callback, so the looper is idled to deliver
		// it before the test goes on.
		ShadowLooper.idleMainLooper();
	}

	private void send(float mbar) {
		// Builds one event whose values[0] is the pressure in mbar and hands it to every listener
		// registered on the sensor at that moment.
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{mbar}).build());
	}

	private String text(AtBar atBar, int id) {
		return ((TextView) atBar.findViewById(id)).getText().toString();
	}

	private void store(int slot, float mbar, long ageMillis) {
		// Writes one ring slot as the app keeps it: the pressure in mbar and the time it was
		// taken, ageMillis before now.
		prefs.edit().putFloat("data" + slot, mbar).putLong("mills" + slot, System.currentTimeMillis() - ageMillis).apply();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Draws the chart on a canvas that keeps its lines and texts. */
	private static List<String> draw(LineChart chart) {
		final List<String> drawn = new ArrayList<String>();
		// Both measure specs are 0, which is UNSPECIFIED, so the chart picks its own size before
		// drawing.
		chart.measure(0, 0);
		// Only drawLine and drawText are recorded, in call order: each line as the word line and
		// each text as itself; all other drawing goes to the bitmap unrecorded.
		chart.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
				drawn.add("line");
			}

			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		});
		return drawn;
	}

	@Test
	public void liveReadingShowsPressureAndAltitudeInTheChosenUnit() {
		AtBar atBar = startSwitchedOn().get();
		send(1000f);
		assertEquals("1000.0mbar", text(atBar, R.id.atbar_tv_value));
		assertEquals("104m", text(atBar, R.id.atbar_tv_altitude));

		// Unit position 1 is mmHg: 1000 mbar × 0.75 gives 750.0, and the altitude turns to feet; a
		// new reading is sent before checking.
		select(atBar, R.id.atbar_unit_spinner, 1);
		send(1000f);
		assertEquals("750.0mmHg", text(atBar, R.id.atbar_tv_value));
		assertEquals("342ft", text(atBar, R.id.atbar_tv_altitude));
	}

	@Test
	public void historyChartDrawsTheFrameUntilThreeReadingsThenThePathOverTheChosenPeriod() {
		store(0, 1000f, 3600000L);
		store(1, 1010f, 60000L);
		AtBar atBar = startSwitchedOn().get();
		// With two stored readings the first ten calls are the frame's lines and no path is drawn;
		// the texts after them are five hour labels for a 12-hour window and three value labels.
		List<String> sketch = draw((LineChart) atBar.findViewById(10293));
		assertEquals(10, sketch.lastIndexOf("line") + 1);
		assertEquals(Arrays.asList("0", "3", "6", "9", "12", "995.00", "1000.00", "1005.00"), sketch.subList(10, 18));

		// A third reading, two hours old, allows a path: show position 3 widens the window to 72
		// hours, labelled every 18, the values span 1000 to 1010, and two lines join the three
		// points.
		store(2, 1004f, 7200000L);
		select(atBar, R.id.atbar_show_spinner, 3);
		ViewGroup rl = (ViewGroup) atBar.findViewById(R.id.rl);
		assertEquals(4, rl.getChildCount());
		List<String> path = draw((LineChart) rl.findViewById(10293));
		assertEquals(Arrays.asList("0", "18", "36", "54", "72", "1000.00", "1005.00", "1010.00", "line", "line"),
				path.subList(10, 20));
	}

	@Test
	public void samplingArmsTheAlarmWhileSwitchedOnAndStoresOneReadingInTheNextSlot() throws Exception {
		// sizeIndex 72 is one past the last ring slot, 71, so the next sample must wrap: it lands
		// in data0 and the index becomes 1.
		prefs.edit().putInt("sizeIndex", 72).apply();
		ActivityController<AtBar> controller = startSwitchedOn();
		AtBar atBar = controller.get();
		// Sample position 1 is one hour; the repeating wake-up alarm is checked once the activity
		// has paused with the switch on.
		select(atBar, R.id.atbar_sample_spinner, 1);
		controller.pause();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(60 * 60 * 1000, alarm.interval);

		// Firing the alarm's PendingIntent and idling the looper lets its receiver start StUpdate,
		// which the test then runs by hand.
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(StUpdate.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(StUpdate.class, service).create().startCommand(0, 1);
		// Only the first reading after the start is stored: 1001 goes to slot 0, and the second
		// event, 1002, leaves the slot and the index alone.
		send(1001f);
		send(1002f);
		assertEquals(1001f, prefs.getFloat("data0", 0), 0);
		assertEquals(1, prefs.getInt("sizeIndex", 0));

		controller.resume();
		((Switch) atBar.findViewById(R.id.on_off_switch)).setChecked(false);
		controller.pause();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void bootReArmsTheAlarmAtTheSavedSampleRate() {
		// The saved rate is in minutes: 120 gives an interval of 7,200,000 ms once the boot
		// broadcast is handled.
		prefs.edit().putInt("samplerate", 120).apply();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(120 * 60 * 1000, alarms().getNextScheduledAlarm().interval);
	}

	@Test
	public void recordListShowsTheLast72HoursNewestFirstInTheChosenUnit() {
		// Slot 2 is 73 hours old and falls outside the list's 72-hour window, so two rows remain,
		// with the newest (1010 mbar, a minute old) first.
		store(0, 1000f, 3600000L);
		store(1, 1010f, 60000L);
		store(2, 990f, 73 * 3600000L);
		ActivityController<AtBar> controller = startSwitchedOn();
		AtBar atBar = controller.get();
		select(atBar, R.id.atbar_unit_spinner, 1);
		// The record menu item starts AtRecord with a slide-in from the right, and pausing for it
		// leaves no alarm set.
		shadowOf(atBar).clickMenuItem(R.id.action_record);
		assertEquals(R.anim.in_from_right, shadowOf(atBar).getPendingTransitionEnterAnimationResourceId());
		controller.pause();
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		AtRecord atRecord = Robolectric.buildActivity(AtRecord.class, shadowOf(atBar).getNextStartedActivity()).setup().get();
		ListView list = (ListView) atRecord.findViewById(R.id.listView);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		Record newest = (Record) list.getAdapter().getItem(0);
		assertEquals(newest.getDateTime(atRecord), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		// Values follow the chosen unit: 1010 × 0.75 gives 757.50 with two decimals, and the older
		// row holds 1000 × 0.75 = 750.
		assertEquals("757.50", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		assertEquals(750f, ((Record) list.getAdapter().getItem(1)).getValue(), 0.001);

		// Home finishes AtRecord with the reverse slide, from the left.
		shadowOf(atRecord).clickMenuItem(android.R.id.home);
		assertTrue(atRecord.isFinishing());
		assertEquals(R.anim.in_from_left, shadowOf(atRecord).getPendingTransitionEnterAnimationResourceId());
	}

	private void calibrate(AtBar atBar, String trueValue) {
		// Opens the calibration dialog, checks that it shows the same text as the main value
		// label, types the true value and presses OK, which must close the dialog.
		shadowOf(atBar).clickMenuItem(R.id.action_calibration);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(text(atBar, R.id.atbar_tv_value), ((TextView) dialog.findViewById(R.id.tv_current_value)).getText());
		((EditText) dialog.findViewById(R.id.editText1)).setText(trueValue);
		dialog.findViewById(R.id.button_ok_calibration).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void calibrationMovesTheShownValueToTheEnteredOneAndIsZeroBeforeAnyReading() {
		AtBar atBar = startSwitchedOn().get();
		// Before any reading there is nothing to compare against, so the offset stays 0 even
		// though the dialog closed.
		calibrate(atBar, "1003");
		assertEquals(0f, AtBar.calibration, 0);

		send(1000f);
		// The offset is the entered value less the raw reading, 1003 − 1000 = 3, saved as
		// calibration_key and added to later readings.
		calibrate(atBar, "1003");
		assertEquals(3f, prefs.getFloat("calibration_key", 0), 0.001);
		send(1000f);
		assertEquals("1003.0mbar", text(atBar, R.id.atbar_tv_value));

		// Calibrating again to 1005 gives an offset of 5 against the raw 1000, not the earlier 3
		// added to 5.
		calibrate(atBar, "1005");
		send(1000f);
		assertEquals("1005.0mbar", text(atBar, R.id.atbar_tv_value));

		// Pressing OK with the box left empty keeps the dialog open and the offset at 5.
		shadowOf(atBar).clickMenuItem(R.id.action_calibration);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.button_ok_calibration).performClick();
		assertTrue(dialog.isShowing());
		assertEquals(5f, AtBar.calibration, 0.001);
	}

	@Test
	public void calibrationInMmhgIsTurnedIntoMbarAndKeptOnTheNextStart() {
		ActivityController<AtBar> controller = startSwitchedOn();
		AtBar atBar = controller.get();
		select(atBar, R.id.atbar_unit_spinner, 1);
		// In mmHg the shown value is 750.0; entering 753 is 3 mmHg higher, which is saved as 3 /
		// 0.75 = 4 mbar together with the mmHg type.
		send(1000f);
		calibrate(atBar, "753");
		controller.pause();
		assertEquals(4f, prefs.getFloat("calibration_key", 0), 0.001);
		assertEquals(AtBar.CALIBRATION_TYPE_MMHG, prefs.getInt("calibration_type_key", 0));

		// A fresh start reloads the offset and the unit: 1000 + 4 = 1004 mbar, and × 0.75 that
		// shows as 753.0mmHg.
		AtBar again = start().get();
		send(1000f);
		assertEquals("753.0mmHg", text(again, R.id.atbar_tv_value));
	}

	@Test
	public void resetSetsTheOffsetBackToZero() {
		// The seeded offset of 5 is loaded at start; the reset item sets both the static and the
		// stored value back to 0 and shows a toast.
		prefs.edit().putFloat("calibration_key", 5f).apply();
		AtBar atBar = start().get();
		shadowOf(atBar).clickMenuItem(R.id.action_reset);
		assertEquals(0f, AtBar.calibration, 0);
		assertEquals(0f, prefs.getFloat("calibration_key", 5f), 0);
		assertEquals("Calibration reset", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gpsAltitudeOpensTheSettingsWhenOffAndShowsTheLastKnownAltitudeWhenItHasOne() {
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, the menu item opens the location source settings and the altitude label
		// reads N/A.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AtBar atBar = startSwitchedOn().get();
		shadowOf(atBar).clickMenuItem(R.id.action_settings);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(atBar).getNextStartedActivity().getAction());
		assertEquals("N/A", text(atBar, R.id.atbar_tv_altitude));

		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A last known fix with no altitude set leaves the barometric 104m shown after the next
		// reading.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		setLastKnown(locationManager, location);
		shadowOf(atBar).clickMenuItem(R.id.action_settings);
		send(1000f);
		assertEquals("104m", text(atBar, R.id.atbar_tv_altitude));

		// Once the fix has an altitude, 123.9 m shows as 123m, cut rather than rounded, and no
		// settings screen opens while GPS is on.
		location.setAltitude(123.9);
		setLastKnown(locationManager, location);
		shadowOf(atBar).clickMenuItem(R.id.action_settings);
		assertNull(shadowOf(atBar).getNextStartedActivity());
		send(1000f);
		assertEquals("123m", text(atBar, R.id.atbar_tv_altitude));
	}

	private static void setLastKnown(LocationManager locationManager, Location location) {
		// The same fix is set for every provider the manager lists, so it is found whichever
		// provider AtBar asks.
		for (String provider : locationManager.getAllProviders()) {
			shadowOf(locationManager).setLastKnownLocation(provider, location);
		}
	}

	@Test
	public void detailsShowThePressureSensorsProperties() {
		shadowOf(sensor).setName("BMP280");
		// Vendor, version, power and resolution are written straight into the Sensor's fields.
		ReflectionHelpers.setField(sensor, "mVendor", "Bosch");
		ReflectionHelpers.setField(sensor, "mVersion", 2);
		ReflectionHelpers.setField(sensor, "mPower", 0.5f);
		shadowOf(sensor).setMaximumRange(1100f);
		ReflectionHelpers.setField(sensor, "mResolution", 0.01f);
		AtBar atBar = start().get();
		ArrayList<View> details = new ArrayList<View>();
		// The Details control is found by its text; its dialog shows each property by plain string
		// conversion, so 1100f reads 1100.0.
		atBar.getWindow().getDecorView().findViewsWithText(details, "Details", View.FIND_VIEWS_WITH_TEXT);
		details.get(0).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		int[] ids = {R.id.dialog_tv_name_summary, R.id.dialog_tv_vendor_summary, R.id.dialog_tv_version_summary,
				R.id.dialog_tv_power_summary, R.id.dialog_tv_range_summary, R.id.dialog_tv_resolution_summary};
		String[] shown = {"BMP280", "Bosch", "2", "0.5", "1100.0", "0.01"};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(shown[i], ((TextView) dialog.findViewById(ids[i])).getText().toString());
		}
		dialog.findViewById(R.id.dialog_btn_ok).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void switchAndSpinnerChoicesComeBackOnTheNextStart() {
		ActivityController<AtBar> controller = startSwitchedOn();
		AtBar atBar = controller.get();
		select(atBar, R.id.atbar_unit_spinner, 1);
		select(atBar, R.id.atbar_sample_spinner, 2);
		select(atBar, R.id.atbar_show_spinner, 3);
		// The activity is closed fully; the next start must restore the switch and all three
		// spinner positions, with the show spinner enabled while the switch is on.
		controller.pause().stop().destroy();

		AtBar again = start().get();
		assertTrue(((Switch) again.findViewById(R.id.on_off_switch)).isChecked());
		assertEquals(1, ((Spinner) again.findViewById(R.id.atbar_unit_spinner)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) again.findViewById(R.id.atbar_sample_spinner)).getSelectedItemPosition());
		assertEquals(3, ((Spinner) again.findViewById(R.id.atbar_show_spinner)).getSelectedItemPosition());
		assertTrue(again.findViewById(R.id.atbar_show_spinner).isEnabled());
	}
}
