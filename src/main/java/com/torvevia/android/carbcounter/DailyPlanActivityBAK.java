/*
 * Shows a meal plan one day at a time, with each day's foods sorted into five meal lists. onResume
 * posts a "DailyMealPlan" request through the serverCall task, and its onPostExecute stores the
 * reply's date rows and item rows. It then calls populateDate, parseItems and addPlanList in that
 * order, because parseItems sizes its array from the day count that populateDate sets. The two
 * containers chip and dale take turns. Each arrow click flips chipActive, fills the incoming
 * container and slides it in over the outgoing one, which movinDone removes once the slide ends.
 */
package com.torvevia.android.carbcounter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyPlanActivityBAK extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String URL = "https://service.stage.mealplan.example/Mobile/Functions.ashx";
	private static final String TAG = DailyPlanActivityBAK.class.getSimpleName();

	private ImageView background;
	private TextView titleString;
	private ImageButton btnLeft, btnRight;
	private TextView dateTV;
	private TextView todayTV;
	private RelativeLayout listHolder;
	private LinearLayout chip, dale;
	private ImageButton chipCBBreakfast, chipCBSnack1, chipCBLunch, chipCBSnack2, chipCBDiner;
	private ImageButton daleCBBreakfast, daleCBSnack1, daleCBLunch, daleCBSnack2, daleCBDiner;
	private ListView breakfastLV, lunchLV, dinerLV, snack1LV, snack2LV, daleBreakfastLV, daleLunchLV, daleDinerLV, daleSnack1LV,
			daleSnack2LV;
	private ProgressDialog processDialog;
	private ScrollView mainScroll;

	/**
	 * True while chip is the container showing the current day; each day change flips it before
	 * the new lists are filled, so it always names the incoming container.
	 */
	private Boolean chipActive = true;
	/**
	 * days is the number of date rows in the last reply, set by populateDate; dayIndex is the
	 * position in dateArray of the day on screen.
	 */
	private int days, dayIndex;
	/**
	 * One array per date row, holding that day's item rows as JSON strings; built by parseItems
	 * and read by addPlanList at dayIndex.
	 */
	private String[][] dayFoodItems;
	/**
	 * Set from an arrow click until the slide-in animation ends, so arrow clicks during a slide
	 * change nothing.
	 */
	private Boolean movin = false;
	ArrayList<HashMap<String, String>> itemArrayList = new ArrayList<HashMap<String, String>>();
	/**
	 * The start day is the second date row, and the today label is shown only while dayIndex
	 * equals this value.
	 */
	private int todayIndex = 1;

	/**
	 * Date rows and item rows from the reply's "Table" and "Table1" arrays; item rows link to a
	 * date row through a shared FoodLogDailyID.
	 */
	private JSONArray dateArray;
	private JSONArray itemArray;
	private JSONArray planJSONArray;

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the application's dialog whenever the activity leaves the foreground.
		getApp().closeDialog();
	}

	// Fire an event when the item is checked/unchecked
	public void itemChecked(String n, int pos) {
		// Only logs the name and position; nothing else is done here.
		Log.i(TAG, "## MONEY name: " + n + " Position: " + pos);
	}

	/**
	 * Wires the arrows and ten checkbox buttons to onClick and looks up the ten meal lists, five
	 * per container. No data is loaded here; that waits for onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dailyplan_bak);

		titleString = (TextView) findViewById(R.id.sectiontitle);
		getApp().setTitleStyle(titleString);

		btnLeft = (ImageButton) findViewById(R.id.btn_left_arrow);
		btnRight = (ImageButton) findViewById(R.id.btn_right_arrow);
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		dateTV = (TextView) findViewById(R.id.tv_date);
		todayTV = (TextView) findViewById(R.id.tv_today);

		chipCBBreakfast = (ImageButton) findViewById(R.id.breakfast_checkBox);
		chipCBSnack1 = (ImageButton) findViewById(R.id.snack1_checkBox);
		chipCBLunch = (ImageButton) findViewById(R.id.lunch_checkbox);
		chipCBSnack2 = (ImageButton) findViewById(R.id.snack2_checkBox);
		chipCBDiner = (ImageButton) findViewById(R.id.dinner_checkBox);
		chipCBBreakfast.setOnClickListener(this);
		chipCBSnack1.setOnClickListener(this);
		chipCBLunch.setOnClickListener(this);
		chipCBSnack2.setOnClickListener(this);
		chipCBDiner.setOnClickListener(this);

		daleCBBreakfast = (ImageButton) findViewById(R.id.dale_breakfast_checkBox);
		daleCBSnack1 = (ImageButton) findViewById(R.id.dale_snack1_checkBox);
		daleCBLunch = (ImageButton) findViewById(R.id.dale_lunch_checkBox);
		daleCBSnack2 = (ImageButton) findViewById(R.id.dale_snack2_checkBox);
		daleCBDiner = (ImageButton) findViewById(R.id.dale_dinner_checkBox);
		daleCBBreakfast.setOnClickListener(this);
		daleCBSnack1.setOnClickListener(this);
		daleCBLunch.setOnClickListener(this);
		daleCBSnack2.setOnClickListener(this);
		daleCBDiner.setOnClickListener(this);

		breakfastLV = (ListView) findViewById(R.id.breakfastListView);
		lunchLV = (ListView) findViewById(R.id.lunchListView);
		dinerLV = (ListView) findViewById(R.id.dinnerListView);
		snack1LV = (ListView) findViewById(R.id.snack1ListView);
		snack2LV = (ListView) findViewById(R.id.snack2ListView);
		daleBreakfastLV = (ListView) findViewById(R.id.dale_breakfastListView);
		daleLunchLV = (ListView) findViewById(R.id.dale_lunchListView);
		daleDinerLV = (ListView) findViewById(R.id.dale_dinnerListView);
		daleSnack1LV = (ListView) findViewById(R.id.dale_snack1ListView);
		daleSnack2LV = (ListView) findViewById(R.id.dale_snack2ListView);

		listHolder = (RelativeLayout) findViewById(R.id.listHolder);

		chip = (LinearLayout) findViewById(R.id.chip);
		dale = (LinearLayout) findViewById(R.id.dale);

		// Only chip stays in the holder at first; newDay adds dale back when a day change needs
		// it.
		listHolder.removeView(dale);
		// dayIndex must be set before any reply arrives, because populateDate and addPlanList both
		// index with it.
		dayIndex = todayIndex;

		// Tile the background images
		LinearLayout wrapper = (LinearLayout) findViewById(R.id.content_wrapper);
		Drawable bg = wrapper.getBackground();
		if (bg != null && bg instanceof BitmapDrawable) {
			BitmapDrawable bmp = (BitmapDrawable) bg;
			bmp.mutate(); // make sure that we aren't sharing state anymore
			bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}

		LinearLayout dateNavLayout = (LinearLayout) findViewById(R.id.date_nav_layout);
		bg = dateNavLayout.getBackground();
		if (bg != null && bg instanceof BitmapDrawable) {
			BitmapDrawable bmp = (BitmapDrawable) bg;
			bmp.mutate(); // make sure that we aren't sharing state anymore
			bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Update last active activity;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// Records the simple class name of this activity; commit writes it before the method goes
		// on.
		editor.putString("last_activity", this.getClass().getSimpleName());
		editor.commit();

		background = (ImageView) findViewById(R.id.backgroundLockout);

		// Without a login the lockout image is shown, it receives clicks, and no request is made.
		if (!getApp().isLoggedIn()) {
			background.setOnClickListener(this);
			background.setVisibility(View.VISIBLE);
			getApp().showLoginDialog(this);
		} else {
			Log.i(TAG, "#### RESUME ####");
			// The dialog is shown before the request starts, so the hide in onPostExecute always
			// finds a dialog to hide.
			showProcessing();
			background.setVisibility(View.INVISIBLE);
			SharedPreferences newPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			// The request asks for one future day and one past day around today's date, sent with
			// the stored user id and token, or 0 and an empty string when none are stored.
			String startDate = getDateTime();
			new DailyPlanActivityBAK.serverCall("DailyMealPlan", newPrefs.getInt("userID", 0), newPrefs.getString(
					"token", ""), startDate, 1, 1).execute();

		}

	}

	/**
	 * Today's date as month/day/year with two-digit month and day, in the device's default locale;
	 * this is the request's startDate.
	 */
	@SuppressLint("SimpleDateFormat")
	private String getDateTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		Date date = new Date();
		return dateFormat.format(date);
	}

	/**
	 * Shows the date of the row at dayIndex and sets days. It must run before parseItems, which
	 * sizes its array with days. hideProcessing dereferences the dialog, so showProcessing must
	 * have run at least once before this.
	 */
	private void populateDate() {

		// The loading dialog opened in onResume is already hidden by the reply's onPostExecute,
		// as it is on each day change, so this hide finds it hidden.
		hideProcessing();

		days = dateArray.length();

		// The today label is tied to position todayIndex, not to comparing the row's date with the
		// clock.
		if (dayIndex == todayIndex) {
			todayTV.setVisibility(View.VISIBLE);
		} else {
			todayTV.setVisibility(View.GONE);
		}
		try {
			JSONObject row = dateArray.getJSONObject(dayIndex);
			// get start date
			@SuppressWarnings("unused")
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");

			// The row's StartDate text goes through the Date(String) constructor, then is shown
			// with the full month name, two-digit day and four-digit year.
			Date date = new Date(row.getString("StartDate"));
			SimpleDateFormat POST_FORMATER = new SimpleDateFormat("MMMM dd, yyyy");
			String newDateStr = POST_FORMATER.format(date);
			dateTV.setText(newDateStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Groups the item rows by day: for each date row, every item row is scanned and those with the
	 * same FoodLogDailyID are kept. The work therefore grows as dates times items. If reading a
	 * row throws, that day's slot stays null.
	 */
	private void parseItems() {
		dayFoodItems = new String[days][];
		itemArrayList = new ArrayList<HashMap<String, String>>();
		for (int d = 0; d < dateArray.length(); d++) {
			try {
				ArrayList<String> itemsArrayList = new ArrayList<String>();
				JSONObject row = dateArray.getJSONObject(d);
				String dailyID = row.getString("FoodLogDailyID");
				for (int i = 0; i < itemArray.length(); i++) {
					JSONObject item = itemArray.getJSONObject(i);

					if (dailyID.equals(item.getString("FoodLogDailyID"))) {
						itemsArrayList.add(item.toString());
					}
				}
				// A day with no items gets a one-element array holding the string "null" rather
				// than an empty array.
				if (itemsArrayList.size() > 0) {
					dayFoodItems[d] = itemsArrayList.toArray(new String[itemsArrayList.size()]);
				} else {
					itemsArrayList.add("null");
					dayFoodItems[d] = itemsArrayList.toArray(new String[itemsArrayList.size()]);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills the five meal lists of the container that chipActive names from the items of the day
	 * at dayIndex. A meal with no items keeps the null adapter set below.
	 */
	private void addPlanList() {
		ArrayList<HashMap<String, String>> breakfastList = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> lunchList = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> dinerList = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> snack1List = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> snack2List = new ArrayList<HashMap<String, String>>();

		// The incoming container's lists are emptied first, so that a meal without items on this
		// day shows none rather than the items of the day that container held before.
		for (ListView lv : chipActive ? new ListView[] {breakfastLV, lunchLV, dinerLV, snack1LV, snack2LV}
				: new ListView[] {daleBreakfastLV, daleLunchLV, daleDinerLV, daleSnack1LV, daleSnack2LV}) {
			lv.setAdapter(null);
		}

		// Because parseItems gives an empty day the "null" placeholder, this length is not zero
		// for a parsed day. That placeholder is not a JSON object, so parsing it throws and the
		// catch below ends the method with every list left empty.
		if (dayFoodItems[dayIndex].length > 0) {
			Log.i(TAG, "####### ADD PLAN got num items: " + dayFoodItems[dayIndex].length);
			// parse through items and break up into blocks
			try {
				for (int i = 0; i < dayFoodItems[dayIndex].length; i++) {

					// Each stored string is parsed again into a row; a missing FoodName, NetCarbs
					// or MealLUT key throws and stops the remaining items from being shown.
					JSONObject itemRow = new JSONObject(dayFoodItems[dayIndex][i]);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("title", itemRow.getString("FoodName"));

					String carbStr = itemRow.getString("NetCarbs");
					// The carb text is cut to four characters, so "12.3456" becomes "12.3" and the
					// subtitle reads "12.3g".
					if (carbStr.length() > 4) {
						carbStr = carbStr.substring(0, 4);
					}

					String subTitle = carbStr + "g";
					map.put("subtitle", subTitle);
					// MealLUT codes 0 to 4 select breakfast, lunch, dinner, first snack and second
					// snack; any other code drops the item.
					String meal = itemRow.getString("MealLUT");
					if (meal.equals("0")) {
						breakfastList.add(map);
					} else if (meal.equals("1")) {
						lunchList.add(map);
					} else if (meal.equals("2")) {
						dinerList.add(map);
					} else if (meal.equals("3")) {
						snack1List.add(map);
					} else if (meal.equals("4")) {
						snack2List.add(map);
					}
				}

				Log.i(TAG, "#### Breakfast List size: " + breakfastList.size());

				PlanListAdapter planAdapter;

				// A new adapter is made for each non-empty meal and put on the list of the active
				// container only; the other container's lists are left untouched.
				if (breakfastList.size() > 0) {
					planAdapter = new PlanListAdapter(this, breakfastList, "breakfast");
					if (chipActive) {
						breakfastLV.setAdapter(planAdapter);
						breakfastLV.invalidate();
					} else {
						daleBreakfastLV.setAdapter(planAdapter);
						daleBreakfastLV.invalidate();
					}
				}
				if (lunchList.size() > 0) {
					planAdapter = new PlanListAdapter(this, lunchList, "lunch");
					if (chipActive) {
						lunchLV.setAdapter(planAdapter);
						lunchLV.invalidate();
					} else {
						daleLunchLV.setAdapter(planAdapter);
						daleLunchLV.invalidate();
					}
				}
				if (dinerList.size() > 0) {
					planAdapter = new PlanListAdapter(this, dinerList, "diner");
					if (chipActive) {
						dinerLV.setAdapter(planAdapter);
						dinerLV.invalidate();
					} else {
						daleDinerLV.setAdapter(planAdapter);
						daleDinerLV.invalidate();
					}
				}
				if (snack1List.size() > 0) {
					planAdapter = new PlanListAdapter(this, snack1List, "snack1");
					if (chipActive) {
						snack1LV.setAdapter(planAdapter);
						snack1LV.invalidate();
					} else {
						daleSnack1LV.setAdapter(planAdapter);
						daleSnack1LV.invalidate();
					}
				}
				if (snack2List.size() > 0) {
					planAdapter = new PlanListAdapter(this, snack2List, "snack2");
					if (chipActive) {
						snack2LV.setAdapter(planAdapter);
						snack2LV.invalidate();
					} else {
						daleSnack2LV.setAdapter(planAdapter);
						daleSnack2LV.invalidate();
					}
				}

				if (chipActive) {
					listHolder.invalidate();
					chip.invalidate();
					breakfastLV.invalidate();
					Log.i(TAG, "##### HEIGHT breakfastLV: " + breakfastLV.getHeight());
				} else {
					listHolder.invalidate();
					dale.invalidate();
					daleBreakfastLV.invalidate();
					Log.i(TAG, "##### HEIGHT daleBreakfastLV: " + daleBreakfastLV.getHeight());
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Log.i(TAG, "### No Items");
		}
	}

	@SuppressLint("NewApi")
	private void expandAllGroups() {
	}

	/**
	 * Runs when the slide-in ends. It removes the container that slid out, allows arrow clicks
	 * again, and clears the selected look that an arrow gets when it reaches the first or last
	 * day.
	 */
	private void movinDone() {
		if (chipActive) {
			listHolder.removeView(dale);
		} else {
			listHolder.removeView(chip);
		}
		movin = false;
		btnRight.setSelected(false);
		btnLeft.setSelected(false);
	}

	/**
	 * nextDay chooses the left-slide animations for a later day and the right-slide ones for an
	 * earlier day. The container that chipActive names is added to the holder and slides in, while
	 * the other slides out.
	 */
	private void newDay(Boolean nextDay) {
		Animation in;
		Animation out;
		if (nextDay) {
			in = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
			out = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		} else {
			in = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
			out = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
		}
		// Fill-after keeps the outgoing container at its end position until movinDone takes it out
		// of the holder.
		out.setFillEnabled(true);
		out.setFillAfter(true);
		// Only the incoming animation has a listener, so movinDone runs once per day change.
		in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				movinDone();
			}
		});

		if (chipActive) {
			listHolder.addView(chip);
			chip.startAnimation(in);
			dale.startAnimation(out);
		} else {
			listHolder.addView(dale);
			chip.startAnimation(out);
			dale.startAnimation(in);
		}
	}

	/**
	 * The first call creates an indeterminate dialog on DailyPlanParent.self; later calls show
	 * that same dialog again.
	 */
	private void showProcessing() {
		Log.i(TAG, "###### show processDialog: " + processDialog);
		if (processDialog == null) {
			processDialog = ProgressDialog.show(DailyPlanParent.self, "", "Loading. Please wait...", true);
		} else {
			processDialog.show();
		}
	}

	private void hideProcessing() {
		Log.i(TAG, "###### hide processDialog: " + processDialog);
		processDialog.hide();
	}

	/**
	 * @return application as TorveviaApp
	 */
	private TorveviaApp getApp() {
		// Casts the application object, so the app must be declared to run as TorveviaApp.
		return (TorveviaApp) super.getApplication();
	}

	/**
	 * Arrow clicks move one day within 0 to days-1, and each arrow is disabled at its end. For
	 * example, with days 3 and dayIndex 1, a right click moves to 2, which is days-1, so the right
	 * arrow is disabled. Any other click toggles every item in one meal list.
	 */
	@Override
	public void onClick(View v) {

		if (v == btnLeft) {
			// The steps run in order: flip the container, move the index, update the date, fill
			// the incoming lists, then animate. Filling must follow the flip so the incoming
			// container's lists get the new day.
			if (!movin) {
				if (dayIndex > 0) {
					movin = true;
					if (chipActive) {
						chipActive = false;
					} else {
						chipActive = true;
					}
					dayIndex--;
					if (dayIndex == 0) {
						btnLeft.setClickable(false);
						btnLeft.setEnabled(false);
						btnLeft.setSelected(true);
					}
					populateDate();
					addPlanList();
					newDay(false);
				}
			}
			// Runs even when the move was skipped, and re-enables the right arrow once the day is
			// not the last.
			if (dayIndex < (days - 1)) {
				if (!btnRight.isEnabled()) {
					btnRight.setClickable(true);
					btnRight.setEnabled(true);
				}
			}
		} else if (v == btnRight) {
			if (!movin) {
				if (dayIndex < (days - 1)) {
					movin = true;
					if (chipActive) {
						chipActive = false;
					} else {
						chipActive = true;
					}
					dayIndex++;
					if (dayIndex == (days - 1)) {
						btnRight.setClickable(false);
						btnRight.setEnabled(false);
						btnRight.setSelected(true);
					}
					populateDate();
					addPlanList();
					newDay(true);
				}
			}
			// Mirror of the left-arrow case: leaving the first day turns the left arrow back on.
			if (dayIndex > 0) {
				if (!btnLeft.isEnabled()) {
					btnLeft.setClickable(true);
					btnLeft.setEnabled(true);
				}
			}
		} else {
			// Each checkbox button maps to the list of its meal in its own container.
			ListView tempListView = null;
			if (v == chipCBBreakfast) {
				tempListView = breakfastLV;
			} else if (v == chipCBLunch) {
				tempListView = lunchLV;
			} else if (v == chipCBDiner) {
				tempListView = dinerLV;
			} else if (v == chipCBSnack1) {
				tempListView = snack1LV;
			} else if (v == chipCBSnack2) {
				tempListView = snack2LV;
			} else if (v == daleCBBreakfast) {
				tempListView = daleBreakfastLV;
			} else if (v == daleCBLunch) {
				tempListView = daleLunchLV;
			} else if (v == daleCBDiner) {
				tempListView = daleDinerLV;
			} else if (v == daleCBSnack1) {
				tempListView = daleSnack1LV;
			} else if (v == daleCBSnack2) {
				tempListView = daleSnack2LV;
			} else {
				// Any other clicked view falls back to the breakfast list.
				tempListView = breakfastLV;
			}
			PlanListAdapter adap = (PlanListAdapter) tempListView.getAdapter();
			// A meal without items has no adapter, so its checkbox toggles nothing.
			if (adap == null) {
				return;
			}
			// The button's selected state records whether its meal is checked, so each click flips
			// both the adapter's items and the button.
			if (v.isSelected()) {
				adap.setAllUnChecked();
				v.setSelected(false);

                setBGSelected(false, v);
			} else {
				adap.setAllChecked();
				v.setSelected(true);
                setBGSelected(true, v);
			}
		}

	}

    /**
     * Colours the button's parent blue when selected and grey otherwise; the parent must be a
     * LinearLayout or the cast fails.
     */
    private void setBGSelected(Boolean selected, View v) {
        LinearLayout wrapper = (LinearLayout)v.getParent();
        if (selected) {
            wrapper.setBackgroundColor(getResources().getColor(R.color.blue));
        } else {
            wrapper.setBackgroundColor(getResources().getColor(R.color.grey));
        }

    }

	/**
	 * Only logs the clicked list, row view, position and id.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.i(TAG, "## Click parent: " + parent);
		Log.i(TAG, "## Click view: " + view);
		Log.i(TAG, "## Click position: " + position);
		Log.i(TAG, "## Click id: " + id);
	}

	/**
	 * Posts one action to the service on a background thread and hands the reply text back to the
	 * UI thread. Only the "DailyMealPlan" action changes the screen.
	 */
	public class serverCall extends AsyncTask<Void, Void, String> {
		private String action;
		private int uid;
		private String token;
		private String startDate;
		/**
		 * Sent as the futureLimit and pastLimit form fields.
		 */
		private int futureLimit, pastLimit;

		public serverCall(String action, int userId, String userToken, String start, int futureDays, int pastDays) {
			this.action = action;
			this.uid = userId;
			this.token = userToken;
			this.startDate = start;
			this.futureLimit = futureDays;
			this.pastLimit = pastDays;
		}

		/**
		 * Runs on the UI thread. A null result means the request failed, and a reply whose success
		 * flag is false changes nothing. A reply that is not valid JSON, or lacks success, data,
		 * Table or Table1, only prints the exception.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			Log.i(TAG, "########## SERVER RESULTS: " + result);
			// Any reply, failed or not, hides the loading dialog that onResume showed.
			hideProcessing();
			// request failed
			if (result == null) {
				return;
			}
			JSONObject jObject;

			try {

				jObject = new JSONObject(result);

				if (jObject.getBoolean("success")) {
					if (action.equals("DailyMealPlan")) {

						JSONObject data = jObject.getJSONObject("data");

						// Both arrays are replaced on every reply, so after a new reply the day
						// lists reflect only that reply.
						dateArray = data.getJSONArray("Table");
						itemArray = data.getJSONArray("Table1");

						// With no date rows nothing is drawn, and days and dayFoodItems keep their
						// earlier values.
						if (dateArray.length() > 0) {
							populateDate();
							parseItems();
							addPlanList();
						}

					} else if (action.equals("DeleteFavorite")) {
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		/**
		 * Sends the six form fields and joins the reply's lines without line breaks. It returns
		 * null after an IOException, which onPostExecute treats as a failed request.
		 */
		@Override
		protected String doInBackground(Void... params) {
			String responseStr = "";
			HttpClient client = new DefaultHttpClient();
			try {
				// Create a new HttpClient and Post Header
				HttpPost httppost = new HttpPost(URL);

				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
				nameValuePairs.add(new BasicNameValuePair("action", this.action));
				nameValuePairs.add(new BasicNameValuePair("userID", Integer.toString(this.uid)));
				nameValuePairs.add(new BasicNameValuePair("token", this.token));
				nameValuePairs.add(new BasicNameValuePair("startDate", this.startDate));
				nameValuePairs.add(new BasicNameValuePair("futureLimit", Integer.toString(this.futureLimit)));
				nameValuePairs.add(new BasicNameValuePair("pastLimit", Integer.toString(this.pastLimit)));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = client.execute(httppost);

				InputStream content = response.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
				for (String s = buffer.readLine(); s != null; s = buffer.readLine()) {
					responseStr += s;
				}
				return responseStr;

			} catch (IOException e) {
				Log.e(TAG, "%%%%%%%%%% IOException", e);
			} finally {
				// The connection manager is shut down after both success and failure; the body has
				// already been read into a string before this runs.
				client.getConnectionManager().shutdown();
			}
			return null;
		}

	}

}
