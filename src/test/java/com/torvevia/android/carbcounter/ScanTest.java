/*
 * Tests barcode scanning from the Food tab. launchWithScanner registers a scanner activity and its
 * SCAN intent filter with the shadow package manager, so the app finds a scanner installed; scan
 * taps the form's Scan button, checks the intent it sent, then delivers the scanner's reply
 * through the main activity's dispatchActivityResult with the Food tab's embedded id, between a
 * pause and stop and a restart and resume, as when another app covers the tabs. Tests then read
 * the PhasesDetail or EditScannedItem that FoodParent.self shows, and tracking tests compare the
 * server's daily totals before and after. Helpers from FoodSearchTest, FoodDetailTest and
 * TrackDialogTest read text, rows and plans.
 */
package com.torvevia.android.carbcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevia.host.Host;
import com.torvevia.host.HostRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(HostRunner.class)
public class ScanTest {

	/**
	 * Its package must match the package the app puts on the scan intent, which scan checks.
	 */
	private static final ComponentName SCANNER = new ComponentName("com.google.zxing.client.android",
			"com.google.zxing.client.android.CaptureActivity");

	/** Starts the app with the Barcode Scanner app installed beside it. */
	static ActivityController<TorveviaCarbCounterActivity> launchWithScanner() throws Exception {
		ActivityController<TorveviaCarbCounterActivity> main = Host.launch(false);
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// An implicit intent sent through startActivity resolves only to filters with the default
		// category, so the filter needs CATEGORY_DEFAULT.
		shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(SCANNER);
		shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(SCANNER, filter);
		return main;
	}

