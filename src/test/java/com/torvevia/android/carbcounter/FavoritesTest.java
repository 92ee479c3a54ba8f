/*
 * Drives the Favorites section through its screens. openFavorites launches the main screen,
 * optionally logs in, and posts an InsertFavorite request for each extra recipe id with the stored
 * token. It then reaches Favorites through the fifth tab's menu. The tests switch list types with
 * show, read row texts with rows, and check the server side by posting UserFavorites. Each tap
 * that loads data is followed by Host.settle() before anything is read, and the shown screen is
 * always taken from FavoritesParent.self.
 */
package com.torvevia.android.carbcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevia.host.Host;
import com.torvevia.host.HostRunner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(HostRunner.class)
public class FavoritesTest {

	/** Starts the app, logged in or not, adds the recipes given to the favorites and opens Favorites from the More menu. */
	private static FavoritesActivity openFavorites(boolean loggedIn, int... recipes) throws Exception {
		TorveviaCarbCounterActivity main = Host.launch(false).get();
		if (loggedIn) {
			Accounts.logIn();
		}
		for (int recipe : recipes) {
			// Each id is posted as user 1 with the token saved at login; logged out the token is
			// the empty default, and the logged-out test passes no recipes.
			Accounts.post("action", "InsertFavorite", "userID", "1", "token", token(), "foodId", Integer.toString(recipe));
		}
		// Child 4 of the tab bar is the fifth tab, which opens a menu dialog rather than a screen;
		// image2 in that dialog is the Favorites item, matching the item order checked in
		// MoreMenuTest.
		main.getTabWidget().getChildAt(4).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.image2).performClick();
		Host.settle();
		// Favorites runs inside FavoritesParent, so the shown activity is fetched from it rather
		// than from the main screen.
		return (FavoritesActivity) FavoritesParent.self.getCurrentActivity();
	}

	private static String token() {
		// Returns the empty default when nothing is stored, that is before Accounts.logIn() has
		// run.
		return PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("token", "");
	}

	private static List<String> rows(FavoritesActivity favorites) {
		// A recipe row adds three texts (title, the NET CARBS label, the value), a food row two
		// and a restaurant row three, which is how the expected lists below are laid out.
		return Host.texts(favorites.findViewById(R.id.mealItemList));
	}

	private static void show(FavoritesActivity favorites, int radio) {
		favorites.findViewById(radio).performClick();
		Host.settle();
	}

	@Test
	public void theFourListsByTypeAndAnItemOpensItsDetail() throws Exception {
		FavoritesActivity favorites = openFavorites(true);
		// The recipes list is the one shown first, before any radio button is tapped.
		assertEquals(Arrays.asList("Grilled Salmon with Lemon Butter", "NET CARBS: ", "1g", "Beef and Broccoli Stir-Fry",
				"NET CARBS: ", "5.5g", "Almond Flour Pancakes", "NET CARBS: ", "4g"), rows(favorites));
		show(favorites, R.id.radio_btn_food_items);
		assertEquals(Arrays.asList("Avocado, California", "1.7g", "Cheddar Cheese, sliced", "0.4g"), rows(favorites));
		show(favorites, R.id.radio_btn_restaurants);
		assertEquals(Arrays.asList("Grilled Chicken Salad", "Burger Barn", "7g", "Carnitas Lettuce Wraps", "Taco Town", "5g"),
				rows(favorites));
		show(favorites, R.id.radio_btn_products);
		assertEquals(Arrays.asList("Torvevia Advantage Caramel Nut Bar", "2g"), rows(favorites));

		show(favorites, R.id.radio_btn_recipes);
		ListView list = (ListView) favorites.findViewById(R.id.mealItemList);
		// Position 1 is the second recipe row, Beef and Broccoli Stir-Fry, and getChildAt(1)
		// supplies its laid-out view.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Host.settle();
		RecipeDetail detail = (RecipeDetail) FavoritesParent.self.getCurrentActivity();
		assertEquals("Beef and Broccoli Stir-Fry", ((TextView) detail.findViewById(R.id.recipetitle)).getText().toString());
		// Opened from Favorites, the recipe detail hides its own favorite button.
		assertEquals(View.GONE, detail.findViewById(R.id.btn_recipe_favorite).getVisibility());
	}

	@Test
	public void editModeDeletesOne() throws Exception {
		FavoritesActivity favorites = openFavorites(true);
		show(favorites, R.id.radio_btn_food_items);
		// Edit mode swaps the title bar's Edit button for Done and puts a delete button into each
		// row.
		favorites.findViewById(R.id.btn_titlebar_edit).performClick();
		Host.settle();
		assertTrue(favorites.findViewById(R.id.btn_title_done).isShown());
		ListView list = (ListView) favorites.findViewById(R.id.mealItemList);
		list.getChildAt(0).findViewById(R.id.row_btn_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Deleting asks for confirmation first; only the positive button goes on to remove the
		// favorite.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();

		// After Avocado is removed, the remaining row still shows its Delete button text, because
		// the list stays in edit mode.
		assertEquals(Arrays.asList("Delete", "Cheddar Cheese, sliced", "0.4g"), rows(favorites));
		String stored = Accounts.post("action", "UserFavorites", "userID", "1", "token", token()).toString();
		// The deleted row's FoodID must be gone from the server's list while the other food's id
		// stays.
		assertFalse(stored.contains("\"FoodID\":1002"));
		assertTrue(stored.contains("\"FoodID\":1101"));
	}

	@Test
	public void aLongRecipeListShowsEachRowsPictureWhileScrolling() throws Exception {
		// Eight more recipes on top of the three already stored give the 11 rows checked below.
		FavoritesActivity favorites = openFavorites(true, 7101, 7102, 7103, 7104, 7105, 7106, 7107, 7108);
		ListView list = (ListView) favorites.findViewById(R.id.mealItemList);
		assertEquals(11, list.getAdapter().getCount());
		// down just past the first row, and back a little before the new row's picture arrives
		list.scrollListBy(list.getChildAt(1).getTop() + 1);
		list.scrollListBy(-3);
		Host.settle();
		// Every visible row must end with its picture shown and its progress bar hidden, including
		// rows that were bound during the scroll.
		for (int i = 0; i < list.getChildCount(); i++) {
			assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.recipelistimage).getVisibility());
			assertEquals(View.INVISIBLE, list.getChildAt(i).findViewById(R.id.imageprogressbar).getVisibility());
		}
	}

	@Test
	public void loggedOutShowsTheLockOutAndTheLoginPrompt() throws Exception {
		FavoritesActivity favorites = openFavorites(false);
		// Logged out, Favorites lays its lock-out background over the screen and shows a
		// LoginDialog at once.
		assertTrue(favorites.findViewById(R.id.backgroundLockout).isShown());
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Edit, with no list shown yet
		ShadowDialog.getLatestDialog().dismiss();
		favorites.findViewById(R.id.btn_titlebar_edit).performClick();
		// Done appears even though no favorites were ever fetched, so edit mode must not depend on
		// a loaded list.
		assertTrue(favorites.findViewById(R.id.btn_title_done).isShown());
	}
}
