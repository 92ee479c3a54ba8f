/*
 * Exercises the Recipes section reached through the More tab: openRecipes taps the fifth tab
 * widget and the first image of the dialog it shows, then returns the RecipeHome that
 * RecipesActivity.self shows. Touch helpers send down, move and up events at a height of 80 so the
 * flipper's gesture handling sees either a fling or a tap; search sets phase, course and keyword
 * and returns the RecipeList that follows. Every step that navigates relies on Host.settle to
 * finish the app's requests, while drag skips it so a test can act while a request is still
 * pending. servings picks a spinner entry and returns the rescaled ingredient text.
 */
package com.torvevia.android.carbcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torvevia.host.Host;
import com.torvevia.host.HostRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class RecipesTest {

	/** Starts the app and opens Recipes from the More menu. */
	private static RecipeHome openRecipes() {
		TorveviaCarbCounterActivity main = Host.launch(false).get();
		// The fifth tab widget child opens the More menu dialog.
		main.getTabWidget().getChildAt(4).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.image1).performClick();
		Host.settle();
		return (RecipeHome) RecipesActivity.self.getCurrentActivity();
	}

	/** A finger drawn across the view, from fromX to toX; the same x twice is a tap. */
	private static void swipe(View v, float fromX, float toX) {
		drag(v, fromX, toX);
		Host.settle();
	}

	/** As swipe, but the app's requests are left running. */
	private static void drag(View v, float fromX, float toX) {
		// All three events share one down time and sit 20 ms apart, with the move at the midpoint;
		// equal x values give no travel, which the flipper takes as a tap.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 80, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 80, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 80, 0));
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static RecipeList search(RecipeHome home, int phase, int course, String keyword) {
		// Clicking a phase button that is already chosen keeps it chosen; the Phase 2 test relies
		// on this.
		home.findViewById(phase).performClick();
		home.findViewById(course).performClick();
		((EditText) home.findViewById(R.id.editText_keyword)).setText(keyword);
		home.findViewById(R.id.btn_search).performClick();
		Host.settle();
		return (RecipeList) RecipesActivity.self.getCurrentActivity();
	}

	/** Opens the first featured recipe, Spinach and Feta Omelet (4 eggs, 1/4 cup cream ... for 2 servings). */
	private static RecipeDetail openOmelet() {
		swipe(openRecipes().findViewById(R.id.favorite_flipper), 150, 150);
		return (RecipeDetail) RecipesActivity.self.getCurrentActivity();
	}

	/**
	 * Spinner entries start at one serving, so the count is shifted to a zero-based position.
	 */
	private static String servings(RecipeDetail detail, int count) {
		((Spinner) detail.findViewById(R.id.servingsize_spinner)).setSelection(count - 1);
		// Idling the main looper delivers the selection so the ingredient list is rewritten before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return text(detail, R.id.ingredients_list);
	}

	@Test
	public void homeShowsTheFourFeaturedRecipesFlungThroughAndATapOpensOne() {
		RecipeHome home = openRecipes();
		ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.favorite_flipper);
		LinearLayout dots = (LinearLayout) home.findViewById(R.id.favorites_recipes_indicator_wrapper);
		String[] names = {"Spinach and Feta Omelet", "Chicken Caesar Lettuce Wraps", "Berry Chia Pudding", "Cauliflower Mac and Cheese"};
		assertEquals(4, dots.getChildCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], ((TextView) flipper.getChildAt(i).findViewById(R.id.favorite_title)).getText().toString());
		}
		assertEquals("NET CARBS: 3.2g ", ((TextView) flipper.getChildAt(0).findViewById(R.id.favorite_subtitle)).getText().toString());

		// Each right-to-left fling advances one recipe and the fourth wraps back to the first; (i
		// + 3) % 4 is the dot shown before, which must lose its selection.
		for (int i = 1; i <= 4; i++) {
			swipe(flipper, 280, 40);
			assertEquals(i % 4, flipper.getDisplayedChild());
			assertTrue(dots.getChildAt(i % 4).isSelected());
			assertFalse(dots.getChildAt((i + 3) % 4).isSelected());
		}
		// A left-to-right fling from the first recipe wraps backwards to the last.
		swipe(flipper, 40, 280);
		assertEquals(3, flipper.getDisplayedChild());
		assertTrue(dots.getChildAt(3).isSelected());

		// The tap opens the recipe now displayed, the fourth one.
		swipe(flipper, 150, 150);
		RecipeDetail detail = (RecipeDetail) RecipesActivity.self.getCurrentActivity();
		assertEquals(names[3], text(detail, R.id.recipetitle));
	}

	@Test
	public void searchByPhaseCourseAndKeywordListsTheMatchesAndARowOpensItsRecipe() {
		RecipeHome home = openRecipes();
		// search taps Phase 2 a second time
		home.findViewById(R.id.phase2_btn).performClick();
		// Phase 2 was already tapped above, so search taps it again; the search terms still show
		// Phase 2.
		RecipeList list = search(home, R.id.phase2_btn, R.id.type_btn_breakfast, "eggs");
		assertEquals("Phase 2 + Breakfast + eggs", text(list, R.id.searchterms));
		assertEquals("1-1 of 1", text(list, R.id.searchresultcount));
		ListView rows = (ListView) list.findViewById(R.id.recipeList);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Spinach and Feta Omelet", ((TextView) rows.getChildAt(0).findViewById(R.id.recipelist_title)).getText().toString());

		// Clicking the row opens its recipe in place of the list.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Host.settle();
		assertEquals("Spinach and Feta Omelet", text(RecipesActivity.self.getCurrentActivity(), R.id.recipetitle));
	}

	@Test
	public void searchResultsPageByFifty() throws Exception {
		RecipeList list = search(openRecipes(), R.id.phase4_btn, R.id.type_btn_all, "");
		ListView rows = (ListView) list.findViewById(R.id.recipeList);
		View next = list.findViewById(R.id.btn_next);
		View prev = list.findViewById(R.id.btn_prev);
		assertEquals("Phase 4", text(list, R.id.searchterms));
		// 56 matches at 50 per page: the first page shows 1 to 50 and offers only Next.
		assertEquals("1-50 of 56", text(list, R.id.searchresultcount));
		assertEquals(View.VISIBLE, next.getVisibility());
		assertEquals(View.GONE, prev.getVisibility());

		next.performClick();
		Host.settle();
		assertEquals("51-56 of 56", text(list, R.id.searchresultcount));
		// The adapter count includes footer rows, so they are subtracted to count recipes: 56 - 50
		// = 6.
		assertEquals(6, rows.getAdapter().getCount() - rows.getFooterViewsCount());
		assertEquals(View.GONE, next.getVisibility());
		assertEquals(View.VISIBLE, prev.getVisibility());

		prev.performClick();
		Host.settle();
		assertEquals("1-50 of 56", text(list, R.id.searchresultcount));

		// a reply whose success is the text "true" is a success too
		JSONObject reply = Accounts.post("action", "RecipeSearch", "limit", "50", "offset", "0", "phase", "68", "courses", "12", "searchStr", "eggs");
		list.parseSearchResults(reply.put("success", "true").toString());
		assertEquals("1-1 of 1", text(list, R.id.searchresultcount));
	}

	private static Bitmap picture(View row) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.recipelistimage)).getDrawable()).getBitmap();
	}

	@Test
	public void searchResultRowsKeepTheirOwnPicturesWhileScrolling() {
		RecipeList list = search(openRecipes(), R.id.phase4_btn, R.id.type_btn_all, "");
		ListView rows = (ListView) list.findViewById(R.id.recipeList);
		// down a screen, and all the way back before the new rows' pictures arrive
		Bitmap top = picture(rows.getChildAt(0));
		rows.scrollListBy(rows.getHeight());
		rows.scrollListBy(-rows.getHeight());
		Host.settle();
		assertSame(top, picture(rows.getChildAt(0)));
		// down just past the first row, and back a little before the new row's picture arrives
		rows.scrollListBy(rows.getChildAt(1).getTop() + 1);
		rows.scrollListBy(-3);
		Host.settle();
		// No visible row may be left showing its picture-loading spinner once everything has
		// settled.
		for (int i = 0; i < rows.getChildCount(); i++) {
			assertEquals(View.INVISIBLE, rows.getChildAt(i).findViewById(R.id.imageprogressbar).getVisibility());
		}
	}

	@Test
	public void searchWithNoNetworkSaysSo() {
		RecipeHome home = openRecipes();
		// With no active network the search button shows the no-network alert and stays on the
		// home screen.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		home.findViewById(R.id.btn_search).performClick();
		assertEquals(home.getString(R.string.error_no_network_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(RecipesActivity.self.getCurrentActivity() instanceof RecipeHome);
	}

	@Test
	public void detailShowsTheRecipeRescalesItAndFavoritesAndTracksIt() throws Exception {
		RecipeDetail detail = openOmelet();
		assertEquals("10 Minutes", text(detail, R.id.recipe_detail_prep_value));
		assertEquals("8 Minutes", text(detail, R.id.recipe_detail_cook_value));
		assertEquals("American", text(detail, R.id.recipe_detail_style_value));
		assertEquals("Phase 1", text(detail, R.id.recipe_detail_phase_value));
		// The five per-serving values are joined in order so one assertion covers them.
		assertEquals("3.2 1.1 19.5 24.0 310.0", text(detail, R.id.perserving_info_value_1) + " " + text(detail, R.id.perserving_info_value_2)
				+ " " + text(detail, R.id.perserving_info_value_3) + " " + text(detail, R.id.perserving_info_value_4)
				+ " " + text(detail, R.id.perserving_info_value_5));
		assertTrue(text(detail, R.id.directions_list).contains("2. Wilt the spinach in the butter over medium heat."));
		assertEquals("2 Servings", ((Spinner) detail.findViewById(R.id.servingsize_spinner)).getSelectedItem());
		assertTrue(text(detail, R.id.ingredients_list).startsWith("4 Large eggs\n1/4 Cup Heavy cream\n1 1/2 Cup Baby spinach\n"));

		// Three servings from a two-serving recipe scale by 1.5: 4 eggs become 6 and 1 1/2 cups of
		// spinach become 2 1/4; the disclaimer toast follows any change of servings.
		assertTrue(servings(detail, 3).startsWith("6 Large eggs\n1/2 Cup Heavy cream\n2 1/4 Cup Baby spinach\n3/4 Cup Crumbled feta\n"));
		assertEquals(detail.getString(R.string.recipe_serving_size_disclaimer), ShadowToast.getTextOfLatestToast());

		// Favouriting needs a logged-in user; the server's favourites list must then include the
		// recipe's FoodID.
		Accounts.logIn();
		detail.findViewById(R.id.btn_recipe_favorite).performClick();
		Host.settle();
		assertEquals(detail.getString(R.string.toast_favorite_recipe_added), ShadowToast.getTextOfLatestToast());
		assertTrue(Accounts.post("action", "UserFavorites", "userID", "1", "token", token()).toString().contains("\"FoodID\":7001"));

		// Tracking opens a TrackDialog titled with the recipe, and its button records the item.
		detail.findViewById(R.id.btn_recipe_track).performClick();
		Dialog track = ShadowDialog.getLatestDialog();
		assertTrue(track instanceof TrackDialog);
		assertEquals("Spinach and Feta Omelet", ((TextView) track.findViewById(R.id.track_item_title)).getText().toString());
		track.findViewById(R.id.track_view_btn).performClick();
		Host.settle();
		assertEquals("This item has been tracked and added to your plan.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void detailSaysSoWhenTheServerCannotBeReached() {
		RecipeHome home = openRecipes();
		View flipper = home.findViewById(R.id.favorite_flipper);
		// the recipe arrives, and then the server goes before its picture is asked for
		drag(flipper, 150, 150);
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				Host.stopServer();
				return null;
			}
		}.execute();
		Host.settle();
		assertEquals("Spinach and Feta Omelet", text(RecipesActivity.self.getCurrentActivity(), R.id.recipetitle));
		AlertDialog picture = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.global_network_failure_title), shadowOf(picture).getTitle().toString());

		// opened again, the recipe itself can't be fetched
		picture.dismiss();
		RecipesActivity.self.popView();
		swipe(flipper, 150, 150);
		AlertDialog recipe = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(picture, recipe);
		assertEquals(home.getString(R.string.global_network_failure_message), shadowOf(recipe).getMessage().toString());
	}

	/**
	 * Empty when no token has been stored.
	 */
	private static String token() {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("token", "");
	}

	@Test
	public void ingredientsRescaleToKitchenFractions() {
		// For two servings the omelet has 1/4 cup cream: one serving gives 1/8, five give 0.625
		// shown as 2/3, and seven give 0.875 shown as 1; in these cases an amount between the
		// shown fractions becomes the next larger one.
		RecipeDetail detail = openOmelet();
		assertEquals("2 Large eggs\n1/8 Cup Heavy cream\n3/4 Cup Baby spinach\n1/4 Cup Crumbled feta\n1/2 Tablespoon Butter\n1/8 Teaspoon Salt",
				servings(detail, 1).trim());
		assertEquals("10 Large eggs\n2/3 Cup Heavy cream\n3 3/4 Cup Baby spinach\n1 1/4 Cup Crumbled feta\n2 1/2 Tablespoon Butter\n2/3 Teaspoon Salt",
				servings(detail, 5).trim());
		assertEquals("14 Large eggs\n1 Cup Heavy cream\n5 1/4 Cup Baby spinach\n1 3/4 Cup Crumbled feta\n3 1/2 Tablespoon Butter\n1 Teaspoon Salt",
				servings(detail, 7).trim());
	}
}
