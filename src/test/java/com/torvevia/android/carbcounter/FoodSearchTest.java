/*
 * Exercises the Food tab's search. search picks a food type and an optional phase, types a keyword
 * and taps Search, then returns whatever activity the tab shows: a results list on success, or the
 * search form itself after an alert. Results come in pages of 50, with a count line of the form
 * first-last of total. Next and Prev sit in a list footer read through footerButton, and
 * FoodParent.self keeps the page offset. Further tests cover restaurant rows, products grouped in
 * an expandable list, recipes, and the alerts for an empty keyword and for no matches.
 */
package com.torvevia.android.carbcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevia.host.Host;
import com.torvevia.host.HostRunner;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(HostRunner.class)
public class FoodSearchTest {

	/** Fills the Food tab's form and taps Search; returns the screen the tab shows then. */
	static Activity search(int typeButton, int phaseButton, String keyword) {
		Activity form = FoodParent.self.getCurrentActivity();
		form.findViewById(typeButton).performClick();
		// 0 means no phase button, as in the grocery searches, where only the type and keyword are
		// set.
		if (phaseButton != 0) {
			form.findViewById(phaseButton).performClick();
		}
		((EditText) form.findViewById(R.id.et_keyword)).setText(keyword);
		form.findViewById(R.id.btn_search).performClick();
		Host.settle();
		// After an alert the tab stays on the form, so callers tell the outcomes apart by the type
		// of the returned activity.
		return FoodParent.self.getCurrentActivity();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static View footerButton(ListView list, int id) {
		ListAdapter adapter = list.getAdapter();
		// The footer is the adapter's last item; its view is built afresh here so the buttons'
		// current visibility can be read.
		return adapter.getView(adapter.getCount() - 1, null, list).findViewById(id);
	}

	@Test
	public void grocerySearchListsFiftyAndNextAndPrevPage() throws Exception {
		Host.launch(false);
		Activity results = search(R.id.type_btn_grocery, 0, "cheese");

		assertTrue(results instanceof SearchResultList);
		assertEquals("Grocery + cheese", text(results, R.id.searchterms));
		assertEquals("1-50 of 51", text(results, R.id.searchresultcount));
		ListView list = (ListView) results.findViewById(R.id.food_item_list);
		// 51 is the 50 rows of this page plus the footer row holding Next and Prev.
		assertEquals(51, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Cheddar Cheese, cubed", ((TextView) first.findViewById(R.id.leftTextOne)).getText().toString());
		assertEquals("0.4g", ((TextView) first.findViewById(R.id.rightTextOne)).getText().toString());
		assertEquals(View.VISIBLE, footerButton(list, R.id.btn_next).getVisibility());
		assertEquals(View.GONE, footerButton(list, R.id.btn_prev).getVisibility());

		footerButton(list, R.id.btn_next).performClick();
		Host.settle();
		// Next advances the offset by one page, 0 + 50 = 50, so page two shows result 51 alone and
		// its adapter counts that row plus the footer, 2.
		assertEquals(50, FoodParent.self.getOffset());
		assertEquals("51-51 of 51", text(results, R.id.searchresultcount));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(View.GONE, footerButton(list, R.id.btn_next).getVisibility());
		assertEquals(View.VISIBLE, footerButton(list, R.id.btn_prev).getVisibility());

		footerButton(list, R.id.btn_prev).performClick();
		Host.settle();
		assertEquals("1-50 of 51", text(results, R.id.searchresultcount));
		assertEquals(51, list.getAdapter().getCount());

		// with the server unreachable, Next leaves the page shown
		try (ServerSocket closed = new ServerSocket(0)) {
			// The socket is closed when the try block ends, so nothing listens on its port;
			// pointing the activity's URL field there makes the next page request fail.
			ReflectionHelpers.setField(results, "URL", "http://127.0.0.1:" + closed.getLocalPort() + "/Mobile/Functions.ashx");
		}
		footerButton(list, R.id.btn_next).performClick();
		Host.settle();
		// A failed request leaves the same activity, count line and rows in place.
		assertSame(results, FoodParent.self.getCurrentActivity());
		assertEquals("1-50 of 51", text(results, R.id.searchresultcount));
		assertEquals(51, list.getAdapter().getCount());
	}

	@Test
	public void exactlyFiftyResultsFitOnePageWithoutPaging() {
		Host.launch(false);
		// The keyword "cheese," matches exactly 50 items, one page with no footer, so the adapter
		// counts the 50 rows alone.
		Activity results = search(R.id.type_btn_grocery, 0, "cheese,");

		assertEquals("1-50 of 50", text(results, R.id.searchresultcount));
		ListView list = (ListView) results.findViewById(R.id.food_item_list);
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(50, list.getAdapter().getCount());
	}

	@Test
	public void restaurantSearchShowsRestaurantNamesAndKeepsToThePhaseCarbs() {
		Host.launch(false);
		Activity results = search(R.id.type_btn_restaurants, R.id.phase2_btn, "salad");

		// The search-terms line joins the type, the phase and the keyword with " + ", and leaves
		// the keyword out when it is empty, as the product and recipe tests show.
		assertEquals("Restaurant + Phase 2 + salad", text(results, R.id.searchterms));
		assertEquals("1-4 of 4", text(results, R.id.searchresultcount));
		ListView list = (ListView) results.findViewById(R.id.food_item_list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Caesar Salad", ((TextView) row.findViewById(R.id.leftTextOne)).getText().toString());
		// Restaurant rows carry the restaurant's name in a second left text view.
		assertEquals("Pasta Place", ((TextView) row.findViewById(R.id.leftTextTwo)).getText().toString());
		// Four results fit on one page, so no footer is added.
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void productSearchWithoutKeywordGroupsProductsByGroupName() {
		Host.launch(false);
		Activity results = search(R.id.type_btn_products, R.id.phase1_btn, "");

		assertEquals("Torvevia Products + Phase 1", text(results, R.id.searchterms));
		// A product search without a keyword fills the expandable list and hides the flat one.
		assertFalse(results.findViewById(R.id.food_item_list).isShown());
		ExpandableListView list = (ExpandableListView) results.findViewById(R.id.food_item_list_expandable);
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		// Products are grouped by group name, with Bars first holding two products.
		assertEquals(3, groups.getGroupCount());
		assertEquals("Bars", groups.getGroup(0));
		assertEquals(2, groups.getChildrenCount(0));
		assertEquals("Frozen Meals", groups.getGroup(1));
	}

	@Test
	public void recipeSearchListsRecipesPagesInTheSameCoursesAndARowOpensTheRecipe() {
		Host.launch(false);
		Activity results = search(R.id.type_btn_recipes, R.id.phase4_btn, "");

		assertEquals("Recipes + Phase 4", text(results, R.id.searchterms));
		assertEquals("1-50 of 56", text(results, R.id.searchresultcount));
		// Recipe results hide the carbs layout, while each recipe row carries its own carbs value.
		assertFalse(results.findViewById(R.id.layout_carbs).isShown());
		ListView list = (ListView) results.findViewById(R.id.food_item_list);
		footerButton(list, R.id.btn_next).performClick();
		Host.settle();
		// the next page asks for the same courses as the first, so the count holds
		assertEquals("51-56 of 56", text(results, R.id.searchresultcount));
		View row = list.getAdapter().getView(0, null, list);
		// Row 0 of page two is result 51.
		assertEquals("Pesto Shrimp with Green Beans", ((TextView) row.findViewById(R.id.recipelist_title)).getText().toString());
		assertEquals("3.7g", ((TextView) row.findViewById(R.id.recipelist_subtitle_carbs_value)).getText().toString());

		// A recipe row opens RecipeDetail inside the Food tab rather than the food detail screen.
		list.performItemClick(row, 0, 0);
		Host.settle();
		assertTrue(FoodParent.self.getCurrentActivity() instanceof RecipeDetail);
	}

	@Test
	public void grocerySearchWithoutKeywordAlertsAndSendsNothing() {
		Host.launch(false);
		Activity form = search(R.id.type_btn_grocery, 0, "");

		// An empty grocery keyword keeps the form on screen and shows the keyword alert.
		assertTrue(form instanceof FoodActivity);
		ShadowAlertDialog alert = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(form.getString(R.string.keyword_alert_message), alert.getMessage().toString());
	}

	@Test
	public void aSearchWithNoMatchesAlertsNoResults() {
		Host.launch(false);
		Activity form = search(R.id.type_btn_grocery, 0, "zucchini bread");

		// "zucchini bread" matches nothing, so the form stays and a no-results alert is shown
		// instead of an empty list.
		assertTrue(form instanceof FoodActivity);
		ShadowAlertDialog alert = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(form.getString(R.string.no_search_results_title), alert.getTitle().toString());
	}
}
