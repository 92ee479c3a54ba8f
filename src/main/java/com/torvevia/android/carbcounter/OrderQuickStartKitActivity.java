/*
 * Collects a postal address, posts it with the stored user id and token to the app's server URL as
 * an order request, and reacts to the server's JSON reply. A submit click runs runOrderKit, which
 * requires all four fields and then starts serverCall. serverCall's onPreExecute shows the
 * non-cancellable progress dialog from onCreateDialog, doInBackground sends the form, and
 * onPostExecute dismisses the dialog and chooses an alert or an address dialog from the reply.
 * Address dialogs can set submitUnverified and call runOrderKit again, which reads the fields
 * afresh. Success alerts end in goBackToActivity, which sets the app's current tab and finishes.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
import org.json.JSONException;
import org.json.JSONObject;

public class OrderQuickStartKitActivity extends Activity implements View.OnClickListener {
	private static final String TAG = OrderQuickStartKitActivity.class.getSimpleName();
	private Button btnCancel, btnSubmit;
	/**
	 * Server endpoint, taken from the app in onCreate and read by serverCall on its background
	 * thread.
	 */
	private String URL;
	private EditText streetET, cityET, stateET, zipET;
	/**
	 * Decides the checkaddress form value: false sends "true" and true sends "false". Only the
	 * Submit buttons of the two confirmation dialogs set it, and nothing in this class sets it
	 * back, so every later request from this activity also sends checkaddress=false.
	 */
	private Boolean submitUnverified = false;
	/** The order request last sent; cancelled at destroy so its reply reaches no dead window. */
	private serverCall orderTask;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.order_quick_start_kit);
	    
	    
	    TextView titleTV = (TextView) findViewById(R.id.sectiontitle);
      getApp().setTitleStyle(titleTV);
      
      URL = getApp().getUrl();
	    
	    btnCancel = (Button) findViewById(R.id.btn_title_cancel);
	    btnCancel.setOnClickListener(this);
	    btnSubmit = (Button) findViewById(R.id.btn_register); 
	    btnSubmit.setOnClickListener(this);
	   
	    streetET = (EditText)findViewById(R.id.et_street);
	    cityET = (EditText)findViewById(R.id.et_city);
	    stateET = (EditText)findViewById(R.id.et_state);
	    zipET = (EditText)findViewById(R.id.et_zip);
	}
	
	
	@Override
	protected void onDestroy() {
	   // cancel(false) does not interrupt a request already running; AsyncTask then calls
	   // onCancelled instead of onPostExecute.
	   if (progressDialog != null && progressDialog.isShowing()) {
	      progressDialog.dismiss();
	   }
	   if (orderTask != null) {
	      orderTask.cancel(false);
	   }
	   super.onDestroy();
	}
	
	public void onClick(View v) {
  	// Buttons are matched by identity against the views stored in onCreate.
  	if(v == btnCancel) {
  	   goBackToActivity();
  	}
  	else if (v == btnSubmit) {
  		runOrderKit();
  	}
  } 
	
	
	/*     PROGRESS_DIALOG
   =========================================== */
	private ProgressDialog progressDialog;
	
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch(id) {
         case R.id.DIALOG_PROGRESS:
            // Activity caches this dialog under its id, so the builder runs on the first
            // showDialog only, and progressDialog keeps referring to the instance that is later
            // dismissed. It is not cancellable, so the user cannot close the spinner while a
            // request is in flight; onPostExecute or onDestroy closes it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Ordering");
            progressDialog.setMessage("Please wait a moment while we submit your order...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            dialog = progressDialog;
            break;
     }
     return dialog;
   }
	
	

	
	private TorveviaApp getApp() {
      return ((TorveviaApp)super.getApplication());
   }
	
	
  private void goBackToActivity() {
  	// The screen the user came from is stored as a simple class name in the default preferences.
  	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
  	String lastActivity = prefs.getString("last_activity", "");
  	
  	// Maps that name to a tab number: ProgressActivity gives 1, DailyPlanActivity 2,
  	// FavoritesActivity 6 and SettingsActivity 8. Any other value, including the empty default
  	// when nothing is stored, gives 3. For example, a stored "FavoritesActivity" sets tab 6, and
  	// then this activity finishes.
  	int sectionNum;
  	if (lastActivity.equals(ProgressActivity.class.getSimpleName())) {
      sectionNum = 1;
    }
  	else if (lastActivity.equals(DailyPlanActivity.class.getSimpleName())) {
      sectionNum = 2;
    }
  	else if (lastActivity.equals(FavoritesActivity.class.getSimpleName())) {
      sectionNum = 6;
    }
  	else if (lastActivity.equals(SettingsActivity.class.getSimpleName())) {
      sectionNum = 8;
    }
  	else {
  	  sectionNum = 3;
  	}

  	// Set the current tab
  	getApp().setCurrentTab(sectionNum);
	  finish();
	}
  
  
  private void runOrderKit() {
  	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Missing login values fall back to user id 0 and an empty token. They are sent as they are,
    // and the server's reply decides the outcome.
    int userid = prefs.getInt("userID", 0); 
    String usertoken = prefs.getString("token", ""); 
     
    // Trimming makes a field of spaces count as empty. For example, street "   " fails the check
    // below, only the alert is shown, and no request goes out.
    String streetVal = streetET.getText().toString().trim();
    String cityVal = cityET.getText().toString().trim();
    String stateVal = stateET.getText().toString().trim();
    String zipVal = zipET.getText().toString().trim();
    Boolean error = false;
    if (streetVal.length() == 0 || cityVal.length() == 0 || stateVal.length() == 0 || zipVal.length() == 0 ) {
      error = true;
    }
    
    if (error) {
      callAlert(getString(R.string.error_all_fields_not_entered));
    }
    else {
    	// Kept in orderTask so onDestroy can cancel it. Each submit creates a new task and
    	// overwrites the field, so only the latest task is held.
    	orderTask = new serverCall(Integer.toString(userid), usertoken, streetVal, cityVal, stateVal, zipVal);
    	orderTask.execute();
    }
  }
  
  	/*
	 * Show suggested address dialog
	 */
	private void showAddressDialog(final JSONObject addressObj) {
		// Shows the suggested address from addressObj (keys street, city, state, zip) below the
		// alert message. If a key is missing, the message is left unset, but the dialog still
		// opens with its title and buttons.
		AlertDialog.Builder confrimDialog = new AlertDialog.Builder(this);

		confrimDialog.setTitle(R.string.address_alert_title);

		try {
			String msg = this.getResources().getString(R.string.address_alert_message);
      confrimDialog.setMessage(msg + "\n\n" 
      		+ addressObj.getString("street") + "\n" 
      		+ addressObj.getString("city") + "\n" 
      		+ addressObj.getString("state") + ", " 
      		+ addressObj.getString("zip"));
    } 
		catch (JSONException e) {
      e.printStackTrace();
    }
		
		/*
		 * CONTINUE BUTTON
		 */
		confrimDialog.setPositiveButton(R.string.address_suggested_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
          // Copies the suggestion into the fields and then resubmits; runOrderKit reads the
          // fields, so the new request carries the suggested address. A missing key stops the copy
          // partway, and no request is sent.
          streetET.setText(addressObj.getString("street"));
          cityET.setText(addressObj.getString("city"));
          stateET.setText(addressObj.getString("state"));
          zipET.setText(addressObj.getString("zip"));
          runOrderKit();
        } 
				catch (JSONException e) {
          e.printStackTrace();
        }
			}
    });
		/*
		 * SUBMIT BUTTON
		 */
		confrimDialog.setNeutralButton(R.string.address_unverified_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Asks for a second confirmation before an unverified submit.
				showWarning();
			}
    });
	
		/*
		 * EDIT THE USER'S ADDRESS
		 */
		confrimDialog.setNegativeButton(R.string.address_edit_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// canceled - so the user can edit
			}
    });
		AlertDialog alert = confrimDialog.create();
		alert.show();
	}
	
	/*
	 * Show unverified address dialog
	 */
	private void showUnverifiedAddressDialog() {
		// Reached when the server rejects the address. Submit resends the current fields with
		// checkaddress=false, and the edit button only closes the dialog.
		AlertDialog.Builder confrimDialog = new AlertDialog.Builder(this);
		confrimDialog.setTitle(R.string.address_unverified_alert_title);
		confrimDialog.setMessage(R.string.address_unverified_alert_message);
			
		/*
		 * CONTINUE BUTTON
		 */
		confrimDialog.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
        // Must be set before runOrderKit, because doInBackground reads the flag when it builds the
        // form.
        submitUnverified = true;
        runOrderKit();
      }
    });
		/*
		 * EDIT THE USER'S ADDRESS
		 */
		confrimDialog.setNegativeButton(R.string.address_edit_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// canceled - so the user can edit
        }
    });
			
		AlertDialog alert = confrimDialog.create();
		alert.show();
	}
  
  
  private void showWarning() {
  	// Final confirmation, reached from the suggested-address dialog. Its Submit acts like the one
  	// in showUnverifiedAddressDialog.
  	AlertDialog.Builder confrimDialog = new AlertDialog.Builder(this);
		confrimDialog.setTitle(R.string.address_confirm_alert_title);
		confrimDialog.setMessage(R.string.address_confirm_alert_message);
			
		/*
		 * CONTINUE BUTTON
		 */
		confrimDialog.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
        submitUnverified = true;
        runOrderKit();
      }
    });
		/*
		 * EDIT THE USER'S ADDRESS
		 */
		confrimDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// canceled - so the user can edit
      }
    });
			
		AlertDialog alert = confrimDialog.create();
		alert.show();
  }
  
  

  /**
   * Posts one order and passes the raw reply text to onPostExecute. It holds the field values
   * given when runOrderKit created it, so edits made during the request do not change what is
   * sent.
   */
  public class serverCall extends AsyncTask<Void, Void, String> {
    private String uid;
    private String utoken;
    private String street, city, state, zip;
      
    public serverCall(String userid, String token, String streetValue, String cityValue, String stateValue, String zipValue) {
      this.uid = userid;
      this.utoken = token;
      this.street = streetValue;
      this.city = cityValue;
      this.state = stateValue;      
      this.zip = zipValue; 
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      
		  // Closes the spinner opened in onPreExecute before any alert appears.
		  if(progressDialog != null && progressDialog.isShowing()) {
		  	progressDialog.dismiss();
		  }

		  // No response when the request failed
		  if (result == null) {
		  	callAlert(getString(R.string.error_registration));
		  	return;
		  }

  		try {
      	// success=true requires a data object, and a message on success picks the alert; for
      	// example, a message containing ADDRESS_NOT_VERIFIED gives the not-verified success text.
      	// success=false with INVALID_ADDRESS or ADDRESS_CHANGED opens the unverified-address
      	// dialog, and any other failure message is shown as it is.
      	JSONObject jObject = new JSONObject(result);
      	if (jObject.getBoolean("success")) {
        	jObject.getJSONObject("data");
        	if (jObject.has("message")) {
        		// ADDRESS_NOT_VERIFIED
        		String responseMessage = jObject.getString("message");
        		// indexOf > -1 is a substring test, so a code inside longer text still matches.
        		if (responseMessage.indexOf("ADDRESS_NOT_VERIFIED")> -1) {
        			// Logs an analytics event for this outcome. The plain-message success branch
        			// below logs none.
        			getApp().googleTrackEvent("order_kit_after_registration", "ordered_with_invalid_address", "", 0);
        			callSuccessAlert(getString(R.string.successful_title), getString(R.string.successful_kit_not_verified));
        		}
        		// FREEKIT_LIMITED_TO_ONE: 
        		else if (responseMessage.indexOf("FREEKIT_LIMITED_TO_ONE")> -1) {
        			getApp().googleTrackEvent("order_kit_after_registration", "freekit_limited_to_one", "", 0);
        			callSuccessAlert(getString(R.string.successful_title_limit_one), getString(R.string.successful_kit_limit_one));
        		}
        		else {
        			callSuccessAlert(getString(R.string.successful_title), getString(R.string.successful_kit_ordered));
        		}
        	}
        	else {
        		getApp().googleTrackEvent("order_kit_after_registration", "ordered_kit_successfully", "", 0);
        		callSuccessAlert(getString(R.string.successful_title), getString(R.string.successful_kit_ordered));
        	}
      	}
      	else {
      		// INVALID_ADDRESS
        	if (jObject.getString("message").indexOf("INVALID_ADDRESS") > -1) {
        		// Both codes open the same dialog, whose Submit retries with checkaddress=false.
        		showUnverifiedAddressDialog();
        	}
      		// ADDRESS_CHANGED
        	else if (jObject.getString("message").indexOf("ADDRESS_CHANGED") > -1) {
        		showUnverifiedAddressDialog();
        	}
        	else {
          	callAlert(jObject.getString("message"));
        	}
      	}
    	} 
		  catch (JSONException e) {
        // Malformed JSON, or a missing success, data or message key, ends here with the generic
        // error alert.
        e.printStackTrace();
        callAlert(getString(R.string.error_registration));
      }
    }
    
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
		  // Runs on the UI thread before doInBackground. The first call builds the dialog through
		  // onCreateDialog.
		  showDialog(R.id.DIALOG_PROGRESS);
    }

    protected String doInBackground(Void... params) {
      // Reply lines are joined with no separator, which the JSON parse does not need.
      String responseStr = "";
      HttpClient client = new DefaultHttpClient();
      try {
        HttpPost httppost = new HttpPost(URL);
        // Sends nine form fields as a UTF-8 body; the action and offer code values are fixed.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);
        nameValuePairs.add(new BasicNameValuePair("action", "OrderOffer"));
        nameValuePairs.add(new BasicNameValuePair("userId", uid));
        nameValuePairs.add(new BasicNameValuePair("token", utoken));
        nameValuePairs.add(new BasicNameValuePair("offercode", "freekit2013"));
        nameValuePairs.add(new BasicNameValuePair("street", street));
        nameValuePairs.add(new BasicNameValuePair("city", city));
        nameValuePairs.add(new BasicNameValuePair("state", state));
        nameValuePairs.add(new BasicNameValuePair("zip", zip));
        if (submitUnverified) {
        	nameValuePairs.add(new BasicNameValuePair("checkaddress", "false"));
        }
        else {
        	nameValuePairs.add(new BasicNameValuePair("checkaddress", "true"));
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
      } 
      catch (IOException ex) {
        Log.e(TAG, "%%%%%%%%%% IOException", ex);

        if(progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
      } 
      finally {
        // Runs after the reply has been read into a string, or after a failure, and shuts down the
        // client's connection manager.
        client.getConnectionManager().shutdown();
      }

      // Reached after an IOException. onPostExecute turns null into the generic error alert.
      return null;
    }
  }
  
  
  
  /**
   * Plain message whose OK only closes it, leaving the user on the form.
   */
  private void callAlert(String message) {
	  AlertDialog.Builder dialog = new AlertDialog.Builder(this);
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
   * OK leaves the form through goBackToActivity. Cancelling with back only closes the alert and
   * keeps the form open.
   */
  private void callSuccessAlert(String title, String message) {
	  AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title);
		dialog.setMessage(message);
	  dialog.setCancelable(true);
	  dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
	      goBackToActivity();
	    }
	  });
	  dialog.show();
	}
  
  
  
  
  
  
  
  
  
  
}
