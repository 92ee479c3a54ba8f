/*
 * Drives the Settings screen against the local server that Host starts for each test. Every test
 * launches the app, signs in through Accounts.logIn and opens Settings with
 * AccountTest.openSettings. It then clicks views and checks the screen, the profile row the server
 * holds, and the default shared prefs. Host.settle follows each click that starts network work, so
 * the AsyncTask's result reaches the main looper before anything is asserted.
 */
package com.torvevia.android.carbcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.facebook.android.Facebook;
import com.torvevia.host.Host;
import com.torvevia.host.HostRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(HostRunner.class)
public class SettingsTest {

	/** Starts the app, signs jane in and opens Settings through the More menu. */
	static SettingsActivity settings() throws Exception {
		// launch(false) marks the tutorial and the announcement as already seen, so main comes up
		// on its tabs rather than on the first-run screens.
		TorveviaCarbCounterActivity main = Host.launch(false).get();
		Accounts.logIn();
		return AccountTest.openSettings(main);
	}

	/**
	 * Casts straight to EditText, so an id of any other view type throws ClassCastException.
	 */
	static String text(SettingsActivity s, int id) {
		return ((EditText) s.findViewById(id)).getText().toString();
	}

	@Test
	public void profileLoadsAndAnEditIsSubmitted() throws Exception {
		SettingsActivity s = settings();
		assertFalse(s.findViewById(R.id.backgroundLockout).isShown());
		assertEquals("Jane", text(s, R.id.et_first_name));
		assertEquals("150lbs", text(s, R.id.et_goal_weight));
		assertEquals(1, ((Spinner) s.findViewById(R.id.spin_phase)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) s.findViewById(R.id.spin_carb)).getSelectedItemPosition());

		s.findViewById(R.id.btn_titlebar_edit).performClick();
		// In view mode the goal weight reads "150lbs", but edit mode shows "150": the unit suffix
		// is dropped for editing.
		assertEquals("150", text(s, R.id.et_goal_weight));
		AccountTest.type(s, R.id.et_first_name, "Janet");
		AccountTest.type(s, R.id.et_email, "janet");
		s.findViewById(R.id.btn_title_submit).performClick();
		// The malformed address is refused with an alert, and the submit button still works
		// afterwards, so the corrected address can be typed and sent without pressing edit again.
		assertEquals(s.getString(R.string.error_invalid_email), AccountTest.latestAlertMessage());
		AccountTest.type(s, R.id.et_email, "janet@example.com");
		((Spinner) s.findViewById(R.id.spin_phase)).setSelection(2);
		// Spinner selection callbacks are posted to the main looper, so the looper must run before
		// submit reads the new phase.
		Host.settle();
		s.findViewById(R.id.btn_title_submit).performClick();
		Host.settle();
		assertEquals(s.getString(R.string.successful_account_update), ShadowToast.getTextOfLatestToast());
		JSONObject row = AccountTest.serverProfile();
		assertEquals("Janet", row.getString("FName"));
		assertEquals("janet@example.com", row.getString("Email"));
		// Phase spinner position 2 is stored as PHASE3, and the carb level, left untouched, goes
		// out as code 6.
		assertEquals(TorveviaApp.PHASE3, row.getInt("CurrentPhase"));
		assertEquals(6, row.getInt("NetCarbsLevelLUTCode"));
		assertEquals("Janet", AccountTest.prefs().getString("fName", ""));

		// Overwriting the token makes the server refuse the next update. The error text must come
		// back as an alert, and processDialog, read by reflection, must be dismissed so the screen
		// is not left blocked.
		AccountTest.prefs().edit().putString("token", "expired").commit();
		s.findViewById(R.id.btn_titlebar_edit).performClick();
		s.findViewById(R.id.btn_title_submit).performClick();
		Host.settle();
		assertEquals("Invalid token.", AccountTest.latestAlertMessage());
		assertFalse(((Dialog) ReflectionHelpers.getField(s, "processDialog")).isShowing());
	}

	@Test
	public void menuToggleTutorialAndLogOut() throws Exception {
		SettingsActivity s = settings();
		ToggleButton menu = (ToggleButton) s.findViewById(R.id.tBtn_menu);
		assertTrue(menu.isChecked());
		menu.performClick();
		Host.settle();
		// One click turns the menu off in two places: showTorveviaMenu becomes 0 in the prefs and
		// ToggleYN becomes 0 on the server.
		assertEquals(0, AccountTest.prefs().getInt("showTorveviaMenu", 1));
		assertEquals(0, AccountTest.serverProfile().getInt("ToggleYN"));

		s.findViewById(R.id.settings_tutorial_btn).performClick();
		// getNextStartedActivity removes the intent it returns, so each later check sees only
		// activities started after this one.
		assertEquals(TutorialActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(AccountTest.prefs().getBoolean("tutorialFromSettings", false));

		s.findViewById(R.id.btn_title_logout).performClick();
		Host.settle();
		assertFalse(AccountTest.prefs().getBoolean("userLoggedIn", true));
		// Logging out clears userLoggedIn and switches the main tab host to tab 3.
		assertEquals(3, TorveviaCarbCounterActivity.self.getTabHost().getCurrentTab());
	}

	@Test
	public void shareGoesToFacebookAndSendsToTwitterAndMail() throws Exception {
		SettingsActivity s = settings();
		s.findViewById(R.id.btn_connect_fb).performClick();
		assertFalse(TorveviaCarbCounterActivity.self.isFinishing());
		assertTrue(((Facebook) ReflectionHelpers.getField(TorveviaCarbCounterActivity.self, "facebook")).isSessionValid());

		s.findViewById(R.id.btn_connect_twitter).performClick();
		// The share button starts a chooser, and the SEND intent it wraps is carried in
		// EXTRA_INTENT, as Intent.createChooser stores it.
		Intent tweet = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, tweet.getAction());
		assertEquals("text/plain", tweet.getType());
		assertEquals(((TorveviaApp) Host.app()).getShareMessage("settings"), tweet.getStringExtra(Intent.EXTRA_TEXT));

		s.findViewById(R.id.btn_connect_mail).performClick();
		Intent mail = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/html", mail.getType());
		assertEquals(s.getString(R.string.email_share_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
