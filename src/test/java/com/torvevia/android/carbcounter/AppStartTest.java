/*
 * Launches the app through Host and checks what the user first sees: the tab bar, the first tab's
 * food search form and, on a first run, the tutorial. Host.launch takes a flag; with true, the
 * tutorial is the next activity the main screen starts. The second test then closes the tutorial,
 * pauses and resumes the main screen, and checks that no second tutorial is started.
 */
package com.torvevia.android.carbcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabWidget;

import com.torvevia.host.Host;
import com.torvevia.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(HostRunner.class)
public class AppStartTest {

	@Test
	public void startShowsFiveTabsAndTheFoodSearchForm() {
		TorveviaCarbCounterActivity main = Host.launch(false).get();

		assertTrue(main.getApplication() instanceof TorveviaApp);
		TabWidget tabs = main.getTabWidget();
		// Nine tab views exist but only five are visible, so counting children alone would give
		// the wrong number of tabs.
		int shown = 0;
		for (int i = 0; i < tabs.getChildCount(); i++) {
			shown += tabs.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(9, tabs.getChildCount());
		assertEquals(5, shown);
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertTrue(FoodParent.self.getCurrentActivity() instanceof FoodActivity);
		View search = FoodParent.self.getCurrentActivity().findViewById(R.id.btn_search);
		// The form belongs to FoodParent's current child activity, yet its button sits in the main
		// activity's window, so it is drawn inside the tab host.
		assertSame(main.getWindow().getDecorView(), search.getRootView());
		assertTrue(search.isShown());
	}

	@Test
	public void firstRunOpensTheTutorialOnceAndCloseReturnsToTheTabs() {
		ActivityController<TorveviaCarbCounterActivity> main = Host.launch(true);
		// getNextStartedActivity removes the intent it returns, so the null check at the end sees
		// only starts made after this point.
		Intent opened = shadowOf((android.app.Activity) main.get()).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), opened.getComponent().getClassName());

		// Robolectric does not run the recorded start by itself, so the tutorial is built from
		// that same intent.
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, opened).setup().get();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.viewPager);
		LinearLayout dots = (LinearLayout) tutorial.findViewById(R.id.slideNavLayout);
		assertEquals(6, pager.getAdapter().getCount());
		assertEquals(6, dots.getChildCount());
		// The dots follow the pager: one dot per slide, and only the current slide's dot is
		// selected.
		assertTrue(dots.getChildAt(0).isSelected());
		pager.setCurrentItem(3);
		assertTrue(dots.getChildAt(3).isSelected());
		assertFalse(dots.getChildAt(0).isSelected());

		tutorial.findViewById(R.id.tutorial_closebtn).performClick();
		assertTrue(tutorial.isFinishing());
		assertEquals(TorveviaCarbCounterActivity.class.getName(),
				shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
		// Closing stores initialRun as true; with it set, the pause and resume below must start
		// nothing.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main.get()).getBoolean("initialRun", false));
		main.pause().resume();
		// Settling first records any start that the resume posted, so the null check cannot pass
		// too early.
		Host.settle();
		assertNull(shadowOf((android.app.Activity) main.get()).getNextStartedActivity());
	}
}
