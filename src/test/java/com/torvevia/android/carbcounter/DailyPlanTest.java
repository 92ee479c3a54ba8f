/*
 * Tests the Daily Plan tab (tab 2) for a logged-in user: the days' meals in an expandable list,
 * the checks that track items and make up the net carb total, the arrows that change the day, edit
 * mode with delete and clear day, sync, the add tray, and the lockout when logged out. rows turns
 * the laid-out list into strings such as "[x] Breakfast" or "  [ ] Name 2g", with "  +" for an add
 * row, and row finds a view by that text. tap and answer click a view and then drain the main
 * looper, so requests, animations and the new layout all finish before the next assert. item reads
 * the server's food log back, to check what a tap saved, hid or deleted.
 */
package com.torvevia.android.carbcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvevia.host.Host;
import com.torvevia.host.HostRunner;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** On a tall screen, so that a whole day's list is laid out at once. */
@RunWith(HostRunner.class)
@Config(qualifiers = "h1800dp")
public class DailyPlanTest {

	private static final String BAR = "Torvevia Day Break Chocolate Chip Bar";

	/**
	 * Set by open or by the logged-out test; the tests that switch tabs go through its TabHost.
	 */
	private TorveviaCarbCounterActivity main;

	@Test
	public void showsTheDaysMealsWithTheTotalOfCheckedItemsAndTheArrowsChangeTheDay() throws Exception {
		open();
		// The total counts checked items only: Eggs 2 plus Almonds 2.7 gives 4.7. A header is
		// checked only when all its items are: Snack is checked, but Breakfast has one unchecked
		// item.
		assertEquals(Arrays.asList("[ ] Breakfast", "  [x] Eggs, large, scrambled 2g", "  [ ] " + BAR + " 1g",
				"[x] Snack", "  [x] Almonds, whole 2.7g", "[ ] Lunch", "  [ ] Grilled Chicken Salad 7g", "[ ] Snack", "  +",
				"[ ] Dinner", "  [ ] Grilled Salmon with Lemon Butter 1g", "  [ ] Broccoli, raw, chopped 3.6g"), rows());
		assertEquals("TOTAL NET CARBS: 4.7", text(R.id.et_total_carbs));
		assertEquals(date(0), text(R.id.tv_date));
		assertTrue(plan().findViewById(R.id.tv_today).isShown());

		tap(R.id.btn_right_arrow);
		assertEquals(Arrays.asList("[ ] Breakfast", "  [ ] " + BAR + " 1g", "[ ] Snack", "  +", "[ ] Lunch",
				"  [ ] Chicken Caesar Lettuce Wraps 2.4g", "[ ] Snack", "  [ ] Cucumber Cream Cheese Bites 1.5g", "[ ] Dinner",
				"  +"), rows());
		// No item is checked on the next day, so the total is 0 even though its items carry carbs.
		assertEquals("TOTAL NET CARBS: 0", text(R.id.et_total_carbs));
		assertEquals(date(1), text(R.id.tv_date));
		assertFalse(plan().findViewById(R.id.tv_today).isShown());

		tap(R.id.btn_left_arrow);
		// Two taps back from the next day reach yesterday, since the first tap returns to today.
		tap(R.id.btn_left_arrow);
		assertEquals(date(-1), text(R.id.tv_date));
		assertEquals("TOTAL NET CARBS: 22", text(R.id.et_total_carbs));
		// Index 5 is the sixth line as laid out, which counts headers and add rows too.
		assertEquals("  [x] Taco Salad, no shell 9g", rows().get(5));
	}

