/*
 * Shows and edits the signed-in user's profile (name, username, email, goal weight, phase and carb
 * level) and a menu toggle. The data lives in the default SharedPreferences and on a server
 * reached by form-encoded HTTP POST. On resume a GetUserInfo request runs in the serverCall task;
 * its onPostExecute stores the reply through the app object and calls populateData to fill the
 * read-only form. Edit, cancel and submit move the form between gotoEditState and closeEdit, and
 * submit sends UpdateUserProfile; the menu toggle sends the same action built from stored values.
 * Each successful reply then starts a quick-start-kit check, whose callback may show a reminder
 * dialog.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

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
 * The activity itself is the listener for its buttons, phase spinner, menu toggle, Facebook
 * dialog, kit dialog and kit-check result, so each callback below decides what to do from its
 * source view or arguments.
 */
public class SettingsActivity extends Activity implements CheckUserHasOrderedQuickStartKitListener, View.OnClickListener,
		View.OnFocusChangeListener, AdapterView.OnItemSelectedListener, Facebook.DialogListener, CompoundButton.OnCheckedChangeListener, DialogInterface.OnClickListener {
	
	private static final String TAG = SettingsActivity.class.getSimpleName();
	
	private Button btnLogout, btnEdit, btnSubmit, btnCancel;
	/**
	 * Endpoint for every serverCall POST, read from the app object in onCreate.
	 */
	private String URL="";
	/**
	 * True between gotoEditState and closeEdit; while true, menu toggle changes send nothing.
	 */
	private Boolean editState = false;
	/**
	 * Set when the menu toggle starts an UpdateUserProfile call, so onPostExecute skips the
	 * progress dialog and success toast that belong only to submits; the success path and every
	 * failure path reset it.
	 */
	private Boolean updateMenu = false;
	private ImageView background;
	
	/**
	 * Default shared preferences; assigned in onResume and populateData, and fetched in
	 * setMenuSetting and onCheckedChanged when still null.
	 */
	SharedPreferences prefs;
	
	//UI Assets
	private EditText fNameET, lNameET, userET, emailET, phoneET, goalET;
	private LinearLayout phoneLayout, phoneDiv;
	private Spinner phaseSpinner, carbSpinner;
	private TextView btnTutorial, rateBtn, titleString;
	
	//button social Assets
	private ImageButton fbBtn, twitterBtn, mailBtn;

	private ArrayList<String> weightArray;
	private String[] phaseArray;
	/**
	 * Carb level labels for the current phase. The array is swapped whenever the phase changes or
	 * stored data is reloaded, and positions in it map to stored carb level codes.
	 */
	private String[] carbArray;
	/**
	 * Shown only by runEditAccount and null until the first submit, hence the null checks on the
	 * failure paths.
	 */
	private ProgressDialog processDialog;
	private ToggleButton menuTBTN;
	
	//FB Variables
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
	
	private ImageView kitBtn;
	private View kitBtnContainer;
	/**
	 * Set in onResume when the login dialog is shown and cleared once the kit reminder appears, so
	 * the reminder shows at most once per login prompt.
	 */
	private boolean loginDialogWasDisplayed = false;
	
	
	/**
	 * Discards edits by reloading every field from preferences and rebuilding the carb spinner the
	 * same way populateData does, then locks the form. The stored phase holds the phase plus 66,
	 * so a stored 68 gives phase 2 and spinner position 1.
	 */
	private void cancelEdit(){
		fNameET.setText(prefs.getString("fName", ""));
		lNameET.setText(prefs.getString("lName", ""));
		userET.setText(prefs.getString("username", ""));
		emailET.setText(prefs.getString("email", ""));
		goalET.setText(prefs.getString("goalWeight", "")+"lbs");
		
		int phaseNum = prefs.getInt("phase", 0)-66;
		ArrayAdapter phaseAdapter  = (ArrayAdapter) phaseSpinner.getAdapter();
		phaseSpinner.setSelection(phaseNum-1); 
		
		// A phase outside 1 to 4 keeps whatever carbArray already holds.
		if (phaseNum ==1) carbArray =  getResources().getStringArray(R.array.phase1_carb_level_plain);
		else if (phaseNum ==2) carbArray =  getResources().getStringArray(R.array.phase2_carb_level_plain);
		else if (phaseNum ==3) carbArray =  getResources().getStringArray(R.array.phase3_carb_level_plain);
		else if (phaseNum ==4) carbArray =  getResources().getStringArray(R.array.phase4_carb_level_plain);

		int carbArrayIndex = 0;
		// Stored carb codes map back to array positions: 3 and 6 go to position 1, 4 goes to
		// position 2, and every other code, including the default 0, goes to position 0. A
		// position the array is too short for falls back to 0, so code 4 gives position 2 with a
		// three-entry array but 0 with a two-entry one.
		int carbLevel = prefs.getInt("carbLevel", 0);
		
		if(carbLevel == 1) carbArrayIndex = 0;
		else if(carbLevel ==2) carbArrayIndex = 0;
		else if(carbLevel ==3){
			if(carbArray.length-1<1) carbArrayIndex=0;
			else carbArrayIndex=1;
		}
		
		else if(carbLevel ==4){
			if(carbArray.length-1<2) carbArrayIndex=0;
			else carbArrayIndex=2;
		} else if(carbLevel ==5) carbArrayIndex=0;
		
		else if(carbLevel ==6){
			if(carbArray.length-1<1) carbArrayIndex=0;
			else carbArrayIndex=1;
		} else if(carbLevel ==7) carbArrayIndex=0;
		
		// A new adapter is needed because carbArray may now point at a different phase's array.
		ArrayAdapter<String> carbAdapter = new ArrayAdapter<String>(this, R.layout.settings_spinner, carbArray);
		carbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		carbSpinner.setAdapter(carbAdapter);
		ArrayAdapter carbSpinnerAdapter  = (ArrayAdapter) carbSpinner.getAdapter();
		carbSpinner.setSelection(carbArrayIndex);
		
		this.closeEdit();
	}
	
    /**
     * Unlocks every field, phone included, and shows submit and cancel. The goal weight goes back
     * to plain text without the lbs suffix, so runEditAccount reads a bare number.
     */
    private void gotoEditState () {
    	 editState = true;
    	 btnSubmit.setVisibility(View.VISIBLE); btnCancel.setVisibility(View.VISIBLE);
    	 fNameET.setClickable(true); fNameET.setFocusable(true); fNameET.setFocusableInTouchMode(true); fNameET.setBackgroundResource(R.drawable.form_input_blue_bg);
    	 lNameET.setClickable(true); lNameET.setFocusable(true); lNameET.setFocusableInTouchMode(true); lNameET.setBackgroundResource(R.drawable.form_input_blue_bg);
    	 userET.setClickable(true); userET.setFocusable(true); userET.setFocusableInTouchMode(true); userET.setBackgroundResource(R.drawable.form_input_blue_bg);
    	 emailET.setClickable(true); emailET.setFocusable(true); emailET.setFocusableInTouchMode(true); emailET.setBackgroundResource(R.drawable.form_input_blue_bg);
    	 phoneET.setClickable(true); phoneET.setFocusable(true); phoneET.setFocusableInTouchMode(true); phoneET.setBackgroundResource(R.drawable.form_input_blue_bg);
    	 goalET.setClickable(true); goalET.setFocusable(true); goalET.setFocusableInTouchMode(true); goalET.setBackgroundResource(R.drawable.form_input_blue_bg);
    	 goalET.setText(prefs.getString("goalWeight", ""));
    	 phaseSpinner.setClickable(true); phaseSpinner.setBackgroundResource(R.drawable.form_input_blue_bg);
    	 carbSpinner.setClickable(true); carbSpinner.setBackgroundResource(R.drawable.form_input_blue_bg);
    }
    
    /**
     * Reverses gotoEditState for the visible fields and shows the stored goal weight with lbs
     * appended; the spinners become unclickable but keep their selections.
     */
    private final void closeEdit () {
    	 editState = false;
    	 btnSubmit.setVisibility(View.GONE); btnCancel.setVisibility(View.GONE);
    	 fNameET.setClickable(false); fNameET.setFocusable(false); fNameET.setFocusableInTouchMode(false);fNameET.setBackgroundResource(R.drawable.form_input_blue_inactive_bg);
    	 lNameET.setClickable(false); lNameET.setFocusable(false); lNameET.setFocusableInTouchMode(false);lNameET.setBackgroundResource(R.drawable.form_input_blue_inactive_bg);
    	 userET.setClickable(false); userET.setFocusable(false); userET.setFocusableInTouchMode(false);userET.setBackgroundResource(R.drawable.form_input_blue_inactive_bg);
    	 emailET.setClickable(false); emailET.setFocusable(false); emailET.setFocusableInTouchMode(false);emailET.setBackgroundResource(R.drawable.form_input_blue_inactive_bg);
    	 goalET.setClickable(false); goalET.setFocusable(false); goalET.setFocusableInTouchMode(false);goalET.setBackgroundResource(R.drawable.form_input_blue_inactive_bg);
    	 goalET.setText(prefs.getString("goalWeight", "")+"lbs");
    	 phaseSpinner.setClickable(false); phaseSpinner.setBackgroundResource(R.drawable.form_input_blue_inactive_bg);
    	 carbSpinner.setClickable(false); carbSpinner.setBackgroundResource(R.drawable.form_input_blue_inactive_bg);
    }
	
	public final static boolean isValidEmail(CharSequence target) {
		if (target == null)
			return false;
	
		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}	
	
	/**
	 * Validates the form, then sends UpdateUserProfile with the edited values. An empty field
	 * takes priority over a bad email: an empty email sets both flags, but only the all-fields
	 * alert is shown.
	 */
	private void runEditAccount (){
		Boolean error = false;
		Boolean emailError = false;
		String fName = fNameET.getText().toString().trim();
		String lName = lNameET.getText().toString().trim();
		String username = userET.getText().toString().trim();
		String email = emailET.getText().toString().trim();
		String goal = goalET.getText().toString().trim();
		
		if(fName.length() <=0)  { error = true;}
		if(lName.length() <=0)  { error = true;}
		if(username.length() <=0)  { error = true;}
		if(goal.length() <=0)  { error = true;}
		if(email.length() <=0)  { error = true;}
		if(!isValidEmail(email)) {emailError = true;}
		
	
		if (error) {
			this.callAlert(getString(R.string.error_all_fields_not_entered));
		}
		else if(emailError) {
			this.callAlert(getString(R.string.error_invalid_email));
		} else {
			
		//Send info to server to update profile
			closeEdit();
			
		   //Run progress dialog
		   processDialog = ProgressDialog.show(this, "", getString(R.string.processing), true);
		   
		   // The form values were read into locals above, so closeEdit putting the lbs suffix back
		   // on the goal field does not change what is sent.
		   int phaseNum = phaseSpinner.getSelectedItemPosition()+1; //plus one to start off at 1
		   // Sent and stored phases carry an offset of 66, the inverse of the subtraction in
		   // populateData: spinner position 1 gives phase 2 and adjustedPhase 68.
		   int adjustedPhase = phaseNum +66;
		   int carbIndex = carbSpinner.getSelectedItemPosition();
		   int carbLevel = 0;
		   
		  
		   // The carb code depends on both phase and carb position. Phase 1 is always 1, phase 2
		   // positions 0 to 2 give 2 to 4, phase 3 positions 0 and 1 give 5 and 6, and phase 4 is
		   // always 7; for example, phase 2 with position 2 gives 4. Any other combination leaves
		   // 0.
		   if(phaseNum == 1){
			    carbLevel = 1;
		   }  else if(phaseNum == 2){
			   if(carbIndex == 0) carbLevel = 2;
			   else if(carbIndex == 1) carbLevel = 3;
			   else if(carbIndex == 2) carbLevel = 4;
		   
		   } else if(phaseNum ==3){
			   if(carbIndex == 0) carbLevel = 5;
			   else if(carbIndex == 1) carbLevel = 6;
			   
		   } else if(phaseNum == 4){
			   carbLevel = 7;
		   }
		   
		   // Start weight can't be edited here and is passed through from preferences; the reply
		   // is handled in serverCall.onPostExecute.
		   new serverCall("UpdateUserProfile", prefs.getString("token", ""), prefs.getInt("userID", 0), fName, lName, username, email, adjustedPhase, prefs.getString("startWeight", ""), goal, carbLevel).execute();					
		} 
		
		
	}
	
	/**
	 * Writes the menu flag with commit, which stores it before returning, and loads the
	 * preferences first if onResume has not yet done so.
	 */
	private void setMenuSetting(int val) {
		if (prefs == null) { prefs = PreferenceManager.getDefaultSharedPreferences(this);}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("showTorveviaMenu", val);
		editor.commit();
	}
	
	/**
	 * Overridden without calling super, so the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
	}
	
	
	/**
	 * Cancelable message with a single OK button that only dismisses it; used for validation,
	 * network and server errors.
	 */
	private void callAlert(String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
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
	 * Runs on every return to the screen. It refreshes prefs and records this activity as
	 * last_activity. Then it either covers the screen and asks for login, or, with a network
	 * connection, reloads the profile from the server.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		getApp().googleTrackEvent("Settings", "view", "View settings section", 0L);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
		e.putString("last_activity", this.getClass().getSimpleName());
		e.commit();

		// This view covers the form. It is made visible when the user is logged out or offline,
		// and populateData hides it again once data has loaded.
		background = ((ImageView) findViewById(R.id.backgroundLockout));

        if (!this.getApp().isLoggedIn()) {
        	background.setOnClickListener(this);
            background.setVisibility(View.VISIBLE);
            this.getApp().showLoginDialog(this);
            // Remembered so that the kit reminder can be offered after this login prompt.
            loginDialogWasDisplayed = true;
        }  else { 
            if (this.getApp().isNetworkAvailable()) {
            	// Detached so that populateData's setChecked does not fire onCheckedChanged and
            	// send an update; populateData attaches the listener again at its end.
            	menuTBTN.setOnCheckedChangeListener(null);
            	// GetUserInfo sends empty profile fields and zeros; only the token and user ID
            	// carry information.
            	new serverCall("GetUserInfo", prefs.getString("token", ""), prefs.getInt("userID", 0), "", "", "", "", 0,prefs.getString("startWeight", ""), "", 0).execute();
            	closeEdit();
            } else {
            	background.setOnClickListener(this);
                background.setVisibility(View.VISIBLE);
            	callAlert(getString(R.string.error_no_network_message));
            }
        }
		
}
	
	

	
	/**
	 * Called after a successful GetUserInfo reply has been saved. It fills the form from
	 * preferences and lifts the lockout. The menu toggle comes from showTorveviaMenu: 0 means off,
	 * any other value on.
	 */
	private void populateData () {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	
		background.setVisibility(View.INVISIBLE);
		
		fNameET.setText(prefs.getString("fName", ""));
		lNameET.setText(prefs.getString("lName", ""));
		userET.setText(prefs.getString("username", ""));
		emailET.setText(prefs.getString("email", ""));
		goalET.setText(prefs.getString("goalWeight", "")+"lbs");
		int phaseNum = prefs.getInt("phase", 0);
		String phase = String.valueOf(phaseNum-66);
		
		
		// Same offset as elsewhere: stored values 67 through 70 give spinner positions 0 through
		// 3.
		int phaseNumAdj = prefs.getInt("phase", 0)-66;
		ArrayAdapter phaseAdapter  = (ArrayAdapter) phaseSpinner.getAdapter();
		phaseSpinner.setSelection(phaseNumAdj-1); 
		
		if (phaseNumAdj ==1) carbArray =  getResources().getStringArray(R.array.phase1_carb_level_plain);
		else if (phaseNumAdj ==2) carbArray =  getResources().getStringArray(R.array.phase2_carb_level_plain);
		else if (phaseNumAdj ==3) carbArray =  getResources().getStringArray(R.array.phase3_carb_level_plain);
		else if (phaseNumAdj ==4) carbArray =  getResources().getStringArray(R.array.phase4_carb_level_plain);

		int carbArrayIndex = 0;
		int carbLevel = prefs.getInt("carbLevel", 0);
		
		if(carbLevel == 1) carbArrayIndex = 0;
		else if(carbLevel ==2) carbArrayIndex = 0;
		else if(carbLevel ==3){
			if(carbArray.length-1<1) carbArrayIndex=0;
			else carbArrayIndex=1;
		}
		
		else if(carbLevel ==4){
			if(carbArray.length-1<2) carbArrayIndex=0;
			else carbArrayIndex=2;
		} else if(carbLevel ==5) carbArrayIndex=0;
		
		else if(carbLevel ==6){
			if(carbArray.length-1<1) carbArrayIndex=0;
			else carbArrayIndex=1;
		} else if(carbLevel ==7) carbArrayIndex=0;
		
		ArrayAdapter<String> carbAdapter = new ArrayAdapter<String>(this, R.layout.settings_spinner, carbArray);
		carbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		carbSpinner.setAdapter(carbAdapter);
		ArrayAdapter carbSpinnerAdapter  = (ArrayAdapter) carbSpinner.getAdapter();
		carbSpinner.setSelection(carbArrayIndex);
	
		
		if (prefs.getInt("showTorveviaMenu", 0)==0) {menuTBTN.setChecked(false);} 
		else {menuTBTN.setChecked(true); }	
		
		menuTBTN.setOnCheckedChangeListener(this);

	}
	
	/**
	 * Starts both analytics sessions; onStop ends them, so the two methods must stay paired.
	 */
	@Override
	protected void onStart()
	{
	   super.onStart();
	   EasyTracker.getInstance().activityStart(this);
       FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
	}

	@Override
	protected void onStop()
	{
	   super.onStop();
	   EasyTracker.getInstance().activityStop(this);
       FlurryAgent.onEndSession(this);
	}

	/**
	 * Hides the soft keyboard for when the screen returns and asks the app object to close its
	 * dialog.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getApp().closeDialog();
	}
	
	
	
	/**
	 * Binds views and listeners once; their contents are filled later by onResume and
	 * populateData. The phone fields stay hidden, and the carb spinner starts with the phase 1
	 * labels until stored data selects a phase.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);  
		titleString  =(TextView) findViewById(R.id.sectiontitle);
		this.getApp().setTitleStyle(titleString);
		URL = this.getApp().getUrl();
		btnLogout= (Button) findViewById(R.id.btn_title_logout);btnLogout.setOnClickListener(this);
		btnEdit= (Button) findViewById(R.id.btn_titlebar_edit);btnEdit.setOnClickListener(this);		
		btnSubmit= (Button) findViewById(R.id.btn_title_submit);btnSubmit.setOnClickListener(this);	
		btnCancel= (Button) findViewById(R.id.btn_title_cancel);btnCancel.setOnClickListener(this);	
		fbBtn = (ImageButton) findViewById(R.id.btn_connect_fb); fbBtn.setOnClickListener(this);
		twitterBtn = (ImageButton) findViewById(R.id.btn_connect_twitter); twitterBtn.setOnClickListener(this);
		mailBtn = (ImageButton) findViewById(R.id.btn_connect_mail); mailBtn.setOnClickListener(this);
		btnTutorial = (TextView) findViewById(R.id.settings_tutorial_btn); btnTutorial.setOnClickListener(this);
		rateBtn = (TextView) findViewById(R.id.settings_ratethis_btn);
		rateBtn.setVisibility(View.GONE);
		//Call the UI assets
		fNameET = (EditText) findViewById(R.id.et_first_name);
		lNameET = (EditText) findViewById(R.id.et_last_name);
		userET = (EditText) findViewById(R.id.et_username);
		emailET = (EditText) findViewById(R.id.et_email);
		phoneET = (EditText) findViewById(R.id.et_phone);
		goalET = (EditText) findViewById(R.id.et_goal_weight);
		
		//hide phone fields
		phoneDiv = (LinearLayout) findViewById(R.id.phone_div);
		phoneDiv.setVisibility(View.GONE);
		phoneLayout = (LinearLayout) findViewById(R.id.phone_layout);
		phoneLayout.setVisibility(View.GONE);
		
		//create weight array
		weightArray = new ArrayList<String>(); for (int i=75;i<400;i++){
			weightArray.add(String.valueOf(i));
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.settings_spinner,weightArray ); 
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		//create phase array
		phaseArray = getResources().getStringArray(R.array.phase_array_plain);
		phaseSpinner = (Spinner) findViewById(R.id.spin_phase);
		ArrayAdapter<String> phaseAdapter = new ArrayAdapter<String>(this, R.layout.settings_spinner,phaseArray ); 
		phaseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		phaseSpinner.setAdapter(phaseAdapter);
		// Each phase change rebuilds the carb spinner in onItemSelected.
		phaseSpinner.setOnItemSelectedListener(this);
		
	
		
		//create carb array
		carbArray = getResources().getStringArray(R.array.phase1_carb_level_plain);
		carbSpinner = (Spinner) findViewById(R.id.spin_carb);
		ArrayAdapter<String> carbAdapter = new ArrayAdapter<String>(this, R.layout.settings_spinner,carbArray ); 
		carbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		carbSpinner.setAdapter(carbAdapter);
		
	
		menuTBTN =(ToggleButton) findViewById(R.id.tBtn_menu);
	    menuTBTN.setClickable(true);
		
		//set BG
	    LinearLayout mainLayout = (LinearLayout) findViewById(R.id.content_wrapper);
	    Drawable bg = mainLayout.getBackground();
        // Tiling is applied only when the layout background is a bitmap; other drawables are left
        // as they are.
        if (bg != null) {
        	if (bg instanceof BitmapDrawable) {
        		BitmapDrawable bmp = (BitmapDrawable) bg;
    		    bmp.mutate(); // make sure that we aren't sharing state anymore
    		    bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        	}
        }
        
        this.kitBtn = (ImageView) this.findViewById(R.id.kitimage);
        // The kit image opens the order screen directly, independent of the reminder dialog.
        this.kitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.this.startActivity(new Intent(SettingsActivity.this,
                        OrderQuickStartKitActivity.class));
            }
        });
        // Its visibility is set by the kit-check callback after each successful server reply.
        this.kitBtnContainer = this.findViewById(R.id.kitimagecontainer);
	}
	
	  /**
	   * The cast requires the application object to be a TorveviaApp.
	   */
	  private TorveviaApp getApp() {
			return (TorveviaApp) super.getApplication();
	    }
		
		/**
		 * Stores tutorialFromSettings as true with commit before starting the tutorial, so the
		 * flag is saved by the time that screen starts.
		 */
		private void showTutorial () {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("tutorialFromSettings", true);
			editor.commit();
			startActivity( new Intent(this, TutorialActivity.class));
		}

	
	@Override
	public void onClick(View v) {
		// Dispatches by comparing the clicked view with each stored button reference; any other
		// view does nothing.
		if (v == btnLogout) { 
            getApp().logOut();
            getApp().setCurrentTab(3);
		} else if (v == btnEdit) {
			getApp().googleTrackEvent("Setting","edit","Edit settings",0L);
			gotoEditState();
		} else if (v == btnSubmit) {
			runEditAccount();
		} else if (v == btnCancel) {
			cancelEdit();
		} else if (v == btnTutorial) {  //Show tutorial
			showTutorial();
		} else if (v == fbBtn) {
			getApp().googleTrackEvent("Share","facebook","Post to Facebook about app",0L);
			launchFacebook();
		} else if (v == twitterBtn) {
			getApp().googleTrackEvent("Share","tweet","Tweet about app",0L);
			launchTwitter();
		} else if (v == mailBtn) {
			launchMail();
			getApp().googleTrackEvent("Share","email","Email app to a friend",0L);
		} else if (v == rateBtn) {
			launchRateThis();
		}
		return;
	}
	
	private void launchRateThis() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.torvevia.android.carbcounter")));
	}
	
	/**
	 * The HTML body is converted to styled text with Html.fromHtml and sent as text/html through a
	 * chooser.
	 */
	private void launchMail() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_share_subject));
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.email_share_body)));
		emailIntent.setType("text/html");
		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}

   /**
    * Looks for an installed activity that accepts this plain-text share and whose package or class
    * name contains "twitter", ignoring case. The first match pins the intent to that package, so
    * the chooser offers only its targets; with no match, the chooser lists every share target.
    */
   private void launchTwitter() {
		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Torvevia Carb Tracker");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, getApp().getShareMessage("settings"));
		
		final PackageManager pManager = getPackageManager();  
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		final List<ResolveInfo> resolveInfo = pManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);  
		for(int i = 0; i < resolveInfo.size(); i++)
		{  
			final ActivityInfo activityInfo = resolveInfo.get(i).activityInfo;  
			if(activityInfo.packageName.toLowerCase().contains("twitter") || activityInfo.name.toLowerCase().contains("twitter"))  
			{  	  
				intent.setPackage(activityInfo.packageName);	  
				break;  
			}  
		}
		startActivity(Intent.createChooser(intent, "Share Via") );
		return;
   }
	
