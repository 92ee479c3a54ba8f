/*
 * Checks the food detail screen reached from a Food tab search. openResult runs
 * FoodSearchTest.search and then open taps a result row, after which the detail is read from
 * FoodParent.self. The tests check the title, the serving size and the two nutrient lists the
 * screen flips between, the restaurant name with back navigation, and what the favorite and track
 * buttons do with and without a login. Host.launch must run first in each test, because search
 * reads the Food tab's current activity.
 */
package com.torvevia.android.carbcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torvevia.host.Host;
import com.torvevia.host.HostRunner;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class FoodDetailTest {

	/** Searches the Food tab and taps the result at row; returns the detail screen once loaded. */
	static PhasesDetail openResult(int typeButton, int phaseButton, String keyword, int row) {
		return open(FoodSearchTest.search(typeButton, phaseButton, keyword), row);
	}

	static PhasesDetail open(Activity results, int row) {
		ListView list = (ListView) results.findViewById(R.id.food_item_list);
		// Builds the row's view straight from the adapter, so the tap does not depend on which
		// rows the list has laid out.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		Host.settle();
		// The detail opens inside the Food tab's parent, so it is fetched from FoodParent.self.
		return (PhasesDetail) FoodParent.self.getCurrentActivity();
	}

	static String row(ListView list, int position) {
		View v = list.getAdapter().getView(position, null, list);
		// Joins the label and the value with a space, so a row reads like "Protein 10g".
		return ((TextView) v.findViewById(R.id.leftTextOne)).getText() + " " + ((TextView) v.findViewById(R.id.rightTextOne)).getText();
	}

	@Test
	public void aResultOpensItsDetailWithTheShortAndTheCompleteList() {
		Host.launch(false);
		// A phase button of 0 leaves the phase choice untouched, so only the type and the keyword
		// are set.
		PhasesDetail detail = openResult(R.id.type_btn_grocery, 0, "turkey", 0);

		assertEquals("Food Search", FoodSearchTest.text(detail, R.id.sectiontitle));
		assertEquals("Deli Turkey Breast, sliced", FoodSearchTest.text(detail, R.id.phasestitle));
		assertEquals("Serving Size: 2 oz", FoodSearchTest.text(detail, R.id.servingsize));
		// The meat disclaimer is shown for this deli meat and expected hidden for the restaurant
		// burger in the next test.
		assertTrue(detail.findViewById(R.id.meat_disclaimer).isShown());
		ListView torvevia = (ListView) detail.findViewById(R.id.atikinsInfoList);
		ListView complete = (ListView) detail.findViewById(R.id.completeInfoList);
		// atikinsInfoList is the short list of four nutrients and completeInfoList the full one of
		// five; rows are read by adapter position.
		assertEquals(4, torvevia.getAdapter().getCount());
		assertEquals("Net Carbohydrates 2g", row(torvevia, 0));
		assertEquals("Protein 10g", row(torvevia, 3));
		assertEquals(5, complete.getAdapter().getCount());
		assertEquals("Fiber 0g", row(complete, 1));

		ViewFlipper flipper = (ViewFlipper) detail.findViewById(R.id.list_scroller);
		// Child 0 of the flipper is the short list and child 1 the complete one; the two buttons
		// switch between them at once, with no settle needed.
		assertEquals(0, flipper.getDisplayedChild());
		detail.findViewById(R.id.phases_complete_info_btn).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		detail.findViewById(R.id.phases_torvevia_info_btn).performClick();
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void restaurantItemShowsItsRestaurantAndBackReturnsToTheResults() {
		Host.launch(false);
		Activity results = FoodSearchTest.search(R.id.type_btn_restaurants, R.id.phase4_btn, "burger");
		PhasesDetail detail = open(results, 0);

		assertEquals("Bunless Cheeseburger", FoodSearchTest.text(detail, R.id.phasestitle));
		assertEquals("Burger Barn", FoodSearchTest.text(detail, R.id.restauranttitle));
		assertTrue(!detail.findViewById(R.id.meat_disclaimer).isShown());
		// Back from the detail must bring the same search's results list back on screen and take
		// the detail's views off it.
		detail.onBackPressed();
		assertTrue(results.findViewById(R.id.food_item_list).isShown());
		assertTrue(!detail.findViewById(R.id.phasestitle).isShown());
	}

	@Test
	public void favoriteWhileLoggedInAddsItToTheUsersFavorites() throws Exception {
		Host.launch(false);
		// Logging in before the search makes the favorite button post to the server instead of
		// raising the login alert.
		Accounts.logIn();
		PhasesDetail detail = openResult(R.id.type_btn_grocery, 0, "almonds", 0);

		detail.findViewById(R.id.btn_favorite).performClick();
		Host.settle();

		assertEquals(detail.getString(R.string.toast_favorite_added), ShadowToast.getTextOfLatestToast());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(detail);
		JSONArray favorites = Accounts.post("action", "UserFavorites", "userID", "1", "token", prefs.getString("token", ""))
				.getJSONObject("data").getJSONArray("Table");
		// The newly added food is expected as the last entry of the user's favorites Table.
		assertEquals("Almonds, whole", favorites.getJSONObject(favorites.length() - 1).getString("FoodName"));
	}

	@Test
	public void favoriteOrTrackWhileLoggedOutAsksToLogIn() {
		Host.launch(false);
		PhasesDetail detail = openResult(R.id.type_btn_grocery, 0, "almonds", 0);

		detail.findViewById(R.id.btn_favorite).performClick();
		Host.settle();
		// Logged out, the favorite tap raises a login alert instead of calling the server; reset
		// clears it so the next lookup sees only the track button's alert.
		ShadowAlertDialog alert = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(detail.getString(R.string.login_alert_title), alert.getTitle().toString());
		ShadowAlertDialog.reset();

		// Track is checked by the alert's message and favorite by its title, both drawn from the
		// login alert strings.
		detail.findViewById(R.id.btn_track).performClick();
		alert = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(detail.getString(R.string.login_alert_message), alert.getMessage().toString());
	}
}
