/*
 * Starts whatever activity the launcher intent names, prints its view tree and options menu to
 * standard output, and then checks that it is AtBar with the expected spinners, ad view and menu.
 * print walks the tree depth first, with two spaces of indent per level. It adds a TextView's text
 * and a Spinner's items to that view's line.
 */
package com.veltemex.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

/** The app's start here: the launcher intent's activity under Robolectric, its screen and menu printed. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static void print(View view, String indent) {
		String line = indent + view.getClass().getSimpleName();
		if (view instanceof TextView) {
			line += " \"" + ((TextView) view).getText() + "\"";
		}
		if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
			for (int i = 0; i < spinner.getCount(); i++) {
				// Items are joined as [a, b], and a Spinner with no items adds nothing.
				line += (i == 0 ? " [" : ", ") + spinner.getItemAtPosition(i) + (i == spinner.getCount() - 1 ? "]" : "");
			}
		}
		System.out.println(line);
		// A Spinner's children are only the views it renders for its items, which are already
		// listed above, so the walk stops there.
		if (view instanceof ViewGroup && !(view instanceof Spinner)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void launcherStartsAtBarWithItsControlsAndMenu() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the launch intent rather than a fixed name, so a different launcher
		// would fail the first assertion.
		Class<Activity> main = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		ShadowLooper.idleMainLooper();
		print(activity.findViewById(android.R.id.content), "");
		// onCreateOptionsMenu is called by hand on a RoboMenu so the inflated items can be counted
		// and read.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("menu: " + menu.getItem(i).getTitle());
		}

		assertEquals(AtBar.class, main);
		assertTrue(activity.getActionBar().isShowing());
		assertEquals(2, ((Spinner) activity.findViewById(R.id.atbar_unit_spinner)).getCount());
		assertEquals(4, ((Spinner) activity.findViewById(R.id.atbar_sample_spinner)).getCount());
		assertEquals(4, ((Spinner) activity.findViewById(R.id.atbar_show_spinner)).getCount());
		// AtBar puts an AdView as the ad layout's first child.
		assertTrue(((ViewGroup) activity.findViewById(R.id.ad_linearlayout)).getChildAt(0) instanceof AdView);
		assertEquals(4, menu.size());
		assertEquals("GPS altitude", menu.findItem(R.id.action_settings).getTitle());
	}
}
