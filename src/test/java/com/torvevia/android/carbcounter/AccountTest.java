/*
 * Robolectric tests of the account flows: login, password reset, registration, kit orders, the
 * announcement dialog and profile correction. Each test starts the main activity with Host.launch,
 * drives screens by clicking views and typing into fields, and calls Host.settle after every step
 * whose result arrives later, such as a server reply or a posted spinner callback. A screen
 * started by another is built with follow after the starting one is paused. Outcomes are read from
 * alert dialogs, the default SharedPreferences and the server's own replies through Accounts.post.
 */
package com.torvevia.android.carbcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvevia.host.Host;
import com.torvevia.host.HostRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(HostRunner.class)
public class AccountTest {

	/** Opens Settings through the More menu, as a user does; logged out, it shows the login prompt. */
	static SettingsActivity openSettings(TorveviaCarbCounterActivity main) {
		// Child 4 of the tab widget is the tab that opens the menu dialog; image4 in that dialog
		// leads to Settings.
		main.getTabWidget().getChildAt(4).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.image4).performClick();
		Host.settle();
		// Settings runs embedded in the tab host, so it is fetched from the LocalActivityManager
		// by its id.
		return (SettingsActivity) main.getLocalActivityManager().getActivity("Settings");
	}

	/** Builds the activity that {@code from} started last, as the phone brings it up, after checking its class. */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		// Takes the intent off the shadow's queue, so each started activity can be followed only
		// once.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		// setup drives the lifecycle through to resumed and visible, so listeners wired in
		// onCreate and onResume are live.
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/**
	 * Sets the text without key events, so editor action listeners never fire.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(Host.app());
	}

	static String latestAlertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Opens Settings, logged out, taps a button of its login prompt and follows to the screen it opens. */
	static <T extends Activity> T fromLoginPrompt(ActivityController<TorveviaCarbCounterActivity> main, int button, Class<T> type) {
		SettingsActivity settings = openSettings(main.get());
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// Pauses the main activity, as happens when the started screen takes the foreground; some
		// tests resume it later to check what it does on return.
		main.pause();
		return follow(settings, type);
	}

	/** Fills the registration form; phase and level are spinner positions. */
	static void fillAccountForm(CreateAccountActivity form, String username, int phase, int level) {
		type(form, R.id.et_first_name, "Kim");
		type(form, R.id.et_last_name, "Lee");
		type(form, R.id.et_username, username);
		type(form, R.id.et_email, username + "@example.com");
		type(form, R.id.et_password, "pass1");
		type(form, R.id.et_password_confirm, "pass1");
		type(form, R.id.et_start_weight, "200");
		type(form, R.id.et_goal_weight, "170");
		((Spinner) form.findViewById(R.id.spin_phase)).setSelection(phase);
		// Spinner selection callbacks run posted, so settle lets the phase choice update the form
		// before the next field.
		Host.settle();
		// At 0 the carb level spinner is not touched and keeps its default position.
		if (level > 0) {
			((Spinner) form.findViewById(R.id.spin_carb_level)).setSelection(level);
			Host.settle();
		}
	}

	static void fillAddress(Activity form, String street, String city, String state, String zip) {
		type(form, R.id.et_street, street);
		type(form, R.id.et_city, city);
		type(form, R.id.et_state, state);
		type(form, R.id.et_zip, zip);
	}

	/** Submits a fresh registration form, with the kit when an address is given; returns the form. */
	static CreateAccountActivity register(String username, String... address) {
		// A standalone form, not started from any tab, so only its alerts and the prefs are
		// checked.
		CreateAccountActivity form = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		fillAccountForm(form, username, 1, 0);
		// An address needs all four parts in order: street, city, state, zip; fewer than four
		// throws.
		if (address.length > 0) {
			// The kit image reveals the mailing fields that fillAddress fills.
			form.findViewById(R.id.kitimage).performClick();
			fillAddress(form, address[0], address[1], address[2], address[3]);
		}
		form.findViewById(R.id.btn_register).performClick();
		Host.settle();
		return form;
	}

	static String latestAlertTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** The signed-in user's profile as the stand-in server holds it. */
	static JSONObject serverProfile() throws Exception {
		// Uses the credentials the app saved at login, so this only answers for a signed-in user.
		return Accounts.post("action", "GetUserInfo", "UserID", "" + prefs().getInt("userID", 0), "Token", prefs().getString("token", ""))
				.getJSONObject("data").getJSONArray("Table").getJSONObject(0);
	}

	/** validateUserData on a row of bob's profile with the given phase and carb level (null: left out). */
	static JSONObject validated(Integer phase, Integer level) throws Exception {
		JSONObject row = new JSONObject("{FName:Bob,LName:Stone,UserName:bob,Email:'bob@example.com',StartWeight:'230',GoalWeight:'190'}");
		// validateUserData changes the row in place, which is why callers read the corrections
		// from the returned row.
		row.putOpt("CurrentPhase", phase).putOpt("NetCarbsLevelLUTCode", level);
		((TorveviaApp) Host.app()).validateUserData(row);
		// Settle lets any correction the method sends reach the server before serverProfile reads
		// it.
		Host.settle();
		return row;
	}

	@Test
	public void loginPromptLogsInAndRefusesAnEmptyPassword() {
		ActivityController<TorveviaCarbCounterActivity> main = Host.launch(false);
		SettingsActivity settings = openSettings(main.get());
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt instanceof LoginDialog);
		assertTrue(prompt.isShowing());

		prompt.findViewById(R.id.btn_login).performClick();
		main.pause();
		LoginFormActivity form = follow(settings, LoginFormActivity.class);
		type(form, R.id.editText_username, "jane");
		form.findViewById(R.id.btn_login).performClick();
		Host.settle();
		// Only the username is typed, so the form refuses before any login request.
		assertEquals(form.getString(R.string.error_all_fields_not_entered), latestAlertMessage());
		assertFalse(prefs().getBoolean("userLoggedIn", false));

		type(form, R.id.editText_password, Accounts.PASSWORD);
		form.findViewById(R.id.btn_login).performClick();
		Host.settle();
		// A good login finishes the form and switches the main activity to tab 8.
		assertTrue(form.isFinishing());
		assertTrue(prefs().getBoolean("userLoggedIn", false));
		assertEquals("Jane", prefs().getString("fName", ""));
		assertEquals(8, main.get().getTabHost().getCurrentTab());
	}

	@Test
	public void resetPasswordMailsANewOneAndSlidesBackToTheLoginForm() throws Exception {
		ActivityController<TorveviaCarbCounterActivity> main = Host.launch(false);
		LoginFormActivity form = fromLoginPrompt(main, R.id.btn_login, LoginFormActivity.class);
		form.findViewById(R.id.btn_forgot).performClick();
		// The forgot button swaps the visible layout in place rather than opening a new screen.
		assertTrue(form.findViewById(R.id.forgot_form_layout).isShown());

		type(form, R.id.editText_reset, "nobody@example.com");
		form.findViewById(R.id.btn_reset).performClick();
		Host.settle();
		assertEquals("No account matches that email or username.", latestAlertMessage());

		type(form, R.id.editText_reset, "jane@example.com");
		form.findViewById(R.id.btn_reset).performClick();
		Host.settle();
		assertEquals(form.getString(R.string.password_reset), latestAlertMessage());
		assertTrue(form.findViewById(R.id.login_form_layout).isShown());
		// The old password now fails, which shows the reset replaced it on the server.
		assertFalse(Accounts.post("action", "Login", "username", "jane", "password", TorveviaApp.md5(Accounts.PASSWORD))
				.getBoolean("success"));
	}

	@Test
	public void createAccountFromDailyPlanWithTheKitLogsInOrdersItAndComesBack() throws Exception {
		ActivityController<TorveviaCarbCounterActivity> main = Host.launch(false);
		// Tab 2, while logged out, shows a dialog offering account creation.
		main.get().getTabHost().setCurrentTab(2);
		Host.settle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_create_account).performClick();
		main.pause();
		CreateAccountActivity form = follow(DailyPlanParent.self, CreateAccountActivity.class);
		fillAccountForm(form, "kim", 2, 2);
		// The confirmation differs from the password, so registration must be refused and nobody
		// logged in.
		type(form, R.id.et_password_confirm, "pass2");
		form.findViewById(R.id.btn_register).performClick();
		Host.settle();
		assertEquals("The passwords do not match.", latestAlertMessage());
		assertFalse(prefs().getBoolean("userLoggedIn", false));
		type(form, R.id.et_password_confirm, "pass1");
		// Phase position 2 makes the carb level spinner visible.
		assertTrue(form.findViewById(R.id.spin_carb_level).isShown());
		form.findViewById(R.id.et_height).performClick();
		((Spinner) form.findViewById(R.id.spin_height_feet)).setSelection(2);
		Host.settle();
		((Spinner) form.findViewById(R.id.spin_height_inches)).setSelection(8);
		Host.settle();
		// Feet position 2 shows as 5 and inches position 8 as 7.
		assertEquals("Height - 5' 7\"", ((TextView) form.findViewById(R.id.et_height)).getText().toString());
		form.findViewById(R.id.kitimage).performClick();
		assertTrue(form.findViewById(R.id.mailing_wrapper).isShown());
		fillAddress(form, "9 Maple Ave", "Portland", "OR", "97201");

		form.findViewById(R.id.btn_register).performClick();
		Host.settle();
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		// The success message ends with the new username.
		assertEquals(form.getString(R.string.successful_account_creation_with_kit) + " kim", latestAlertMessage());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(form.isFinishing());
		assertEquals(2, main.get().getTabHost().getCurrentTab());
		// Phase position 2 is stored as 68 and carb level position 2 as 3.
		assertEquals(68, prefs().getInt("phase", 0));
		assertEquals(3, prefs().getInt("carbLevel", 0));
		// The server now reports the kit as ordered for this user.
		assertEquals(1, Accounts.post("action", "HasOrderedQuickStartKit", "userId", "" + prefs().getInt("userID", 0),
				"token", prefs().getString("token", ""), "offercode", "freekit2013").getInt("HasFreeKit"));
		// The new account can log in with the password it registered.
		assertTrue(Accounts.post("action", "Login", "username", "kim", "password", TorveviaApp.md5("pass1")).getBoolean("success"));
	}

	@Test
	public void kitReminderAfterLoginLeadsToTheOrderAndThenTheKitButtonGoes() {
		ActivityController<TorveviaCarbCounterActivity> main = Host.launch(false);
		LoginFormActivity login = fromLoginPrompt(main, R.id.btn_login, LoginFormActivity.class);
		type(login, R.id.editText_username, Accounts.USER);
		type(login, R.id.editText_password, Accounts.PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		Host.settle();
		// Resuming main after the login is what brings up the kit reminder over Settings.
		main.resume();
		Host.settle();
		SettingsActivity settings = (SettingsActivity) main.get().getLocalActivityManager().getActivity("Settings");
		AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.kit_prompt_title), shadowOf(reminder).getTitle().toString());
		assertTrue(settings.findViewById(R.id.kitimagecontainer).isShown());

		reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		main.pause();
		OrderQuickStartKitActivity order = follow(settings, OrderQuickStartKitActivity.class);
		fillAddress(order, "9 Maple Ave", "Portland", "OR", "");
		order.findViewById(R.id.btn_register).performClick();
		// No settle is needed: the empty zip is refused before any request is made.
		assertEquals(order.getString(R.string.error_all_fields_not_entered), latestAlertMessage());
		type(order, R.id.et_zip, "97201");
		order.findViewById(R.id.btn_register).performClick();
		Host.settle();
		assertEquals(order.getString(R.string.successful_kit_ordered), latestAlertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(order.isFinishing());
		main.resume();
		Host.settle();
		assertEquals(8, main.get().getTabHost().getCurrentTab());
		// Once the kit is ordered, Settings hides its kit button on the next resume.
		assertFalse(settings.findViewById(R.id.kitimagecontainer).isShown());
	}

	@Test
	public void anOrderAnsweredAfterItsScreenIsGoneShowsNoAlert() throws Exception {
		Host.launch(false);
		Accounts.logIn();
		ActivityController<OrderQuickStartKitActivity> order = Robolectric.buildActivity(OrderQuickStartKitActivity.class).setup();
		fillAddress(order.get(), "9 Maple Ave", "Portland", "OR", "97201");
		order.get().findViewById(R.id.btn_register).performClick();
		// The screen is destroyed before settle lets the reply arrive, so the reply finds no
		// screen to alert on.
		order.pause().stop().destroy();
		Host.settle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void dailyPlanKitReminderOrdersTheKitAndComesBackToDailyPlan() throws Exception {
		ActivityController<TorveviaCarbCounterActivity> main = Host.launch(false);
		Accounts.logIn();
		main.get().getTabHost().setCurrentTab(2);
		Host.settle();
		AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
		// A signed-in user who has not ordered the kit gets the reminder on tab 2.
		assertEquals(main.get().getString(R.string.kit_prompt_title), shadowOf(reminder).getTitle().toString());

		reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		main.pause();
		OrderQuickStartKitActivity order = follow(DailyPlanParent.self, OrderQuickStartKitActivity.class);
		fillAddress(order, "9 Maple Ave", "Portland", "OR", "97201");
		order.findViewById(R.id.btn_register).performClick();
		Host.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(order.isFinishing());
		// Finishing the order keeps the daily plan tab current.
		assertEquals(2, main.get().getTabHost().getCurrentTab());
		main.resume();
		Host.settle();
		// The reminder does not come back after the order.
		assertFalse(reminder.isShowing());
	}

	@Test
	public void announcementShowsOnceWhenItsPageAnswers() {
		ActivityController<TorveviaCarbCounterActivity> main = Host.launch(true);
		// Nothing is announced at first start; the dialog only comes after a resume.
		assertFalse(ShadowDialog.getLatestDialog() instanceof NewDietsDialog);
		main.pause().resume();
		Host.settle();
		Dialog news = ShadowDialog.getLatestDialog();
		assertTrue(news instanceof NewDietsDialog);
		assertTrue(news.isShowing());
		news.findViewById(R.id.btn_learn_more).performClick();
		// Learn more starts a VIEW intent whose data is the how-it-works address string.
		Intent page = shadowOf((Activity) main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(main.get().getString(R.string.url_how_it_works), page.getDataString());
		news.findViewById(R.id.btn_close).performClick();
		assertFalse(news.isShowing());

		main.pause().resume();
		Host.settle();
		// No new dialog on the next resume: the latest dialog is still the closed one.
		assertSame(news, ShadowDialog.getLatestDialog());
	}

	@Test
	public void announcementWaitsWhenTheAppIsClosedBeforeItsPageAnswers() {
		ActivityController<TorveviaCarbCounterActivity> main = Host.launch(true);
		main.pause().resume();
		// Finishing before settle means the page answers only after the app is closing.
		main.get().finish();
		Host.settle();
		assertFalse(ShadowDialog.getLatestDialog() instanceof NewDietsDialog);
		// The showPopup preference stays false.
		assertFalse(prefs().getBoolean("showPopup", false));
	}

	@Test
	public void registrationReplyCodesPickTheirAlerts() {
		Host.launch(false);
		// The seeded username in capitals is still reported as taken.
		CreateAccountActivity form = register("JANE");
		assertEquals(form.getString(R.string.alert_username_exists), latestAlertMessage());

		form = register("kim");
		assertEquals(form.getString(R.string.successful_account_creation) + " kim", latestAlertMessage());

		// This address gets the limit-one title and message.
		form = register("lou", "12 Elm St", "Springfield", "IL", "62701");
		assertEquals(form.getString(R.string.successful_title_limit_one), latestAlertTitle());
		assertEquals(form.getString(R.string.successful_account_creation_limit_one) + " lou", latestAlertMessage());

		// The same street written in lower case is reported as unverified.
		form = register("max", "9 maple ave", "portland", "or", "97201");
		assertEquals(form.getString(R.string.address_unverified_alert_title), latestAlertTitle());

		form = register("ned", "Maple Ave", "Portland", "OR", "972");
		assertEquals(form.getString(R.string.address_unverified_alert_title), latestAlertTitle());
		// Accepting the unverified address completes registration unverified and saves the
		// username.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(form.getString(R.string.successful_account_creation_not_verified), latestAlertMessage());
		assertEquals("ned", prefs().getString("username", ""));

		// With the server stopped, registration ends in the general error alert.
		Host.stopServer();
		form = register("pia");
		assertEquals(form.getString(R.string.error_registration), latestAlertMessage());
	}

	@Test
	public void validateUserDataCorrectsPhaseAndCarbLevelAndSendsTheCorrection() throws Exception {
		ActivityController<TorveviaCarbCounterActivity> main = Host.launch(false);
		LoginFormActivity login = fromLoginPrompt(main, R.id.btn_login, LoginFormActivity.class);
		type(login, R.id.editText_username, "bob");
		type(login, R.id.editText_password, "secret2");
		login.findViewById(R.id.btn_login).performClick();
		Host.settle();
		// The profile signed in here is corrected to PHASE1 and level 1, both locally and on the
		// server.
		assertEquals(TorveviaApp.PHASE1, prefs().getInt("phase", 0));
		assertEquals(1, prefs().getInt("carbLevel", 0));
		assertEquals(TorveviaApp.PHASE1, serverProfile().getInt("CurrentPhase"));
		assertEquals(1, serverProfile().getInt("NetCarbsLevelLUTCode"));

		JSONObject row = validated(TorveviaApp.PHASE2, 5);
		// PHASE2 with level 5 comes back as level 2, and that correction is sent.
		assertEquals(2, row.getInt("NetCarbsLevelLUTCode"));
		assertEquals(TorveviaApp.PHASE2, serverProfile().getInt("CurrentPhase"));
		assertEquals(2, serverProfile().getInt("NetCarbsLevelLUTCode"));
		// PHASE3 keeps level 6 and PHASE4 without a level gets 7; neither changes the server's
		// phase.
		assertEquals(6, validated(TorveviaApp.PHASE3, 6).getInt("NetCarbsLevelLUTCode"));
		assertEquals(7, validated(TorveviaApp.PHASE4, null).getInt("NetCarbsLevelLUTCode"));
		assertEquals(TorveviaApp.PHASE2, serverProfile().getInt("CurrentPhase"));
		row = validated(null, 3);
		// A row with no phase falls back to PHASE1 with level 1, and that is sent.
		assertEquals(TorveviaApp.PHASE1, row.getInt("CurrentPhase"));
		assertEquals(1, row.getInt("NetCarbsLevelLUTCode"));
		assertEquals(TorveviaApp.PHASE1, serverProfile().getInt("CurrentPhase"));
	}
}
