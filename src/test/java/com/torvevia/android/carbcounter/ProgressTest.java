/*
 * Drives the Progress tab: each test launches the main activity, logs in, switches to the second
 * tab and settles, then reads views of whatever activity ProgressParent currently shows. Helpers
 * turn a view id into its text or colour, a bar holder into a one-line summary of its
 * ProgressBarView fields, and a day offset into the locale's date string, so assertions compare
 * plain strings. profile and goTo must run after open, because they rely on main and on the loaded
 * screen, and Host.settle waits for the app's requests before any check.
 */
package com.torvevia.android.carbcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.TextView;

import com.torvevia.host.Host;
import com.torvevia.host.HostRunner;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.afree.chart.plot.PiePlot;

@RunWith(HostRunner.class)
public class ProgressTest {

	/**
	 * Set by open or by the failing-load test; profile switches tabs through it, so it must be
	 * assigned first.
	 */
	private TorveviaCarbCounterActivity main;

	@Test
	public void showsTheDaysCarbsCaloriesSharesBarsAndPieAndTheArrowsGoThrough28Days() throws Exception {
		open();
		assertEquals(date(0), text(R.id.progress_tv_date));
		assertEquals("4.7g", text(R.id.carbs_tv));
		assertEquals(color(R.color.progress_teal), ((TextView) view(R.id.carbs_tv)).getCurrentTextColor());
		assertEquals(Arrays.asList("346.0", "9%", "69%", "21%"), Arrays.asList(text(R.id.calories_tv),
				text(R.id.carb_percent_tv), text(R.id.fat_percent_tv), text(R.id.protein_percent_tv)));
		// carbs scaled so that phase 2 level 3's limit of 40 sits at 90, green from 35
		assertEquals("9 79 35 90 40 teal", bar(R.id.carbSliderLayout));
		// 181.5 lbs between the goal of 150 (at 10) and the start of 190 (at 90)
		assertEquals("72 10 150 90 190 blue", bar(R.id.weightSliderLayout));
		assertEquals("181.5lbs", text(R.id.cur_weight_tv));
		ViewGroup pie = (ViewGroup) view(R.id.pie_chart_wrapper);
		assertTrue(pie.getVisibility() == View.VISIBLE
				&& ((GraphView) pie.getChildAt(0)).getChart().getPlot() instanceof PiePlot);
		// Today is the latest day, so there is no later day to step to.
		assertFalse(view(R.id.progress_btn_right_arrow).isEnabled());

		view(R.id.progress_btn_left_arrow).performClick();
		assertEquals(date(-1), text(R.id.progress_tv_date));
		assertEquals("22g", text(R.id.carbs_tv));
		assertFalse(view(R.id.progress_tv_today).isShown());
		// Thirty clicks overshoot on purpose: the screen stops at 27 days back, 28 days counting
		// today, and the extra clicks land on a disabled arrow.
		for (int i = 0; i < 30; i++) {
			view(R.id.progress_btn_left_arrow).performClick();
		}
		assertEquals(date(-27), text(R.id.progress_tv_date));
		assertFalse(view(R.id.progress_btn_left_arrow).isEnabled());
		assertEquals("0g", text(R.id.carbs_tv));
		// The day 27 back holds no carbs, and the pie wrapper becomes INVISIBLE rather than GONE,
		// so it keeps its place in the layout.
		assertEquals(View.INVISIBLE, pie.getVisibility());
	}

