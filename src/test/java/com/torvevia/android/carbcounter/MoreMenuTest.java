/*
 * Checks that the fifth tab opens a menu dialog whose four items each switch the tab host to their
 * own section. openSection taps the tab, asserts the menu is showing, taps the item and settles.
 * The test then reads the tab index, the current activity and the icon on the fifth tab.
 */
package com.torvevia.android.carbcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ImageView;

import com.torvevia.host.Host;
import com.torvevia.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(HostRunner.class)
public class MoreMenuTest {

	/** Taps the bar's fifth tab, then the menu item; returns the menu. */
	static Dialog openSection(TorveviaCarbCounterActivity main, int item) {
		main.getTabWidget().getChildAt(4).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		menu.findViewById(item).performClick();
		Host.settle();
		return menu;
	}

	@Test
	public void eachMenuItemOpensItsSectionAndTheFifthTabShowsItsIcon() {
		TorveviaCarbCounterActivity main = Host.launch(false).get();
		int[] items = {R.id.image1, R.id.image2, R.id.image3, R.id.image4};
		Class<?>[] screens = {RecipesActivity.class, FavoritesParent.class, DiningOutParent.class, SettingsActivity.class};
		int[] icons = {R.drawable.tab_bar_recipes_on, R.drawable.tab_bar_favorites_on, R.drawable.tab_bar_diningout_on,
				R.drawable.tab_bar_settings_on};
		// Item i opens tab 5 + i, so recipes land on tab 5 and settings on tab 8.
		for (int i = 0; i < items.length; i++) {
			Dialog menu = openSection(main, items[i]);
			// Choosing an item closes the menu.
			assertFalse(menu.isShowing());
			assertEquals(5 + i, main.getTabHost().getCurrentTab());
			assertTrue(screens[i].isInstance(main.getLocalActivityManager().getCurrentActivity()));
			ImageView icon = (ImageView) main.getTabWidget().getChildAt(4).findViewById(R.id.tabimage);
			// The fifth tab's icon changes to the chosen section's "on" icon.
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}
}
