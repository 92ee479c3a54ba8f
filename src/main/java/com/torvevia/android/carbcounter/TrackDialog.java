/*
 * Shows a food, recipe or scanned item in a dialog, lets the user pick unit, amount, meal and
 * date, then posts the entry to the server. The constructor sets up one of three item kinds from
 * its JSON arguments: a scanned item (fID -5, nutrients from scanData), a list food (units from
 * itemData's Table1), or a recipe. In the "edit" phase it also fills the inputs from editData.
 * Clicks and spinner callbacks update shared fields such as curYear/curMonth/curDay and unitID,
 * and submitData reads them to start trackFoodItem. When an edited entry's date changed,
 * submitData first starts deleteServerCall, whose success handler then starts trackFoodItem with
 * the fields submitData left behind.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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

// Dialog that lists info about a food or recipe and lets the user
// fill out how they want it tracked.

public class TrackDialog extends Dialog implements android.view.View.OnClickListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener{

	//Instance Variables
		private String apiURL = ((TorveviaApp) TorveviaApp.getContext()).getUrl();
		private Activity owner;
		/**
		 * One-based index into the size list: showSizeDialog selects selectedSize-1, and the size
		 * spinner stores position+1.
		 */
		private int selectedSize = 1;
		private String selectedMeasurement = "";
		/**
		 * UNitID of the chosen unit, taken from servingArray. trackFoodItem.doInBackground reads
		 * this outer field when the request runs, not when the task is built, and sends it for
		 * InsertDailyPlanItem2 and EditDailyFoodLog.
		 */
		private String unitID = "";
		private Context mContext;
		private Spinner sizeSpinner;
		private Spinner typeSpinner;
		private String phase;
		private String itemType;
		private String scanData;
		private String editData;
		/**
		 * -5 marks a scanned item; constructor, submitData and both tasks branch on it.
		 */
		private int fID;
		private String fName;
		private TextView titleText;
		private TextView size;
		private TextView servingSizeText;
		private TextView amountTV;
		private Spinner meal;
		private TextView day;
		private ImageView closeBtn;
		/**
		 * Divisor used to scale the scanned nutrients to the entered amount; never zero or
		 * negative after the constructor.
		 */
		private Double servingVal;
		/**
		 * Table1 rows, kept in step with servingNameArray: index i of one matches index i of the
		 * other.
		 */
		private JSONArray servingArray;
		private String[] servingNameArray;
		private Boolean dateChanged = false;
		private Boolean dateChangedOnEdit = false;
		/**
		 * Both IDs stay empty unless the edit phase loads them from editData.
		 */
		private String foodLogID = "";
		private String foodLogDailyID = "";
		private boolean firstSelect = true; 
		/**
		 * selectedDate, selectedMeal and mealLut are set by submitData and later read again by
		 * deleteServerCall.onPostExecute when it re-adds an entry.
		 */
		private String selectedDate = "";
		private String selectedMeal = "";
		private String mealLut;
		SharedPreferences mPrefs;
		/**
		 * Calendar fields, so curMonth is zero-based (0 = January); every display or send adds 1.
		 */
		private int curYear;
		private int curMonth;
		private int curDay;
		private String mealSize = "";
		private String usertoken = "";
		private TextView trackBtn;
		private ImageButton fbBtn;
		private ImageButton twitterBtn;
		private DatePickerDialog dp;
		private double scannedCarbs;
		private double scannedFiber;
		private double scannedCalories;
		private double scannedFat;
		private double scannedProtein;
		private double amount = 1.0;
		private double netCarbs = 0.0;
		private int amountItn = 1;
		private int userid = 0;
		/**
		 * "0" or "1". Loaded from editData in edit mode, otherwise set in submitData by comparing
		 * the chosen date with today.
		 */
		private String isReported = "0";
		/**
		 * Loaded date as zero-padded MM/dd/yyyy, built the same way submitData builds
		 * selectedDate, so a plain string compare detects a changed date.
		 */
		private String originalDate;
		Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		static final int DATE_DIALOG_ID = 999;
		
		
		/**
		 * Stores the picked date for submitData and shows it unpadded as month-day-year with a
		 * trailing space; e.g. selectedMonth 2 and selectedDay 5 give text starting "3-5-".
		 */
		private DatePickerDialog.OnDateSetListener datePickerListener 
        = new DatePickerDialog.OnDateSetListener() {

	// when dialog box is closed, below method will be called.
    	public void onDateSet(DatePicker view, int selectedYear,
    			int selectedMonth, int selectedDay) {
    		curYear = selectedYear;
    		curMonth = selectedMonth;
    		curDay = selectedDay;
    		day.setText(new StringBuilder().append(curMonth + 1).append("-").append(curDay).append("-").append(curYear).append(" ")); 
            dp.hide();
    	}
	};
	
	private Tracker tracker;
	
	//Track Food Dialog
	public TrackDialog(Context context, int theme, int foodid, String foodName, String servingString, Double sVal, int mealToTrack, String sd, String itemData, String type, String carbs, String phase, String editDataStr){
		// setContentView must come before every findViewById below, or the lookups find no views.
		super(context,theme);
		mContext = context;
		setContentView(R.layout.track_dialog);
		fID = foodid;
		scanData = sd;
		editData = editDataStr;
		fName = foodName;
		titleText = (TextView) findViewById(R.id.track_item_title);
		titleText.setText(foodName);
		itemType = type;
		// Zeroed so that only the scanned branch fills nutrient values.
		scannedCarbs = 0;
		scannedFiber = 0;
		scannedCalories = 0;
		scannedFat = 0;
		scannedProtein = 0;
		this.phase = phase;
		
		size = (TextView) findViewById(R.id.track_size_txt);
		servingSizeText = (TextView) findViewById(R.id.trackservingsize);
		amountTV = (TextView) findViewById(R.id.track_amount_txt);
		amountTV.setOnClickListener(this);
	
		// Scanned item: the unit list has a single entry, serving_size_uom. The amount box is
		// prefilled with serving_size. selectedMeasurement and unitID stay empty, and size gets no
		// click listener.
		if(fID == -5){
			scannedCarbs = Double.parseDouble(carbs);
			servingNameArray = new String[1];
			
			try {
				JSONObject jObject = new JSONObject(scanData);
				jObject = jObject.getJSONObject("result");
				servingNameArray[0] = jObject.getString("serving_size_uom");
				size.setText(servingNameArray[0]);
				amountTV.setText(jObject.getString("serving_size"));
				scannedFiber = jObject.getDouble("fiber_per_serving");
				scannedCalories = jObject.getDouble("calories_per_serving");
				scannedFat = jObject.getDouble("total_fat_per_serving");
				scannedProtein = jObject.getDouble("protein_per_serving");
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(!itemType.equals("TorveviaRecipe")){
			try {
				JSONObject jObject = new JSONObject(itemData);
				jObject = jObject.getJSONObject("data");
				servingArray = jObject.getJSONArray("Table1");
				if(servingArray.length() > 0){
					servingNameArray = new String[servingArray.length()];
					for(int i = 0; i < servingArray.length();i++){
						servingNameArray[i] = servingArray.getJSONObject(i).getString("UnitName");
					}
				}
				selectedMeasurement = servingNameArray[0];	
				unitID = servingArray.getJSONObject(0).getString("UNitID");
				size.setText(servingNameArray[0]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			servingSizeText.setText(servingString);
			// Only this branch makes size clickable, so showTypeDialog, which walks servingArray,
			// is reached only when servingArray was loaded.
			size.setOnClickListener(this);
		}else{
			// Recipe: no unit list; the size text is the serving string itself and is what
			// submitData sends as the serving size.
			size.setText(servingString);
		}
		servingSizeText.setText(servingString);
	
		// A zero or negative sVal becomes 1.0, so amount / servingVal cannot divide by zero; e.g.
		// sVal 0 with amount 3 scales by 3.
		servingVal = sVal > 0 ? sVal : 1.0;
		
		closeBtn = (ImageView) findViewById(R.id.trackclosebtn);
		closeBtn.setOnClickListener(this);	

		// Meal spinner filled from a resource array. submitData reads its selected text directly,
		// so the listener here only moves the highlight.
		meal = (Spinner) findViewById(R.id.track_meal_txt);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				mContext, R.array.meal_type_array,
				R.layout.track_mealtype_spinner);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		meal.setAdapter(adapter);
		meal.setOnItemSelectedListener(this);
		// A negative mealToTrack leaves the spinner on its default item.
		if(mealToTrack >=0){
			setMealSelection(mealToTrack);	
		}
		
		day = (TextView) findViewById(R.id.track_date_txt);
		day.setOnClickListener(this);
		// Defaults the date to today; c is reused below in edit mode to parse the stored date.
		final Calendar c = Calendar.getInstance();
		curYear = c.get(Calendar.YEAR);
		curMonth = c.get(Calendar.MONTH);
		curDay = c.get(Calendar.DAY_OF_MONTH);
		
		
		
		trackBtn = (TextView)  findViewById(R.id.track_view_btn);
		trackBtn.setOnClickListener(this);
		fbBtn = (ImageButton) findViewById(R.id.btn_connect_fb_track);
		fbBtn.setOnClickListener(this);
		
		twitterBtn = (ImageButton) findViewById(R.id.btn_connect_twitter_track);
		twitterBtn.setOnClickListener(this);
		
		// Edit mode: fills the inputs from editData keys Qty, IsReported, MealLUT, UnitName,
		// trackDate, FoodLogID and FoodLogDailyID, and relabels the button "Save".
		if(this.phase.equals("edit")){
			trackBtn.setText("Save"); 
			
			try {
				JSONObject editObject = new JSONObject(editData);
				amountTV.setText(editObject.getString("Qty"));
				this.isReported = editObject.getString("IsReported");
				this.setMealSelection(editObject.getInt("MealLUT"));
				
				// This loop needs servingArray and servingNameArray of equal length, which only
				// the Table1 branch sets up; recipes and scanned items have no servingArray and
				// skip it. It re-selects the saved unit and its UNitID by matching the unit name.
				for(int i = 0; this.servingArray != null && i < this.servingArray.length(); i++){
					if(servingNameArray[i].equals(editObject.getString("UnitName"))){
						size.setText(servingNameArray[i]);
						unitID = servingArray.getJSONObject(i).getString("UNitID");
					}
				}
				new Date(editObject.getString("trackDate"));
				// If trackDate fails to parse, c keeps today's date and the entry is treated as
				// dated today.
				DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
				try {
					c.setTime(df.parse(editObject.getString("trackDate")));
				} catch (ParseException e) {
					e.printStackTrace();
				}  
				
				curYear = c.get(Calendar.YEAR);
				curMonth = c.get(Calendar.MONTH);
				curDay = c.get(Calendar.DAY_OF_MONTH);
				
				// Zero-pads month and day so originalDate matches submitData's format; e.g. month
				// index 2 and day 7 give "03/07/" followed by the year.
				String trackMonth = "";
				String trackDay = "";
				if(curMonth + 1 < 10){
					 trackMonth = "0" + Integer.toString(curMonth + 1);
				}else{
					 trackMonth = Integer.toString(curMonth + 1);
				}
				if(curDay <10){
					 trackDay = "0" + Integer.toString(curDay);
				}else{
					trackDay = Integer.toString(curDay);
				}
				originalDate = trackMonth + "/" + trackDay + "/" + curYear; 
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
				// Compares whole days, both sides parsed with the same US pattern. A same-day
				// entry gets isReported "0" and keeps the layout's default day text; any other day
				// is shown in the day field.
				try {
					Date trackDateFormat = sdf.parse(editObject.getString("trackDate"));
					Date dateToday = sdf.parse(this.getDateTime());
					if(trackDateFormat.equals(dateToday)){
						this.isReported = "0";
					}else{
						 day.setText(new StringBuilder().append(curMonth + 1).append("-").append(curDay).append("-").append(curYear).append(" ")); 
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				 
				// Kept for EditDailyFoodLog and for the delete-then-re-add path.
				this.foodLogID = editObject.getString("FoodLogID");
				this.foodLogDailyID = editObject.getString("FoodLogDailyID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		Context mCtx = mContext;
	    // Tracker used by googleTrackEvent for share and track events.
	    GoogleAnalytics myInstance = GoogleAnalytics.getInstance(mCtx.getApplicationContext());

	    // Get the tracker
	    tracker = myInstance.getDefaultTracker();
	    
	    // Starts every input with the inactive border; amountTV loses focus so no field begins
	    // highlighted.
	    this.resetInputBackgrounds();
	    amountTV.clearFocus();
	}

	/**
	 * Maps a MealLUT code to a spinner position in the meal resource's order; e.g. code 3 selects
	 * position 1. Codes outside 0-4 leave the selection unchanged. submitData does the reverse by
	 * matching the item text.
	 */
	private void setMealSelection(int mealLUT){
		switch(mealLUT){
			case 0:
				meal.setSelection(0);
				break;
			case 1:
				meal.setSelection(2);
				break;
			case 2:
				meal.setSelection(4);
				break;
			case 3:
				meal.setSelection(1);
				break;
			case 4:
				meal.setSelection(3);
				break;
		}
	}
	@Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // getOwnerActivity is read here because the dialog is attached to its window by this
        // point.
        owner = this.getOwnerActivity();
    }
	private void hideTrackDialog(){
		// hide, not dismiss, so the dialog object and its views persist after closing.
		this.hide();
	}
	
	private void googleTrackEvent(String category, String action, String label, long value){
		tracker.trackEvent(category, action, label, value); 
	}


	/**
	 * Close, share and amount are matched by id or view reference. Every other click, such as
	 * size, date or the track button, goes to displayDialog, which switches on the view id.
	 */
	public void onClick(View v) { 
		if(v.getId() == R.id.trackclosebtn){
			hideTrackDialog();
		}
		else if(v == fbBtn){
			googleTrackEvent("share", "facebook", "Post tracked item to FB", 0); 
			launchFacebook();
		}else if(v == twitterBtn){
			googleTrackEvent("share", "twitter", "Post tracked item to Twitter", 0); 
			launchTwitter();
		}else if(v == amountTV){
			resetInputBackgrounds();
			amountTV.setBackgroundResource(R.drawable.blue_border_active); 
		}
		else{
			displayDialog(v);
		}
	}  
	/**
	 * Plain-text share intent. The first resolved activity whose package or class name contains
	 * "twitter", ignoring case, gets the intent pinned to its package. The chooser is shown either
	 * way, listing every match when none was pinned.
	 */
	private void launchTwitter()
	{
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_SUBJECT, "Example Diet Tracker");
	    intent.putExtra(Intent.EXTRA_TEXT, "Example Diet Tracker, tracking : " + titleText.getText());
	    PackageManager pManager = 
	    		mContext.getPackageManager();
	    intent.addCategory(Intent.CATEGORY_DEFAULT);

	    List<ResolveInfo> resolveInfo = 
	    		pManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    for(int i=0;i<resolveInfo.size();i++) 
	    {
	        ResolveInfo ri = resolveInfo.get(i);
	        ActivityInfo ai = ri.activityInfo;
	        if (ai.packageName.toLowerCase().contains("twitter")|| ai.name.toLowerCase().contains("twitter")) 
	        {
	            intent.setPackage(ai.packageName);
	            break;
	        }
	    }
	    mContext.startActivity(
	    		Intent.createChooser(intent, "Share Via"));
	}

	private void launchFacebook(){
		// Facebook login and sharing are handled by the main activity's static instance.
		TorveviaCarbCounterActivity.self.launchFacebook();
	}
	
	/**
	 * Opens the Facebook feed dialog with the given access token; the listener only logs
	 * completion or a Facebook error and ignores the other outcomes.
	 */
	public void updateStatus(String accessToken){
		Bundle bundle = new Bundle();
		bundle.putString("name", "Example Diet Counter");
		bundle.putString("description", "Use this app to help track your carbs!");
		bundle.putString("access_token", accessToken);
		facebook.dialog(mContext,"feed",bundle, new Facebook.DialogListener() { 
			

		    public void onComplete(Bundle values) {
		    	Log.d("TrackDialog", "second ON COMPLETE CALLED");
		    }

		    public void onFacebookError(FacebookError error) {
		    	Log.d("TrackDialog", "ON FB ERROR");
		    }

		     

		    public void onError(DialogError e) {}

		    public void onCancel() {}

		});
	}
	 
	/**
	 * Every click first clears all highlights, then highlights only the touched input. Meal only
	 * gets the highlight because the spinner opens its own popup.
	 */
	private void displayDialog(View v){
		resetInputBackgrounds();
		switch(v.getId()){
			case(R.id.track_size_txt):
				size.setBackgroundResource(R.drawable.blue_border_active);
				showTypeDialog();
				break;
			case(R.id.track_meal_txt):
				meal.setBackgroundResource(R.drawable.blue_border_active);
				break;
			case(R.id.track_date_txt):
				day.setBackgroundResource(R.drawable.blue_border_active);
				showDateDialog();
				break;
			case(R.id.track_view_btn):
				submitData();			
				break;
			default:
				break;
		
		}
	}
	/**
	 * Builds every request value from the current inputs, in this order: date, meal code,
	 * credentials, action, amount, report flag, net carbs. It then starts one network task, or the
	 * delete task when an edit moved the date.
	 */
	private void submitData(){ 
		String trackMonth = "";
		String trackDay = "";
		
		// Same padding as the constructor, so selectedDate can equal originalDate; e.g. curMonth
		// 10 and curDay 3 give "11/03/" followed by the year.
		if(curMonth + 1 < 10){
			 trackMonth = "0" + Integer.toString(curMonth + 1);
		}else{
			 trackMonth = Integer.toString(curMonth + 1);
		}
		if(curDay <10){
			 trackDay = "0" + Integer.toString(curDay);
		}else{
			trackDay = Integer.toString(curDay);
		}
		selectedDate = trackMonth + "/" + trackDay + "/" + curYear;
		// Local flag, separate from the dateChanged field; true only in the edit phase when the
		// padded date differs from the loaded one.
		Boolean dateChanged = false;
		if(!selectedDate.equals(originalDate) && phase.equals("edit")){
			dateChanged = true;
		}
		
		selectedMeal = meal.getSelectedItem().toString();
		mealSize = (String) size.getText();
		
		// Turns the meal text back into the server code that setMealSelection reads; text with no
		// match sends "-1".
		if(selectedMeal.equals("Breakfast")){
			mealLut = "0";
		}else if(selectedMeal.equals("Lunch")){
			mealLut = "1";
		}else if(selectedMeal.equals("Dinner")){
			mealLut = "2";
		}else if(selectedMeal.equals("Snack 1")){
			mealLut = "3";
		}else if(selectedMeal.equals("Snack 2")){
			mealLut = "4";
		}else{
			mealLut = "-1";
		}	
		 
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Missing preferences fall back to user 0 and an empty token.
		userid = prefs.getInt("userID", 0); 
		usertoken = prefs.getString("token", "");  
		String action = "";
		// Edit takes precedence over item kind, so editing a scanned item sends EditDailyFoodLog,
		// not AddUPCFood.
		if(phase.equals("edit")){
			action ="EditDailyFoodLog";
		}else if(fID == -5){
			action ="AddUPCFood";
		}else if(itemType.equals("TorveviaRecipe")){
			action = "InsertDailyPlanItem";  
		}else{
			action = "InsertDailyPlanItem2";
		}
		
		amount = 1.0;
		netCarbs = 0.0;
		// An empty amount box counts as one unit.
		if(amountTV.getText().toString().length() == 0){
			amount = 1;
		}else{
			amount = Float.valueOf(amountTV.getText().toString()).floatValue();
		}
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		try {
			Date enteredDate = sdf.parse(selectedDate);
			Date dateToday = sdf.parse(this.getDateTime());
			
			// A future date gives "0". Today or earlier gives "1" for a new entry, while an edit
			// keeps the flag it loaded.
			if(enteredDate.after(dateToday)){
				isReported = "0";
			}else {
				if(!phase.equals("edit")){
					isReported = "1";
				}
				
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Only scanned items get net carbs here; e.g. scannedCarbs 20, amount 3 and servingVal 2
		// give 20 * 1.5 = 30.0. Other kinds send 0.0.
		if(fID == -5){
			
			netCarbs = scannedCarbs * (amount / servingVal); 
		}
		
		// Truncates toward zero, e.g. 2.7 becomes 2; the request uses amount, not this value.
		amountItn = (int) amount;
		
		// A moved entry is deleted first, and deleteServerCall re-adds it only after the delete
		// succeeds, so the fields used for the re-add must not change in between.
		if(dateChanged == true){
			// we need to remove it and add it to the server with a new date
			new deleteServerCall("DeleteDailyPlanItem", prefs.getInt("userID", 0), prefs.getString("token", ""), foodLogID).execute();
		}else{
			new trackFoodItem(action, fID, selectedDate, mealLut, mealSize, Integer.toString(userid), usertoken, Double.toString(amount), scanData, Double.toString(netCarbs),dateChanged, foodLogID,foodLogDailyID, isReported, servingVal).execute();		
		}
		
		if(phase.equals("edit")){
			// Label comes from the "itemTypeToTrack" preference, empty if unset.
			googleTrackEvent("Tracking", "edit track", prefs.getString("itemTypeToTrack", ""), 0);
		}else{
			googleTrackEvent("Tracking", "track", prefs.getString("itemTypeToTrack", ""), 0);	
		}
	}
	
	 
	private void resetInputBackgrounds(){
		size.setBackgroundResource(R.drawable.blue_border_inactive);
		amountTV.setBackgroundResource(R.drawable.blue_border_inactive); 
		meal.setBackgroundResource(R.drawable.blue_border_inactive);
		day.setBackgroundResource(R.drawable.blue_border_inactive);
	}
	
	/**
	 * Binds the unit names to a placeholder spinner, selects the stored one-based size, and opens
	 * its popup with performClick; the tag routes its selections in onItemSelected.
	 */
	private void showSizeDialog(){
		sizeSpinner = (Spinner)findViewById(R.id.track_meal_size_placeholder); 
		ArrayAdapter<String> adapter =
		        new ArrayAdapter<String>(mContext, R.layout.track_mealtype_spinner, servingNameArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sizeSpinner.setAdapter(adapter);
		sizeSpinner.setTag("sizespinner");
		sizeSpinner.setPrompt("Select Size");
		sizeSpinner.setSelection(selectedSize-1);
		sizeSpinner.setOnItemSelectedListener(this);
	    sizeSpinner.performClick();
	     
	}
	/**
	 * Opens the unit list with the current unit preselected. setSelection with animate false
	 * changes the position before the listener is attached. The loop needs servingArray and
	 * servingNameArray of equal length, which only the Table1 branch provides.
	 */
	private void showTypeDialog(){
		typeSpinner = (Spinner)findViewById(R.id.track_meal_measurement_placeholder);
		ArrayAdapter<String> adapter =
		        new ArrayAdapter<String>(mContext, R.layout.track_mealtype_spinner, servingNameArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);
		for(int i = 0; i<servingArray.length(); i++){
			if(servingNameArray[i].equals(size.getText().toString())){
				
			typeSpinner.setSelection(i, false);	
			}
		}
		typeSpinner.setTag("typespinner");
		typeSpinner.setOnItemSelectedListener(this);
		typeSpinner.setPrompt("Select Measurement");
	    typeSpinner.performClick();
	     
	}
	private void showDateDialog(){
		// A new picker each time, starting from the current cur* date; datePickerListener writes
		// the choice back.
		dp = new DatePickerDialog(mContext, datePickerListener, curYear, curMonth, curDay);
		dp.show();
	}
	
	
	
	
	
	/**
	 * Routes by the tag set in showSizeDialog or showTypeDialog. For the unit spinner, the adapter
	 * was built from servingNameArray in Table1 order, so the position indexes servingArray
	 * directly and unitID follows the chosen name. The untagged meal spinner falls to the last
	 * branch, which only moves the highlight.
	 */
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) { 
			if(arg0.getTag() == "sizespinner")
			{
				selectedSize = arg2+1;
				size.setText(arg0.getItemAtPosition(arg2).toString());
				firstSelect = true;
			}else if(arg0.getTag() == "typespinner")
			{
				selectedMeasurement = arg0.getItemAtPosition(arg2).toString();
				try {
					unitID = servingArray.getJSONObject(arg2).getString("UNitID");
				} catch (JSONException e) { 
					e.printStackTrace();
				}
				size.setText(selectedMeasurement);
				firstSelect = false;
			}else{
				resetInputBackgrounds();
				meal.setBackgroundResource(R.drawable.blue_border_active);
			}
	} 

	public void onNothingSelected(AdapterView<?> arg0) {
		// Only the size spinner reacts to an empty selection; firstSelect is set but not read in
		// this class.
		if(arg0.getTag() == "sizespinner")
		{
			firstSelect = true; 
		}
	}
	  
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Reads the tag and discards it; clicks on list items have no effect here.
		arg0.getTag();
	}
	
	private void showMessage(String msg){
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}

	private void callAlert(String message,String title)
	{
		// Cancelable one-button alert used for failed requests; OK simply cancels it.
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		dialog.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialog.show();
	}	
	
	/**
	 * Today as MM/dd/yyyy in the default locale, which the callers reparse with a US-locale
	 * pattern to compare at day granularity.
	 */
	private String getDateTime() {
	    SimpleDateFormat dateFormat = new SimpleDateFormat(
	            "MM/dd/yyyy");
	    Date date = new Date();
	    return dateFormat.format(date);
	}
	
	/**
	 * Holds a copy of the submit values, except unitID, which it reads from the outer dialog.
	 * Shows a progress dialog while posting, then reports the result and, on success, hides the
	 * dialog and asks the main activity to refresh.
	 */
	public class trackFoodItem extends AsyncTask<Void, Void, String>{
		private int foodId;
		private String date;
		private String foodlut;
		private String servingsize;
		private String uid;
		private String utoken;
		private String qty;
		ProgressDialog progressDialog;
		private Boolean dateChanged;
		private String foodLogID;
		private String foodLogDailyID;
		private String isReported;
		private Double servingVal;
		private String action;
		private String calories;
	    private String fat;
	    private String fiber;
	    private String foodname;
	    private String netcarbs;
	    private String protein;
	    private String upc;
	    private String unitname;
		
		/**
		 * For a scanned item, each nutrient is scaled by qty / servingVal; e.g.
		 * calories_per_serving 150, qty "3.0" and servingVal 2 give "225.0". Fiber defaults to "0"
		 * when absent. A JSON error leaves these fields null, and AddUPCFood then sends them as
		 * they are.
		 */
		public trackFoodItem(String actionName,int fid,String d, String lut, String ss, String id, String token, String q, String scanData, String carbs, Boolean changed, String foodID, String dailyID, String reported, Double sval){
			action = actionName;
			foodId = fid;
			date = d;
			foodlut = lut;
			servingsize = ss;
			uid = id;
			utoken = token;
			qty = q;
			dateChanged = changed;
			foodLogID = foodID;
			foodLogDailyID = dailyID;
			isReported = reported;
			servingVal = sval; 
			
			try {
				if(fid == -5){
					JSONObject jObject = new JSONObject(scanData);
					jObject = jObject.getJSONObject("result");
					Double qtyVal = new Double(qty);
					calories = Double.toString(jObject.getDouble("calories_per_serving") * (qtyVal/servingVal));
				    fat = Double.toString(jObject.getDouble("total_fat_per_serving") * (qtyVal/servingVal));
				    if(jObject.has("fiber_per_serving")){
				    	fiber = Double.toString(jObject.getDouble("fiber_per_serving") * (qtyVal/servingVal));
				    }else{
				    	fiber = "0";
				    }
				    foodname = fName; 
				    netcarbs = carbs;
				    protein = Double.toString(jObject.getDouble("protein_per_serving") * (qtyVal/servingVal));
				    upc = jObject.getString("upc");
				    unitname = jObject.getString("serving_size_uom");
				}
				
			} 
			catch (JSONException e) {
				e.printStackTrace();
			} 
			
			
		}
		@Override
        protected void onPreExecute() { progressDialog = ProgressDialog.show(mContext, "", "Sending Data"); }

        /**
         * A null result (network failure) or the literal "No results returned" gets the error
         * alert. Otherwise only a success value reading "true" counts. A JSON parse error is only
         * printed, so the progress dialog closes with no message.
         */
        @Override
        protected void onPostExecute(String result) { 
        	progressDialog.dismiss(); 
        	if(result == null || result.equals("No results returned")){
        		callAlert(mContext.getString(R.string.track_error_message),mContext.getString(R.string.track_error_title));
        		
        	}else{
        		try {
    				JSONObject jObject = new JSONObject(result);
    				if(!"true".equals(jObject.getString("success"))){
    					showMessage("There was an error tracking this item. Please try again.");
    				}else{
    					showMessage("This item has been tracked and added to your plan.");
    					hideTrackDialog();
    					Boolean edit = false;
    					if(phase.equals("edit")){
    						edit = true;
    					}
    					// The edit flag tells the main activity whether this was a save or a new
    					// track.
    					TorveviaCarbCounterActivity.self.checkReturnSection(edit);
    				}
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
        	}  	
        	
        }
        @Override
        protected String doInBackground(Void... params) { 
            String responseStr = "";
            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost httppost = new HttpPost(apiURL);  

                // 16 is only the starting capacity; AddUPCFood sends 15 fields.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(16);
               
                if(action.equals("AddUPCFood")){
                	nameValuePairs.add(new BasicNameValuePair("Calories",calories));
                	nameValuePairs.add(new BasicNameValuePair("Fat",fat));
                	nameValuePairs.add(new BasicNameValuePair("Fiber",fiber));
                	nameValuePairs.add(new BasicNameValuePair("FoodName",foodname));
                	nameValuePairs.add(new BasicNameValuePair("NetCarbs",netcarbs));
                	nameValuePairs.add(new BasicNameValuePair("Protein",protein));
                	nameValuePairs.add(new BasicNameValuePair("UPC",upc));
                	nameValuePairs.add(new BasicNameValuePair("Unitname",unitname));
                }else if(action.equals("InsertDailyPlanItem2")){
                	nameValuePairs.add(new BasicNameValuePair("UnitID",unitID));
                }else if(action.equals("EditDailyFoodLog")){
                	nameValuePairs.add(new BasicNameValuePair("UnitID",unitID));
                	nameValuePairs.add(new BasicNameValuePair("foodLogID",foodLogID));
                	nameValuePairs.add(new BasicNameValuePair("foodLogDailyID",foodLogDailyID));
                }
                nameValuePairs.add(new BasicNameValuePair("action",action));
                nameValuePairs.add(new BasicNameValuePair("userId",uid));
                nameValuePairs.add(new BasicNameValuePair("token",utoken));
                nameValuePairs.add(new BasicNameValuePair("mealLut",foodlut));
                nameValuePairs.add(new BasicNameValuePair("foodId", Integer.toString(foodId)));
                nameValuePairs.add(new BasicNameValuePair("startDate",date));   
                nameValuePairs.add(new BasicNameValuePair("Qty",qty));  
                new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                nameValuePairs.add(new BasicNameValuePair("isReported",isReported));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
             
                // Execute HTTP Post Request
                HttpResponse response = client.execute(httppost);
                InputStream content = response.getEntity().getContent();
                
                BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                String s = ""; 
                while ((s = buffer.readLine()) != null) {
                    responseStr += s;  
                }    
                return responseStr;

            } catch (IOException ex) {  
                Log.e("TrackDialog", "%%%%%%%%%% IOException", ex);

            } 
            finally {
                client.getConnectionManager().shutdown();  
            }

            return null;
        }   
	}

	/**
	 * Posts a DeleteDailyPlanItem for one log entry and, on success, starts a trackFoodItem that
	 * re-adds it from the dialog's current fields.
	 */
	public class deleteServerCall  extends AsyncTask<Void, Void, String>{

        private int uid;
        private String token;
        private ProgressDialog progressDialog;
        private String action;
        private String nextTask;
        private Boolean displayLoader;
        private String foodLogID;
        
        public deleteServerCall(String action, int us, String to, String logID) {

          
          this.action = action;
          this.uid = us;
          this.token = to;
          this.foodLogID = logID;
          
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A failed delete shows the same error as a failed track, and the item is not
            // re-added.
            if(result == null){
            	callAlert(mContext.getString(R.string.track_error_message),mContext.getString(R.string.track_error_title));
            	return;
            }
			try {
				JSONObject jObject = new JSONObject(result);
				// A missing or non-boolean success value throws JSONException, which is only
				// printed, so no message is shown.
				boolean success = jObject.getBoolean("success");
				if(success){
					String action = "";
					// The edit case is left out so the re-add is a fresh insert, not an
					// EditDailyFoodLog.
					if(fID == -5){
						action ="AddUPCFood";
					}else if(itemType.equals("TorveviaRecipe")){
						action = "InsertDailyPlanItem";  
					}else{
						action = "InsertDailyPlanItem2";
					}
					
					
					// This re-adds the deleted entry using the dialog's fields as they stood at
					// submit time, with the amount and serving value sent as submitData sends
					// them. The action is chosen the same way as in submitData, but without the
					// edit case.
					new trackFoodItem(action, fID, selectedDate, mealLut, mealSize, Integer.toString(userid), usertoken, Double.toString(amount), scanData, Double.toString(netCarbs),dateChanged, this.foodLogID, foodLogDailyID, isReported, servingVal).execute();	

				}else{
					showMessage("There was an error tracking this item. Please try again.");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }


        @Override
        protected String doInBackground(Void... params) { 
            String responseStr = "";
            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost httppost = new HttpPost(apiURL);
 
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6); 
                nameValuePairs.add(new BasicNameValuePair("action",action));
                nameValuePairs.add(new BasicNameValuePair("userID",Integer.toString(uid)));
                nameValuePairs.add(new BasicNameValuePair("token",token));
                nameValuePairs.add(new BasicNameValuePair("foodLogId",foodLogID));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
             
                // Execute HTTP Post Request
                HttpResponse response = client.execute(httppost);
                InputStream content = response.getEntity().getContent();
                
                BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                String s = ""; 
                while ((s = buffer.readLine()) != null) {
                    responseStr += s;  
                }    
                return responseStr;

            } catch (IOException ex) {  
                Log.e("TAG", "%%%%%%%%%% IOException", ex);

            } 
            finally {
                client.getConnectionManager().shutdown();  
            }

            return null;
        }
	}
}
