/*
 * Shows one day of a meal plan as an expandable list of five meal groups, where the user checks
 * items as eaten, deletes them, clears the day or adds food through a slide-in menu tray. On
 * resume it posts form requests for the user's profile and for a window of days around today, with
 * past and future limits of 7. The plan reply's "Table" rows (days) and "Table1" rows (items) are
 * grouped per day by parseItems. addPlanList then splits the selected day into visible children,
 * hidden items and per-item check flags, which the adapter reads to draw rows. childrenArray,
 * activeItems and activeGroups are parallel state that every check, delete and clear updates
 * locally while itemServerCall tasks report the change to the server. Moving between days slides
 * one of two list containers out and the other in, then re-requests the whole window.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * The activity is its own listener for button clicks, child clicks, group clicks, group collapse
 * and the first global layout, so one onClick method tells its sources apart by comparing the
 * clicked view with the stored buttons.
 */
public class DailyPlanActivity extends Activity implements View.OnClickListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupClickListener, ViewTreeObserver.OnGlobalLayoutListener  {

	private static final String TAG = DailyPlanActivity.class.getSimpleName();
	
	/**
	 * Set from the application in onCreate; both task classes post to it, so it must be assigned
	 * before any task executes.
	 */
	private String URL = "";
	
	/**
	 * Two lists that alternate between days: only the list inside the container named by
	 * chipActive gets the current adapter.
	 */
	private ExpandableListView daleList; 
	private ExpandableListView chipList;
	
	private RelativeLayout listHolder;
	private LinearLayout dale;
	private LinearLayout chip;
	/**
	 * True when the chip container holds the current day. The arrow handlers flip it before newDay
	 * runs, so it always names the container that is sliding in.
	 */
	private Boolean chipActive = true;
	/**
	 * Set while a day change animates and cleared in movinDone; the arrow handlers ignore presses
	 * while it is true, so a second swap cannot start mid-animation.
	 */
	private Boolean movin = false;
	
	
	private RelativeLayout menuHolder;
	private View menuTray;
	private Button btnSearch;
	private Button btnSync;
	private Button btnScan;
	private Button btnCustom;
	private Button btnFavs;
	private Button btnCloseMenu;
	
	private TextView titleString;
	private RelativeLayout tray_clear_btn;
    private ImageButton btnLeft;
    private ImageButton btnRight;
    private TextView dateTV;
    private Button btnAdd;
    private Button btnEdit;
    private Button btnDone;
    private Button btnClearDay;
    private TextView totalCarbsET;
    private TextView todayTV;
    
    private ImageView background;
	
	private String USERTOKEN;
	private int USERID;
	
	private JSONArray dateArray;
	private JSONArray itemArray;
	/**
	 * One array per entry of dateArray, each holding that day's item rows as JSON text with a
	 * trackDate added; indexed by dayIndex.
	 */
	private String[][] dayFoodItems;
    ArrayList<HashMap<String, String>> itemArrayList = new ArrayList<HashMap<String, String>>();
    
    /**
     * -1 means no day has been chosen yet by this instance; onResume replaces it and populateDate
     * writes the chosen index to preferences under "dayIndex".
     */
    private int dayIndex = -1;
    /**
     * The position treated as today, which matches the past limit of 7 sent with each plan
     * request, so days before today sit at indexes 0 to 6.
     */
    private int todayIndex = 7;
    private int days;
    
    private Boolean menuOpen = false;
    /**
     * Visible items per group in display order, as JSON text. A slot is null when the group had no
     * visible items, until the adapter constructor fills it with the placeholder row.
     */
    private String[][] childrenArray;
    /**
     * One flag per group: 1 when every visible item in it is checked, 0 otherwise or when it is
     * empty; drives the header checkbox and header layout.
     */
    private int[] activeGroups;
    /**
     * Per group, one 0 or 1 per visible child, kept in the same order as childrenArray so index n
     * in both arrays refers to the same item.
     */
    private int[][] activeItems;
    
    ViewTreeObserver vto;
    
    /**
     * Stays 0 until onGlobalLayout reads the holder's height; setState only resizes the holder
     * once this is known.
     */
    int listHeight = 0; 
    
    /**
     * Display order of the groups. It differs from the server's MealLUT order, so
     * mapGroupPositionToMealLUT and addPlanList translate between the two.
     */
    private String[] groupsArray = {"Breakfast","Snack","Lunch","Snack","Dinner"};
    