	@Test
	public void theCarbColourFollowsThePhaseAndCarbLevelLimits() throws Exception {
		open();
		// days back 1 to 4 hold 22, 47, 40 and 66 g
		Object[][] cases = {{68, 3, 1, "teal"}, {68, 3, 3, "green"}, {68, 3, 2, "red"}, {68, 4, 2, "green"},
				{67, 1, 1, "green"}, {67, 1, 3, "red"}, {69, 5, 2, "teal"}, {69, 5, 4, "red"}, {69, 6, 4, "teal"},
				{70, 7, 4, "teal"}};
		// Each case is phase, carb level, days back and expected colour; profile reloads Progress
		// with the new profile and goTo walks the arrows to that day.
		for (Object[] c : cases) {
			profile((Integer) c[0], (Integer) c[1]);
			goTo((Integer) c[2]);
			String colour = (String) c[3];
			// The prefix names the case in any failure message, for example "68/3 22g teal" for
			// the first case.
			String seen = c[0] + "/" + c[1] + " " + text(R.id.carbs_tv) + " ";
			// The greedy pattern strips everything up to the last space, leaving only the colour,
			// which is the last field of bar.
			assertEquals(seen + colour, seen + bar(R.id.carbSliderLayout).replaceAll(".* ", ""));
			int res = colour.equals("teal") ? R.color.progress_teal : colour.equals("green") ? R.color.progress_green : R.color.progress_red;
			assertEquals(seen + colour, color(res), ((TextView) view(R.id.carbs_tv)).getCurrentTextColor());
			int plus = colour.equals("teal") ? R.drawable.btn_selec_plus_teal
					: colour.equals("green") ? R.drawable.btn_selec_plus_green : R.drawable.btn_selec_plus_red;
			// The plus button's background is checked by the drawable resource it was created
			// from, one per colour.
			assertEquals(seen + colour, plus, shadowOf(view(R.id.btn_plus).getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void trackingAWeightUpdatesItAndProgressReloads() throws Exception {
		open();
		WeightDialog dialog = openWeightDialog();
		((EditText) dialog.findViewById(R.id.weight_track_txt)).setText("179.5");
		dialog.findViewById(R.id.weight_track_view_btn).performClick();
		Host.settle();
		assertEquals("Your daily weight has been updated!", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
		assertEquals("179.5lbs", text(R.id.cur_weight_tv));
		// Only the current value moves, from 72 to 68; the goal and start markers stay where they
		// were.
		assertEquals("68 10 150 90 190 blue", bar(R.id.weightSliderLayout));
	}

	@Test
	public void anEmptyZeroOrNonNumericWeightIsRefused() throws Exception {
		open();
		WeightDialog dialog = openWeightDialog();
		// Each refused entry leaves the dialog open, so the same dialog is reused for the next
		// value.
		for (String weight : new String[] {"", "0", "."}) {
			((EditText) dialog.findViewById(R.id.weight_track_txt)).setText(weight);
			dialog.findViewById(R.id.weight_track_view_btn).performClick();
			Host.settle();
			assertEquals(Host.app().getString(R.string.weight_dialog_error_message),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertTrue(dialog.isShowing());
		}
		// Closing without a valid entry leaves the weight unchanged.
		dialog.findViewById(R.id.weighttrackclosebtn).performClick();
		Host.settle();
		assertEquals("181.5lbs", text(R.id.cur_weight_tv));
	}

	@Test
	public void theBreakdownButtonSlidesTheWeightBlockDownByTheTraysHeight() throws Exception {
		open();
		View tray = view(R.id.graph_tray);
		View weight = view(R.id.weight_layout);
		view(R.id.btn_graph).performClick();
		// The click sets this animation on the weight block; the test samples it instead of
		// running it frame by frame.
		Animation slide = weight.getAnimation();
		// Initializing with the view and parent sizes resolves any size-relative values, as the
		// view system does before it draws.
		slide.initialize(weight.getWidth(), weight.getHeight(), ((View) weight.getParent()).getWidth(),
				((View) weight.getParent()).getHeight());
		Transformation end = new Transformation();
		// With the start time at 0, asking for the transformation at the duration yields the final
		// state of the slide.
		slide.setStartTime(0);
		slide.getTransformation(slide.getDuration(), end);
		float[] m = new float[9];
		end.getMatrix().getValues(m);
		assertTrue(tray.getHeight() > 0);
		// The final vertical translation must equal the tray's height within half a pixel; the
		// earlier check keeps a zero height from passing.
		assertEquals(tray.getHeight(), m[Matrix.MTRANS_Y], 0.5f);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aWideBarIsDrawnToItsEndAndRedrawnFromItsNewValuesAlone() {
		// The bar is built on its own and laid out at 1000 by 130 pixels, so drawing needs no
		// activity.
		ProgressBarView bar = new ProgressBarView(Host.app(), "carb");
		bar.layout(0, 0, 1000, 130);
		// Arguments follow bar's field order: current, left marker and its label, right marker and
		// its label, colour.
		bar.setValues(100, -1, "0", 50, "25", "teal");
		Bitmap first = draw(bar);
		// no right region now, and a colour without a gradient of its own, drawn in the phase colour
		bar.setValues(30, -1, "0", -1, "0", "purple");
		Bitmap second = draw(bar);
		int hatched = 0;
		// Counts dark grey pixels along row 45 of the second drawing; the first drawing had a
		// right region, and none of its hatching may remain.
		for (int x = 0; x < 1000; x++) {
			hatched += second.getPixel(x, 45) == color(R.color.progress_dark_grey) ? 1 : 0;
		}
		// opaque at x 950, no hatching left, red fill, and the phase colour as a colour string
		assertEquals("255 0 ffc62828 #FF00897B", Color.alpha(first.getPixel(950, 45)) + " " + hatched + " "
				+ Integer.toHexString(second.getPixel(100, 45)) + " " + bar.getPhaseColorStr());
	}

	/**
	 * The view must already be laid out: a zero width or height makes createBitmap throw.
	 */
	private static Bitmap draw(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	@Test
	public void aFailedLoadHidesTheProcessingDialogAndSaysSo() throws Exception {
		// Launched without open so the token can be replaced before the Progress tab starts
		// loading.
		main = Host.launch(false).get();
		Accounts.logIn();
		// an unknown token: the stand-in answers success false
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("token", "stale").commit();
		// Showing the tab starts the load that runs with the replaced token.
		main.getTabHost().setCurrentTab(1);
		Host.settle();
		assertLoadFailed();
		// no server: the requests fail with an IOException
		try {
			Host.stopServer();
			// Clearing the shadow's record makes the next latest alert the one from this second
			// load, not the first.
			ShadowAlertDialog.reset();
			((ProgressActivity) ProgressParent.self.getCurrentActivity()).updateData();
			Host.settle();
			assertLoadFailed();
		} finally {
			// Restarted in finally so the server is back even when the assertion fails.
			Host.restartServer();
		}
	}

	private static void assertLoadFailed() {
		// A failed load must leave no progress dialog showing.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		}
		assertEquals(Host.app().getString(R.string.global_network_failure_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private void open() throws Exception {
		main = Host.launch(false).get();
		Accounts.logIn();
		main.getTabHost().setCurrentTab(1);
		Host.settle();
	}

	/**
	 * Ids resolve against the current activity, so after a reload or navigation this finds the
	 * views now on screen.
	 */
	private static View view(int id) {
		return ProgressParent.self.getCurrentActivity().findViewById(id);
	}

	private static String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private static int color(int id) {
		return Host.app().getResources().getColor(id);
	}

	/**
	 * Formatted like the screen's date label, from the current clock plus the given number of
	 * days.
	 */
	private static String date(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, days);
		return DateFormat.getDateInstance().format(c.getTime());
	}

	/** A bar's values: current, left marker and its label, right marker and its label, colour. */
	private static String bar(int holder) {
		// The bar is the holder's first child.
		ProgressBarView bar = (ProgressBarView) ((ViewGroup) view(holder)).getChildAt(0);
		return bar.curVal + " " + bar.leftVal + " " + bar.leftStrVal + " " + bar.rightVal + " " + bar.rightStrVal + " " + bar.color;
	}

	private static WeightDialog openWeightDialog() {
		view(R.id.btn_weight).performClick();
		return (WeightDialog) ShadowDialog.getLatestDialog();
	}

	/** Changes the user's phase and carb level on the stand-in, then comes back to Progress, which reloads. */
	private void profile(int phase, int level) throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
		// The update goes straight to the server with the logged-in user's id and token from
		// preferences.
		Accounts.post("action", "UpdateUserProfile", "userID", Integer.toString(prefs.getInt("userID", 0)), "token",
				prefs.getString("token", ""), "curphase", Integer.toString(phase), "netcarbslevelcode", Integer.toString(level));
		// Leaving Progress and returning to it makes it load again with the updated profile.
		main.getTabHost().setCurrentTab(0);
		main.getTabHost().setCurrentTab(1);
		Host.settle();
	}

	private static void goTo(int daysBack) {
		// Clicks one arrow at a time until the label shows the wanted day, choosing the left arrow
		// while the shown date is later than the target.
		while (!text(R.id.progress_tv_date).equals(date(-daysBack))) {
			boolean later = DateFormat.getDateInstance().parse(text(R.id.progress_tv_date), new java.text.ParsePosition(0))
					.after(DateFormat.getDateInstance().parse(date(-daysBack), new java.text.ParsePosition(0)));
			view(later ? R.id.progress_btn_left_arrow : R.id.progress_btn_right_arrow).performClick();
		}
	}
}