	@Test
	public void checkingAnItemOrAWholeMealTracksItAndTheTotalFollows() throws Exception {
		open();
		// Worked total: 4.7, plus the bar's 1, plus Dinner's 1 and 3.6, minus Almonds' 2.7, gives
		// the 7.6 asserted below.
		row(BAR).findViewById(R.id.row_checkBox).performClick();
		row("Dinner").findViewById(R.id.hdr_checkBox).performClick();
		// the list is drawn again before the next tap
		Host.settle();
		// Idling for one second runs delayed posts, such as animations, that settle alone does not
		// reach.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		row("Almonds").findViewById(R.id.row_checkBox).performClick();
		// the second Snack holds only its add row: a tap on its check is ignored
		list().getChildAt(7).findViewById(R.id.hdr_checkBox).performClick();
		Host.settle();
		// The ignored tap leaves the second Snack unchecked and still holding only its add row.
		assertEquals(Arrays.asList("[ ] Snack", "  +"), rows().subList(7, 9));
		assertEquals("TOTAL NET CARBS: 7.6", text(R.id.et_total_carbs));
		// the first Snack, unchecked, offers its add button, though its header now may be one the empty Snack had
		assertTrue(row("Snack").findViewById(R.id.btn_add_item).isShown());

		// the stand-in kept them: coming back to the tab loads the plan afresh
		main.getTabHost().setCurrentTab(0);
		main.getTabHost().setCurrentTab(2);
		Host.settle();
		// Breakfast's header is now checked, since both its items are, and the first Snack's
		// header is unchecked with Almonds.
		assertEquals(Arrays.asList("[x] Breakfast", "  [x] Eggs, large, scrambled 2g", "  [x] " + BAR + " 1g",
				"[ ] Snack", "  [ ] Almonds, whole 2.7g", "[ ] Lunch", "  [ ] Grilled Chicken Salad 7g", "[ ] Snack", "  +",
				"[x] Dinner", "  [x] Grilled Salmon with Lemon Butter 1g", "  [x] Broccoli, raw, chopped 3.6g"), rows());
		assertEquals("TOTAL NET CARBS: 7.6", text(R.id.et_total_carbs));
	}

	@Test
	public void editModeDeletesACustomItemAndHidesAPlannedOne() throws Exception {
		open();
		// Edit mode hides the row checks, shows the delete buttons and shows the tray's clear
		// button.
		tap(R.id.btn_titlebar_edit);
		assertTrue(plan().findViewById(R.id.tray_clear_btn).isShown());
		View salmon = row("Grilled Salmon");
		assertFalse(salmon.findViewById(R.id.row_checkBox).isShown());
		salmon.findViewById(R.id.row_btn_delete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		row("Broccoli").findViewById(R.id.row_btn_delete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("[ ] Dinner", "  +"), rows().subList(9, 11));
		// The total stays 4.7 because neither deleted item was checked.
		assertEquals("TOTAL NET CARBS: 4.7", text(R.id.et_total_carbs));

		// On the server one of the two items is gone and the other is kept with IsHideYN set to
		// "1".
		assertNull(item(105));
		assertEquals("1", item(106).getString("IsHideYN"));
		tap(R.id.btn_title_done);
		assertFalse(plan().findViewById(R.id.tray_clear_btn).isShown());
	}

	@Test
	public void clearingADayWithCheckedItemsClearsTheUncheckedOnesOrAll() throws Exception {
		open();
		tap(R.id.btn_titlebar_edit);
		// With checked items on the day, clear day asks with the untrack message: positive clears
		// the unchecked items only, and neutral clears everything.
		tap(R.id.btn_clear_day);
		assertEquals(Host.app().getString(R.string.clearday_alert_message_untrack), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("[x] Breakfast", "  [x] Eggs, large, scrambled 2g", "[x] Snack", "  [x] Almonds, whole 2.7g",
				"[ ] Lunch", "  +", "[ ] Snack", "  +", "[ ] Dinner", "  +"), rows());
		// unchecked items: the planned ones are hidden, the user's own one is deleted
		assertEquals("1", item(102).getString("IsHideYN"));
		assertEquals("1", item(104).getString("IsHideYN"));
		assertEquals("1", item(106).getString("IsHideYN"));
		assertNull(item(105));

		tap(R.id.btn_titlebar_edit);
		tap(R.id.btn_clear_day);
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Arrays.asList("[ ] Breakfast", "  +", "[ ] Snack", "  +", "[ ] Lunch", "  +", "[ ] Snack", "  +",
				"[ ] Dinner", "  +"), rows());
		assertEquals("TOTAL NET CARBS: 0", text(R.id.et_total_carbs));
		// A tracked item that is cleared is untracked (IsReported "0") and also hidden.
		assertEquals("0", item(101).getString("IsReported"));
		assertEquals("1", item(101).getString("IsHideYN"));
		assertNull(item(103));
	}

	@Test
	public void clearingADayAfterCheckingAndUncheckingWholeMealsGoesByTheirNewChecks() throws Exception {
		open();
		// The Dinner header tap tracks both of Dinner's items. The Snack header tap unchecks the
		// first Snack, whose only item was checked, so the clear goes by these new checks.
		row("Dinner").findViewById(R.id.hdr_checkBox).performClick();
		row("Snack").findViewById(R.id.hdr_checkBox).performClick();
		Host.settle();
		tap(R.id.btn_titlebar_edit);
		tap(R.id.btn_clear_day);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Dinner's items are tracked now and stay; Almonds is not and goes
		assertEquals(Arrays.asList("[x] Breakfast", "  [x] Eggs, large, scrambled 2g", "[ ] Snack", "  +", "[ ] Lunch", "  +",
				"[ ] Snack", "  +", "[x] Dinner", "  [x] Grilled Salmon with Lemon Butter 1g", "  [x] Broccoli, raw, chopped 3.6g"), rows());
	}