    /**
     * Placeholder row. Rendering, clicks, emptiness checks and clearing all recognise it by its
     * FoodName of "empty" rather than by identity.
     */
    public static final JSONObject emptyOBJ = new JSONObject() {{
    	try {
    		put("FoodName", "empty");
    		put("NetCarbs", 77);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }};
    /**
     * A one-element list holding the placeholder's JSON text, copied into any group slot the
     * adapter finds null.
     */
    private ArrayList<String> emptyList;
    /**
     * Items whose IsHideYN is not "0", per group in display order; SyncDay sends their FoodLogIDs
     * to be unhidden, and deleteItem appends to it.
     */
    private String[][] hiddenChildrenArray;
    /**
     * Positions of the row awaiting delete confirmation. They live in fields because the dialog's
     * callbacks run later; both callbacks reset them to -1.
     */
    private int groupDeleteId = -1;
    private int childDeleteId = -1;
    
    
	/**
	 * Closes the menu tray without animation, closes any dialog the application holds and leaves
	 * edit mode, so returning to the screen starts in list mode.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if(menuOpen){
    		hideMenuNow();
    	}
		getApp().closeDialog();
		setState("list");
	}

	/**
	 * Starts the analytics sessions; onStop ends them, so the two must stay paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
    	//** Google Analytics 
			EasyTracker.getInstance().activityStart(this);
		//** Flurry 
    		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		
    	//** Google Analytics 
			EasyTracker.getInstance().activityStop(this);
		//** Flurry 
    		FlurryAgent.onEndSession(this);
	}

    /**
     * Finds and wires the views, then detaches both lists from their containers and removes the
     * dale container from the holder. The lists are re-attached only by displayList once plan data
     * has arrived, so an empty screen shows until then.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    
        super.onCreate(savedInstanceState);
        EasyTracker.getInstance().setContext(this);
        
    	setContentView(R.layout.dailyplan_expand);
    	
    	titleString = (TextView)findViewById(R.id.sectiontitle);
        getApp().setTitleStyle(titleString);
    	
        URL = getApp().getUrl();
        
        // A value other than "list" is set first so the setState("list") at the end of onCreate
        // sees a change and applies the list layout; it also keeps isStateEdit from reading null.
        activityState = "view";
        emptyList = new ArrayList<String>();
        emptyList.add(emptyOBJ.toString());
        totalCarbsET = (TextView)findViewById(R.id.et_total_carbs);
        
    	//**  Nav Buttons 
    	    btnLeft = (ImageButton)findViewById(R.id.btn_left_arrow);
	    	btnRight = (ImageButton)findViewById(R.id.btn_right_arrow);
	    	btnLeft.setOnClickListener(this);
	    	btnRight.setOnClickListener(this);
	    	
	    	dateTV = (TextView)findViewById(R.id.tv_date);
	    	todayTV = (TextView)findViewById(R.id.tv_today); 
	    	
	    	btnAdd = (Button)findViewById(R.id.btn_titlebar_add);
	    	btnAdd.setOnClickListener(this);
	    	
	    	btnEdit = (Button)findViewById(R.id.btn_titlebar_edit);
	    	btnEdit.setOnClickListener(this);
	    	
	    	btnDone = (Button)findViewById(R.id.btn_title_done);
	    	btnDone.setOnClickListener(this);
	    	
	    	tray_clear_btn = (RelativeLayout)findViewById(R.id.tray_clear_btn);
	    	tray_clear_btn.setVisibility(View.GONE);
	    	
	    	btnClearDay = (Button) findViewById(R.id.btn_clear_day);
	    	btnClearDay.setOnClickListener(this);
	    
	    //**  Expandable List View
	    	listHolder = (RelativeLayout)findViewById(R.id.listHolder);
	    	
	    	// The holder's height is unknown until the first layout pass, so it is read in
	    	// onGlobalLayout rather than here.
	    	vto = listHolder.getViewTreeObserver();
	    	vto.addOnGlobalLayoutListener(this);
	    	
	    	chip = (LinearLayout)findViewById(R.id.chip);
	    	dale = (LinearLayout)findViewById(R.id.dale);
		
	        chipList = (ExpandableListView)findViewById(R.id.chipELV);
	        daleList = (ExpandableListView)findViewById(R.id.daleELV);
	        
	        chipList.setItemsCanFocus(true);
	        chipList.setOnGroupClickListener(this);
	        chipList.setOnChildClickListener(this);
	        
	        daleList.setItemsCanFocus(true);
	        daleList.setOnGroupClickListener(this);
	        daleList.setOnChildClickListener(this);
	        
	        // Only the chip container stays in the holder at start, matching chipActive being
	        // true.
	        listHolder.removeView(dale);
	        dale.removeView(daleList);
	        chip.removeView(chipList);
	    
    	//** Menu
		menuHolder = (RelativeLayout)super.findViewById(R.id.menu_holder);
    	
		// inflate the menu tray widget
			this.getLayoutInflater();
			// The tray is inflated once, with the parent activity as the inflater's context, and
			// is then added to and removed from menuHolder each time the menu opens and closes.
			menuTray = LayoutInflater.from(getParent()).inflate(R.layout.menu_add_item, null);
	    // find each of the menu tray's buttons and set click listeners
	    	btnSearch = (Button)menuTray.findViewById(R.id.btn_search);
	    	btnScan =  (Button)menuTray.findViewById(R.id.btn_scan);
	    	btnCustom =  (Button)menuTray.findViewById(R.id.btn_custom);
	    	btnFavs =  (Button)menuTray.findViewById(R.id.btn_favorite);
	    	btnSync = (Button)menuTray.findViewById(R.id.btn_sync);
	    	btnSearch.setOnClickListener(this);
	    	btnScan.setOnClickListener(this);
	    	btnCustom.setOnClickListener(this);
	    	btnFavs.setOnClickListener(this);
	    	btnSync.setOnClickListener(this);
	    	btnCloseMenu = (Button)menuTray.findViewById(R.id.btn_close_menu);
	    	// The close button's background is drawn at alpha 150 out of 255, so it is partly
	    	// transparent.
	    	btnCloseMenu.getBackground().setAlpha(150);
	    	btnCloseMenu.setOnClickListener(this);
	    	
	    // Both backgrounds are set to repeat as tiles when they are bitmaps; any other drawable
	    // type is left as it is.
	    LinearLayout rl = (LinearLayout)findViewById(R.id.content_wrapper);
	    Drawable bg = rl.getBackground();
	    if ((bg != null) && (bg instanceof BitmapDrawable)) {
	        BitmapDrawable bmp = (BitmapDrawable) bg;
	        bmp.mutate(); // make sure that we aren't sharing state anymore
	        bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	    }
	    
	    LinearLayout orBreak = (LinearLayout)findViewById(R.id.date_nav_layout);
	    bg = orBreak.getBackground();
	    if ((bg != null) && (bg instanceof BitmapDrawable)) {
	        BitmapDrawable bmp = (BitmapDrawable) bg;
	        bmp.mutate(); // make sure that we aren't sharing state anymore
	        bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	    }
	    setState("list");
    }
    
    /**
     * Only writes a debug log line.
     */
    public void checkForRequery(){
    	Log.d("DailyPlanActivity", "CHECK FOR DATA REQUERY");
    }
    
    //** RESUME
    @Override
    protected void onResume() {
    	//** Google Analytics **
	    	getApp().googleTrackEvent("Daily Plan", "view", "View daily plan section", 0);
    	

    	//** Super 
    		super.onResume();
        //** SharedPrefs
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        	
        	// A set "newUserDailyPlan" flag sends the user to today once and is then cleared.
        	// Otherwise a fresh instance (dayIndex still -1) starts on today, and a resumed
        	// instance restores the index that populateDate saved.
        	if(prefs.getBoolean("newUserDailyPlan", false)){
        		dayIndex = todayIndex;
        		SharedPreferences.Editor editor = prefs.edit();
        		editor.putBoolean("newUserDailyPlan", false);
			    editor.commit();
        	} else if(dayIndex == -1) {
	        	dayIndex = todayIndex;
        	} else {
	        	dayIndex = prefs.getInt("dayIndex",dayIndex);
        	}
        	
        	// Records this screen's class name under "last_activity".
        	SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        	 	e.putString("last_activity", this.getClass().getSimpleName());
     	    	e.commit();
     	    
		// The check flags and hidden lists are reset on every resume; addPlanList fills them again
		// when the plan reply is parsed.
		activeItems = new int[5][];
    	hiddenChildrenArray = new String[5][];
    	
    	menuOpen.booleanValue();
    	
    	//** if user is NOT logged in or there is no internet available
        	background = (ImageView)findViewById(R.id.backgroundLockout);
	        // When the user is not logged in, or there is no network, the lists are detached and
	        // the lockout image is shown over the content instead of loading data.
	        if(!getApp().isLoggedIn()){ 
	        	chip.removeView(chipList);
		    	dale.removeView(daleList);
	        	background = (ImageView)findViewById(R.id.backgroundLockout);
	        	background.setVisibility(ImageView.VISIBLE);
	        	background.setOnClickListener(this);
	        } else if(!getApp().isNetworkAvailable()){ 
	        	chip.removeView(chipList);
		    	dale.removeView(daleList);
	        	background = (ImageView)findViewById(R.id.backgroundLockout);
	        	background.setVisibility(ImageView.VISIBLE);
	        	background.setOnClickListener(this);
	            //** Notify User of NO NETWORK
	        	callAlert(getString(R.string.error_no_network_message), getString(R.string.error_no_network_title));
	        } else {
	        	// The lockout image is made invisible rather than gone, so it still keeps its
	        	// place in the layout.
	        	background.setVisibility(ImageView.INVISIBLE);
	        	
		        //** ServerCall
		        	//** Request Data from server
			        	USERID = prefs.getInt("userID", 0);
				    	USERTOKEN = prefs.getString("token", "");
			        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		        		String startDate = getDateTime();
		        		// Each serverCall constructor shows the shared processing dialog, and only
		        		// the DailyMealPlan reply hides it, so the dialog stays up until the plan
		        		// has arrived. GetUserInfo is sent with both limits at 0.
		        		if(getApp().isNetworkAvailable()){
		        			new serverCall("GetUserInfo",prefs.getInt("userID",0),prefs.getString("token",""), startDate, 0, 0).execute();
		        			// startDate is today's date as MM/dd/yyyy; the limits of 7 ask for
		        			// days before and after it, which is why todayIndex is 7.
		        			new serverCall("DailyMealPlan",prefs.getInt("userID",0),prefs.getString("token",""), startDate, 7, 7).execute();
		        		} else {
		        			callAlert(getString(R.string.error_no_network_message), getString(R.string.error_no_network_title));
		        		}
	        }	
    }
    /**
     * Shows a cancellable one-button message dialog; like the other dialogs here, it is built on
     * DailyPlanParent.self rather than on this activity.
     */
    private void callAlert(String message, String title){
    	AlertDialog.Builder dialog = new AlertDialog.Builder(DailyPlanParent.self);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		dialog.show();
    }
    
    /**
     * Asks before deleting. The Yes button deletes the stored position and both buttons reset the
     * stored positions, so a cancelled dialog leaves no pending delete.
     */
    private void confirmDelete(int gp, int cp){
    	groupDeleteId = gp;
    	childDeleteId = cp;
    	AlertDialog.Builder confrimDialog = new AlertDialog.Builder(DailyPlanParent.self);
         confrimDialog.setTitle(R.string.confirm_delete_item_title);
         confrimDialog.setMessage(R.string.confirm_delete_item_message);
         confrimDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
         {
             public void onClick(DialogInterface dialog, int whichButton)
             {
            	 deleteItem(groupDeleteId, childDeleteId);
            	 groupDeleteId = -1;
            	 childDeleteId = -1;
             }
         });
         confrimDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
         {
             public void onClick(DialogInterface dialog, int whichButton)
             {
            	 groupDeleteId = -1;
            	 childDeleteId = -1;
             }
         });
         confrimDialog.show();
    }
    
    /**
     * Adds the tray to menuHolder, sizes both to fill their parent, and slides the holder in. The
     * section "dailyPlan" is recorded with the application, and hideMenu later sets it back to the
     * text "null".
     */
    public void showMenu(){
    	menuHolder.addView(menuTray);
    	menuOpen = true;
		menuHolder.setLayoutParams(new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		menuTray.setLayoutParams(new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT ));				
		
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.map_search_tray_in );
		anim.setAnimationListener(new Animation.AnimationListener(){ 

			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}				
		} );
		
		menuHolder.startAnimation(anim);
		getApp().setReturnSection("dailyPlan");
    }
    
    /**
     * The tray is removed and menuOpen cleared only when the slide-out animation ends, so menuOpen
     * stays true while the tray is still moving.
     */
    private void hideMenu(){
    	Animation anim = AnimationUtils.loadAnimation(this, R.anim.map_search_tray_out );	
		anim.setAnimationListener(new Animation.AnimationListener(){ 

			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				menuHolder.removeView(menuTray);
				menuOpen = false;	
			}
			public void onAnimationRepeat(Animation animation) {
			}				
		} );
		menuHolder.startAnimation(anim);
		getApp().setReturnSection("null");
    }
    /**
     * Removes the tray at once with no animation, for use when the activity is pausing.
     */
    private void hideMenuNow(){
    	menuHolder.removeView(menuTray);
    	menuOpen = false;	
    }
    
    /**
     * Requests the whole plan window again from today, not from the shown day. addPlanList then
     * redraws whichever day dayIndex selects. The id and token come from the fields cached in
     * onResume.
     */
    private void reloadData(){
 		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
 		String startDate = getDateTime();
 		if(getApp().isNetworkAvailable()){
 			new serverCall("DailyMealPlan",USERID,USERTOKEN, startDate, 7, 7).execute();
	    } else {
	    	callAlert(getString(R.string.error_no_network_message), getString(R.string.error_no_network_title));
	    }
    }
    
    /**
     * Formats the current date as MM/dd/yyyy using the default locale.
     */
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        Date date = new Date();
        return dateFormat.format(date);
    }
    
    /**
     * Saves dayIndex, records how many days the reply holds in days, shows the "today" label only
     * on todayIndex, and writes the day's StartDate to the date label in the default locale's date
     * style. An index past the end of dateArray raises a JSONException, which is caught, so the
     * label is left unchanged.
     */
    private void populateDate(){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = prefs.edit();
	    editor.putInt("dayIndex", dayIndex);
	    editor.commit();
	    
    	// days must be set here before parseItems runs, because parseItems sizes dayFoodItems from
    	// it.
    	days = dateArray.length();
    	
    	if(dayIndex == todayIndex){
    		todayTV.setVisibility(View.VISIBLE);
    	} else {
    		todayTV.setVisibility(View.GONE);
    	}
    	
    	try {
	    	JSONObject row = dateArray.getJSONObject(dayIndex);
	    	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
	    	Date date = new Date(row.getString("StartDate"));
	    	DateFormat df = DateFormat.getDateInstance();
	    	String newDateStr = df.format(date);
	    	
	    	dateTV.setText(newDateStr);
	    	
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Groups the items by day: for each day row, every item whose FoodLogDailyID matches is tagged
     * with that day's StartDate as "trackDate" and stored as JSON text. With 2 days and 5 items, 3
     * of which carry day 0's id, dayFoodItems[0] gets those 3 rows in their original order. Every
     * item is scanned once per day.
     */
    private void parseItems(){
    	dayFoodItems = new String[days][];
    	itemArrayList = new ArrayList<HashMap<String, String>>();
    	for(int d = 0; d<dateArray.length(); d++){
    		try {
    			ArrayList<String> itemsArrayList = new ArrayList<String>();
    			JSONObject dateRow = dateArray.getJSONObject(d);
    			String dailyID = dateRow.getString("FoodLogDailyID");
    			for(int i = 0; i<itemArray.length(); i++){
    				JSONObject row = itemArray.getJSONObject(i);
    				if(dailyID.equals(row.getString("FoodLogDailyID"))){
    					try{
	    					// put modifies the item object inside itemArray itself, so the tag is
	    					// also present in itemArray after this loop.
	    					row.put("trackDate", dateRow.getString("StartDate"));
    					} catch(JSONException e){
    						e.printStackTrace();
    					}
    					itemsArrayList.add(row.toString());
    				}
    				
    			}
    			dayFoodItems[d] = itemsArrayList.toArray( new String[itemsArrayList.size()]) ;
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		
    	}
    }
    
    /**
     * Splits the selected day's rows by IsHideYN and MealLUT. MealLUT 0 is breakfast, 1 lunch, 2
     * dinner, 3 the first snack and 4 the second, and each is stored at its display position.
     * Every group starts checked and drops to 0 as soon as one of its visible rows has IsReported
     * "0". For example, breakfast rows with IsReported "1" then "0" give flags [1, 0] and
     * activeGroups[0] = 0.
     */
    private void addPlanList(){
    	ArrayList<String> breakfastList = new ArrayList<String>();
    	ArrayList<String> lunchList = new ArrayList<String>();
    	ArrayList<String> dinerList = new ArrayList<String>();
    	ArrayList<String> snack1List = new ArrayList<String>();
    	ArrayList<String> snack2List = new ArrayList<String>();
    	
    	ArrayList<String> hiddenBreakfastList = new ArrayList<String>();
    	ArrayList<String> hiddenLunchList = new ArrayList<String>();
    	ArrayList<String> hiddenDinerList = new ArrayList<String>();
    	ArrayList<String> hiddenSnack1List = new ArrayList<String>();
    	ArrayList<String> hiddenSnack2List = new ArrayList<String>();
    	
    	ArrayList<Integer> breakfastActive = new ArrayList<Integer>();
    	ArrayList<Integer> lunchActive = new ArrayList<Integer>();
    	ArrayList<Integer> dinerActive = new ArrayList<Integer>();
    	ArrayList<Integer> snack1Active = new ArrayList<Integer>();
    	ArrayList<Integer> snack2Active = new ArrayList<Integer>();
    	
    	activeGroups = new int[5];
    	activeGroups[0] = 1;
    	activeGroups[1] = 1;
    	activeGroups[2] = 1;
    	activeGroups[3] = 1;
    	activeGroups[4] = 1;
    	
    	// dayIndex must be a valid index into dayFoodItems; a day with no rows takes the else
    	// branch, which leaves every group empty.
    	if(dayFoodItems[dayIndex].length>0){
	    	try {
		    	for(int i = 0; i<dayFoodItems[dayIndex].length; i++){
					JSONObject row = new JSONObject(dayFoodItems[dayIndex][i]);
					String isHidden = row.getString("IsHideYN");
					String meal = row.getString("MealLUT");
					String reported = row.getString("IsReported");
					
					// Only rows with IsHideYN "0" are shown and counted; any other value sends the
					// row to the hidden list for its meal. A MealLUT outside 0 to 4 puts the row
					// in neither list.
					if (isHidden.equals("0")){
						if(meal.equals("0")){
							breakfastList.add(row.toString());
							if(reported.equals("0")){
								activeGroups[0] = 0;
								breakfastActive.add(0);
							} else {
								breakfastActive.add(1);
							}
						} else if(meal.equals("1")) {
							lunchList.add(row.toString());
							if(reported.equals("0")){
								activeGroups[2] = 0;
								lunchActive.add(0);
							} else {
								lunchActive.add(1);
							}
						} else if(meal.equals("2")) {
							dinerList.add(row.toString());
							if(reported.equals("0")){
								activeGroups[4] = 0;
								dinerActive.add(0);
							} else {
								dinerActive.add(1);
							}
						} else if(meal.equals("3")) {
							snack1List.add(row.toString());
							if(reported.equals("0")){
								activeGroups[1] = 0;
								snack1Active.add(0);
							} else {
								snack1Active.add(1);
							}
							
						} else if(meal.equals("4")) {
							snack2List.add(row.toString());
							if(reported.equals("0")){
								activeGroups[3] = 0;
								snack2Active.add(0);
							} else {
								snack2Active.add(1);
							}
						}
					} else {
						if(meal.equals("0")){
							hiddenBreakfastList.add(row.toString());
						} else if(meal.equals("1")) {
							hiddenLunchList.add(row.toString());
						} else if(meal.equals("2")) {
							hiddenDinerList.add(row.toString());
						} else if(meal.equals("3")) {
							hiddenSnack1List.add(row.toString());
						} else if(meal.equals("4")) {
							hiddenSnack2List.add(row.toString());
						}
					}
		    	}
		    	
		    	// The arrays are created anew, so any group with no visible rows keeps a null
		    	// slot, which the adapter constructor later turns into the placeholder.
		    	childrenArray = new String[5][];
				activeItems = new int[5][];
				hiddenChildrenArray  = new String[5][];
				
				hiddenChildrenArray[0] = hiddenBreakfastList.toArray( new String[hiddenBreakfastList.size()]) ;
	    		hiddenChildrenArray[1] = hiddenSnack1List.toArray( new String[hiddenSnack1List.size()]) ;
	    		hiddenChildrenArray[2] = hiddenLunchList.toArray( new String[hiddenLunchList.size()]) ;
	    		hiddenChildrenArray[3] = hiddenSnack2List.toArray( new String[hiddenSnack2List.size()]) ;
	    		hiddenChildrenArray[4] = hiddenDinerList.toArray( new String[hiddenDinerList.size()]) ;
	    		
	    		// The flag arrays are stored in display order (breakfast, snack 1, lunch, snack 2,
	    		// dinner) so they line up index for index with childrenArray.
	    		activeItems[0] = toIntArray(breakfastActive);
	    		activeItems[1] = toIntArray(snack1Active);
	    		activeItems[2] = toIntArray(lunchActive);
	    		activeItems[3] = toIntArray(snack2Active);
	    		activeItems[4] = toIntArray(dinerActive);
				
				Boolean emptyGroup = true;
				// A group with no visible rows is marked unchecked, so its header never shows as
				// checked.
				if(breakfastList.size()>0){
					childrenArray[0] = breakfastList.toArray( new String[breakfastList.size()]) ;
					emptyGroup = false;
				} else {
					activeGroups[0] = 0;
				}
				if(lunchList.size()>0){
					childrenArray[2] = lunchList.toArray( new String[lunchList.size()]) ;
					emptyGroup = false;
				} else {
					activeGroups[2] = 0;
				}
				if(dinerList.size()>0){
					childrenArray[4] = dinerList.toArray( new String[dinerList.size()]) ;
					emptyGroup = false;
				} else {
					activeGroups[4] = 0;
				}
				if(snack1List.size()>0){
					childrenArray[1] = snack1List.toArray( new String[snack1List.size()]) ;
					emptyGroup = false;
				} else {
					activeGroups[1] = 0;
				}
				if(snack2List.size()>0){
					childrenArray[3] = snack2List.toArray( new String[snack2List.size()]) ;
					emptyGroup = false;
				} else {
					activeGroups[3] = 0;
				}
				
				displayList();
				
	        } catch (JSONException e) {
				e.printStackTrace();
			}
	    	
			// Runs after displayList, so the total is computed from the arrays the new adapter was
			// built on.
			updateTotalCarbNumber();
    	} else {
    		// With no rows for the day every group is unchecked and empty; the adapter fills all
    		// five slots with the placeholder and the total is shown as 0.
    		activeGroups[0] = 0;
    		activeGroups[1] = 0;
    		activeGroups[2] = 0;
    		activeGroups[3] = 0;
    		activeGroups[4] = 0;
    		
    		childrenArray = new String[5][];
    		hiddenChildrenArray = new String[5][];
    		displayList();
    		totalCarbsET.setText("TOTAL NET CARBS: 0");
    	}
    }
    
    /**
     * Builds a fresh adapter over the current childrenArray and attaches it to the list in the
     * current container. That list is re-added to its container if an earlier step detached it.
     * Any exception from the immediate notify is ignored.
     */
    private void displayList(){
    	planAdapter = new PlanExpandableListAdapter();
    	try{
    	planAdapter.notifyDataSetChanged();
    	} catch (Exception e){}
    	// Set up our adapter
    	if(chipActive){
    		chipList.setAdapter(planAdapter);
        	if(chipList.getParent() == null){
        		chip.addView(chipList);
        	}
    	} else {
    		daleList.setAdapter(planAdapter);
        	if(daleList.getParent() == null){
        		dale.addView(daleList);
        	}
    	}
    	// Runs after the adapter is set, because expandAllGroups reads the group count from the
    	// list's adapter.
    	expandAllGroups();
    }
    
    
    /**
     * Unboxes the list into a new int array of the same length, for example [1, 0] into {1, 0}.
     */
    static int[] toIntArray(List<Integer> integerList)
    {
    	int[] intArray = new int[integerList.size()];
        for( int i=0; i<integerList.size(); i++){
        	intArray[i] = integerList.get(i);
        }
        return intArray;
    }
    
    /**
     * Posts one item-level change to the server; foodLogId may be a single id or a comma-joined
     * list of ids. When the reply reports success, it runs the follow-up named by nextTask. An
     * empty name, as used by single-item calls, runs nothing.
     */
    public class itemServerCall extends AsyncTask<Void, Void, String> {

        private String action;
        private String token;
        private int uid;
        private String foodLogID;
        private String isReported;
        private String nextTask;
        private Boolean displayLoader;
        /**
         * Only created when displayLoader is true, which is also the only case in which
         * onPostExecute dismisses it.
         */
        private ProgressDialog progressDialog;
        
        public itemServerCall( String action, int user_id, String user_token, String logID, String report, String functionToCall, Boolean showLoading) {
        	this.action = action;
        	this.uid = user_id;
        	this.token = user_token;
        	this.foodLogID = logID;
        	this.isReported = report;
        	this.nextTask = functionToCall;
        	this.displayLoader = showLoading;
        }
        
        @Override
        protected void onPreExecute() {
        	if(displayLoader){
	        	//** SHOWS LOADING INDICATOR
	    	    progressDialog  = ProgressDialog.show(DailyPlanParent.self,      
	        	        "", "Loading...");
        	}
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(displayLoader){
            	progressDialog.dismiss();
            }
            // no response when the request failed
            if(result == null){
            	return;
            }
            try {
            	JSONObject jObject = new JSONObject(result);
            	// A reply without a boolean "success" raises a JSONException, which is caught, so
            	// no follow-up runs.
            	Boolean success = jObject.getBoolean("success");
            	if (success) {
            		// The follow-up names recognised are "HideItems", "UpdateLists" and
            		// "reloadData"; any other value is ignored.
            		if(nextTask.equals("HideItems")){
            			HideItems();
            		} else if(nextTask.equals("UpdateLists")){
            			UpdateLists();
            		} else if(nextTask.equals("reloadData")){
            			reloadData();
            		}
            		
            	}
            } catch (JSONException e) {
                //json error
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String responseStr = "";
            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost httppost = new HttpPost(URL);
                // The capacity of 6 is only an initial size; five pairs are added.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
                nameValuePairs.add(new BasicNameValuePair("action", this.action));
                nameValuePairs.add(new BasicNameValuePair("userID", Integer.toString(this.uid)));
                nameValuePairs.add(new BasicNameValuePair("token", this.token));
                nameValuePairs.add(new BasicNameValuePair("foodLogId", this.foodLogID));
                // For FoodChangeHideStatus the same value is sent as IsHidden: callers pass "1" to
                // hide and "0" to unhide. Every other action sends it as isReported.
                if(this.action.equals("FoodChangeHideStatus")){
                	nameValuePairs.add(new BasicNameValuePair("IsHidden", this.isReported));
                } else {
                	nameValuePairs.add(new BasicNameValuePair("isReported", this.isReported));
                }
                
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = client.execute(httppost);
                InputStream content = response.getEntity().getContent();
                BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                String s = "";

                // readLine drops the line breaks, so a reply on several lines is joined with no
                // separator between them, which JSON parsing still accepts.
                while ((s = buffer.readLine()) != null) {
                		responseStr += s;
                    }
                return responseStr;
            } catch (IOException ex) {
                Log.e(TAG, "%%%%%%%%%% IOException",ex);
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;

        }


    }
    
    /**
     * Posts a date-window request; its action is "GetUserInfo" or "DailyMealPlan". The constructor
     * runs on the creating thread and shows the processing dialog before the task starts.
     */
    public class serverCall extends AsyncTask<Void, Void, String> {

        private String action;
        private String token;
        private int uid;
        private String startDate;
        private int futureLimit;
        private int pastLimit;    
        
        public serverCall(String action, int user_id,String user_token, String startDate, int futureLimit, int pastLimit) {
        	showProcessing();
        	this.action = action;
        	this.uid = user_id;
        	this.token = user_token;
        	this.startDate = startDate;
        	this.futureLimit = futureLimit;
        	this.pastLimit = pastLimit;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Any DailyMealPlan reply, failed or not, hides the processing dialog that the
            // constructor showed.
            if(action.equals("DailyMealPlan")){
            	hideProcessing();
            }
            // no response when the request failed
            if(result == null){
            	return;
            }
            
            try {
            	JSONObject jObject = new JSONObject(result);
            	Boolean success = jObject.getBoolean("success");
            	if (success) {
            		if(action.equals("DailyMealPlan")){
            			JSONObject data = jObject.getJSONObject("data");
    					dateArray = data.getJSONArray("Table");
    					itemArray = data.getJSONArray("Table1");
    					
    					// A reply with no day rows still replaces dateArray and itemArray but
    					// leaves the screen unchanged. The three calls must run in this order:
    					// populateDate sets days, parseItems needs days, and addPlanList needs
    					// dayFoodItems.
    					if(dateArray.length() > 0){
	    					populateDate();
	    					parseItems();
	    					addPlanList();
    					}
            		} else if(action.equals("GetUserInfo")){
    					// Only the first row of "Table" is read. A missing CurrentPhase falls back
    					// to PHASE1, and a missing NetCarbsLevelLUTCode falls back to PHASE1's
    					// default level code.
    					JSONObject userObj = jObject.getJSONObject("data").getJSONArray("Table").getJSONObject(0);
    					
    					getApp().validateUserData(userObj);
    					getApp().updateSettings( userObj.getString("UserName"), userObj.getString("FName"), userObj.getString("LName"), userObj.getString("Email"), 
    							userObj.optInt("CurrentPhase", TorveviaApp.PHASE1), 
    							userObj.optInt("NetCarbsLevelLUTCode",TorveviaApp.DEFAULT_NET_CARBS_LEVEL_CODES.get(TorveviaApp.PHASE1)),
    							userObj.getString("StartWeight"), userObj.getString("GoalWeight"));
    				}
            	}
            } catch (JSONException e) {
                //json error
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String responseStr = "";
            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost httppost = new HttpPost(URL);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
                nameValuePairs.add(new BasicNameValuePair("action", this.action));
                nameValuePairs.add(new BasicNameValuePair("userID", Integer.toString(this.uid)));
                nameValuePairs.add(new BasicNameValuePair("token", this.token));
                nameValuePairs.add(new BasicNameValuePair("startDate", this.startDate));
                nameValuePairs.add(new BasicNameValuePair("futureLimit", Integer.toString(this.futureLimit)));
                nameValuePairs.add(new BasicNameValuePair("pastLimit", Integer.toString(this.pastLimit)));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = client.execute(httppost);
                InputStream content = response.getEntity().getContent();
                BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                String s = "";

                while ((s = buffer.readLine()) != null) {
                		responseStr += s;
                    }
                return responseStr;
            } catch (IOException ex) {
                Log.e(TAG, "%%%%%%%%%% IOException",ex);
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;

        }


    }
  //** PlanAdapter
  	private PlanExpandableListAdapter planAdapter;
  	/**
  	 * Row and header renderer that also handles clicks on its own buttons and headers. All of its
  	 * state comes from the activity's arrays, read at the moment each row is drawn.
  	 */
  	public class PlanExpandableListAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
	    // children[i] contains the children (String[]) for groups[i].
  		private String[] groups = groupsArray;
	    /**
	     * childrenTemp and children refer to the same array object that childrenArray held when
	     * the adapter was built. Filling null slots with the placeholder therefore fills
	     * childrenArray too, and later edits to childrenArray's slots are seen by the adapter.
	     */
	    private String[][] childrenTemp = childrenArray;
	    private String[][] children;
		
	    public PlanExpandableListAdapter() {
	    	
	    	// Each null group becomes a one-row group holding the placeholder, so every group has
	    	// at least one child and no slot is left null.
	    	for(int i=0; i<5; i++){
	    		if(childrenTemp[i] == null){
	    			childrenTemp[i] = emptyList.toArray( new String[1]) ;
	    		}
	    	}
	    	
	    	 children = childrenTemp;
	    }
	 
	    public Object getChild(int groupPosition, int childPosition) {
	        return children[groupPosition].length>0 ? children[groupPosition][childPosition]:null;
	    }
	 
	    public long getChildId(int groupPosition, int childPosition) {
	        return childPosition;
	    }
	    
	    /**
	     * Headers use two layouts, checked and unchecked; reporting the type keeps a recycled
	     * header from being reused with the wrong layout.
	     */
	    @Override
	    public int getGroupTypeCount() {
	      return 2;
	    }
	    
	    @Override
	    public int getGroupType(int groupPosition) {
	    	return getActiveGroup(groupPosition) ? 1:0;
	    }
	   
	    @Override
	    public int getChildType(int groupPosition, int childPosition) {
	      // Type 2 is the placeholder row, 1 a checked item and 0 an unchecked item, matching the
	      // three layouts getChildView inflates.
	      return getIfGroupEmpty(groupPosition) ? 2: getActiveItem(groupPosition, childPosition) ? 1:0;
	    }
	    
	    @Override
	    public int getChildTypeCount() {
	      return 3;
	    }
	 
	    public int getChildrenCount(int groupPosition) {
	        return children[groupPosition].length;
	    }
	 
	    /**
	     * Chooses the layout from the row's JSON: placeholder, checked or unchecked. A recycled
	     * view is reused as is, since getChildType keeps the types apart. The view is then filled
	     * as either an add row or an item row.
	     */
	    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
	    	Boolean active = false;
	    	 try {
	    		 
				JSONObject dataObj = new JSONObject(getChild(groupPosition, childPosition).toString());
				
				if(dataObj.getString("FoodName").equals("empty")){
					
					if (convertView == null) {
						LayoutInflater infalInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = infalInflater.inflate(R.layout.plan_row_empty, null);
					}
				} else {
					if(getActiveItem(groupPosition, childPosition)){
						active = true;
						if (convertView == null) {
							LayoutInflater infalInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							convertView = infalInflater.inflate(R.layout.plan_row_active, null);
						}
					} else {
						if (convertView == null) {
							LayoutInflater infalInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							convertView = infalInflater.inflate(R.layout.plan_row, null);
						}
					}
					
					
				}
				
				if(dataObj.getString("FoodName").equals("empty")){
					Button addBTN = (Button)convertView.findViewById(R.id.row_btn_add);
					addBTN.setFocusable(false);
					HashMap<String,String> map = new HashMap<String, String>();
					map.put("type", "add");
					map.put("groupPosition", String.valueOf(groupPosition));
					addBTN.setTag(map);
					addBTN.setOnClickListener(this);
					
					// The placeholder row has a fixed height of 110 pixels.
					AbsListView.LayoutParams alp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 110 );
					convertView.setLayoutParams(alp);
					
				} else {
					//** NAME AND CARB VALUE
					TextView titleTV = (TextView)convertView.findViewById(R.id.leftTextOne);
				    TextView carbTV = (TextView)convertView.findViewById(R.id.rightTextOne);
				    // Names over 50 characters are cut to their first 50 and given "...", so they
				    // show as 53 characters.
				    if(dataObj.getString("FoodName").length()> 50){
				    	String shortStr = dataObj.getString("FoodName").substring(0, 50);
				    	shortStr += "...";
				    	titleTV.setText(shortStr);
				    }else {
				    	titleTV.setText(dataObj.getString("FoodName"));
				    }
				   
				    dataObj.getString("NetCarbs");
				    Double carbFullFloat = dataObj.getDouble("NetCarbs");
					
				    // Carbs are shown with at most one decimal and at most 4 characters: 12.34
				    // shows as "12.3g", and 1234.56 becomes "1234.6" and then "1234g".
				    DecimalFormat decimalFormat = new DecimalFormat("#.#");
			        	
			        String carbStr = String.format(decimalFormat.format(carbFullFloat));
			        	if(carbStr.length() > 4){
			        		carbStr = carbStr.substring(0, 4);
			        	}
				    String subTitle = carbStr + "g"; 
				    carbTV.setText(subTitle);
				    
				    // measure(0, 0) measures the title with unspecified size limits; the row's
				    // height is that height plus 60 pixels.
				    titleTV.measure(0, 0);
				    int tvHeight = titleTV.getMeasuredHeight();
				    tvHeight = tvHeight + 60;
				    
				    //** CHECK BUTTONS
				    Button checkBTN = (Button)convertView.findViewById(R.id.row_checkBox);
				    Button deleteBTN = (Button)convertView.findViewById(R.id.row_btn_delete);
				    checkBTN.setFocusable(false);
				    deleteBTN.setFocusable(false);
			        HashMap<String,String> map;
				    // In edit mode the row shows a delete button tagged "delete"; otherwise it
				    // shows a checkbox tagged "item" whose selected state mirrors activeItems.
				    // Each tag carries the row's positions for onClick.
				    if(isStateEdit()){
				    	checkBTN.setVisibility(View.GONE);
				    	deleteBTN.setVisibility(View.VISIBLE);
				    	map = new HashMap<String, String>();
						map.put("type", "delete");
						map.put("groupPosition", String.valueOf(groupPosition));
						map.put("childPosition", String.valueOf(childPosition));
						deleteBTN.setTag(map);
						deleteBTN.setOnClickListener(this);
				    	
				    } else {
					    checkBTN.setVisibility(View.VISIBLE);
					    deleteBTN.setVisibility(View.GONE);
				        map = new HashMap<String, String>();
				        map.put("type", "item");
				        map.put("groupPosition", String.valueOf(groupPosition));
						map.put("childPosition", String.valueOf(childPosition));
				        checkBTN.setTag(map);
				        checkBTN.setOnClickListener(this);
				        if (active == true){
				        	checkBTN.setSelected(true);
				        } else {
				        	checkBTN.setSelected(false);
				        }
				    }
				    
				    //** ROW HEIGHT
				    AbsListView.LayoutParams alp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, tvHeight );
				    convertView.setLayoutParams(alp);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        
	        return convertView;
	    }
	 
	    public Object getGroup(int groupPosition) {
	        return groups[groupPosition];
	    }
	 
	    public int getGroupCount() {
	        return groups.length;
	    }
	 
	    public long getGroupId(int groupPosition) {
	        return groupPosition;
	    }
	 
	    /**
	     * Picks the checked or unchecked header layout from activeGroups. A checked header gets
	     * its click listener once, when it is inflated.
	     */
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	    	Boolean active = false;
	    	if(getActiveGroup(groupPosition)){
	    		active = true;
	    		if (convertView == null) {
	    			LayoutInflater infalInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    			convertView = infalInflater.inflate(R.layout.plan_group_active, null);
	    			convertView.setOnClickListener(this);
	    		}
	        	
	    	} else {
	    		if (convertView == null) {
	    			LayoutInflater infalInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    			convertView = infalInflater.inflate(R.layout.plan_group, null);
	    		}
	    		View btnAddItem = convertView.findViewById(R.id.btn_add_item);
	    		
	    		// On an unchecked header, the add-item button and the header click listener
	    		// are set only when the group holds real items. This runs on every bind, since a
	    		// recycled header may have served an empty group. A placeholder group is added to
	    		// through its row's own add button.
	    		if(getChildrenCount( groupPosition ) > 0){
	    			try {
						JSONObject testObj = new JSONObject(getChild(groupPosition, 0).toString());
						if(testObj.getString("FoodName").equals("empty")){
			    			btnAddItem.setVisibility(View.GONE);
						} else {
			    			btnAddItem.setVisibility(View.VISIBLE);
			    			convertView.setOnClickListener(this);
						}
					} catch (JSONException e) {
						e.printStackTrace();
		    			btnAddItem.setVisibility(View.GONE);
					}
	    		} else {
	    			btnAddItem.setVisibility(View.GONE);
	    		}
	    	}
	    	
	    	// Every header carries an "add" tag for its group, so a click on a header that has a
	    	// listener opens the menu for that meal.
	    	HashMap<String,String> map = new HashMap<String, String>();
	    	map.put("type", "add");
	    	map.put("groupPosition", String.valueOf(groupPosition));
	    	convertView.setTag(map);
	        	
			LinearLayout layout;
	        if(getGroup(groupPosition).toString() != "Breakfast"){
	        	layout = (LinearLayout)convertView.findViewById(R.id.row_group_wrapper);
	        	
	        }
            
            TextView tv = (TextView) convertView.findViewById(R.id.groupname);
            tv.setText(getGroup(groupPosition).toString());
            
            // The header checkbox is tagged "group" and its selected state mirrors activeGroups,
            // so checking it goes through setGroupActive.
            Button groupCheckBTN = (Button)convertView.findViewById(R.id.hdr_checkBox);
            groupCheckBTN.setFocusable(false);
            HashMap<String,String> map1 = new HashMap<String, String>();
	          map1.put("type", "group");
	          map1.put("groupPosition", String.valueOf(groupPosition));
            groupCheckBTN.setTag(map1);
            groupCheckBTN.setOnClickListener(this);
            
            if (active == true){
	        	 groupCheckBTN.setSelected(true);
	         } else {
	        	 groupCheckBTN.setSelected(false);
	         }
            
            groupCheckBTN.setVisibility(View.VISIBLE);
            try {
            	new JSONObject(getChild(groupPosition, 0).toString());
            } catch (JSONException e) {
            	e.printStackTrace();
            }
            
            // Headers have a fixed height of 85 pixels.
            AbsListView.LayoutParams alp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 85 );
		    convertView.setLayoutParams(alp);
		    
	        return convertView;
	    }
	 
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        return true;
	    }
	 
	    /**
	     * Ids are the positions themselves, which the adapter reports as stable.
	     */
	    public boolean hasStableIds() {
	        return true;
	    }

		/**
		 * Dispatches on the clicked view's tag: "group" toggles a whole meal, "delete" asks for
		 * confirmation, "add" records the meal and opens the menu, and anything else toggles one
		 * item.
		 */
		public void onClick(View v) {
			HashMap<String, String> tag = (HashMap<String, String>) v.getTag();
			// After onResume clears the check states, rows left from an earlier load take no
			// check or delete until a plan reply is parsed, as when that reply fails.
			if(!tag.get("type").equals("add") && activeItems[Integer.valueOf(tag.get("groupPosition").toString())] == null){
				return;
			}
			if(tag.get("type").equals("group")){
				int groupPosition = Integer.valueOf(tag.get("groupPosition").toString());
				setGroupActive(v, groupPosition);
			} else if(tag.get("type").equals("delete")){
				int groupPosition = Integer.valueOf(tag.get("groupPosition").toString());
				int childPosition = Integer.valueOf(tag.get("childPosition").toString());
				confirmDelete(groupPosition, childPosition);
			} else if(tag.get("type").equals("add")) {
				int groupPosition = Integer.valueOf(tag.get("groupPosition").toString());
				getApp().setMealToTrack(mapGroupPositionToMealLUT(groupPosition));
				showMenu();
			} else {
				int groupPosition = Integer.valueOf(tag.get("groupPosition").toString());
		   		int childPosition = Integer.valueOf(tag.get("childPosition").toString());
		   		setItemActive(v, groupPosition, childPosition);
		   }
		}
		/**
		 * Flips the checkbox's selected state first, then records the new state through
		 * itemChecked, which also informs the server.
		 */
		private void setItemActive(View v, int groupPos, int childPos){
	    	if(v.isSelected()){
	        	 v.setSelected(false);
	        	 itemChecked(groupPos, childPos, false);
	         } else {
	        	 v.setSelected(true);
	        	 itemChecked(groupPos, childPos, true);
	         }
	    }
	    private void setGroupActive(View v, int pos){
	    	// Taps on a header are ignored when its group is null or holds only the add placeholder.
	    	if(!getIfGroupEmpty(pos)){
		    	if(v.isSelected()){
		        	 v.setSelected(false);
		        	 groupChecked(pos, false);
		         } else {
		        	 v.setSelected(true);
		        	 groupChecked(pos, true);
		         }
	    	}
	    }
		
	    /**
	     * Nulls all five slots of the shared array, which is childrenArray itself for the adapter
	     * that was last built.
	     */
	    public void emptyChildren(){
	    	children[0] = null;
	    	children[1] = null;
	    	children[2] = null;
	    	children[3] = null;
	    	children[4] = null;
	    }
	}
  	
  	/**
  	 * True only when the group's flag is exactly 1.
  	 */
  	public boolean getActiveGroup( int index ){
  		Boolean active = false;
  		if(activeGroups[index] == 1){
  			active = true;
  		}
  		return active;
  	}
  	
  	/**
  	 * True when the group's slot is null or its first row is the placeholder. It is false when the
  	 * first row is a real item, and also when that first row fails to parse.
  	 */
  	public boolean getIfGroupEmpty( int group){
  		Boolean active = true;
  		if(childrenArray[group] != null){
	  		try {
				JSONObject jObject = new JSONObject(childrenArray[group][0].toString());
				if(jObject.getString("FoodName").equals("empty")){
					return active;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	  		active = false;
  		}
  		return active;
  	}
  	
  	/**
  	 * False for an index past the end of the group's flags. It is also false when the group has no
  	 * flag array, because the resulting exception is swallowed.
  	 */
  	public boolean getActiveItem( int group, int index ){
  		Boolean active = false;
  		try{
	  		if(activeItems[group].length > 0){
		  		if(activeItems[group].length>index){
		  			if(activeItems[group][index] == 1){
		  				active = true;
		  			}
		  		}
	  		}
  		} catch (Exception e) {
		}
  		return active;
  	}
  	
  	/** Expand All Groups
 	   */

 	   private void expandAllGroups() {
 		   
 		   try{
 		   
	   		   if(chipActive){
				for (int i=0; i<chipList.getExpandableListAdapter().getGroupCount(); i++) {
					if(childrenArray[i] != null){
						chipList.expandGroup(i);
					}
				}
	   		   } else {
	   			for (int i=0; i<daleList.getExpandableListAdapter().getGroupCount(); i++) {
					if(childrenArray[i] != null){
						daleList.expandGroup(i);
					}
				}
	   		   }
 		   } catch (Exception e){
 		   }
		}


 	//** 
 	//** ACTIONS
 		private void movinDone(){
 			if(chipActive){
				listHolder.removeView(dale);
				dale.removeView(daleList);
			} else {
				listHolder.removeView(chip);
				chip.removeView(chipList);
			}
 			movin = false;
 			btnRight.setSelected(false);
 			btnLeft.setSelected(false);
 		}
 		
 		/**
 		 * Slides the container named by chipActive in and the other one out; a move to the next
 		 * day slides to the left. fillAfter keeps the outgoing container at its end position until
 		 * movinDone removes it.
 		 */
 		private void newDay( Boolean nextDay ) {
   	    	Animation animIn, animOut;
   	    	if(nextDay)
   	    	{
   	    		animIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
   	    		animOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);	    		
   	    	}
   	    	else
   	    	{
   	    		animIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
	    		animOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);	  

   	    	}

			animOut.setFillEnabled(true);			
			animOut.setFillAfter(true);
			animIn.setAnimationListener(new Animation.AnimationListener(){ 

				public void onAnimationStart(Animation animation) {
				}
				public void onAnimationEnd(Animation animation) {
					movinDone();
				}
				public void onAnimationRepeat(Animation animation) {
				}				
			} );
			
			// The incoming container is added to the holder first, then both animations start
			// together.
			if(chipActive){
				listHolder.addView(chip);

				chip.startAnimation(animIn);
				dale.startAnimation(animOut);
			} else {
				listHolder.addView(dale);
				chip.startAnimation(animOut);
				dale.startAnimation(animIn);
			}
			
   	    }

 	//** ***** 
	private void showProcessing() {
		if(processDialog == null) { 	
			processDialog  = ProgressDialog.show(DailyPlanParent.self, "", this.getString(R.string.processing), true);
			} else {
				processDialog.show();
				}
	}
	
	/**
	 * hide keeps the dialog object so showProcessing can show it again. It relies on
	 * showProcessing having run first, which every serverCall constructor does.
	 */
	private void hideProcessing() {
      processDialog.hide();
	}	

	// PROCESSING DIALOG
	private ProgressDialog processDialog;
	
	/**
	 * Back is handed to the parent's popView instead of finishing this activity.
	 */
	public void onBackPressed() {
		DailyPlanParent.self.popView();
	}
	
	private TorveviaApp getApp(){
		return (TorveviaApp)super.getApplication();
	}
	
	public Boolean isStateEdit(){
		return activityState.equals("edit") ? true:false;
	}
	/**
	 * Holds "view" before the first setState, then "list" or "edit".
	 */
	private String activityState;
	
	/**
	 * Acts only when the state changes. The check compares references, and every caller passes a
	 * string literal, so passing the current state again does nothing. List mode shows Edit and
	 * Add and restores the holder's measured height. Edit mode shows Done and the clear tray,
	 * hides Add while keeping its space, and makes the holder 100 pixels shorter. The visibility
	 * changes and the new state are applied before the adapter is notified, so they still take
	 * effect when no adapter exists yet and the swallowed exception skips the rest.
	 */
	private void setState(String val){
		try{
		if(activityState != val){
			activityState = val;
			if(val.equals("list")){
				btnEdit.setVisibility(View.VISIBLE);
				btnDone.setVisibility(View.GONE);
				tray_clear_btn.setVisibility(View.GONE);
				btnAdd.setVisibility(View.VISIBLE);
				if(listHeight != 0){
					ViewGroup.LayoutParams Rlp = listHolder.getLayoutParams();
			    	Rlp.height = listHeight;
			    	listHolder.setLayoutParams(Rlp);
				}
			} else {
				btnEdit.setVisibility(View.GONE);
				btnDone.setVisibility(View.VISIBLE);
				tray_clear_btn.setVisibility(View.VISIBLE);
				btnAdd.setVisibility(View.INVISIBLE);
				if(listHeight>0){
					ViewGroup.LayoutParams Rlp = listHolder.getLayoutParams();
			    	Rlp.height = (listHeight-100);
			    	listHolder.setLayoutParams(Rlp);
				}
			}
			planAdapter.notifyDataSetChanged();
			if(chipActive){
				chipList.invalidate();
			} else {
				daleList.invalidate();
			}
		}
		} catch (Exception e){}
	}
	/**
	 * Id buckets filled by clearDay and read by HideItems and the clear dialog's buttons.
	 */
	private ArrayList<String> allIDArray;
	private ArrayList<String> deleteIDArray;
	private ArrayList<String> untrackIDArray_auto;
	private ArrayList<String> untrackIDArray_custom;
	private ArrayList<String> autogenIDArray;
	
	public void clearDay(){
		Boolean emptyGroup = false;
		allIDArray = new ArrayList<String>();
		deleteIDArray = new ArrayList<String>();
		untrackIDArray_auto = new ArrayList<String>();
		untrackIDArray_custom = new ArrayList<String>();
		autogenIDArray = new ArrayList<String>();
		
		for(int g = 0; g<groupsArray.length; g++){
			ArrayList<String> groupIDArray = new ArrayList<String>();
			if(childrenArray[g] != null){
				for(int i = 0; i<childrenArray[g].length; i++){
					try {
						JSONObject dataObj = new JSONObject(childrenArray[g][i].toString());
						String foodLogID = dataObj.getString("FoodLogID");
						allIDArray.add(foodLogID);
						if(dataObj.getString("IsReported").equals("1")){
							if(dataObj.getString("AutoGeneratedYN").equals("1")){
								untrackIDArray_auto.add(foodLogID);
							} else {
								untrackIDArray_custom.add(foodLogID);
							}
						} else {
							if(dataObj.getString("AutoGeneratedYN").equals("1")){
								autogenIDArray.add(foodLogID);
							} else {
								deleteIDArray.add(foodLogID);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			activeGroups[g] = 0;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(getApp().isNetworkAvailable()){
	        	//** Alert
				AlertDialog.Builder confrimDialog = new AlertDialog.Builder(DailyPlanParent.self);
		        confrimDialog.setTitle(R.string.clearday_alert_title);
	        	// When reported items exist, the positive button runs HideItems, which only
	        	// removes the unreported items. The neutral button removes everything: with
	        	// reported generated A, reported custom B, unreported generated C and unreported
	        	// custom D, it untracks "A,B" and, once that succeeds, deletes "D,B" and hides
	        	// "C,A".
	        	if(untrackIDArray_auto.size() > 0 || untrackIDArray_custom.size() > 0){
		        	confrimDialog.setMessage(R.string.clearday_alert_message_untrack);
		        	confrimDialog.setPositiveButton(R.string.clearday_alert_deleteall_btn, new DialogInterface.OnClickListener()
			        {
		        		public void onClick(DialogInterface dialog, int whichButton)
			            {
			           		getApp().googleTrackEvent("Daily Plan", "clear day", "Clear untracked items only", 0);
			           		HideItems();
			            }
			        });
		        	confrimDialog.setNeutralButton(R.string.clearday_alert_untrack_deleteall_btn, new DialogInterface.OnClickListener()
			        {
		        		public void onClick(DialogInterface dialog, int whichButton)
			            {
			        		getApp().googleTrackEvent("Daily Plan", "clear day", "Clear All", 0);
			            	deleteIDArray.addAll(untrackIDArray_custom);
			            	autogenIDArray.addAll(untrackIDArray_auto);
			            	untrackIDArray_auto.addAll(untrackIDArray_custom);

		        			// ArrayList's text form "[1, 2]" loses its brackets and spaces to
		        			// become "1,2", the comma-joined form the server calls receive.
		        			String unTrackString = untrackIDArray_auto.toString().replace("[", "").replace("]", "").replace(" ", "");
	        				new itemServerCall("TrackDailyPlanItem",USERID,USERTOKEN, unTrackString, "0", "HideItems", true).execute();
			            }
			        });
	        	} else {
	        		confrimDialog.setMessage(R.string.clearday_alert_message);
	        		confrimDialog.setPositiveButton(R.string.clearday_alert_deleteall_btn2, new DialogInterface.OnClickListener()
			        {
		        		public void onClick(DialogInterface dialog, int whichButton)
			            {
			           		HideItems();
			            }
			        });
	        	}
	        	confrimDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		        {
	        		public void onClick(DialogInterface dialog, int whichButton)
		            {
	        			setState("list");
		            }
		        });
	        	AlertDialog alert = confrimDialog.create();
				alert.show();
				// The dialog's buttons exist only after show, so their text size of 10 dip is set
				// after it; the neutral button is touched only when it was added.
				Button positive = alert.getButton(Dialog.BUTTON_POSITIVE);
				positive.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				Button negative = alert.getButton(Dialog.BUTTON_NEGATIVE);
				negative.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				if(untrackIDArray_auto.size() > 0 || untrackIDArray_custom.size() > 0){
					Button neutral = alert.getButton(Dialog.BUTTON_NEUTRAL);
					neutral.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				}
		} else {
		    	callAlert(getString(R.string.error_no_network_message), getString(R.string.error_no_network_title));
		}
		
	}
	private void UpdateLists(){
		setState("list");
	}
	/**
	 * Sends deletions and hides as two separate requests, skipping whichever list is empty; each
	 * shows a loader and reloads the plan on success. List mode returns at once, without waiting
	 * for either reply.
	 */
	private void HideItems(){
		Boolean emptyGroup = false;
		if(deleteIDArray.size() > 0){
			String deleteString = deleteIDArray.toString().replace("[", "").replace("]", "").replace(" ", "");
			
			new itemServerCall("DeleteDailyPlanItem",USERID,USERTOKEN, deleteString, "0", "reloadData", true).execute();
		}
		if(autogenIDArray.size() > 0){
			String hideString = autogenIDArray.toString().replace("[", "").replace("]", "").replace(" ", "");
				
			new itemServerCall("FoodChangeHideStatus",USERID,USERTOKEN, hideString, "1", "reloadData", true).execute();
		}
		
		setState("list");
	}
	
	/**
	 * Generated items are hidden on the server and custom items deleted, with no loader or
	 * follow-up. The local removal below runs whether or not a request was sent. For flags {1, 0,
	 * 1}, deleting position 1 leaves {1, 1}, so the group becomes checked. A group emptied by the
	 * deletion gets the placeholder row and is marked unchecked.
	 */
	public void deleteItem(int group, int pos){
		JSONObject dataObj = null;
		try {
			dataObj = new JSONObject(childrenArray[group][pos].toString());
			String foodLogID = dataObj.getString("FoodLogID"); 
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if(getApp().isNetworkAvailable()){
				if(dataObj.getString("AutoGeneratedYN").equals("1")){
					new itemServerCall("FoodChangeHideStatus",prefs.getInt("userID",0),prefs.getString("token",""), foodLogID, "1", "", false).execute();
				} else {
					new itemServerCall("DeleteDailyPlanItem",prefs.getInt("userID",0),prefs.getString("token",""), foodLogID, "0", "", false).execute();
				}
			} else {
		    	callAlert(getString(R.string.error_no_network_message), getString(R.string.error_no_network_title));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ArrayList<Integer> tempActive = new ArrayList<Integer>();
		// The flags and rows are rebuilt with position pos removed from both, keeping the two
		// arrays parallel.
		for(int i = 0; i<activeItems[group].length; i++){
			if(i != pos){
				tempActive.add(activeItems[group][i]);
			}
		}
		
		activeItems[group] = toIntArray(tempActive);
		
		Boolean groupActive = true;
		if(activeItems[group].length>0){
			for(int i = 0; i<activeItems[group].length; i++){
				if(activeItems[group][i] == 0)
				groupActive = false;
			}
		} else {
			groupActive = false;
		}
		
		if(groupActive){
			activeGroups[group] = 1;
		} else {
			activeGroups[group] = 0;
		}
		
		ArrayList<String> tempItemsArrayList = new ArrayList<String>();
		for(int n = 0; n<childrenArray[group].length; n++){
			if(n != pos){
				tempItemsArrayList.add(childrenArray[group][n]);
			}
		}
		
		if(tempItemsArrayList.size() == 0){
			tempItemsArrayList.add(emptyOBJ.toString());
		}
		
		childrenArray[group] = tempItemsArrayList.toArray( new String[tempItemsArrayList.size()]) ;
		

    	// The item joins the group's hidden list, so that SyncDay unhides it with the others.
    	ArrayList<String> tempHiddenArrayList = new ArrayList<String>(Arrays.asList(hiddenChildrenArray[group]));
		tempHiddenArrayList.add(dataObj.toString());
		hiddenChildrenArray[group] = tempHiddenArrayList.toArray( new String[tempHiddenArrayList.size()]) ;
		
		planAdapter.notifyDataSetChanged();
		if(chipActive){
			chipList.invalidate();
		} else {
			daleList.invalidate();
		}
		updateTotalCarbNumber();
		
    	getApp().googleTrackEvent("Daily Plan", "delete", "Delete Item", 0);
	}
	
	/**
	 * Adds up NetCarbs of every checked item, rounding each one to one decimal before adding. For
	 * example, 2.36 rounds to 2.4 and 1.04 to 1.0, so the label shows "TOTAL NET CARBS: 3.4". It
	 * reads childrenArray at the same indexes as activeItems.
	 */
	private void updateTotalCarbNumber(){
		float totalCarb = 0;
		DecimalFormat decimalFormat = new DecimalFormat("#.#");
		
		for(int i = 0; i<activeGroups.length; i++){
			if(activeItems[i] != null){
				for(int n = 0; n<activeItems[i].length; n++){
					if(activeItems[i][n] == 1){
						try {
							JSONObject dataObj = new JSONObject(childrenArray[i][n].toString());
							double carbs = (double)Math.round(dataObj.getDouble("NetCarbs") * 10) / 10;
							totalCarb += carbs;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		totalCarbsET.setText( "TOTAL NET CARBS: "  + String.format( decimalFormat.format(totalCarb)));
	}
	
	
	/**
	 * Collects the FoodLogIDs of the hidden items in every group that has both visible and hidden
	 * slots, and sends them to be unhidden, reloading the plan on success. An analytics event is
	 * sent once for each such group. The menu is closed whether or not the request was sent.
	 */
	public void SyncDay(){
		Boolean emptyGroup = false;
		String unhideString;
		ArrayList<String> unhideIDArray = new ArrayList<String>();
		
		for(int g = 0; g<groupsArray.length; g++){
			if(childrenArray[g] != null && hiddenChildrenArray[g] != null){
				//** Google Analytics **
				getApp().googleTrackEvent("Daily Plan", "add", "Add Item", 0);
				for(int i = 0; i<hiddenChildrenArray[g].length; i++){
					try {
						JSONObject sectionJObject = new JSONObject(hiddenChildrenArray[g][i].toString());
						String foodLogID = sectionJObject.getString("FoodLogID");
						unhideIDArray.add(foodLogID);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		unhideString = unhideIDArray.toString().replace("[", "").replace("]", "").replace(" ", "");
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(getApp().isNetworkAvailable()){
			new itemServerCall("FoodChangeHideStatus",prefs.getInt("userID",0),prefs.getString("token",""), unhideString, "0", "reloadData", true).execute();
		} else {
		    callAlert(getString(R.string.error_no_network_message), getString(R.string.error_no_network_title));
		}
		hideMenu();
	}
	
	/**
	 * Stores the new flag, then sets the group to checked only when every flag in it is 1: for
	 * flags {1, 1, 0}, checking position 2 makes the group checked. The row's stored IsReported
	 * changes only when the request is sent; offline, just the flag changes.
	 */
	public void itemChecked(int group, int pos, Boolean active){
		if(active){
			activeItems[group][pos] = 1;
		} else {
			activeItems[group][pos] = 0;
		}
		Boolean groupActive = true; 
		for(int i = 0; i<activeItems[group].length; i++){
			
			if(activeItems[group][i] == 0)
			groupActive = false;
		}
		
		if(groupActive){
			activeGroups[group] = 1;
		} else {
			activeGroups[group] = 0;
		}
			planAdapter.notifyDataSetChanged();
			if(chipActive){
				chipList.invalidate();
			} else {
				daleList.invalidate();
			}
		
		JSONObject dataObj = null;
		String foodLogID = "0";
		String IsReported = "0";
		String itemType = "";
		if (active == true){
			IsReported = "1";
		}
		try {
			dataObj = new JSONObject(childrenArray[group][pos].toString());
			foodLogID = dataObj.getString("FoodLogID"); 
			itemType = dataObj.getString("Type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(getApp().isNetworkAvailable()){
			new itemServerCall("TrackDailyPlanItem",prefs.getInt("userID",0),prefs.getString("token",""), foodLogID, IsReported, "", false).execute();
		
			try {
				dataObj.put("IsReported", IsReported);
				childrenArray[group][pos] = dataObj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
		    callAlert(getString(R.string.error_no_network_message), getString(R.string.error_no_network_title));
		}
		updateTotalCarbNumber();
		//** Google Analytics **
		getApp().googleTrackEvent("Tracking", "track", itemType, 0);
	}
	
	/**
	 * Sets the group flag, then changes every item whose flag differs, sending one request per
	 * changed item: checking a group with flags {1, 0, 0} sends two requests. Each changed item's
	 * stored IsReported is updated only when the network is available.
	 */
	public void groupChecked(int group, Boolean active){
		String foodLogID = "0";
		String IsReported = "0";
		String itemType = "";
		JSONObject dataObj = null;
		int val = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);		
		if(active){
			activeGroups[group] = 1;
			val = 1;
		} else {
			activeGroups[group] = 0;
		}
		for(int i = 0; i<activeItems[group].length; i++){
			if(activeItems[group][i] != val){
				activeItems[group][i] = val;
				
				try {
					dataObj = new JSONObject(childrenArray[group][i].toString());
					foodLogID = dataObj.getString("FoodLogID"); 
					itemType = dataObj.getString("Type");
					if (active == true){
						IsReported = "1";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if(getApp().isNetworkAvailable()){
					new itemServerCall("TrackDailyPlanItem",prefs.getInt("userID",0),prefs.getString("token",""), foodLogID, IsReported, "", false).execute();
					try {
						dataObj.put("IsReported", IsReported);
						childrenArray[group][i] = dataObj.toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
				    callAlert(getString(R.string.error_no_network_message), getString(R.string.error_no_network_title));
				}
				if (active == true){
				//** Google Analytics **
					getApp().googleTrackEvent("Tracking", "track", itemType, 0);
				}
			}
		}
		
		planAdapter.notifyDataSetChanged();
		if(chipActive){
			chipList.invalidate();
		} else {
			daleList.invalidate();
		}
		
		updateTotalCarbNumber();
	}

    //** onCLICK
	public void onClick(View v) {    		
		if(v == btnLeft) {
				setState("list");
				if(!movin && dayIndex > 0){
	    			movin = true;
	    			if(chipActive){
			    		chipActive = false;
			    	} else {
			    		chipActive = true;
			    	}
	    			newDay(false);
	    			
		    		dayIndex--;
	    			if(dayIndex == 0){
	    				btnLeft.setClickable(false);
		    			btnLeft.setEnabled(false);
	    				btnLeft.setSelected(true);
	    			}
	    			populateDate();
	    			reloadData();
	    		}
    			if(dayIndex < days-1 && !btnRight.isEnabled()){
    				btnRight.setClickable(true);
    				btnRight.setEnabled(true);
	    		}
			} else if (v == btnRight) {
				setState("list");
				if(!movin && dayIndex < days-1){
			    	movin = true;
			    	if(chipActive){
			    		chipActive = false;
			    	} else {
			    		chipActive = true;
			    	}
			    	newDay(true);
			    	
					dayIndex++;
					if(dayIndex == days-1){
						btnRight.setClickable(false);
						btnRight.setEnabled(false);
						btnRight.setSelected(true);
					}
			    	populateDate();
					reloadData();
				}
				if(dayIndex > 0 && !btnLeft.isEnabled()){
    				btnLeft.setClickable(true);
    				btnLeft.setEnabled(true);
	    		}
    		} else if (v == btnEdit ) {
    			setState("edit");
    		} else if(v == btnDone){
    			setState("list");
    		} else if(v == btnAdd ){
		    	// The title Add button toggles the tray and clears any chosen meal; a group's add
		    	// button instead sets that meal before opening the tray.
		    	if(menuOpen){
					hideMenu();
		    	} else {
		    		getApp().resetMealToTrack();
					showMenu();
		    	}
	   		} else if (v == btnSearch) {
	   			getApp().goToTabFrom(0, "dailyPlan");
		    } else if (v == btnScan) {
		    	
		    	getApp().googleTrackEvent("Scan UPC", "scan", "From Daily Plan", 0);
		    	DailyPlanParent.self.scanItem();
		    } else if (v == btnCustom) {
		    	DailyPlanParent.self.customItems();
		    } else if (v == btnFavs) {
		    	getApp().goToTabFrom(6, "dailyPlan");
		    } else if (v == btnSync) {
		    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		    	// When "showTorveviaMenu" is 0, the sync message is shown instead of syncing.
		    	if(prefs.getInt("showTorveviaMenu", 0) == 0){
		    		callAlert(getString(R.string.sync_message), getString(R.string.sync_message_title));
		    	} else {
		    		SyncDay();
		    	}
		    } else if (v == btnCloseMenu) {
		    	hideMenu();
		    } else if (v == btnClearDay) {
		    	clearDay();
		    }
	}
	
	
    // Maps a list group position (Breakfast, Snack, Lunch, Snack, Dinner) to its MealLUT code
    private int mapGroupPositionToMealLUT(int group) {
        int mealLUT = -1;

        switch (group) {
            case 0:
                mealLUT = 0;
                break;

            case 1:
                mealLUT = 3;
                break;

            case 2:
                mealLUT = 1;
                break;

            case 3:
                mealLUT = 4;
                break;

            case 4:
                mealLUT = 2;
                break;
        }

        return mealLUT;
    }

	/**
	 * Ignored in edit mode. The row's JSON is first handed to the parent with setEditData. A
	 * placeholder row, or a null group, opens the menu for that meal; a real item opens its detail
	 * view from its FoodID and Type. Returning false leaves the click unconsumed.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    	String foodID = "";
		String foodType = "";
		
		if(!isStateEdit()){
			//** Check if group is Empty
			if(childrenArray[groupPosition] != null){
		        JSONObject dataObj;
				try {
					dataObj = new JSONObject(childrenArray[groupPosition][childPosition].toString());
					
					DailyPlanParent.self.setEditData(childrenArray[groupPosition][childPosition].toString());
					
					if(dataObj.getString("FoodName").equals("empty")){
						getApp().setMealToTrack(mapGroupPositionToMealLUT(groupPosition));
						showMenu();
					} else {
				    	foodID = dataObj.getString("FoodID");
				    	foodType = dataObj.getString("Type");
				    	DailyPlanParent.self.showItemDetail(Integer.valueOf(foodID), foodType, false, true);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				getApp().setMealToTrack(mapGroupPositionToMealLUT(groupPosition));
				showMenu();
			}
		}
		return false;
	}

	public void onGroupCollapse(int groupPosition) {
	}

	/**
	 * Returning true consumes every header tap, so groups are never expanded or collapsed by
	 * tapping their headers.
	 */
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		return true;
	}

	/**
	 * The observer is fetched again, since the one stored in onCreate can stop being alive. The
	 * height read here is the one setState restores in list mode and reduces by 100 in edit mode.
	 */
	public void onGlobalLayout() {
        // Only needed once, to read the list holder's height
		vto = listHolder.getViewTreeObserver();
        vto.removeGlobalOnLayoutListener(this); 
        listHeight = listHolder.getHeight(); 
	}
	
}
