/*
 * Runs the sign-in screen, which holds a login form and a password-reset form in one layout and
 * slides between them. Button taps arrive in onClick, which hides the keyboard and then either
 * validates input (runCheckin, runReset) or plays a slide animation. Valid input becomes a
 * serverCall task. It posts the form to the URL read from the application in onCreate and parses
 * the JSON reply back on the UI thread. A successful login hands the user record to the
 * application and returns to the tab matching the last activity saved in shared preferences;
 * failures are shown as alert dialogs.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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

public class LoginFormActivity extends Activity implements View.OnClickListener {
	private static final String TAG = LoginFormActivity.class.getSimpleName();

	/**
	 * Server endpoint; it stays empty until onCreate copies it from the application, so serverCall
	 * must not run before onCreate.
	 */
	private String URL="";
	/**
	 * Created on the first showProcessing and reused afterwards, so hideProcessing depends on
	 * showProcessing having run first.
	 */
	private ProgressDialog processDialog;

	private Button btnCancel;
	private Button btnSubmit;
	private Button btnReset;
	private Button btnBack;
	private Button btnForgot;
	/**
	 * Both forms live in the same layout; only one stays visible once a slide animation ends (see
	 * movinDone).
	 */
	private LinearLayout loginFormLayout;
	private LinearLayout forgotFormLayout;
	private EditText usernameET;
	private EditText passET;
	/**
	 * Holds the email or user name typed into the reset form.
	 */
	private EditText restPassET;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		TextView titleTV = (TextView) findViewById(R.id.sectiontitle);
		getApp().setTitleStyle(titleTV);
		// Read here, before any serverCall is created, because doInBackground posts to this field.
		URL = getApp().getUrl();
		btnCancel = (Button) findViewById(R.id.btn_title_cancel);
		btnCancel.setOnClickListener(this);
		btnSubmit = (Button) findViewById(R.id.btn_login);
		btnSubmit.setOnClickListener(this);
		btnForgot = (Button) findViewById(R.id.btn_forgot);
		btnForgot.setOnClickListener(this);
		btnReset = (Button) findViewById(R.id.btn_reset);
		btnReset.setOnClickListener(this);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);		
		
		usernameET = (EditText) findViewById(R.id.editText_username);
		passET = (EditText) findViewById(R.id.editText_password);
		restPassET = (EditText) findViewById(R.id.editText_reset);
		
		// Moves focus from the user name field straight to the password field when the user
		// advances.
		usernameET.setNextFocusDownId(R.id.editText_password);
		
		loginFormLayout = (LinearLayout) findViewById(R.id.login_form_layout);
		forgotFormLayout = (LinearLayout) findViewById(R.id.forgot_form_layout);
	
	}

/**
 * Returns false for null; otherwise the whole sequence must match Android's built-in email
 * pattern, not merely contain an address.
 */
