/*
 * Food search screen hosted inside the `FoodParent` group. The user picks a search type in a radio
 * group, optionally a phase 1–4 and a keyword. `runSearch` then validates and starts a
 * `queryTask`. That task posts form parameters to the app URL on a worker thread and hands the
 * JSON reply to `parseSearchResults`. `parseSearchResults` builds a summary string and passes the
 * rows to `FoodParent` for display. `typeStr`, `phaseID` and the keyword field are the shared
 * state read by both the request and the summary. Phase buttons are greyed out and unclickable
 * while the grocery type is checked. Alerts and the progress dialog are built on `FoodParent.self`
 * rather than on this activity.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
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

public class FoodActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	
	private static final String TAG = FoodActivity.class.getSimpleName();
	
	/**
	 * Endpoint taken from the app in `onCreate`; `doInBackground` posts every search to it.
	 */
	private String URL = "";
	/**
	 * Selected phase, 1 to 4, default 1. It drives the carb ceiling, the phase parameter and the
	 * summary text.
	 */
	private int phaseID = 1;
	/**
	 * Total match count read from the reply's Table1 Counter field and passed along with the rows.
	 */
	private int resultCountStr = 0;
	final Context context = this;
	
	private ImageButton btnScan;
	private ImageView phase1Btn, phase2Btn, phase3Btn, phase4Btn;
	private Button btnSearch;
	private EditText keywordInput;
	
	private RadioGroup typeBtns;
	private RadioButton groceryBtn;
	private RadioButton recipesBtn;
	private RadioButton restaurantsBtn;
	private RadioButton productsBtn;

	/**
	 * Radio button ids captured in `onCreate` so `onCheckedChanged` can compare the checked id
	 * against them.
	 */
	private int groceryID;
	private int recipesID;
	private int restaurantsID;
	private int productsID;
	/**
	 * Search type: one of "GroceryFood", "Recipes", "RestorauntFood" or "TorveviaProduct". It is
	 * compared by exact spelling in several methods here, so all spellings must stay identical.
	 */
	private String typeStr;
	
	private TextView titleString;
	
	private String selectedCourseName = "";
	private ProgressDialog processDialog;
	
	/**
	 * A keyword is required except for Recipes and TorveviaProduct, e.g. Grocery with an empty
	 * field shows an alert and sends nothing. Otherwise the host's paging offset is reset to 0 and
	 * the keyword is stored there before the task starts.
	 */
	private void runSearch(){
		
		getApp().googleTrackEvent("Food Search", this.typeStr, keywordInput.getText().toString(), this.phaseID);
		
		
		if((!this.typeStr.equals("Recipes")) && (!this.typeStr.equals("TorveviaProduct")) && (keywordInput.getText().length() == 0)){
			callAlert(getString(R.string.keyword_alert_message), getString(R.string.keyword_alert_title));
			
		} else {
			FoodParent.self.setOffset(0);
			FoodParent.self.setKeyword(keywordInput.getText().toString());
			new queryTask().execute();
			
		}

	}
	
	/**
	 * Cancelable alert whose single OK button just cancels it.
	 */
	private void callAlert(String message, String title) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(FoodParent.self);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                 dialog.cancel();
            }
        });
        dialog.show();
	}
	
	/**
	 * Expects an object with success "true" and data holding Table1 (first row has Counter) and
	 * Table (result rows). Any other success value shows a toast. A missing key throws
	 * `JSONException`, which is only logged, so the user sees nothing more.
	 */
	public void parseSearchResults(String jsonResult){
		try {
	    		JSONObject jObject = new JSONObject(jsonResult);
				
	    		if(!"true".equals(jObject.getString("success"))){
						showMessage("Oops, looks like something went wrong, please try your search again");
				} else {
					
		    		// The count is read before Table is checked for emptiness, so Table1 must be
		    		// present even when there are no results.
		    		this.resultCountStr = jObject.getJSONObject("data").getJSONArray("Table1").getJSONObject(0).getInt("Counter");
	    			JSONArray resultArray = jObject.getJSONObject("data").getJSONArray("Table");
	    			
	    			String searchTerms = "";
	    			String keywords = keywordInput.getText().toString();
	    			// An empty Table shows the no-results alert and leaves the search screen in
	    			// place.
	    			if(resultArray.length() <= 0){
	    				
	    				callAlert(getString(R.string.no_search_results_message), getString(R.string.no_search_results_title));
	    				
	    			} else {//create search criteria description to display on return, show results
	    				
	    				// Recipes go to `showRecipeResults`; every other type goes to
	    				// `showResults`. Example: Recipes, phase 2, keyword "soup" gives "Recipes
	    				// + Phase 2 + soup"; with no keyword it stops at "Recipes + Phase 2".
	    				if(this.typeStr.equals("Recipes")){
		    				searchTerms = "Recipes + Phase " + this.phaseID;
		    		    	if(keywords.length() > 0) {searchTerms = searchTerms + " + " + keywords;}
		    		    	FoodParent.self.showRecipeResults(resultArray, searchTerms, this.resultCountStr, FoodParent.self.getOffset(), this.typeStr, this.phaseID);
	    				} else if(this.typeStr.equals("RestorauntFood")) {
	    					searchTerms = "Restaurant + Phase " + this.phaseID;
		    				if(keywords.length() > 0) {searchTerms = searchTerms + " + " + keywords;}
		    		    	FoodParent.self.showResults(resultArray, searchTerms, this.resultCountStr, FoodParent.self.getOffset(), this.typeStr, this.phaseID);
	    				} else if(this.typeStr.equals("TorveviaProduct")) {
	    					searchTerms = "Torvevia Products + Phase " + this.phaseID;
		    				if(keywords.length() > 0) {searchTerms = searchTerms + " + " + keywords;}
		    		    	FoodParent.self.showResults(resultArray, searchTerms, this.resultCountStr, FoodParent.self.getOffset(), this.typeStr, this.phaseID);    				
	    				} else {	    			
		    				if(this.typeStr.equals("GroceryFood")) {searchTerms = "Grocery + " + keywords;}
		    				else if(this.typeStr.equals("RestorauntFood")){searchTerms = "Restoraunt + " + keywords;}
		    		    	FoodParent.self.showResults(resultArray, searchTerms, this.resultCountStr, FoodParent.self.getOffset(), this.typeStr, this.phaseID);
	    				}
	    			}
	    			
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	
	
	@Override
	public void onBackPressed(){
		// Back is delegated to the host group's view stack.
		FoodParent.self.popView();
	}
	
	private void showMessage(String msg){
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0); 
		toast.show();
	}
	
	private void showProcessing(){
		// Indeterminate dialog; each `queryTask` shows it in its constructor and dismisses it in
		// `onPostExecute`.
		processDialog = ProgressDialog.show(FoodParent.self, "", getString(R.string.processing), true);
	}
	
	private void hideProcessing(){
		// Must follow `showProcessing`; `processDialog` is null until that has run once.
		processDialog.dismiss();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.food);
	    
	    titleString = (TextView) findViewById(R.id.sectiontitle);
		getApp().setTitleStyle(titleString);
	    
	    URL = getApp().getUrl();
	    
	    // Kept in a field for the keyword-field toggle in `onClick`.
	    imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    
	    
	    btnScan = (ImageButton) findViewById(R.id.btn_scan);
	    btnScan.setOnClickListener(this);
	    btnSearch = (Button) findViewById(R.id.btn_search);
	    btnSearch.setOnClickListener(this);
	    
	    keywordInput = (EditText) findViewById(R.id.et_keyword);
	    keywordInput.setOnClickListener(this);
	    
	    
	    phase1Btn = (ImageView) findViewById(R.id.phase1_btn);
	    phase1Btn.setOnClickListener(this);
	    
	    phase2Btn = (ImageView) findViewById(R.id.phase2_btn);
	    phase2Btn.setOnClickListener(this);
	    
	    phase3Btn = (ImageView) findViewById(R.id.phase3_btn);
	    phase3Btn.setOnClickListener(this);
	    
	    phase4Btn = (ImageView) findViewById(R.id.phase4_btn);
	    phase4Btn.setOnClickListener(this);
	    
	    typeBtns = (RadioGroup) findViewById(R.id.type_radio_group);
	    typeBtns.setOnCheckedChangeListener(this);

	   
    	groceryBtn = (RadioButton) findViewById(R.id.type_btn_grocery);
	    groceryID = groceryBtn.getId();
	  
	    recipesBtn = (RadioButton) findViewById(R.id.type_btn_recipes);
	    recipesID = recipesBtn.getId();
	    
    	restaurantsBtn = (RadioButton) findViewById(R.id.type_btn_restaurants);
	    restaurantsID = restaurantsBtn.getId();
	    
	    productsBtn = (RadioButton) findViewById(R.id.type_btn_products);
	    productsID = productsBtn.getId();
	      
	    // Starts as grocery; the phases are neutralized at the end of `onCreate` to match.
	    typeStr = "GroceryFood";
	     
	    // If the layout background is a bitmap, it is tiled in both directions.
	    LinearLayout linear = (LinearLayout) findViewById(R.id.break_or_yes_or);
	    Drawable bg = linear.getBackground();
	    if(bg != null && bg instanceof BitmapDrawable){
	        BitmapDrawable bmp = (BitmapDrawable) bg;
	        bmp.mutate(); // make sure that we aren't sharing state anymore
	        bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	    }	
	    
	    // Phases start greyed and unclickable, matching the initial grocery type.
	    neutralizePhases();
	}
	
	 @Override
	 protected void onStart() {
		super.onStart();
		
		// The analytics sessions opened here are closed in `onStop`, so the two calls stay paired.
		EasyTracker.getInstance().activityStart(this); // Google Analytics
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
	 }
	 
	 @Override
	 protected void onPause(){
		 super.onPause();
	 }
	 
	 
	 @Override
	 protected void onStop() {
		super.onStop();
		
		EasyTracker.getInstance().activityStop(this); // Google Analytics
		FlurryAgent.onEndSession(this);
	 }
	
	 @Override
	 protected void onResume() {
		    super.onResume();
		    getApp().googleTrackEvent("Food", "view", "View food search section", 0);
		    // Every return to this screen resets the host's paging offset to 0.
		    FoodParent.self.setOffset(0);
	 }

	 private TorveviaApp getApp() {
		return (TorveviaApp) super.getApplication();
	 }
	 
	 InputMethodManager imm;

	@Override
	public void onClick(View v) {
		
		String btnType = null;
		
		// Dispatches by view identity: scan, search, keyword field, and otherwise a phase image
		// matched by id.
		if (v == btnScan) {	
			getApp().googleTrackEvent("Scan UPC", "scan", "From Food", 0);
			 FoodParent.self.scanItem();
		} else if (v == btnSearch){
			 InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			 // Hides the soft keyboard before the search starts.
			 imm.hideSoftInputFromWindow(btnSearch.getWindowToken(), 0);
			 runSearch();
		} else if (v == keywordInput){
			imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		} else {

			ImageView btn = null;
			switch (v.getId()) {
				// Tapping the phase already selected leaves `btnType` null, so nothing is redrawn.
				// A new phase stores its number and image for the highlight step.
				case R.id.phase1_btn: if(this.phaseID != 1) {this.phaseID = 1; btn = phase1Btn; btnType = "phase";} break;
				case R.id.phase2_btn: if(this.phaseID != 2) {this.phaseID = 2; btn = phase2Btn; btnType = "phase";} break;
				case R.id.phase3_btn: if(this.phaseID != 3) {this.phaseID = 3; btn = phase3Btn; btnType = "phase";} break;
				case R.id.phase4_btn: if(this.phaseID != 4) {this.phaseID = 4; btn = phase4Btn; btnType = "phase";} break;
			}
			
			if (btnType == "phase") {
		    	resetPhaseButtons();
				// The resource name is built from the phase, e.g. phase 3 looks up
				// "@drawable/phase3_on".
				int resID = getResources().getIdentifier("@drawable/phase" + this.phaseID + "_on", "id", getPackageName());
				btn.setImageResource(resID);
			} 
		}
		
	}	

	/**
	 * Shows all four phases off, at alpha 100 of 255 and unclickable; used while grocery is
	 * checked.
	 */
	private void neutralizePhases(){
		
		phase1Btn.setImageResource(R.drawable.phase1_off);
		phase2Btn.setImageResource(R.drawable.phase2_off);
		phase3Btn.setImageResource(R.drawable.phase3_off);
		phase4Btn.setImageResource(R.drawable.phase4_off);
		
		phase1Btn.setAlpha(100);
		phase2Btn.setAlpha(100);
		phase3Btn.setAlpha(100);
		phase4Btn.setAlpha(100);
		
		phase1Btn.setClickable(false);
		phase2Btn.setClickable(false);
		phase3Btn.setClickable(false);
		phase4Btn.setClickable(false);
	}
	
	/**
	 * Restores full opacity, highlights the stored `phaseID` and makes all four phases clickable.
	 * `phaseID` survives neutralizing, so re-enabling brings back the last choice.
	 */
	private void activatePhases(){
		
		phase1Btn.setImageResource(R.drawable.phase1_off);
		phase2Btn.setImageResource(R.drawable.phase2_off);
		phase3Btn.setImageResource(R.drawable.phase3_off);
		phase4Btn.setImageResource(R.drawable.phase4_off);
		
		
		phase1Btn.setAlpha(255);
		phase2Btn.setAlpha(255);
		phase3Btn.setAlpha(255);
		phase4Btn.setAlpha(255);
		
		int resID = getResources().getIdentifier("@drawable/phase" + this.phaseID + "_on", "id", getPackageName());
		
		switch (this.phaseID) {
			case 1: 
				phase1Btn.setImageResource(resID);
				break;
			case 2: 
				phase2Btn.setImageResource(resID);
				break;
			case 3: 
				phase3Btn.setImageResource(resID);
				break;
			case 4:
				phase4Btn.setImageResource(resID);
				break;
		}
		
		
		phase1Btn.setClickable(true);
		phase2Btn.setClickable(true);
		phase3Btn.setClickable(true);
		phase4Btn.setClickable(true);
		
	}
	
    private void resetPhaseButtons() {
    	
   	 phase1Btn.setImageResource(R.drawable.phase1_off);
   	 phase2Btn.setImageResource(R.drawable.phase2_off);
   	 phase3Btn.setImageResource(R.drawable.phase3_off);
   	 phase4Btn.setImageResource(R.drawable.phase4_off);
   }
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		  
		if (requestCode == 0) {
			  if (resultCode == RESULT_OK) {
				  String contents = intent.getStringExtra("SCAN_RESULT");
				  String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
			  } 
		}
	}


	/**
	 * First toggles phase availability, then maps the checked id to `typeStr`. An id matching none
	 * of the four leaves `typeStr` unchanged.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		if (checkedId != groceryID) {
    		activatePhases();
    	} else if (checkedId == groceryID){
    		neutralizePhases();
    	}        
        
        if (checkedId == groceryID) {this.typeStr = "GroceryFood";}
        else if (checkedId == recipesID) {this.typeStr = "Recipes";}
        else if (checkedId == restaurantsID) {this.typeStr = "RestorauntFood";}
        else if (checkedId == productsID) {this.typeStr = "TorveviaProduct";}
		
	}
	
	
	
	
	/**
	 * The constructor runs on the thread that creates the task (the UI thread in `runSearch`) and
	 * shows progress. `doInBackground` does the request, and `onPostExecute` hides progress and
	 * handles the reply.
	 */
	public class queryTask extends AsyncTask<Void, Void, String> {
		
	        private String action;
	        
	        public queryTask() {
	        	showProcessing();
	        }       
	        
	        @Override
	        protected void onPostExecute(String jsonResult){
	        	hideProcessing();
	        	// Null means the request hit an `IOException`; the dialog is already gone and
	        	// nothing else is shown.
	        	if(jsonResult == null){
	        		return;
	        	}
	        	// This literal text reply is treated as a no-results answer instead of JSON.
	        	if(jsonResult.equals("No results returned")){
					AlertDialog.Builder dialog = new AlertDialog.Builder(FoodParent.self);
			        dialog.setTitle("No Results");
			        dialog.setMessage(R.string.no_search_results_message);
			        dialog.setCancelable(true);
			        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			            	dialog.cancel();
			            }
			        });
			        dialog.show();
				} else {
		        	try {
			    		// Parses once only as a check; invalid JSON is logged and
			    		// `parseSearchResults` is skipped.
			    		new JSONObject(jsonResult);
			    		parseSearchResults(jsonResult);
	    			} catch (JSONException e) {
						e.printStackTrace();
					}
				}
	       }


		/**
		 * Reads `typeStr`, `phaseID` and the keyword text on the worker thread; they reflect the
		 * screen as it is when this code runs.
		 */
		@Override
		protected String doInBackground(Void... params) {
	        
	        String responseStr = "";
	        
			HttpClient httpclient = new DefaultHttpClient();
	        
	        try {
	            HttpPost httppost = new HttpPost(URL);
	           
	        	
	        	List<NameValuePair> nameValuePairs =   new ArrayList<NameValuePair>(8); 
	            
	            // Recipes send RecipeSearch with a fixed course list; every other type sends
	            // SearchFood with its type and a carb range.
	            if(typeStr.equals("Recipes")) {
	            	nameValuePairs.add(new BasicNameValuePair("action", "RecipeSearch"));
	            	nameValuePairs.add(new BasicNameValuePair("courses", "12|13|14"));
	            } else {
	            	nameValuePairs.add(new BasicNameValuePair("action", "SearchFood"));
	            	nameValuePairs.add(new BasicNameValuePair("type", typeStr));
	            	
		            String minCarb = "0";
		            String maxCarb = "";
		            // Carb ceiling per phase: 1→10, 2→15, 3→20, 4→30, with minCarb fixed at "0".
		            switch (phaseID) {
						case 1: maxCarb = "10"; break;
						case 2: maxCarb = "15"; break;
						case 3: maxCarb = "20"; break;
						case 4: maxCarb = "30"; break;
					} 
		            
		            nameValuePairs.add(new BasicNameValuePair("minCarb", minCarb));
		            nameValuePairs.add(new BasicNameValuePair("maxCarb", maxCarb));
	            }
	            
	            // Requests 50 rows; the offset sent here is always "0", whatever the host's stored
	            // offset.
	            nameValuePairs.add(new BasicNameValuePair("limit", "50"));
	            nameValuePairs.add(new BasicNameValuePair("offset", "0"));
	            // The phase is sent shifted by 66, e.g. phase 2 sends "68".
	            int phaseOffset = phaseID + 66;
	            nameValuePairs.add(new BasicNameValuePair("phase", Integer.toString(phaseOffset)));
	            // May be empty, since Recipes and products searches skip the keyword check.
	            nameValuePairs.add(new BasicNameValuePair("searchStr", keywordInput.getText().toString()));
	            
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	           
	            HttpResponse response = httpclient.execute(httppost);
	            HttpEntity entity = response.getEntity();
	            InputStream is = entity.getContent();
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	            String line = null;
	            // Lines are joined without separators, which leaves JSON content intact.
	            while ((line = reader.readLine()) != null) {
	                responseStr += line;

	            }
	          
	          return responseStr;
	            
	        } catch(IOException ex) {
	        	// The error is logged and the method falls through to return null after the
	        	// finally block.
	        	Log.e("Recipe Home","%%%%%%%%%% IOException", ex);
	        } finally {
	        	// Shuts the connection manager down on both the success and the failure path.
	        	httpclient.getConnectionManager().shutdown();
	        }
		return null;
		}
	}
	
}