	@Test
	public void clearingADayWithoutCheckedItemsClearsItOnConfirm() throws Exception {
		open();
		// The next day has no checked items, so clear day shows the plain message and one confirm
		// clears it all.
		tap(R.id.btn_right_arrow);
		tap(R.id.btn_titlebar_edit);
		tap(R.id.btn_clear_day);
		assertEquals(Host.app().getString(R.string.clearday_alert_message), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("[ ] Breakfast", "  +", "[ ] Snack", "  +", "[ ] Lunch", "  +", "[ ] Snack", "  +",
				"[ ] Dinner", "  +"), rows());
		assertEquals("1", item(202).getString("IsHideYN"));
	}

	@Test
	public void syncBringsBackHiddenItemsAndWithTheMenuToggleOffExplainsItself() throws Exception {
		open();
		// a planned item deleted in edit mode joins Dinner's hidden one, and sync brings back both
		tap(R.id.btn_titlebar_edit);
		row("Broccoli").findViewById(R.id.row_btn_delete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		tap(R.id.btn_title_done);
		tap(R.id.btn_titlebar_add);
		// Sync sets IsHideYN back to "0" for the day's hidden items, so both reappear under
		// Dinner.
		tap(R.id.btn_sync);
		assertEquals("0", item(106).getString("IsHideYN"));
		assertEquals("0", item(107).getString("IsHideYN"));
		assertEquals(Arrays.asList("[ ] Dinner", "  [ ] Grilled Salmon with Lemon Butter 1g", "  [ ] Broccoli, raw, chopped 3.6g",
				"  [ ] Avocado, California 1.7g"), rows().subList(9, 13));

		// commit writes at once, so the very next tap already sees the toggle off, and sync
		// explains itself in a message.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putInt("showTorveviaMenu", 0).commit();
		tap(R.id.btn_titlebar_add);
		tap(R.id.btn_sync);
		assertEquals(Host.app().getString(R.string.sync_message), message());
	}

	@Test
	public void syncOnADayWithoutItemsLeavesTheDayBeforeAlone() throws Exception {
		open();
		tap(R.id.btn_right_arrow);
		tap(R.id.btn_titlebar_edit);
		row(BAR).findViewById(R.id.row_btn_delete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		tap(R.id.btn_title_done);
		tap(R.id.btn_right_arrow);
		tap(R.id.btn_titlebar_add);
		tap(R.id.btn_sync);
		// The item hidden on the previous day keeps IsHideYN "1": the sync on the empty day did
		// not touch it.
		assertEquals("1", item(201).getString("IsHideYN"));
	}

	@Test
	public void aFailedPlanRequestDoesNotLeaveTheScreenBlocked() throws Exception {
		open();
		main.getTabHost().setCurrentTab(0);
		// the session runs out on the server before the user comes back to the tab
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("token", "expired").commit();
		main.getTabHost().setCurrentTab(2);
		Host.settle();
		// The latest dialog is the progress dialog of the reload; after the failed request it must
		// no longer be showing.
		Dialog processing = ShadowDialog.getLatestDialog();
		assertTrue(processing instanceof ProgressDialog);
		assertFalse(processing.isShowing());
		// the rows of the earlier load stay, and a tap on one's check does nothing
		row("Almonds").findViewById(R.id.row_checkBox).performClick();
		Host.settle();
		// The Almonds row keeps its earlier check, so the tap changed nothing.
		assertEquals("  [x] Almonds, whole 2.7g", rows().get(4));
	}

	@Test
	public void theTrayGoesToFoodSearchFavoritesTheScannerAndCustomFoods() throws Exception {
		open();
		// The tray's search button switches to the food tab and records "dailyPlan" in the app as
		// the section to return to.
		tap(R.id.btn_titlebar_add);
		tap(R.id.btn_search);
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertEquals("dailyPlan", ((TorveviaApp) Host.app()).getReturnSection());

		main.getTabHost().setCurrentTab(2);
		Host.settle();
		tap(R.id.btn_titlebar_add);
		tap(R.id.btn_favorite);
		assertEquals(6, main.getTabHost().getCurrentTab());
		assertEquals("dailyPlan", ((TorveviaApp) Host.app()).getReturnSection());

		// the scanner is another app: one that takes zxing's scan intent is installed
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(scanner);
		IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
		scan.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(scanner, scan);
		main.getTabHost().setCurrentTab(2);
		Host.settle();
		tap(R.id.btn_titlebar_add);
		tap(R.id.btn_scan);
		// The scan intent is started from DailyPlanParent, so that parent's shadow records it,
		// addressed to the scanner's package.
		Intent started = shadowOf((Activity) DailyPlanParent.self).getNextStartedActivity();
		assertEquals(scanner.getPackageName(), started.getPackage());
		assertEquals("PRODUCT_MODE", started.getStringExtra("SCAN_MODE"));

		// tap finds btn_custom in the tray that is still open, through its menu_holder lookup.
		tap(R.id.btn_custom);
		Activity custom = DailyPlanParent.self.getCurrentActivity();
		assertTrue(custom instanceof CustomItemsActivity);
		assertTrue(Host.texts(custom.getWindow().getDecorView()).contains("Grandma's Meatballs"));
	}

	@Test
	public void aFoodTrackedFromTheTraysSearchShowsBackOnDailyPlan() throws Exception {
		open();
		// The first "+" row is the empty second Snack's add row.
		row("+").findViewById(R.id.row_btn_add).performClick();
		tap(R.id.btn_search);
		Activity form = FoodParent.self.getCurrentActivity();
		((EditText) form.findViewById(R.id.et_keyword)).setText("almonds");
		form.findViewById(R.id.btn_search).performClick();
		Host.settle();
		ListView results = (ListView) FoodParent.self.getCurrentActivity().findViewById(R.id.food_item_list);
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		Host.settle();
		FoodParent.self.getCurrentActivity().findViewById(R.id.btn_track).performClick();
		Dialog track = ShadowDialog.getLatestDialog();
		track.findViewById(R.id.track_view_btn).performClick();
		Host.settle();

		assertEquals(2, main.getTabHost().getCurrentTab());
		// Almonds lands in the empty second Snack and is checked, so the total is 4.7 plus 2.7,
		// which gives 7.4.
		assertEquals(Arrays.asList("[x] Snack", "  [x] Almonds, whole 2.7g", "[ ] Dinner"), rows().subList(7, 10));
		assertEquals("TOTAL NET CARBS: 7.4", text(R.id.et_total_carbs));
	}

	@Test
	public void addingToAMealTracksToThatMeal() throws Exception {
		open();
		// Breakfast, Snack, Lunch and Dinner have items (their header adds); the second Snack is empty
		List<Integer> meals = new ArrayList<>();
		// null stands for the add row of the empty Snack. The names tap a header, and row("Snack")
		// finds the first Snack.
		for (String group : new String[] {"Breakfast", "Snack", "Lunch", null, "Dinner"}) {
			if (group == null) {
				row("+").findViewById(R.id.row_btn_add).performClick();
			} else {
				row(group).performClick();
			}
			meals.add(mealToTrack());
			tap(R.id.btn_close_menu);
		}
		// Each meal stores its own value in mealToTrack, and the values do not follow the list
		// order.
		assertEquals(Arrays.asList(0, 3, 1, 4, 2), meals);
		tap(R.id.btn_titlebar_add);
		// The title bar's add button leaves no meal chosen, which reads -1.
		assertEquals(-1, mealToTrack());
	}

	@Test
	public void loggedOutDailyPlanItsOlderScreenAndProgressShowTheirLockoutAndTheLoginPrompt() {
		main = Host.launch(false).get();
		// Tab 2 reads DailyPlanParent and tab 1 reads ProgressParent. Each prompt is dismissed, so
		// the next getLatestDialog returns the next tab's prompt.
		for (int tab : new int[] {2, 1}) {
			main.getTabHost().setCurrentTab(tab);
			Host.settle();
			Activity screen = tab == 2 ? DailyPlanParent.self.getCurrentActivity() : ProgressParent.self.getCurrentActivity();
			assertTrue(screen.findViewById(R.id.backgroundLockout).isShown());
			Dialog prompt = ShadowDialog.getLatestDialog();
			assertTrue(prompt instanceof LoginDialog && prompt.isShowing());
			prompt.dismiss();
		}
		// Logged out, the plan has no chipELV list at all.
		assertNull(plan().findViewById(R.id.chipELV));

		// DailyPlanActivityBAK is built on its own, outside the tabs, and must show the same
		// lockout and prompt.
		Activity older = Robolectric.buildActivity(DailyPlanActivityBAK.class).setup().get();
		assertTrue(older.findViewById(R.id.backgroundLockout).isShown());
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	private void open() throws Exception {
		main = Host.launch(false).get();
		Accounts.logIn();
		main.getTabHost().setCurrentTab(2);
		Host.settle();
	}

	private static DailyPlanActivity plan() {
		return (DailyPlanActivity) DailyPlanParent.self.getCurrentActivity();
	}

	/** Clicks a view of the plan (or of its tray) and lets the requests, animations and layout finish. */
	private static void tap(int id) {
		// A view not found among the plan's own views is looked up in the tray, which is the first
		// child of menu_holder.
		View v = plan().findViewById(id);
		if (v == null) {
			v = ((ViewGroup) plan().findViewById(R.id.menu_holder)).getChildAt(0).findViewById(id);
		}
		v.performClick();
		// Settle, idle one second, then settle again, because work that runs during the idle can
		// post further work that the last settle drains.
		Host.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Host.settle();
	}

	private static String text(int id) {
		return ((TextView) plan().findViewById(id)).getText().toString();
	}

	/**
	 * Formats with the default locale's date instance, shifted by whole days from today, which
	 * must match the format tv_date uses.
	 */
	private static String date(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, days);
		return DateFormat.getDateInstance().format(c.getTime());
	}

	private static ExpandableListView list() {
		// The plan shows its days in either chipELV or daleELV; whichever is found is used.
		View chip = plan().findViewById(R.id.chipELV);
		return (ExpandableListView) (chip != null ? chip : plan().findViewById(R.id.daleELV));
	}

	/** The list as shown: headers and rows, each with its check, rows with their net carbs; "+" is an add row. */
	private static List<String> rows() {
		// Only children that are laid out are read, which is why the class asks for a tall screen.
		// A view with groupname is a header, one with leftTextOne is an item, and any other view
		// is an add row. Checks are read through isSelected.
		ExpandableListView list = list();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			TextView group = v.findViewById(R.id.groupname);
			TextView name = v.findViewById(R.id.leftTextOne);
			if (group != null) {
				rows.add((v.findViewById(R.id.hdr_checkBox).isSelected() ? "[x] " : "[ ] ") + group.getText());
			} else if (name != null) {
				rows.add((v.findViewById(R.id.row_checkBox).isSelected() ? "  [x] " : "  [ ] ") + name.getText() + " "
						+ ((TextView) v.findViewById(R.id.rightTextOne)).getText());
			} else {
				rows.add("  +");
			}
		}
		return rows;
	}

	/** The first header or row shown whose text is the given one ("+" for an add row). */
	private static View row(String text) {
		ExpandableListView list = list();
		List<String> rows = rows();
		for (int i = 0; i < rows.size(); i++) {
			// The check prefix is stripped before the prefix match, so "  [ ] Broccoli, raw,
			// chopped 3.6g" becomes "Broccoli, raw, chopped 3.6g" and matches "Broccoli". An add
			// row matches "+" through trim. Index i in rows is the same as the child index.
			if (rows.get(i).replaceFirst("^ *\\[.\\] ", "").startsWith(text) || rows.get(i).trim().equals(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(text + " not in " + rows);
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void answer(int button) {
		// Clicks a button of the latest alert, then drains the looper the same way tap does.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		Host.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Host.settle();
	}

	private static int mealToTrack() throws Exception {
		// mealToTrack is read by reflection, and getInt fails if the field is not an int.
		Field meal = TorveviaApp.class.getDeclaredField("mealToTrack");
		meal.setAccessible(true);
		return meal.getInt(Host.app());
	}

	/** A row of today's and the next days' food log as the stand-in holds it now, or null. */
	private static JSONObject item(int foodLogId) throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
		// Uses the stored userID (0 when none is stored) and token, starting from today, with
		// seven days on each side, and reads the "Table1" array.
		JSONArray items = Accounts.post("action", "DailyMealPlan", "userID", Integer.toString(prefs.getInt("userID", 0)),
				"token", prefs.getString("token", ""), "startDate", new SimpleDateFormat("MM/dd/yyyy").format(new Date()),
				"futureLimit", "7", "pastLimit", "7").getJSONObject("data").getJSONArray("Table1");
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getInt("FoodLogID") == foodLogId) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}
}
