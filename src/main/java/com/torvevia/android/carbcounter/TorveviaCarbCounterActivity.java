/*
 * Hosts the app's tab bar. Nine tabs are built in onCreate, but only the first five are shown; the
 * fifth (More) opens a popup from which the four hidden tabs (indices 5 to 8) are picked.
 * currentMoreSection holds the hidden tab picked last, or -1, and decides the icons drawn by
 * onTabChanged, resetNavBackgrounds, updateMoreGraphic and showMoreMenu; each icon is looked up by
 * name from tabItems plus an "_on", "_off" or "_off_arrow" suffix. onResume shows a tutorial on
 * the first run and, on later runs, a one-time announcement dialog after a background HEAD check.
 * The activity also caches meal overview bitmaps, routes returns to the daily plan or progress
 * tab, and opens a Facebook feed dialog after authorizing.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TorveviaCarbCounterActivity extends TabActivity implements
TabHost.OnTabChangeListener, View.OnClickListener, View.OnLongClickListener, Facebook.DialogListener, Thread.UncaughtExceptionHandler {
	
	private static final String TAG = TorveviaCarbCounterActivity.class.getSimpleName();

	final Context context = this;
	private TabHost mTabHost;
	/**
	 * Tab index of the hidden section picked from the More popup (5 to 8), or -1 when one of the
	 * four main tabs was picked last; set in onClick and cleared in onTabChanged.
	 */
	private int currentMoreSection = -1;  //currentMoreSection relates to the tab in this case
	private LinearLayout moreMenu;
	private Dialog dialog;
	/**
	 * Static reference set in onCreate; launchFacebook and updateStatus pass it to the Facebook
	 * SDK as the activity.
	 */
	public static TorveviaCarbCounterActivity self;
	private Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	private AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
	private SharedPreferences mPrefs;
	/**
	 * Row i holds the tab id and drawable base name of tab index i, in the same order the tabs are
	 * added in onCreate, so index lookups in highlightTab, resetNavBackgrounds and
	 * updateMoreGraphic line up with the TabHost.
	 */
	String[][] tabItems = new String[9][2];

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// mPrefs is assigned at the end of onCreate, which runs before onResume. On the first
		// resume the tutorial opens and initialRun is stored, so it shows once; the announcement
		// check runs only on later resumes and only until showPopup is stored.
		if (!mPrefs.getBoolean("initialRun", false)) {
			startActivity(new Intent(this, TutorialActivity.class));

			SharedPreferences.Editor e = mPrefs.edit();
			e.putBoolean("initialRun", true);
			e.commit();
		} else {
			if (!mPrefs.getBoolean("showPopup", false)) {
				// When the system property torvevia.announce.url is set it replaces the URL from
				// the url_how_it_works string resource.
				String url = System.getProperty("torvevia.announce.url", this.getResources().getString(R.string.url_how_it_works));
				new AnnounceTorvevia40Task(this, url).execute();
			}
		}
		getApp().googleTrackEvent("Application", "resume", "Application launch from background ", 0l);
		// Rotation follows the sensor only on tab 1 (Progress) for a logged-in user; every other
		// case locks the orientation.
		if (mTabHost.getCurrentTab() == 1 && getApp().isLoggedIn() == true) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}	
		/*
		 * Set the exception handler
		 */
		Thread.currentThread().setUncaughtExceptionHandler(this);
	}


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.main);
		self = this;		
		// get TabHost (which is a Utility class to switch between
		// several views)
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabItems[0][0] = "Food";
		tabItems[0][1] = "tab_bar_food";
		tabItems[1][0] = "Progress";
		tabItems[1][1] = "tab_bar_progress";
		tabItems[2][0] = "DailyPlan";
		tabItems[2][1] = "tab_bar_dailyplan";
		tabItems[3][0] = "Program";
		tabItems[3][1] = "tab_bar_phases";
		tabItems[4][0] = "More";
		tabItems[4][1] = "tab_bar_more";
		tabItems[5][0] = "Recipes";
		tabItems[5][1] = "tab_bar_recipes";
		tabItems[6][0] = "Favorites";
		tabItems[6][1] = "tab_bar_favorites";
		tabItems[7][0] = "DiningOut";
		tabItems[7][1] = "tab_bar_diningout";
		tabItems[8][0] = "Settings";
		tabItems[8][1] = "tab_bar_settings";

		// Create Tabs and add to TabHost
		addTab("Food",R.drawable.tab_bar_food_off, new Intent(this, FoodParent.class));
		addTab("Progress", R.drawable.tab_bar_progress_off, new Intent(this,ProgressParent.class));
		addTab("DailyPlan", R.drawable.tab_bar_dailyplan_off, new Intent(this,DailyPlanParent.class));
		addTab("Program",R.drawable.tab_bar_phases_off, new Intent(this, PhasesActivity.class));
		addTab("More", R.drawable.tab_bar_more_off, new Intent(this, MoreActivity.class));
		addTab("Recipes", R.drawable.tab_bar_more_off, new Intent(this, RecipesActivity.class));
		addTab("Favorites", R.drawable.tab_bar_more_off, new Intent(this, FavoritesParent.class));
		addTab("DiningOut", R.drawable.tab_bar_more_off, new Intent(this, DiningOutParent.class));
		addTab("Settings", R.drawable.tab_bar_more_off, new Intent(this, SettingsActivity.class));

		//eliminate padding and margins in the navbar for the nav icons
		for(int i=0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			mTabHost.getTabWidget().getChildAt(i).setPadding(0, 0, 0, 0);
			// Tabs 5 to 8 are hidden from the bar but stay in the TabHost, where setCurrentTab
			// from the More popup reaches them.
			if(i>4) {
				mTabHost.getTabWidget().getChildAt(i).setVisibility(View.GONE);
			}
		}

		mTabHost.setOnTabChangedListener(this);
		getApp().setTabReference(mTabHost);
		//The more section doesn't really change.. but we want to catch click events on it
		getTabWidget().getChildAt(4).setOnClickListener(this);
		// The More tab's indicator view has no ID, which is how onClick and onLongClick recognise
		// it. Replacing its click listener means tapping More opens the popup instead of selecting
		// tab 4.
		getTabWidget().getChildAt(4).setOnLongClickListener(this);
		// Paints the Food tab's "_on" icon for the first selection.
		highlightTab("Food");  // We'll use the tab id instead of index or title

		// Tab 0 is already current after the first addTab, so this fires no onTabChanged; hence
		// the explicit highlightTab above.
		mTabHost.setCurrentTab(0);

		/*
		 * Prefs for the first run and popup flags
		 */
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	}// --- End of onCreate ---
	/*
	 * Adds a tab to the tabhost and assigns it the bg and content intent
	 * specified
	 */	
	private void addTab(String labelId, int drawableId, Intent intent) {
		// The label id becomes the tab id that onTabChanged receives and that highlightTab matches
		// against tabItems[i][0].
		TabHost.TabSpec spec = mTabHost.newTabSpec(labelId);
		// set our custom layout as the view of the tab indicator.
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_layout,getTabWidget(), false);
		ImageView iv = (ImageView) tabIndicator.findViewById(R.id.tabimage);
		iv.setImageResource(drawableId);
		// set scaletype to fit and center in the view
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		mTabHost.addTab(spec);		
	}
	// ----------------------------------------------------------
	// --- The View.OnClickListener and View.OnLongClickListener functions are
	// below here ---
	// ----------------------------------------------------------

	private void moreClick(boolean longClick) {
		// A long click, or a click on the More tab, only opens the popup; a short click comes from
		// a popup icon after onClick has stored the chosen section.
		if (longClick) {
			showMoreMenu();
		} else {
			if(currentMoreSection == 777){
				//notify user that this feature is currently unavailable
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setMessage("The Dining Out section is currently unavailable.");
				dlg.setTitle("Sorry");
				dlg.setCancelable(true);
				dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {							
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dlg.show();
			}else{
				// setCurrentTab fires onTabChanged first, which resets every icon and finds no
				// match in highlightTab for tabs 5 to 8; updateMoreGraphic then gives the More tab
				// the section's "_on" icon. Example: image2 sets section 6, switches to Favorites
				// and shows tab_bar_favorites_on on More. dialog exists here because these icons
				// live only in the popup built by showMoreMenu.
				mTabHost.setCurrentTab(currentMoreSection);
				updateMoreGraphic(currentMoreSection);
				dialog.dismiss();
			}
		}
	}

	private void updateMoreGraphic(int id) {

		// Change more image if past the first time
		TabWidget tw = mTabHost.getTabWidget();
		// Builds the resource name from the section's drawable base, e.g. id 7 gives
		// "@drawable/tab_bar_diningout_on", and resolves it to a resource ID.
		int resID = this.getResources().getIdentifier(
				"@drawable/" + tabItems[id][1] + "_on", "id", getPackageName());
		View v = tw.getChildAt(4);
		v.setBackgroundResource(R.drawable.tab_select_bg);
		ImageView iv = (ImageView) v.findViewById(R.id.tabimage);
		iv.setImageResource(resID);
	}

	/**
	 * Builds a new translucent popup on each call, wires its four icons (sections 5 to 8) and the
	 * surrounding wrapper to onClick, and hides the icon of the section already shown.
	 */
	private void showMoreMenu() {
		// --- Create the popup menu (moremenu layout) ----
		dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.moremenu);

		moreMenu = (LinearLayout) dialog.findViewById(R.id.moremenubg);

		ImageView image1 = (ImageView) dialog.findViewById(R.id.image1);
		image1.setVisibility(View.VISIBLE);
		image1.setOnClickListener(this);

		ImageView image2 = (ImageView) dialog.findViewById(R.id.image2);
		image2.setVisibility(View.VISIBLE);
		image2.setOnClickListener(this);

		ImageView image3 = (ImageView) dialog.findViewById(R.id.image3);
		image3.setVisibility(View.VISIBLE);
		image3.setOnClickListener(this);

		ImageView image4 = (ImageView) dialog.findViewById(R.id.image4);
		image4.setVisibility(View.VISIBLE);
		image4.setOnClickListener(this);
		
		RelativeLayout menuWrapper = (RelativeLayout) dialog.findViewById(R.id.menuwrapper);
		menuWrapper.setOnClickListener(this);

		this.getWindowManager().getDefaultDisplay();

		// REALLY IMPORTANT CODE BELOW
		// Setup the popup dialog to stay on menu click
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		// FLAG_NOT_TOUCH_MODAL lets touches outside the popup reach the windows behind it. With
		// cancel-on-outside-touch off, the popup stays until an icon or the wrapper is tapped.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setCanceledOnTouchOutside(false);

		//seting custom animation dialog
		dialog.getWindow().getAttributes().windowAnimations = R.style.MenuStyle; 

		// Get the size of the button
		TabWidget tw = mTabHost.getTabWidget();
		View v = tw.getChildAt(4);
		// Measured width of the More tab; the popup background is set to this width below so the
		// menu matches the button.
		int newWidth = v.getMeasuredWidth();
		// hide the icon the user clicked
		switch (currentMoreSection) {
		case 5: // Recipes
			image1.setVisibility(View.GONE);
			break;
		case 6: // Favorites
			image2.setVisibility(View.GONE);
			break;
		case 7: // Dining Out
			image3.setVisibility(View.GONE);
			break;
		case 8: // Settings
			image4.setVisibility(View.GONE);
			break;
		}

		// If hiding any item set positioning and background
		if (currentMoreSection > -1) {
			// With one icon hidden, the short background is used and each icon gets a 10 px top
			// margin and 10 px side padding.
			moreMenu.setBackgroundResource(R.drawable.more_bar_bkg_short);

			// Set the position of the icon
			LinearLayout.LayoutParams image1Params = ((LinearLayout.LayoutParams) image1
					.getLayoutParams());
			image1Params.setMargins(0, 10, 0, 0);
			image1.setPadding(10, 0, 10, 0);
			image1.setLayoutParams(image1Params);

			LinearLayout.LayoutParams image2Params = ((LinearLayout.LayoutParams) image2
					.getLayoutParams());
			image2.setPadding(10, 0, 10, 0);
			image2Params.setMargins(0, 10, 0, 0);
			image2.setLayoutParams(image2Params);

			LinearLayout.LayoutParams image3Params = ((LinearLayout.LayoutParams) image3
					.getLayoutParams());
			image3Params.setMargins(0, 10, 0, 0);
			image3.setPadding(10, 0, 10, 0);
			image3.setLayoutParams(image3Params);

			LinearLayout.LayoutParams image4Params = ((LinearLayout.LayoutParams) image4
					.getLayoutParams());
			image4Params.setMargins(0, 10, 0, 0);
			image4.setPadding(10, 0, 10, 0);
			image4.setLayoutParams(image4Params);
		} else {
			moreMenu.setBackgroundResource(R.drawable.more_bar_bkg);
		}

		// resize the background to the button
		moreMenu.getLayoutParams().width = newWidth;
		dialog.show();

	} // --- end more menu code

	// --------------------------------------------
	// --- interface methods being implemented
	// --------------------------------------------
	public void onTabChanged(String tabId) {		

		// Picking any of the four main tabs clears the More selection, so resetNavBackgrounds
		// draws the plain More icon instead of the arrow variant.
		if (tabId == "Food" || tabId == "Progress" || tabId == "DailyPlan" || tabId == "Program") {			
			currentMoreSection = -1;
		}
		// Every tab except Progress locks the orientation; switching to Progress leaves the
		// current setting as it is.
		if(mTabHost.getCurrentTab() != 1){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
		// The reset must come before the highlight, because it overwrites every tab's icon and
		// background.
		resetNavBackgrounds();
		highlightTab(tabId);
	}

	private void highlightTab(String tabId) {
		TabWidget tw = mTabHost.getTabWidget();
		// Only the five visible tabs are checked. Ids of tabs 5 to 8 match nothing, so their
		// highlight is drawn on the More tab by updateMoreGraphic.
		for (int i = 0; i < 5; i++) {
			if (tabItems[i][0] == tabId) {
				int resID = this.getResources().getIdentifier(
						"@drawable/" + tabItems[i][1] + "_on", "id",
						this.getPackageName());
				View v = tw.getChildAt(i);
				v.setBackgroundResource(R.drawable.tab_select_bg);
				ImageView iv = (ImageView) v.findViewById(R.id.tabimage);
				iv.setImageResource(resID);
			}
		}
	}

	protected void resetNavBackgrounds() {
		TabWidget tw = mTabHost.getTabWidget();
		for (int i = 0; i < tw.getChildCount(); i++) {
			int resID;
			// While a hidden section is current, the More tab shows that section's icon with the
			// "_off_arrow" suffix, e.g. section 5 gives tab_bar_recipes_off_arrow; every other tab
			// uses its own "_off" icon.
			if (i == 4 && currentMoreSection > -1) {
				int id = currentMoreSection;
				resID = this.getResources().getIdentifier(
						"@drawable/" + tabItems[id][1] + "_off_arrow", "id",
						this.getPackageName());
			} else {
				resID = this.getResources().getIdentifier(
						"@drawable/" + tabItems[i][1] + "_off", "id",
						this.getPackageName());
			}
			View v = tw.getChildAt(i);
			// Removes the selection background set by highlightTab or updateMoreGraphic.
			v.setBackgroundDrawable(null);
			ImageView iv = (ImageView) v.findViewById(R.id.tabimage);
			iv.setImageResource(resID);
		}
	}

	// ------------------------------------
	// --- IMPLEMENTED CLICK LISTENERS ---
	// ------------------------------------

	public void onClick(View view) {
		// Every click resets the return section to "app", the same value checkReturnSection leaves
		// after routing.
		getApp().setReturnSection("app");

		switch (view.getId()) {
		// The popup's views all have IDs, so this case is only the More tab indicator.
		case View.NO_ID: // This is for MORE nav
			moreClick(true);
			break;
		case R.id.menuwrapper:
			dialog.dismiss();
			break;
		case R.id.image1:
			// image1 to image4 map to tab indices 5 to 8 (Recipes, Favorites, DiningOut,
			// Settings).
			currentMoreSection = 5;
			moreClick(false);
			break;
		case R.id.image2:
			currentMoreSection = 6;
			moreClick(false);
			break;
		case R.id.image3:
			currentMoreSection = 7;
			moreClick(false);
			break;
		case R.id.image4:
			currentMoreSection = 8;
			moreClick(false);
			break;
		}
	}

	// Long click
	public boolean onLongClick(View view) {
		switch (view.getId()) {
		case View.NO_ID: // This is for MORE nav
			moreClick(true);
			break;
		}
		// Returning true consumes the long click for every view.
		return true;
	}


	// -------------------------------------------
	// --- helper methods below ---
	// -------------------------------------------

	private TorveviaApp getApp() {
		return (TorveviaApp) super.getApplication();
	}

	// used to resize the maps
	public float getScreenRatio() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Scale factor relative to a 640-pixel-wide screen, e.g. a 480 px wide screen gives 0.75.
		return metrics.widthPixels / (float) 640;
	}

	public void addOverviewImage(String mealID, Bitmap img) {
		// Bitmaps are cached by meal ID; a repeated ID replaces the stored bitmap.
		imageMap.put(mealID, img);
	}

	public Boolean checkOverviewImage(String mealID) {
		return imageMap.containsKey(mealID);
	}

	public Bitmap getOverviewImage(String mealID) {
		if (imageMap.containsKey(mealID)) {
			return imageMap.get(mealID);
		} else {
			return null;
		}
	}

	public void clearOverviewImages() {
		 Iterator<Map.Entry<String, Bitmap>> it = imageMap.entrySet().iterator();
		 while (it.hasNext()) {
			 try {				 
				 // Each bitmap is recycled before the map is cleared. Any exception, such as from
				 // a null value, is ignored so the remaining bitmaps are still recycled.
				 it.next().getValue().recycle();
			 } catch (Exception e) {				 
			 }
		 }
		 imageMap.clear();
	}
	private final Map<String, Bitmap> imageMap = new HashMap<String, Bitmap>();

	public void checkReturnSection(Boolean isNewDailyPlan) 
	{
		// A new daily plan forces the daily-plan route whatever return section was stored.
		if (isNewDailyPlan)
		{
			getApp().setReturnSection("dailyPlan");
		}

		if (getApp().getReturnSection().equals("dailyPlan"))
		{
			// If tab 2 is already current, its DailyPlanParent is told to go home; otherwise
			// switching to tab 2 is enough.
			if (mTabHost.getCurrentTab() == 2)
			{
				Activity currActivity = getCurrentActivity();
				if (currActivity instanceof DailyPlanParent) {
					((DailyPlanParent) currActivity).callToGoToHome();
				}
			} else {
				mTabHost.setCurrentTab(2);
			}
			
		} else if (getApp().getReturnSection().equals("progress")) {
			// Same routing for the progress section on tab 1.
			if (mTabHost.getCurrentTab() == 1) {
				Activity currActivity = getCurrentActivity();
				if (currActivity instanceof ProgressParent) {
					((ProgressParent) currActivity).callToGoToHome();
				}
			} else {
				mTabHost.setCurrentTab(1);
			}
		} 
		// The return section is always reset to "app", so each route is taken once.
		getApp().setReturnSection("app");
	}

	public void launchFacebook() {
		// The token and expiry stored in the fbprefs file are restored first; a missing token or a
		// zero expiry leaves the SDK's values as they are.
		SharedPreferences fbPrefs = getSharedPreferences("fbprefs",Context.MODE_PRIVATE);
		String access_token = fbPrefs.getString("access_token", null);
		long expires = fbPrefs.getLong("access_expires", 0);

		if(access_token != null) {
			facebook.setAccessToken(access_token);
		}

		if(expires != 0) {
			facebook.setAccessExpires(expires);
		}

		// Without a valid session, authorization runs first and the feed dialog follows on
		// success; with a valid session, the feed dialog opens at once.
		if(!facebook.isSessionValid()) {
			facebook.authorize(self, new String[] {"publish_stream"}, new Facebook.DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					updateStatus(values.getString("access_token"));
				}

				@Override
				public void onFacebookError(FacebookError e) {
					// An authorization or dialog error finishes this activity; a cancel or back
					// press instead returns to the tab of the More section picked last.
					TorveviaCarbCounterActivity.this.setResult(0);
					TorveviaCarbCounterActivity.this.finish();
				}

				@Override
				public void onError(DialogError e) {         
					Log.e("ERROR", "AUTH ERROR. MSG: " + e.getMessage() + ", CAUSE: " + e.getCause());
					TorveviaCarbCounterActivity.this.setResult(0);
					TorveviaCarbCounterActivity.this.finish();
				}

				@Override
				public void onCancel() {
					TorveviaCarbCounterActivity.this.setResult(0);
					TorveviaCarbCounterActivity.this.mTabHost.setCurrentTab(currentMoreSection);
				}

				public void onBackPressed() {
					TorveviaCarbCounterActivity.this.setResult(0);
					TorveviaCarbCounterActivity.this.mTabHost.setCurrentTab(currentMoreSection);
				}
			});

		} else {
			updateStatus(access_token);
		}
		
	}

	/**
	 * The activity itself is the listener for the feed dialog opened in updateStatus, and that
	 * dialog's results are ignored.
	 */
	public void onComplete(Bundle values) {}
	public void onFacebookError(FacebookError e) {}
	public void onError(DialogError e) {}
	public void onCancel() {}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is passed to the Facebook SDK so an authorization started by
		// authorize can finish and call its listener.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	public void updateStatus(String accessToken) {
		Bundle params = new Bundle();
		params.putString("name", "Torvevia Carb Counter");
		params.putString("description", "Use this app to help track your carbs!");
		params.putString("access_token", accessToken);
		// Opens the SDK feed dialog with a fixed name and description and the given token.
		facebook.dialog(self, "feed", params, self);		
	}
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		/*
		 * Uncaught exception handler. Log the stack trace and kill the
		 * process.
		 */
		final Writer result = new StringWriter();
		// Installed on the UI thread in onResume. The stack trace is rendered into a string and
		// logged, and then the process is killed.
		final PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		android.util.Log.e("FOOD PARENT", " UNCAUGHT EXCEPTION.... "+stacktrace);
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}
	
	static class AnnounceTorvevia40Task extends AsyncTask<Void, Void, Void> {

		Context mContext;
		String mUrlString;
		/**
		 * Written on the background thread and read in onPostExecute on the UI thread. It starts
		 * false, so any failure counts as not live.
		 */
		boolean mUrlIsLive;

		AnnounceTorvevia40Task(Context context, String urlString) {
			mContext = context;
			mUrlString = urlString;
			mUrlIsLive = false;
		}

		@Override
		protected Void doInBackground(Void... unused) {
			try {
				URL url = new URL(mUrlString);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Redirects are not followed, so a 3xx response counts as not live.
				conn.setInstanceFollowRedirects(false);
				conn.setRequestMethod("HEAD");				
				Log.d(TAG, "Response code for " + url.toString() + " is " + conn.getResponseCode());
				// Only a 200 or 401 response counts as live.
				mUrlIsLive = (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED);
				conn.disconnect();
			} catch (MalformedURLException e) {
				// Do nothing. URL is not live already set to false
			} catch (IOException e) {
				// Do nothing. URL is not live already set to false
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {			
			/* Show launch dialog only if the URL is live */
			if (mUrlIsLive && !((Activity) mContext).isFinishing()) {								
				// Runs on the UI thread; mContext is the activity that started the task, and a
				// finished one gets no dialog, so the check repeats on the next start. The
				// dialog cannot be dismissed with Back.
				NewDietsDialog d = new NewDietsDialog(mContext, R.style.FullScreenDialog);
				d.setCancelable(false);
				d.show();
				// showPopup is stored only after the dialog is shown, so an unreachable URL leaves
				// the check to run again on the next resume.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("showPopup", true);
				e.commit();
			}
		}
	}


}