private void launchFacebook() {
// Facebook sharing is handed to the main activity through its static self reference.
TorveviaCarbCounterActivity.self.launchFacebook();

	}
	
	/**
	 * Opens the Facebook feed dialog with a fixed name and description and the given token; the
	 * result comes back to this activity's DialogListener methods, which all do nothing.
	 */
	public void updateStatus(final String accessToken) {
        final Bundle bundle = new Bundle();
        bundle.putString("name", "Torvevia Carb Counter");
        bundle.putString("description", "Use this app to help track your carbs!");
        
        bundle.putString("access_token", accessToken);
        facebook.dialog(this, "feed", bundle, this);
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // Passes activity results to the Facebook object so that its authorization flow can
	    // finish.
	    facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	/**
	 * One POST per instance, for the actions GetUserInfo and UpdateUserProfile. The constructor's
	 * arguments become form fields, and onPostExecute applies the reply on the UI thread through
	 * the activity's fields.
	 */
	public class serverCall extends AsyncTask<Void, Void, String> {
		private String action, token, fName, lName, username, email, startWeight, goalWeight, phone;
		private int uid, phase, carbLevel;
		
		/**
		 * Arguments in order: action, token, user ID, first name, last name, username, email,
		 * phase (already offset by 66), start weight, goal weight and carb level code.
		 */
		public serverCall(String ac, String token, int uid, String fn, String ln, String us, String em, int ph,String st, String ga, int carb) {
			this.action =ac; this.token = token; this.uid = uid; this.fName = fn;
			this.lName = ln; this.username = us; this.email= em;
			this.phase = ph; this.carbLevel = carb; this.startWeight = st;
			this.goalWeight = ga; this.carbLevel = carb;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// request failed
			if (result == null) {
				if (processDialog != null) processDialog.hide();
				updateMenu = false;
				callAlert(getString(R.string.error_registration));
				return;
			}
			JSONObject jObject;
			JSONObject userObj;
			JSONArray list;
				try {
					jObject = new JSONObject(result);
					if (jObject.getBoolean("success")) {
						JSONObject data = jObject.getJSONObject("data");
						if (action.equals("UpdateUserProfile")) {
							// Only a submit shows the progress dialog and gets the success toast;
							// a toggle-triggered update just clears updateMenu.
							if  (!updateMenu) {
								processDialog.hide();
								Toast.makeText(getApplicationContext(), R.string.successful_account_update, Toast.LENGTH_LONG).show();
							} else {
								updateMenu = false;
							}
							list = data.getJSONArray("Table");
							userObj = list.getJSONObject(0);
							// The saved settings come from the values this task sent, not from the
							// reply; only the menu flag is read from ToggleYN.
							getApp().updateSettings(username, fName, lName, email, phase, carbLevel, startWeight, goalWeight);
							setMenuSetting(userObj.getInt("ToggleYN"));
						} else  if (action.equals("GetUserInfo")) {
							list = data.getJSONArray("Table");
							userObj = list.getJSONObject(0);
							
							getApp().validateUserData(userObj);
							
							// Phase and carb level fall back to the app's phase 1 defaults when
							// missing or not numeric, while the string fields are required and
							// throw if absent.
							getApp().updateSettings(
									userObj.getString("UserName"),
									userObj.getString("FName"),
									userObj.getString("LName"),
									userObj.getString("Email"),
									userObj.optInt("CurrentPhase", TorveviaApp.PHASE1),
									userObj.optInt("NetCarbsLevelLUTCode", TorveviaApp.DEFAULT_NET_CARBS_LEVEL_CODES.get(TorveviaApp.PHASE1)),
									userObj.getString("StartWeight"), 
									userObj.getString("GoalWeight")
							);
							 setMenuSetting(userObj.getInt("ToggleYN"));
							 // Must follow setMenuSetting, because it reads showTorveviaMenu back
							 // from preferences to set the toggle.
							 populateData();
						}
						
						// Both actions end by checking whether this user has ordered the quick
						// start kit. The activity is passed in and implements the listener whose
						// callback, onCheckedUserHasOrderedQuickStartKit, receives the answer.
						new CheckUserHasOrderedQuickStartKitAsyncTask(SettingsActivity.this, Integer
                                .toString(uid), token,
                                SettingsActivity.this.getApp().getUrl()).execute();
						
	              } else {
		            	// When success is false, the server's message field is shown as the alert.
		            	if (processDialog != null) processDialog.hide();
		            	updateMenu = false;
		            	callAlert(jObject.getString("message"));
		          }
				} catch (JSONException e) {
					e.printStackTrace();
					if (processDialog != null) processDialog.hide();
					updateMenu = false;
					callAlert(getString(R.string.error_registration));
				}
		}

		@Override
		protected String doInBackground(Void... params) {
			String responseStr = "";
			HttpClient client = new DefaultHttpClient();
			try {
		        HttpPost httppost = new HttpPost(URL);
		        
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
		        nameValuePairs.add(new BasicNameValuePair("action",action)); 
		        nameValuePairs.add(new BasicNameValuePair("Token",token));
		        nameValuePairs.add(new BasicNameValuePair("UserID", Integer.toString(uid)));
		        nameValuePairs.add(new BasicNameValuePair("FName",fName)); 
		        nameValuePairs.add(new BasicNameValuePair("LName",lName));
		        nameValuePairs.add(new BasicNameValuePair("UserName",username)); 
		        nameValuePairs.add(new BasicNameValuePair("Email",email)); 
		        nameValuePairs.add(new BasicNameValuePair("GoalWeight",goalWeight)); 
		        nameValuePairs.add(new BasicNameValuePair("CurPhase",Integer.toString(phase))); 
		        nameValuePairs.add(new BasicNameValuePair("NetCarbsLevelCode",Integer.toString(carbLevel))); 
		        
		        if (action.equals("UpdateUserProfile")) {
		        	// Only updates carry ShowTorveviaMenu. It reflects preferences when the task
		        	// runs, not when it was created.
		        	nameValuePairs.add(new BasicNameValuePair("ShowTorveviaMenu",Integer.toString(prefs.getInt("showTorveviaMenu", 0)))); 
		        }
		        
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		        HttpResponse response = client.execute(httppost);
		        InputStream content = response.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
				String s = "";
				while ((s = buffer.readLine()) != null) {
				responseStr += s;
				}
				return responseStr;
			} catch (IOException ex) {
				Log.e(TAG, "%%%%%%%%%% IOException", ex);
			} finally {
			client.getConnectionManager().shutdown();
			}
			return null;
		}
	}


	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	/**
	 * Runs when the phase spinner's selection changes, whether the user picks a phase or
	 * setSelection in populateData and cancelEdit moves it, and rebuilds the carb spinner for that
	 * phase. The preselected position comes from the stored carb code, not from the previous carb
	 * selection.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		
		//update the carb array
		int phaseNumAdj = pos +1; //plus one to start off at 1
		
		// Positions 0 to 3 give phases 1 to 4; any other position keeps the current array.
		if (phaseNumAdj ==1) carbArray =  getResources().getStringArray(R.array.phase1_carb_level_plain);
		else if (phaseNumAdj ==2) carbArray =  getResources().getStringArray(R.array.phase2_carb_level_plain);
		else if (phaseNumAdj ==3) carbArray =  getResources().getStringArray(R.array.phase3_carb_level_plain);
		else if (phaseNumAdj ==4) carbArray =  getResources().getStringArray(R.array.phase4_carb_level_plain);

		int carbArrayIndex = 0;
		int carbLevel = prefs.getInt("carbLevel", 0);
		
		if(carbLevel == 1) carbArrayIndex = 0;
		else if(carbLevel ==2) carbArrayIndex = 0;
		else if(carbLevel ==3){
			if(carbArray.length-1<1) carbArrayIndex=0;
			else carbArrayIndex=1;
		}
		
		else if(carbLevel ==4){
			if(carbArray.length-1<2) carbArrayIndex=0;
			else carbArrayIndex=2;
		} else if(carbLevel ==5) carbArrayIndex=0;
		
		else if(carbLevel ==6){
			if(carbArray.length-1<1) carbArrayIndex=0;
			else carbArrayIndex=1;
		} else if(carbLevel ==7) carbArrayIndex=0;
		
		// Keeps the chosen position inside the new array whatever the branches above picked.
		if(carbArrayIndex > carbArray.length-1) carbArrayIndex = 0;
		
		ArrayAdapter<String> carbAdapter = new ArrayAdapter<String>(this, R.layout.settings_spinner, carbArray);
		carbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		carbSpinner.setAdapter(carbAdapter);
		ArrayAdapter carbSpinnerAdapter  = (ArrayAdapter) carbSpinner.getAdapter();
		carbSpinner.setSelection(carbArrayIndex);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	/**
	 * Feed dialog results from updateStatus are ignored: completion, both error kinds and cancel
	 * do nothing.
	 */
	@Override
	public void onComplete(Bundle values) {}

	@Override
	public void onFacebookError(FacebookError e) {}

	@Override
	public void onError(DialogError e) {}

	@Override
	public void onCancel() {}

	/**
	 * Ignored while editing. Outside edit mode, a toggle flips the stored flag and sends a full
	 * UpdateUserProfile built from preferences, with updateMenu set so that the reply skips the
	 * submit-only feedback.
	 */
	@Override
	public void onCheckedChanged(CompoundButton btn, boolean val) {
		//update settings
		if (prefs == null) { prefs = PreferenceManager.getDefaultSharedPreferences(this);}
		Boolean change = false;
		if(!editState) {
			
			if (val && prefs.getInt("showTorveviaMenu", 0)==0) {
				// The preference is written before the server call because doInBackground reads
				// showTorveviaMenu from prefs to fill ShowTorveviaMenu.
				setMenuSetting(1);
				change = true;
				
			} else if (prefs.getInt("showTorveviaMenu", 0)==1) {
				setMenuSetting(0); 
				change = true; 
			} else {}
			
			if (change) {
				updateMenu = true;
				// Unlike runEditAccount, phase is sent as stored (already offset by 66), and so is
				// the carb code.
				new serverCall("UpdateUserProfile", prefs.getString("token", ""), prefs.getInt("userID", 0),
						prefs.getString("fName", ""), prefs.getString("lName", ""), prefs.getString("username", ""), prefs.getString("email", ""), prefs.getInt("phase", 0), prefs.getString("startWeight", ""), prefs.getString("goalWeight", ""), prefs.getInt("carbLevel", 0)).execute();
			}
			
		}
	}

	@Override
	public void onCheckedUserHasOrderedQuickStartKit(int hasKit) {
		// hasKit 1 hides the kit image; any other value shows it and may also show the reminder.
		if (hasKit == 1) {
			this.kitBtnContainer.setVisibility(View.GONE);
		}
		else {
			// Check reminder time
			boolean doNotRemindAgain = this.prefs.getBoolean("doNotRemindAgain", false);
			long lastReminderDateInMillis = this.prefs.getLong("lastReminderDateInMillis", 0);
			// True when the last reminder was more than 14 days ago, or none was ever stored
			// (default 0).
			boolean reminderDue = (System.currentTimeMillis() - lastReminderDateInMillis) > TorveviaApp.REMINDER_PERIOD;

			// The reminder needs all three conditions: a login prompt shown on this visit, an
			// elapsed reminder period, and no earlier do-not-remind choice. The time is stored and
			// the flag cleared before the dialog is shown, so a second reply in the same visit
			// does not repeat it.
			if (this.loginDialogWasDisplayed && reminderDue && !doNotRemindAgain) {
				SharedPreferences.Editor editor = this.prefs.edit();
				editor.putLong("lastReminderDateInMillis", System.currentTimeMillis());
				editor.commit();

				this.showDialog(R.id.DIALOG_ORDER_QUICK_START_KIT);
				this.loginDialogWasDisplayed = false;
			}
			
			this.kitBtnContainer.setVisibility(View.VISIBLE);
        }
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case R.id.DIALOG_ORDER_QUICK_START_KIT:
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.kit_prompt_message)
					   .setCancelable(true)
					   .setTitle(R.string.kit_prompt_title)
					   .setPositiveButton(R.string.kit_prompt_button_positive, this)
					   .setNeutralButton(R.string.kit_prompt_button_neutral, this)
					   .setNegativeButton(R.string.kit_prompt_button_negative, this);
				dialog = builder.create();
				break;
		}

		return dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				startActivity(new Intent(this, OrderQuickStartKitActivity.class));
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				SharedPreferences.Editor editor = this.prefs.edit();
				editor.putBoolean("doNotRemindAgain", true);
				editor.commit();
				dialog.cancel();
				break;

			case DialogInterface.BUTTON_NEUTRAL:
			default:
				dialog.cancel();
				break;
		}
	}
	

}
