/*
 * Checks the track dialog as it is opened from a food detail, a recipe, a scanned item and a Daily
 * Plan entry, and what the server records. openTrack taps a screen's track button and takes the
 * newest dialog. submit fills in the amount and the meal spinner and then taps the dialog's
 * button. planFor reads back one day's log with a DailyMealPlan post. The tests take the newest
 * entry to be the last row of that day, so they depend on the server appending tracked items at
 * the end.
 */
package com.torvevia.android.carbcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.ComponentCaller;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvevia.host.Host;
import com.torvevia.host.HostRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(HostRunner.class)
public class TrackDialogTest {

	/**
	 * Calendar.add carries over months and years, so an offset of 1 on a month's last day gives
	 * the first of the next month. Locale.US keeps the digits ASCII in the MM/dd/yyyy form sent as
	 * startDate.
	 */
	static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(c.getTime());
	}

	/** The food log items that the stand-in's DailyMealPlan gives Daily Plan for the day offset days from today. */
	static JSONArray planFor(int offset) throws Exception {
		// Reads the token that Accounts.logIn saved; without a login it is empty and the post goes
		// out with no usable token.
		String token = PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("token", "");
		JSONObject reply = Accounts.post("action", "DailyMealPlan", "userID", "1", "token", token, "startDate", day(offset),
				"pastLimit", "0", "futureLimit", "0");
		// The items sit under data.Table1 of the reply; getJSONObject and getJSONArray throw
		// JSONException if either is missing.
		return reply.getJSONObject("data").getJSONArray("Table1");
	}

	static JSONObject last(JSONArray items) throws Exception {
		// An empty day gives getJSONObject(-1), which throws JSONException instead of returning
		// null.
		return items.getJSONObject(items.length() - 1);
	}

	/** Taps Track on a detail screen; returns the track dialog that comes up. */
	static TrackDialog openTrack(Activity detail, int button) {
		detail.findViewById(button).performClick();
		Host.settle();
		// The cast assumes the track dialog is the newest dialog; if an alert came up after it,
		// this throws ClassCastException.
		return (TrackDialog) ShadowDialog.getLatestDialog();
	}

	static void submit(TrackDialog dialog, String amount, int mealPosition) {
		((TextView) dialog.findViewById(R.id.track_amount_txt)).setText(amount);
		((Spinner) dialog.findViewById(R.id.track_meal_txt)).setSelection(mealPosition);
		dialog.findViewById(R.id.track_view_btn).performClick();
		Host.settle();
	}

	@Test
	@Config(qualifiers = "h1200dp")
	public void trackingAFoodSendsMealDateAmountAndUnitAndDailyPlanShowsIt() throws Exception {
		Host.launch(false);
		Accounts.logIn();
		PhasesDetail detail = FoodDetailTest.openResult(R.id.type_btn_grocery, 0, "turkey", 0);
		TrackDialog dialog = openTrack(detail, R.id.btn_track);

		assertEquals("Deli Turkey Breast, sliced", ((TextView) dialog.findViewById(R.id.track_item_title)).getText().toString());
		assertEquals("Serving Size: 2 oz", ((TextView) dialog.findViewById(R.id.trackservingsize)).getText().toString());
		assertEquals("oz", ((TextView) dialog.findViewById(R.id.track_size_txt)).getText().toString());
		dialog.findViewById(R.id.track_size_txt).performClick();
		// The unit text opens a list of units, and item 1 is "slice".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.settle();
		assertEquals("slice", ((TextView) dialog.findViewById(R.id.track_size_txt)).getText().toString());
		submit(dialog, "3", 0);

		assertEquals("This item has been tracked and added to your plan.", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
		JSONObject item = last(planFor(0));
		assertEquals("Deli Turkey Breast, sliced", item.getString("FoodName"));
		assertEquals("0", item.getString("MealLUT"));
		assertEquals(3, item.getInt("Qty"));
		assertEquals("slice", item.getString("UnitName"));
		assertEquals(3, item.getDouble("NetCarbs"), 0.001);
		// Tracking for today stores IsReported as "1".
		assertEquals("1", item.getString("IsReported"));
		// Tab 2 of the main tab host is Daily Plan.
		TorveviaCarbCounterActivity.self.getTabWidget().getChildTabViewAt(2).performClick();
		Host.settle();
		List<String> plan = Host.texts(DailyPlanParent.self.getCurrentActivity().getWindow().getDecorView());
		int row = plan.indexOf("Deli Turkey Breast, sliced");
		// Meal position 0 maps to MealLUT "0", so the row must fall between the Breakfast and
		// Lunch headings; on failure the message prints the whole text list.
		assertTrue(plan.toString(), row > plan.indexOf("Breakfast") && row < plan.indexOf("Lunch"));
		// The text after a food's name is its net carbs, with a g suffix.
		assertEquals("3g", plan.get(row + 1));
	}

	@Test
	public void trackingARecipeFromTheFoodTabLogsServings() throws Exception {
		Host.launch(false);
		Accounts.logIn();
		Activity results = FoodSearchTest.search(R.id.type_btn_recipes, R.id.phase2_btn, "salmon");
		ListView list = (ListView) results.findViewById(R.id.food_item_list);
		// A detached row built by the adapter stands for the clicked view, and the click opens the
		// first result's detail inside FoodParent.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Host.settle();
		TrackDialog dialog = openTrack(FoodParent.self.getCurrentActivity(), R.id.btn_recipe_track);

		assertEquals("Serving", ((TextView) dialog.findViewById(R.id.track_size_txt)).getText().toString());
		// Meal position 4 is sent as MealLUT "2", following the mapping in
		// eachMealNameIsSentAsItsMealCode.
		submit(dialog, "2", 4);

		JSONObject item = last(planFor(0));
		assertEquals("Grilled Salmon with Lemon Butter", item.getString("FoodName"));
		assertEquals("TorveviaRecipe", item.getString("Type"));
		assertEquals("2", item.getString("MealLUT"));
		assertEquals(2.0, item.getDouble("NetCarbs"), 0.001);
	}

	@Test
	public void eachMealNameIsSentAsItsMealCode() throws Exception {
		Host.launch(false);
		Accounts.logIn();
		PhasesDetail detail = FoodDetailTest.openResult(R.id.type_btn_grocery, 0, "almonds", 0);
		String[] meals = detail.getResources().getStringArray(R.array.meal_type_array);
		// The spinner order is not the code order: position 1 sends "3" and position 4 sends "2".
		String[] codes = {"0", "3", "1", "4", "2"};

		for (int position = 0; position < meals.length; position++) {
			// Each pass opens a fresh dialog from the same detail screen and checks the spinner
			// label before submitting, so a label that moved would fail before its code is
			// compared.
			TrackDialog dialog = openTrack(detail, R.id.btn_track);
			assertEquals(meals[position], ((Spinner) dialog.findViewById(R.id.track_meal_txt)).getItemAtPosition(position));
			submit(dialog, "1", position);
			assertEquals(meals[position], codes[position], last(planFor(0)).getString("MealLUT"));
		}
	}

	/** Picks a date in the track dialog's date picker, as a user does. */
	static void pickDate(TrackDialog dialog, int offset) {
		dialog.findViewById(R.id.track_date_txt).performClick();
		// Tapping the date text is expected to bring up a DatePickerDialog as the newest dialog.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		// The picker's date is set and then its positive button is tapped, so the date listener
		// fires as it does after a real tap.
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	/** Taps the Daily Plan row showing the named food; returns the detail screen it opens in edit mode. */
	static PhasesDetail editFromDailyPlan(String name) {
		TorveviaCarbCounterActivity.self.getTabHost().setCurrentTab(2);
		Host.settle();
		ExpandableListView list = (ExpandableListView) DailyPlanParent.self.getCurrentActivity().findViewById(R.id.chipELV);
		// Only rows that are laid out are children, so a food scrolled out of view is not found
		// and the method throws AssertionError.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.leftTextOne);
			if (title != null && title.getText().toString().equals(name)) {
				// The child index is passed as the position, which matches the list's flat
				// position only while the list is scrolled to the top.
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				Host.settle();
				return (PhasesDetail) DailyPlanParent.self.getCurrentActivity();
			}
		}
		throw new AssertionError(name + " not on the plan");
	}

	@Test
	@Config(qualifiers = "h1200dp")
	public void anEditMovedToAnotherDayKeepsItsAmountAndAFailedMoveSaysSo() throws Exception {
		Host.launch(false);
		Accounts.logIn();
		TrackDialog dialog = openTrack(editFromDailyPlan("Almonds, whole"), R.id.btn_edit);
		pickDate(dialog, 1);
		// A decimal amount checks that fractional quantities survive the move; meal position 1
		// sends MealLUT "3".
		submit(dialog, "2.5", 1);
		JSONObject item = last(planFor(1));
		assertEquals("Almonds, whole", item.getString("FoodName"));
		assertEquals(2.5, item.getDouble("Qty"), 0.001);

		// the session has run out when the user saves: the move fails, and the dialog says so
		dialog = openTrack(editFromDailyPlan("Eggs, large, scrambled"), R.id.btn_edit);
		pickDate(dialog, 1);
		// The token is spoiled only after the dialog is open, so the dialog loads normally and
		// only the save fails.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("token", "expired").commit();
		submit(dialog, "1", 0);
		assertEquals("There was an error tracking this item. Please try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "h1200dp")
	public void anItemScannedOnDailyPlanOpensForEditingThere() throws Exception {
		ActivityController<TorveviaCarbCounterActivity> main = ScanTest.launchWithScanner();
		Accounts.logIn();
		main.get().getTabHost().setCurrentTab(2);
		Host.settle();
		Activity plan = DailyPlanParent.self.getCurrentActivity();
		plan.findViewById(R.id.btn_titlebar_add).performClick();
		((ViewGroup) plan.findViewById(R.id.menu_holder)).getChildAt(0).findViewById(R.id.btn_scan).performClick();
		// The scan request is taken from the main activity, because embedded activities start
		// activities through their parent.
		IntentForResult sent = shadowOf((Activity) main.get()).getNextStartedActivityForResult();
		// Pausing and stopping main, delivering the result, then restarting and resuming it
		// replays a return from the scanner app.
		main.pause().stop();
		// dispatchActivityResult is called by reflection with the id "DailyPlan", so the result is
		// routed to the embedded activity with that id. The ComponentCaller argument is there to
		// match the platform method's parameter list.
		ReflectionHelpers.callInstanceMethod(main.get(), "dispatchActivityResult", from(String.class, "DailyPlan"),
				from(int.class, sent.requestCode), from(int.class, Activity.RESULT_OK),
				from(Intent.class, new Intent().putExtra("SCAN_RESULT", "637480035015").putExtra("SCAN_RESULT_FORMAT", "UPC_A")),
				from(ComponentCaller.class, null), from(String.class, "ACTIVITY_RESULT"));
		main.restart().resume();
		Host.settle();
		// The scan opens the item's detail inside Daily Plan, and it is tracked once with amount 1
		// at meal position 0.
		submit(openTrack(DailyPlanParent.self.getCurrentActivity(), R.id.btn_track), "1", 0);

		// scanned items have no unit list
		TrackDialog dialog = openTrack(editFromDailyPlan("Torvevia Advantage Chocolate Peanut Butter Bar"), R.id.btn_edit);
		// In edit mode the dialog's button reads "Save".
		assertEquals("Save", ((TextView) dialog.findViewById(R.id.track_view_btn)).getText().toString());
		submit(dialog, "2", 0);
		assertEquals(2, last(planFor(0)).getDouble("Qty"), 0.001);
	}

	@Test
	public void aFutureDateIsPlannedNotReportedAndAPastDateIsReported() throws Exception {
		Host.launch(false);
		Accounts.logIn();
		PhasesDetail detail = FoodDetailTest.openResult(R.id.type_btn_grocery, 0, "almonds", 0);

		TrackDialog dialog = openTrack(detail, R.id.btn_track);
		pickDate(dialog, 1);
		submit(dialog, "1", 0);
		// A date after today is stored with IsReported "0", while two days back gives "1".
		assertEquals("0", last(planFor(1)).getString("IsReported"));
		assertEquals("Almonds, whole", last(planFor(1)).getString("FoodName"));

		dialog = openTrack(detail, R.id.btn_track);
		pickDate(dialog, -2);
		submit(dialog, "1", 0);
		assertEquals("1", last(planFor(-2)).getString("IsReported"));
		assertEquals("Almonds, whole", last(planFor(-2)).getString("FoodName"));
	}
}
