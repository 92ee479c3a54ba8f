/*
 * Tests the custom foods list, which is reached from the add tray of Daily Plan (tab 2) or
 * Progress (tab 1): listing, opening a food, adding one through the form, deleting through edit
 * mode, and edit mode on an empty list. The helpers log in, open the list, build list rows
 * straight from the adapter, and ask the server for the stored custom foods of user 1. Each test
 * checks the screen and the server against each other. Every test starts with one stored food, and
 * the row indexes and length asserts depend on that.
 */
package com.torvevia.android.carbcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevia.host.Host;
import com.torvevia.host.HostRunner;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(HostRunner.class)
public class CustomFoodsTest {

	/** Logs in, opens the tab and taps Custom in its add tray; returns the custom foods list once loaded. */
	static CustomItemsActivity openFrom(int tab, int trayButton) throws Exception {
		// open reads TorveviaCarbCounterActivity.self, so the main activity has to be launched
		// before the login and the taps.
		Host.launch(false);
		Accounts.logIn();
		return open(tab, trayButton);
	}

	/**
	 * The tab index picks the parent two ways only: 2 reads DailyPlanParent and any other value
	 * reads ProgressParent. The tray button has to be tapped first to show the tray that holds
	 * btn_custom. The parent's current activity is read again after settling, because the tap
	 * replaces it with the list.
	 */
	static CustomItemsActivity open(int tab, int trayButton) {
		TorveviaCarbCounterActivity.self.getTabWidget().getChildTabViewAt(tab).performClick();
		Host.settle();
		Activity screen = tab == 2 ? DailyPlanParent.self.getCurrentActivity() : ProgressParent.self.getCurrentActivity();
		screen.findViewById(trayButton).performClick();
		screen.findViewById(R.id.btn_custom).performClick();
		Host.settle();
		return (CustomItemsActivity) (tab == 2 ? DailyPlanParent.self.getCurrentActivity() : ProgressParent.self.getCurrentActivity());
	}

	/**
	 * Asks the adapter for a new view with no recycled view. This works for rows that are not laid
	 * out, but the view it returns is not attached to the list.
	 */
	static View row(CustomItemsActivity list, int position) {
		ListView items = (ListView) list.findViewById(R.id.item_listview);
		return items.getAdapter().getView(position, null, items);
	}

	/**
	 * Joins the left and right texts with one space, so a name and its carbs read like "Grandma's
	 * Meatballs 4g".
	 */
	static String title(View row) {
		return ((TextView) row.findViewById(R.id.leftTextOne)).getText() + " " + ((TextView) row.findViewById(R.id.rightTextOne)).getText();
	}

	/**
	 * The token is the one the login saved in default preferences; the foods are the "Table" array
	 * inside "data".
	 */
	static JSONArray storedCustomFoods() throws Exception {
		return Accounts.post("action", "CustomFoods", "userID", "1", "token", token()).getJSONObject("data").getJSONArray("Table");
	}

	private static String token() {
		// Returns an empty string when no login has stored a token.
		return PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("token", "");
	}

	@Test
	public void dailyPlanListsTheUsersCustomFoodsAndOpensOne() throws Exception {
		CustomItemsActivity list = openFrom(2, R.id.btn_titlebar_add);

		assertEquals("Daily Plan", FoodSearchTest.text(list, R.id.sectiontitle));
		assertEquals(1, ((ListView) list.findViewById(R.id.item_listview)).getAdapter().getCount());
		assertEquals("Grandma's Meatballs 4g", title(row(list, 0)));

		ListView items = (ListView) list.findViewById(R.id.item_listview);
		// The detached row built by row() is passed as the clicked view, with position 0 and id 0.
		items.performItemClick(row(list, 0), 0, 0);
		Host.settle();
		PhasesDetail detail = (PhasesDetail) DailyPlanParent.self.getCurrentActivity();
		assertEquals("Grandma's Meatballs", FoodSearchTest.text(detail, R.id.phasestitle));
		assertEquals("Serving Size: 3 meatballs", FoodSearchTest.text(detail, R.id.servingsize));
		assertEquals("Net Carbohydrates 4g", ScanTest.infoRow(detail, R.id.atikinsInfoList, 0));
	}

	@Test
	public void progressListsTheCustomFoodsAndOpensOne() throws Exception {
		CustomItemsActivity list = openFrom(1, R.id.btn_plus);

		assertEquals("Progress", FoodSearchTest.text(list, R.id.sectiontitle));
		ListView items = (ListView) list.findViewById(R.id.item_listview);
		items.performItemClick(row(list, 0), 0, 0);
		Host.settle();
		PhasesDetail detail = (PhasesDetail) ProgressParent.self.getCurrentActivity();
		assertEquals("Grandma's Meatballs", FoodSearchTest.text(detail, R.id.phasestitle));
	}

	private static void type(Activity form, int field, String text) {
		((TextView) form.findViewById(field)).setText(text);
	}

