/*
 * Checks the carb and weight graphs that open when Progress is turned to landscape.
 * turnProgressToLandscape logs in, selects tab 1, applies the land qualifier and returns the
 * intent the Progress parent started; the tests then build a GraphActivity from it. Chart data are
 * read back from GraphActivity's static series fields by reflection. Time-axis ranges are compared
 * in milliseconds against DAY, with HOUR of leeway. The second test queues the two background
 * requests so the server can be stopped between the carb history and the weight history.
 */
package com.torvevia.android.carbcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvevia.host.Host;
import com.torvevia.host.HostRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.afree.chart.AFreeChart;
import org.afree.chart.axis.ValueAxis;
import org.afree.data.time.TimeSeriesCollection;
import org.afree.graphics.SolidColor;

@RunWith(HostRunner.class)
public class GraphTest {

	/**
	 * One day in milliseconds, kept as a double to match the axis bounds.
	 */
	private static final double DAY = TimeUnit.DAYS.toMillis(1);
	/** Leeway for a change of daylight saving time inside the range. */
	private static final double HOUR = TimeUnit.HOURS.toMillis(1) + 1000;

	@Test
	public void turningProgressToLandscapeOpensTheCarbAndWeightGraphs() throws Exception {
		Intent started = turnProgressToLandscape();
		assertEquals(GraphActivity.class.getName(), started.getComponent().getClassName());
		// setup carries the activity through create, start and resume with the started intent, so
		// the graphs load as they would after the rotation.
		ActivityController<GraphActivity> graph = Robolectric.buildActivity(GraphActivity.class, started).setup();
		Host.settle();

		GraphActivity g = graph.get();
		GraphView view = (GraphView) g.findViewById(R.id.graphview);
		AFreeChart carbs = view.getChart();
		assertEquals("Carbs", ((TextView) g.findViewById(R.id.graphtitle)).getText().toString());
		assertEquals(color(R.color.text_orange), ((TextView) g.findViewById(R.id.graphtitle)).getCurrentTextColor());
		// the last 30 days of net carbs, today's 4.7 g last
		TimeSeriesCollection carbSeries = series("carbSeries");
		// Index 29 is the newest point and index 25 lies four points before it.
		assertEquals(30, carbSeries.getItemCount(0));
		assertEquals(4.7, carbSeries.getYValue(0, 29), 0.001);
		assertEquals(66, carbSeries.getYValue(0, 25), 0.001);
		ValueAxis days = carbs.getXYPlot().getDomainAxis();
		assertEquals(color(R.color.text_dark_grey), ((SolidColor) days.getTickLabelPaintType()).getColor());
		// The month range spans 30 days from the lower to the upper bound, give or take HOUR.
		assertEquals(30 * DAY, days.getUpperBound() - days.getLowerBound(), HOUR);

		g.findViewById(R.id.graph_week_btn).performClick();
		assertEquals(7 * DAY, days.getUpperBound() - days.getLowerBound(), HOUR);
		// The week starts six days before now and spans seven, so the upper bound lies about one
		// day past now.
		assertEquals(System.currentTimeMillis() - 6 * DAY, days.getLowerBound(), HOUR);

		g.findViewById(R.id.graph_toggle_btn).performClick();
		assertEquals("Weight", ((TextView) g.findViewById(R.id.graphtitle)).getText().toString());
		assertEquals(R.drawable.graph_toggle_orange_style,
				shadowOf(((ImageView) g.findViewById(R.id.graph_toggle_btn)).getDrawable()).getCreatedFromResId());
		// Toggling builds a new chart object rather than changing the data of the current one.
		assertNotSame(carbs, view.getChart());
		TimeSeriesCollection weights = series("weightSeries");
		assertEquals(5, weights.getItemCount(0));
		assertEquals(181.5, weights.getYValue(0, 4), 0.001);
		ValueAxis weightDays = view.getChart().getXYPlot().getDomainAxis();
		// The weight chart opens with the week range that was chosen before the toggle.
		assertEquals(7 * DAY, weightDays.getUpperBound() - weightDays.getLowerBound(), HOUR);

		g.findViewById(R.id.graph_month_btn).performClick();
		assertEquals(30 * DAY, weightDays.getUpperBound() - weightDays.getLowerBound(), HOUR);
		g.findViewById(R.id.graph_toggle_btn).performClick();
		// Toggling back brings back a chart equal to the first carb chart, not a freshly built
		// one.
		assertEquals(carbs, view.getChart());

		RuntimeEnvironment.setQualifiers("+port");
		graph.configurationChange(Host.app().getResources().getConfiguration());
		// Turning back to portrait finishes the graph screen.
		assertTrue(graph.get().isFinishing());
	}

	@Test
	public void whenTheWeightHistoryFailsTheCarbsAreStillCharted() throws Exception {
		Intent started = turnProgressToLandscape();
		List<Runnable> requests = new ArrayList<Runnable>();
		// Background tasks are queued in requests instead of being run, so the test decides when
		// each history request runs.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		GraphView view = (GraphView) Robolectric.buildActivity(GraphActivity.class, started).setup().get()
				.findViewById(R.id.graphview);
		AFreeChart before = view.getChart();
		try {
			requests.get(0).run(); // the carb history
			// Stopping the server between the two requests makes only the weight history fail.
			Host.stopServer();
			requests.get(1).run(); // the weight history
			// Idling the main looper delivers both results to the activity.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// The server is restarted even when a request or an assertion throws, so later tests
			// can still reach it.
			Host.restartServer();
		}
		// A new chart is still drawn, from the carb data alone.
		assertNotSame(before, view.getChart());
		assertEquals(30, series("carbSeries").getItemCount(0));
	}

	/** Opens Progress and turns the phone, which asks for the graphs; returns that request. */
	private static Intent turnProgressToLandscape() throws Exception {
		ActivityController<TorveviaCarbCounterActivity> main = Host.launch(false);
		Accounts.logIn();
		// Tab 1 is the Progress tab, whose landscape turn starts the graphs.
		main.get().getTabHost().setCurrentTab(1);
		Host.settle();

		// "+land" adds landscape to the current qualifiers, and configurationChange then hands the
		// new configuration to the main activity as a rotation would.
		RuntimeEnvironment.setQualifiers("+land");
		main.configurationChange(Host.app().getResources().getConfiguration());
		Host.settle();
		// The graph screen is started from the Progress parent, so its intent is taken from that
		// activity's started-activity queue instead of being launched.
		return shadowOf((android.app.Activity) ProgressParent.self).getNextStartedActivity();
	}

	private static int color(int id) {
		return Host.app().getResources().getColor(id);
	}

	private static TimeSeriesCollection series(String name) throws Exception {
		Field f = GraphActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		// get(null) works because the fields are static, and being static they hold whatever the
		// last GraphActivity stored.
		return (TimeSeriesCollection) f.get(null);
	}
}