	/**
	 * Taps Scan on the Food form; the scanner app comes up over the tabs and returns the code (null:
	 * the user backed out), which the TabActivity hands to the Food tab as on a phone.
	 */
	static void scan(ActivityController<TorveviaCarbCounterActivity> main, Activity form, String code) {
		form.findViewById(R.id.btn_scan).performClick();
		// Taking the recorded start gives the request code the reply must carry back.
		IntentForResult sent = shadowOf((Activity) main.get()).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", sent.intent.getAction());
		assertEquals(SCANNER.getPackageName(), sent.intent.getPackage());
		assertEquals("PRODUCT_MODE", sent.intent.getStringExtra("SCAN_MODE"));
		// The scanner covering the tabs pauses and stops the main activity.
		main.pause().stop();
		// A null code stands for the user backing out: no data and RESULT_CANCELED.
		Intent reply = code == null ? null : new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "UPC_A");
		// the phone's ActivityThread delivers it with the requesting tab's embedded id, "Food"
		ReflectionHelpers.callInstanceMethod(main.get(), "dispatchActivityResult", from(String.class, "Food"),
				from(int.class, sent.requestCode), from(int.class, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK),
				from(Intent.class, reply), from(ComponentCaller.class, null), from(String.class, "ACTIVITY_RESULT"));
		// Returning to the app, then settling, lets the lookup of the code finish.
		main.restart().resume();
		Host.settle();
	}

	static String infoRow(PhasesDetail detail, int list, int row) {
		// Delegates to FoodDetailTest's row reader for the given list.
		return FoodDetailTest.row((ListView) detail.findViewById(list), row);
	}

	@Test
	public void aCodeInTheAppsOwnListOpensTheScannedItem() throws Exception {
		ActivityController<TorveviaCarbCounterActivity> main = launchWithScanner();
		scan(main, FoodParent.self.getCurrentActivity(), "637480035015");

		PhasesDetail detail = (PhasesDetail) FoodParent.self.getCurrentActivity();
		assertEquals("Torvevia Advantage Chocolate Peanut Butter Bar", FoodSearchTest.text(detail, R.id.phasestitle));
		assertEquals("Serving Size: 1 Bar", FoodSearchTest.text(detail, R.id.servingsize));
		// Row 0 of the first info list holds net carbs.
		assertEquals("Net Carbohydrates 2g", infoRow(detail, R.id.atikinsInfoList, 0));
		assertEquals("Fiber 11g", infoRow(detail, R.id.completeInfoList, 1));
		// An item from the app's own list can be edited and shows no disclaimer.
		assertTrue(detail.findViewById(R.id.btn_titlebar_edit).isShown());
		assertFalse(detail.findViewById(R.id.meat_disclaimer).isShown());
	}

	@Test
	public void otherCodesAreLookedUpWithTheUpcService() throws Exception {
		ActivityController<TorveviaCarbCounterActivity> main = launchWithScanner();
		scan(main, FoodParent.self.getCurrentActivity(), "041196910759");

		PhasesDetail detail = (PhasesDetail) FoodParent.self.getCurrentActivity();
		assertEquals("Acme: Whole Grain Crackers", FoodSearchTest.text(detail, R.id.phasestitle));
		assertEquals("Serving Size: 30 g", FoodSearchTest.text(detail, R.id.servingsize));
		assertEquals("Net Carbohydrates 17g", infoRow(detail, R.id.atikinsInfoList, 0));
		assertEquals("Calories 130", infoRow(detail, R.id.atikinsInfoList, 1));
		// An item found through the lookup service shows the scanned-item disclaimer.
		assertEquals(detail.getString(R.string.dislaimer_scanned_item), FoodSearchTest.text(detail, R.id.meat_disclaimer));
	}

	@Test
	public void torveviaBarsAreOneBarAndTorveviaProductsTakeTheirListedNetCarbs() throws Exception {
		ActivityController<TorveviaCarbCounterActivity> main = launchWithScanner();
		Activity form = FoodParent.self.getCurrentActivity();

		scan(main, form, "637480045014");
		PhasesDetail listedBar = (PhasesDetail) FoodParent.self.getCurrentActivity();
		assertEquals("Torvevia: Advantage Caramel Nut Roll", FoodSearchTest.text(listedBar, R.id.phasestitle));
		assertEquals("Serving Size: 1 Bar", FoodSearchTest.text(listedBar, R.id.servingsize));
		assertEquals("Net Carbohydrates 2g", infoRow(listedBar, R.id.atikinsInfoList, 0));

		// Going back puts the form in front again so the second scan starts from it.
		listedBar.onBackPressed();
		scan(main, form, "637480065036");
		PhasesDetail namedBar = (PhasesDetail) FoodParent.self.getCurrentActivity();
		assertEquals("Torvevia Day Break Peanut Butter Bar", FoodSearchTest.text(namedBar, R.id.phasestitle));
		assertEquals("Serving Size: 1 Bar", FoodSearchTest.text(namedBar, R.id.servingsize));
		assertEquals("Net Carbohydrates 3g", infoRow(namedBar, R.id.atikinsInfoList, 0));
	}

	@Test
	public void unknownCodesAndProductsWithoutFactsGetNoResultsAndCancelDoesNothing() throws Exception {
		ActivityController<TorveviaCarbCounterActivity> main = launchWithScanner();
		Activity form = FoodParent.self.getCurrentActivity();

		scan(main, form, "999999999999");
		assertEquals("No Results", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertSame(form, FoodParent.self.getCurrentActivity());
		// Clearing the shadow's record between scans means a null latest dialog after the cancel
		// proves the cancel raised none.
		ShadowAlertDialog.reset();

		scan(main, form, "012000001086");
		assertEquals("No Results", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertSame(form, FoodParent.self.getCurrentActivity());
		ShadowAlertDialog.reset();

		// A cancelled scan shows nothing and leaves the form current.
		scan(main, form, null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertSame(form, FoodParent.self.getCurrentActivity());
	}

	@Test
	public void aScannedItemWithoutFiberCanBeEdited() throws Exception {
		ActivityController<TorveviaCarbCounterActivity> main = launchWithScanner();
		scan(main, FoodParent.self.getCurrentActivity(), "070038000563");
		FoodParent.self.getCurrentActivity().findViewById(R.id.btn_titlebar_edit).performClick();

		EditScannedItem edit = (EditScannedItem) FoodParent.self.getCurrentActivity();
		assertEquals("7", FoodSearchTest.text(edit, R.id.et_carbs));
		// A missing fiber value leaves the field empty instead of filling in 0.
		assertEquals("", FoodSearchTest.text(edit, R.id.et_fiber));
		assertEquals("35", FoodSearchTest.text(edit, R.id.et_calories));
		assertEquals("1", FoodSearchTest.text(edit, R.id.et_protein));
	}

	/** Today's totals of eaten items, as the stand-in's DailyCarbHistory gives them to Progress. */
	static JSONObject todaysTotals() throws Exception {
		String token = PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("token", "");
		// pastLimit 1 asks for one day starting today; the first row of data.Table holds that
		// day's totals.
		return Accounts.post("action", "DailyCarbHistory", "userID", "1", "token", token, "startDate", TrackDialogTest.day(0),
				"pastLimit", "1").getJSONObject("data").getJSONArray("Table").getJSONObject(0);
	}

	@Test
	public void trackingAScannedItemScalesItsNutrientsByTheAmount() throws Exception {
		ActivityController<TorveviaCarbCounterActivity> main = launchWithScanner();
		Accounts.logIn();
		scan(main, FoodParent.self.getCurrentActivity(), "041196910759");
		JSONObject before = todaysTotals();
		TrackDialog dialog = TrackDialogTest.openTrack(FoodParent.self.getCurrentActivity(), R.id.btn_track);
		assertEquals("g", ((TextView) dialog.findViewById(R.id.track_size_txt)).getText().toString());
		// The dialog starts with one serving of 30 g.
		assertEquals("30", ((TextView) dialog.findViewById(R.id.track_amount_txt)).getText().toString());
		// Tracking 45 g is 1.5 servings: 17 g net carbs give 25.5, and 130 calories give 195.
		TrackDialogTest.submit(dialog, "45", 0);

		JSONObject item = TrackDialogTest.last(TrackDialogTest.planFor(0));
		assertEquals("Acme: Whole Grain Crackers", item.getString("FoodName"));
		assertEquals("UPCFood", item.getString("Type"));
		assertEquals(25.5, item.getDouble("NetCarbs"), 0.001);
		JSONObject after = todaysTotals();
		assertEquals(195, after.getDouble("Energy") - before.getDouble("Energy"), 0.01);
		// Carb energy counts 4 per gram of total carbs: 25.5 net plus 4.5 fiber is 30 g, which is
		// 20 g total carbs times 1.5.
		assertEquals(4 * (25.5 + 4.5), after.getDouble("EnergyFromCarbohydrate") - before.getDouble("EnergyFromCarbohydrate"), 0.01);
		assertEquals(4 * 4.5, after.getDouble("EnergyFromProtein") - before.getDouble("EnergyFromProtein"), 0.01);
	}

	@Test
	public void theScannedItemCanBeEditedThenTracked() throws Exception {
		ActivityController<TorveviaCarbCounterActivity> main = launchWithScanner();
		Accounts.logIn();
		scan(main, FoodParent.self.getCurrentActivity(), "041196910759");
		FoodParent.self.getCurrentActivity().findViewById(R.id.btn_titlebar_edit).performClick();

		EditScannedItem edit = (EditScannedItem) FoodParent.self.getCurrentActivity();
		assertEquals("Custom Food", FoodSearchTest.text(edit, R.id.sectiontitle));
		assertEquals("Acme: Whole Grain Crackers", FoodSearchTest.text(edit, R.id.et_name));
		assertEquals("30", FoodSearchTest.text(edit, R.id.et_serving_size));
		assertEquals("17", FoodSearchTest.text(edit, R.id.et_carbs));
		assertEquals("20", FoodSearchTest.text(edit, R.id.et_total_carbs));
		assertEquals("4.5", FoodSearchTest.text(edit, R.id.et_fat));

		((TextView) edit.findViewById(R.id.et_name)).setText("");
		edit.findViewById(R.id.btn_save).performClick();
		assertEquals(edit.getString(R.string.error_name_required),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertSame(edit, FoodParent.self.getCurrentActivity());

		((TextView) edit.findViewById(R.id.et_name)).setText("Crackers");
		((TextView) edit.findViewById(R.id.et_serving_size)).setText("15");
		((TextView) edit.findViewById(R.id.et_carbs)).setText("8");
		edit.findViewById(R.id.btn_save).performClick();
		Host.settle();

		PhasesDetail detail = (PhasesDetail) FoodParent.self.getCurrentActivity();
		assertEquals("Crackers", FoodSearchTest.text(detail, R.id.phasestitle));
		assertEquals("Serving Size: 15 g", FoodSearchTest.text(detail, R.id.servingsize));
		assertEquals("Net Carbohydrates 8g", infoRow(detail, R.id.atikinsInfoList, 0));

		// Tracking 15 g is one serving of the edited item, so exactly 8 g net carbs are recorded,
		// in grams.
		TrackDialogTest.submit(TrackDialogTest.openTrack(detail, R.id.btn_track), "15", 0);
		JSONObject item = TrackDialogTest.last(TrackDialogTest.planFor(0));
		assertEquals("Crackers", item.getString("FoodName"));
		assertEquals("g", item.getString("UnitName"));
		assertEquals(8, item.getDouble("NetCarbs"), 0.001);
	}
}
