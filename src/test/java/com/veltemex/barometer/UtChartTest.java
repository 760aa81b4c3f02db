/*
 * Checks UtChart's and Record's rules with fixed inputs: which stored slots make up the record
 * window, how the hour and value labels are spread, where each record lands on the chart, and how
 * a value is written as text. Only the first test reads preferences; the others build Record
 * objects from given millis and values.
 */
package com.veltemex.barometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the chart and the record list rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtChartTest {

	private static final long HOUR = 3600000L;

	@Test
	public void recordWindowKeepsWrittenRingSlotsYoungerThanTheLimitNewestFirst() {
		Context context = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		// Slots 3 and 71 are recent and in the ring; slot 4 is 13 hours old, past the 12-hour
		// limit; slot 72 lies past the last ring slot; slot 5 has no time stored.
		context.getSharedPreferences("pressure_prefs", Context.MODE_PRIVATE).edit()
				.putFloat("data3", 1002f).putLong("mills3", now - 5 * HOUR)
				.putFloat("data71", 1001f).putLong("mills71", now - 1000)
				.putFloat("data4", 1003f).putLong("mills4", now - 13 * HOUR)
				.putFloat("data72", 1004f).putLong("mills72", now - 1000)
				.putFloat("data5", 1005f)
				.apply();
		// The factor scales each value, here 0.75 as for mmHg, and the list comes newest first.
		List<Record> records = UtChart.getRecordList(context, 12, 0.75f);
		assertEquals(2, records.size());
		assertEquals(now - 1000, records.get(0).getMillis());
		assertEquals(1001f * 0.75f, records.get(0).getValue(), 0.001);
		assertEquals(now - 5 * HOUR, records.get(1).getMillis());
	}

	@Test
	public void labelsSpreadTheHoursAndTheValuesOnceThereAreThreeRecords() {
		assertArrayEquals(new String[]{"0", "24", "48", "72"}, UtChart.getColumnLabel(72, 4));
		List<Record> records = new ArrayList<Record>(Arrays.asList(new Record(3, 1000f), new Record(2, 1010f)));
		// With fewer than three records the value labels are an array of nulls of the requested
		// size.
		assertArrayEquals(new String[3], UtChart.getRowLabel(records, 3));
		records.add(new Record(1, 1004f));
		// Three labels span the minimum 1000 to the maximum 1010 in equal steps, with 1005 in the
		// middle.
		assertArrayEquals(new String[]{"1000.00", "1005.00", "1010.00"}, UtChart.getRowLabel(records, 3));
	}

	@Test
	public void pathPutsTheNewestOnTheRightAndTheValuesBetweenBottomAndTop() {
		List<Record> records = Arrays.asList(
				new Record(36 * HOUR, 1000f), new Record(24 * HOUR, 1010f), new Record(0, 1005f));
		// Plot area 330 x 270 with its bottom-right corner at (360, 280).
		List<ViewPoint> path = UtChart.getPath(records, new ViewPoint(0, 0), new ViewPoint(400, 300),
				new float[]{10, 20, 30, 40}, 36);
		// The newest record, at 36 h, sits on the right edge (x 360) at the minimum 1000 (y 280);
		// 24 h is 12 of 36 hours back, x = 360 − 110 = 250, at the maximum (y 10); 0 h is 36 back
		// (x 30), midway (y 145).
		float[][] expected = {{360, 280}, {250, 10}, {30, 145}};
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], path.get(i).x, 0.01);
			assertEquals(expected[i][1], path.get(i).y, 0.01);
		}

		List<ViewPoint> flat = UtChart.getPath(Arrays.asList(new Record(HOUR, 1000f), new Record(0, 1000f), new Record(0, 1000f)),
				new ViewPoint(0, 0), new ViewPoint(400, 300), new float[]{10, 20, 30, 40}, 36);
		// When all values are equal, the first point sits on the bottom edge at y 280.
		assertEquals(280, flat.get(0).y, 0.01);
	}

	@Test
	public void recordValueTextPadsAndCutsToTwoDecimals() {
		// 1013.5 is padded to 1013.50, and 1013.456 is cut to 1013.45, not rounded up to .46.
		assertEquals("1013.50", new Record(0, 1013.5f).getStringValue());
		assertEquals("1013.45", new Record(0, 1013.456f).getStringValue());
	}
}