	/**
	 * reset drops earlier alerts, so the message read is from this save. If the save shows no
	 * alert, getLatestAlertDialog returns null and the shadowOf call fails.
	 */
	private static String saveAndReadAlert(Activity form) {
		ShadowAlertDialog.reset();
		form.findViewById(R.id.btn_save).performClick();
		Host.settle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void addingOneChecksTheRequiredFieldsInOrderThenListsIt() throws Exception {
		CustomItemsActivity list = openFrom(2, R.id.btn_titlebar_add);
		list.findViewById(R.id.btn_titlebar_add).performClick();
		AddItem form = (AddItem) DailyPlanParent.self.getCurrentActivity();
		assertEquals("Daily Plan", FoodSearchTest.text(form, R.id.sectiontitle));

		// Each save reports only the first empty required field, in form order, so every field is
		// filled in turn to reach the next message.
		assertEquals(form.getString(R.string.error_name_required), saveAndReadAlert(form));
		type(form, R.id.et_name, "Zucchini Fritters");
		assertEquals(form.getString(R.string.error_serving_size_required), saveAndReadAlert(form));
		type(form, R.id.et_serving_size, "2");
		assertEquals(form.getString(R.string.error_unit_name_required), saveAndReadAlert(form));
		type(form, R.id.et_unit_name, "fritters");
		assertEquals(form.getString(R.string.error_net_carbs_required), saveAndReadAlert(form));
		type(form, R.id.et_carbs, "5");
		assertEquals(form.getString(R.string.error_total_carbs_required), saveAndReadAlert(form));
		// None of the refused saves reached the server: it still holds only the food stored before
		// the test.
		assertEquals(1, storedCustomFoods().length());
		type(form, R.id.et_total_carbs, "7");
		type(form, R.id.et_protein, "4");
		ShadowAlertDialog.reset();
		form.findViewById(R.id.btn_save).performClick();
		Host.settle();

		CustomItemsActivity updated = (CustomItemsActivity) DailyPlanParent.self.getCurrentActivity();
		// The new food is the second row, index 1, after the food that was already stored.
		assertEquals("Zucchini Fritters 5g", title(row(updated, 1)));
		assertEquals("Zucchini Fritters", storedCustomFoods().getJSONObject(1).getString("FoodName"));
	}

	@Test
	public void aValueTheServerRefusesShowsItsMessageAndLeavesTheFormUsable() throws Exception {
		CustomItemsActivity list = openFrom(2, R.id.btn_titlebar_add);
		list.findViewById(R.id.btn_titlebar_add).performClick();
		AddItem form = (AddItem) DailyPlanParent.self.getCurrentActivity();
		type(form, R.id.et_name, "Soup");
		// Every required field is filled, so the form's own checks pass; the alert that follows
		// holds the refusal message the save got back.
		type(form, R.id.et_serving_size, "a bowl");
		type(form, R.id.et_unit_name, "bowl");
		type(form, R.id.et_carbs, "5");
		type(form, R.id.et_total_carbs, "7");

		assertEquals("Qty must be a number.", saveAndReadAlert(form));
		// A progress dialog may stay in the list of shown dialogs, but it must no longer be
		// showing, or it would block the form.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertTrue("the form is usable again", !(shown instanceof ProgressDialog) || !shown.isShowing());
		}
		assertSame(form, DailyPlanParent.self.getCurrentActivity());
		assertEquals(1, storedCustomFoods().length());
	}

	@Test
	public void editThenDeleteRemovesTheFoodHereAndOnTheServer() throws Exception {
		CustomItemsActivity list = openFrom(2, R.id.btn_titlebar_add);
		// Edit mode swaps the title bar's edit button for done and shows a delete button on each
		// row.
		list.findViewById(R.id.btn_titlebar_edit).performClick();
		assertTrue(list.findViewById(R.id.btn_title_done).isShown());
		View delete = row(list, 0).findViewById(R.id.row_btn_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());

		delete.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.confirm_delete_item_title), shadowOf(confirm).getTitle().toString());
		// The positive button confirms; the list and the server copy must both lose the food
		// before the done button is tapped.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();

		assertEquals(0, ((ListView) list.findViewById(R.id.item_listview)).getAdapter().getCount());
		assertEquals(0, storedCustomFoods().length());
		list.findViewById(R.id.btn_title_done).performClick();
		assertTrue(list.findViewById(R.id.btn_titlebar_edit).isShown());
	}

	@Test
	public void editWorksWhenTheUserHasNoCustomFoods() throws Exception {
		Host.launch(false);
		Accounts.logIn();
		// Removes the one stored food on the server before the list opens, so edit mode starts on
		// an empty list.
		Accounts.post("action", "DeleteCustomFood", "userID", "1", "token", token(), "foodId", "900001");
		// This calls open rather than openFrom, because the app is already launched and logged in
		// here.
		CustomItemsActivity list = open(2, R.id.btn_titlebar_add);

		list.findViewById(R.id.btn_titlebar_edit).performClick();
		assertTrue(list.findViewById(R.id.btn_title_done).isShown());
		list.findViewById(R.id.btn_title_done).performClick();
		assertTrue(list.findViewById(R.id.btn_titlebar_edit).isShown());
	}
}