public final static boolean isValidEmail(CharSequence target) {
    if (target == null) {
        return false;
    } 

    return Patterns.EMAIL_ADDRESS.matcher(target).matches();
}

	/**
	 * The first call builds the dialog with the context in TorveviaCarbCounterActivity.self and
	 * shows it; later calls re-show the same dialog instead of creating new ones.
	 */
	private void showProcessing(){

		if (processDialog == null){
		processDialog = ProgressDialog.show(TorveviaCarbCounterActivity.self, "",
				"Loading. Please wait...", true);
		}else{
			processDialog.show();
		}
	}
	
	/**
	 * Hides rather than dismisses, so the dialog can be shown again; it assumes showProcessing
	 * already created the dialog, which the serverCall constructor ensures.
	 */
	private void hideProcessing(){
		processDialog.hide();
	}


	/**
	 * Validates the login form and starts a Login request. An empty user name, or a password that
	 * is blank after trimming, shows the all-fields alert. The password is hashed through the
	 * application only when it is non-blank, and the untrimmed text is what gets hashed. Without a
	 * network connection the no-network alert is shown and no task starts.
	 */
	private void runCheckin(){
		Boolean error = false;
		Boolean emailError = false;
		String pass = "";
		String userName = usernameET.getText().toString();

		if (userName.length() <= 0){
			error = true;
		}
		
		if (passET.getText().toString().trim().length() > 0){
			pass = getApp().md5(passET.getText().toString());
		}else{
			error = true;
		}

		if (error){
			callAlert(getString(R.string.error_all_fields_not_entered),"");
		}else if(emailError){
			callAlert(getString(R.string.error_invalid_email),"");
		}else{
		
	    	if (getApp().isNetworkAvailable()){
	    		new serverCall("Login",userName, pass).execute();
	    	}else{
	    		callAlert(getString(R.string.error_no_network_message), getString(R.string.error_no_network_title));
	    	}
		}
		
	}
	/**
	 * Accepts any non-empty text and tracks the reset event. The same text is passed as both
	 * username and pass because doInBackground sends only the pass value, as emailusername.
	 */
	private void runReset(){
		Boolean error = false;
		
		String emailOrUsername = restPassET.getText().toString();

		if (emailOrUsername.length() <= 0){
			error = true;
		}
		

		if (error){
			callAlert(getString(R.string.error_all_fields_not_entered),"");
		}else{
		
	    	if (getApp().isNetworkAvailable()){
	    		getApp().googleTrackEvent("User","reset password","Reset Password",0);
	    		new serverCall("ResetPassword",emailOrUsername, emailOrUsername).execute();
	    	}else{
	    		callAlert(getString(R.string.error_no_network_message), getString(R.string.error_no_network_title));
	    	}
		}
		
	}

	
	/**
	 * Shows a cancelable dialog whose OK button only cancels it; an empty title string leaves the
	 * title blank.
	 */
	private void callAlert(String message, String title){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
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
	 * Hashes the default-charset bytes of the password and formats the 16 digest bytes as 32
	 * lowercase hex digits; returns an empty string if the runtime has no MD5 provider.
	 */
	private static final String md5(String password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(password.getBytes());
			byte[] messageDigest = digest.digest();

			// hex string, two digits per byte
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xff turns the signed byte into 0 to 255, so byte -1 becomes ff
				// rather than a negative value; byte 10 gives a, which the loop pads to 0a.
				String h = Integer.toHexString(messageDigest[i] & 0xff);
				while (h.length() < 2) {
					h = "0" + h;
				}
				hexString.append(h);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Posts one form request off the UI thread and handles the reply on it. The action selects
	 * both the fields sent and how the reply is used; only Login and ResetPassword are handled.
	 */
	public class serverCall extends AsyncTask<Void, Void, String>{
		private String action;
		private String username;
		private String pass;
		
    	public serverCall(String ac, String us, String pa){
			super();
			action = ac;
			username = us;
			pass = pa;
			// Shows the progress dialog during construction on the calling UI thread, so it is up
			// before execute starts the background work.
			showProcessing();
			
    	}
    	
	    @Override
	    protected String doInBackground(Void... unused) {
	    	String responseStr = "";
	        HttpClient client = new DefaultHttpClient();

	    	
	        try { 
	            HttpPost httppost = new HttpPost(URL);
	            
	            // Any other action leaves the POST without a body.
	            if (action.equals("Login")){
		    		//set up NameValuePairs
		    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		    		nameValuePairs.add(new BasicNameValuePair("action", action));
		    		nameValuePairs.add(new BasicNameValuePair("username", username));
		    		nameValuePairs.add(new BasicNameValuePair("password", pass));
		    		
		    		// Form fields are URL-encoded as UTF-8, so non-ASCII user names keep their
		    		// characters.
		    		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	            }else if (action.equals("ResetPassword")){
		    		//set up NameValuePairs
		    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    		nameValuePairs.add(new BasicNameValuePair("action", action));
		    		nameValuePairs.add(new BasicNameValuePair("emailusername", pass));
		    		
		    		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	            }
	            HttpResponse response;

	            response = client.execute(httppost);

	            //Get hold of the response entity
	            InputStream content = response.getEntity().getContent();

	            BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
    		
		            String s = "";
		            // readLine drops line breaks, so the lines are concatenated with nothing
		            // between them.
		            while ((s = buffer.readLine()) != null) {
		                responseStr += s;
		            }
		            return responseStr;
	            
	        } catch (IOException ex) {
	            Log.e(TAG, "%%%%%%%%%% LOGIN IOException", ex);
	        } finally {
	            // When HttpClient instance is no longer needed,
	            // shut down the connection manager to ensure
	            // immediate deallocation of all system resources
	            client.getConnectionManager().shutdown();
	        }
        
	        // Reached only after an IOException; onPostExecute reports null as the generic login
	        // error.
	        return null;
	        
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	super.onPostExecute(result);
			hideProcessing();
			if (result == null){
				callAlert(getString(R.string.login_error), "");
				return;
			}
			try {
				JSONObject jObject = new JSONObject(result);
				if (jObject.getBoolean("success")){
					
					if (action.equals("Login")){
						// Only the first row of data.Table is used as the user record.
						JSONArray userData = jObject.getJSONObject("data").getJSONArray("Table");
						JSONObject row = userData.getJSONObject(0);
						
						// CurrentPhase and NetCarbsLevelLUTCode fall back to defaults when absent;
						// for example, a row without CurrentPhase logs in as TorveviaApp.PHASE1.
						// The other fields are required.
						getApp().loginSuccess(jObject.getString("token"), row.getInt("UserID"), row.getString("UserName"), 
							row.getString("FName"), row.getString("LName"), row.getString("Email"), row.optInt("CurrentPhase", TorveviaApp.PHASE1),
							row.optInt("NetCarbsLevelLUTCode", TorveviaApp.DEFAULT_NET_CARBS_LEVEL_CODES.get(TorveviaApp.PHASE1)), row.getString("CurrentWeight"), 
							row.getString("StartWeight"), row.getString("GoalWeight"));
						getApp().validateUserData(row);
		
						goBackToActivity();
					}else if (action.equals("ResetPassword")){
						// Slides back to the login form before announcing that the reset went
						// through.
						gotoLoginForm();
						callAlert(getString(R.string.password_reset), "");
					}
				}else{
					callAlert(jObject.getString("message"), "");
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
				callAlert(getString(R.string.login_error), "");
			}
			
	    }
    }
	
	/**
	 * Records which tab to return to and closes this screen. The last_activity preference is
	 * compared with activity class simple names: ProgressActivity gives 1, DailyPlanActivity 2,
	 * FavoritesActivity 6 and SettingsActivity 8. Anything else, including the empty default,
	 * gives 3.
	 */
	private void goBackToActivity(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String lastActivity = prefs.getString("last_activity", "");
		int sectionNum;
		if (lastActivity.equals(ProgressActivity.class.getSimpleName())){
			sectionNum = 1;
		}else if(lastActivity.equals(DailyPlanActivity.class.getSimpleName())){
			sectionNum = 2;
		}else if(lastActivity.equals(FavoritesActivity.class.getSimpleName())){
			sectionNum = 6;
		}else if(lastActivity.equals(SettingsActivity.class.getSimpleName())){
			sectionNum = 8;
		}else{
			sectionNum = 3;					
		}
		
		getApp().setCurrentTab(sectionNum);
		finish();		
	}
	
	/**
	 * Called when a slide-out animation ends, to hide the form that left the screen: true hides
	 * the reset form and false hides the login form.
	 */
	private void movinDone(Boolean login){
		if (login){
			forgotFormLayout.setVisibility(View.GONE);
		}else{
			loginFormLayout.setVisibility(View.GONE);			
		}
	}
	
	/**
	 * The reset form is made visible before animating so it can slide in; the login form is set to
	 * GONE only once its slide-out finishes.
	 */
	private void gotoForgotForm(){
		forgotFormLayout.setVisibility(View.VISIBLE);
		
		Animation animOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		Animation animIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		
		animOut.setAnimationListener(new Animation.AnimationListener() { 

			public void onAnimationStart(Animation animation) { 

			} 

			public void onAnimationEnd(Animation animation) 
			{ 
				movinDone(false);
			} 

			public void onAnimationRepeat(Animation animation) { 

			} 
		} ); 

		loginFormLayout.startAnimation(animOut);
		forgotFormLayout.startAnimation(animIn);
	}
	/**
	 * Mirrors gotoForgotForm with right-slide animations: the login form is shown first, and the
	 * reset form is hidden when its slide-out ends.
	 */
	private void gotoLoginForm(){
		loginFormLayout.setVisibility(View.VISIBLE);
		
		Animation animOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
		Animation animIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		
		animOut.setAnimationListener(new Animation.AnimationListener() { 

			public void onAnimationStart(Animation animation) { 

			} 

			public void onAnimationEnd(Animation animation) 
			{ 
				movinDone(true);
			} 

			public void onAnimationRepeat(Animation animation) { 

			} 
		} ); 

		loginFormLayout.startAnimation(animIn);
		forgotFormLayout.startAnimation(animOut);
	}
	/**
	 * Hides the soft keyboard on any click, then dispatches by comparing the view with the stored
	 * buttons; Cancel returns without logging in.
	 */
	@Override
	public void onClick(View v) {

		InputMethodManager imm = (InputMethodManager)getSystemService(
			    Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		
		if (v == btnCancel){
			goBackToActivity();
		}else if(v == btnSubmit){
			runCheckin();
		}else if(v == btnForgot){
			gotoForgotForm();
		}else if(v == btnReset){
			runReset();
		}else if(v == btnBack){
			gotoLoginForm();
		}
	}

	/**
	 * Casts the application object, so the app must run with TorveviaApp as its application class
	 * or this throws ClassCastException.
	 */
	private TorveviaApp getApp(){
		return (TorveviaApp) super.getApplication();		
	}

	
}
