/*
 * Runs a sign-up screen that collects profile, weight, phase, carb level, height and an optional
 * mailing address, checks the form locally, and posts it to the server URL held by the application
 * object. Spinner picks are stored in fields by onItemSelected. runCreateAccount reads those
 * fields and the text boxes, maps phase and level to codes, and starts a serverCall task. The task
 * posts the form off the main thread, then back on it either hands the returned token and user row
 * to the application object and shows a success alert that leaves the screen, or sends server
 * error messages to address dialogs or plain alerts. The address dialogs call runCreateAccount
 * again, so one form may be sent several times with different flags.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click, focus and item-selection listener for its own views, so each callback tells
 * its source apart by comparing the view reference with the stored fields.
 */
public class CreateAccountActivity extends Activity implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemSelectedListener {
    private static final String TAG = CreateAccountActivity.class.getSimpleName();
    /**
     * Filled in onCreate from the application object; serverCall posts to whatever this holds when
     * the request is built.
     */
    private String URL = "";
	private Button btnCancel;
	private Button btnSubmit;
	private Spinner carbSpinner;
	private Spinner phaseSpinner;
	private Spinner feetSpinner;
	private Spinner inchesSpinner;
	/**
	 * Label text of the chosen phase item; stays null until a phase at a position above 0 is
	 * picked, which runCreateAccount counts as a missing field.
	 */
	private String phaseVal;
	/**
	 * Zero-based index into the current carb-level list, prompt row excluded; only read for the
	 * phase codes that have several levels.
	 */
	private int carbLevelVal;
	/**
	 * Height parts stay 0 until picked and are then sent as "0", since height is not among the
	 * required fields.
	 */
	private int feetVal;
	private int inchesVal;
    private ImageView kitBanner;
    private LinearLayout mailingWrapper;
    private EditText stateET;
    private EditText phase;
    private TextView heightET;
    private EditText streetET;
    private EditText cityET;
    private EditText zipET;
    /**
     * Toggled by the banner; while true the address boxes are required and the request uses the
     * offer action with the address.
     */
    private boolean kitOpen = false;
    /**
     * Set by either unverified-address dialog before it resubmits; once true the request tells the
     * server to skip the address check.
     */
    private Boolean submitUnverified = false;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below, which would otherwise return null.
		setContentView(R.layout.create_account);
		
		TextView titleTV = (TextView)findViewById(R.id.sectiontitle);
		getApp().setTitleStyle(titleTV);
        // Read once here, so every submit from this screen goes to the same URL.
        URL = getApp().getUrl();

		btnCancel = (Button)findViewById(R.id.btn_title_cancel);
		btnCancel.setOnClickListener(this);
		btnSubmit = (Button)findViewById(R.id.btn_register);
		btnSubmit.setOnClickListener(this);
		phaseSpinner = (Spinner) findViewById(R.id.spin_phase);
		
		ArrayAdapter<CharSequence> charAdapter = ArrayAdapter.createFromResource(this,  R.array.phase_array, R.layout.create_account_spinner);
		charAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		phaseSpinner.setAdapter(charAdapter);
		phaseSpinner.setOnItemSelectedListener(this);
		
		carbSpinner = (Spinner) findViewById(R.id.spin_carb_level);
		// Kept hidden until a phase at position 2 or 3 is picked, since only those get a level
		// list.
		carbSpinner.setVisibility(View.GONE);
		
		EditText passET = (EditText) findViewById(R.id.et_password);
		// Forces the default typeface on both password boxes so they match the other text fields.
		passET.setTypeface(Typeface.DEFAULT);
		EditText confirmPassET = (EditText) findViewById(R.id.et_password_confirm);
		confirmPassET.setTypeface(Typeface.DEFAULT);
		
		kitBanner = (ImageView)findViewById(R.id.kitimage);
		kitBanner.setOnClickListener(this);
        // Shown or hidden only by showMailingDiv, which keeps its visibility in step with kitOpen.
        mailingWrapper = (LinearLayout)findViewById(R.id.mailing_wrapper);

        heightET = (TextView)findViewById(R.id.et_height);
        // The height text acts as a button: a tap opens the feet list, and a feet pick opens the
        // inches list.
        heightET.setOnClickListener(this);
        feetSpinner = (Spinner) findViewById(R.id.spin_height_feet);
        inchesSpinner = (Spinner) findViewById(R.id.spin_height_inches);
        // Adapters and the listener must be in place before the height tap can open the feet list.
        setHeightSpinners();

        streetET = (EditText)findViewById(R.id.et_street);
        cityET = (EditText)findViewById(R.id.et_city);
        stateET = (EditText)findViewById(R.id.et_state);
        zipET = (EditText)findViewById(R.id.et_zip);
    }

    /**
     * Loads the feet and inches lists from array resources and makes this activity their listener;
     * onItemSelected parses their item text by position of characters, so the item format matters.
     */
    private void setHeightSpinners() {
        ArrayAdapter<CharSequence> charAdapter = ArrayAdapter.createFromResource(this,  R.array.feet_array, R.layout.create_account_spinner);
        charAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        feetSpinner.setAdapter(charAdapter);
        feetSpinner.setOnItemSelectedListener(this);

        charAdapter = ArrayAdapter.createFromResource(this,  R.array.inches_array, R.layout.create_account_spinner);
        charAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inchesSpinner.setAdapter(charAdapter);
        inchesSpinner.setOnItemSelectedListener(this);

    }
	/**
	 * Chooses the level list by phase position: 2 loads the phase-2 levels, any other value the
	 * phase-3 levels. A new adapter replaces the old one, so any earlier level choice on screen is
	 * lost.
	 */
	private void setCarbSpinner(int val) {
		ArrayAdapter<CharSequence> charAdapter;
		if (val == 2) {
			charAdapter = ArrayAdapter.createFromResource(this,  R.array.phase2_carb_level, R.layout.create_account_spinner);
		} else {
			charAdapter = ArrayAdapter.createFromResource(this,  R.array.phase3_carb_level, R.layout.create_account_spinner);
		}

		charAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		carbSpinner.setAdapter(charAdapter);
		carbSpinner.setOnItemSelectedListener(this);
	}
	
	/**
	 * Returns false for null, otherwise whether the whole text matches the platform email pattern;
	 * an empty string does not match.
	 */
	public final static boolean isValidEmail(CharSequence target) {
        return target == null ? false : android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

	//----------------------------------- Run Account Creation --------------------------------------
    private void runCreateAccount() {
		
		// Every field is read fresh from the views on each call, so a resubmit from an address
		// dialog sends the text that dialog just wrote into the boxes.
		EditText fNameET = (EditText) findViewById(R.id.et_first_name);
		String fName = fNameET.getText().toString().trim();		
		
		EditText lNameET = (EditText) findViewById(R.id.et_last_name);
		String lName = lNameET.getText().toString().trim();
		
		EditText usernameET = (EditText) findViewById(R.id.et_username);
		String username = usernameET.getText().toString().trim();

		EditText emailET = (EditText) findViewById(R.id.et_email);
		String email = emailET.getText().toString().trim();

		EditText phoneET = (EditText) findViewById(R.id.et_phone);
		String phone = phoneET.getText().toString().trim();

		EditText passET = (EditText) findViewById(R.id.et_password);
		String pass = passET.getText().toString().trim();
		
		EditText confirmPassET = (EditText) findViewById(R.id.et_password_confirm);
		String confirmPass = confirmPassET.getText().toString().trim();

		EditText startWeightET = (EditText) findViewById(R.id.et_start_weight);
		String startWeight = startWeightET.getText().toString().trim();

		EditText goalWeightET = (EditText) findViewById(R.id.et_goal_weight);
		String goalWeight = goalWeightET.getText().toString().trim();

        String streetVal = streetET.getText().toString().trim();
        String cityVal = cityET.getText().toString().trim();
        String stateVal = stateET.getText().toString().trim();
        String zipVal = zipET.getText().toString().trim();

        Boolean error = false;
        Boolean emailError = false;
        Boolean valVerified = false;

		// Each check only sets a flag, so any number of empty fields give one combined message
		// that does not name which field is missing.
		if (fName.length() <= 0) {
			error = true;
		}
		if (lName.length() <= 0) {
			error = true;
		}
		if (username.length() <= 0) {
			error = true;
		}
		if (email.length() <= 0) {
			error = true;
		}
		// An empty email sets both flags; since error is tested first, the user sees the
		// missing-fields message rather than the invalid-email one.
		if ( !isValidEmail(email)) {
			emailError = true;
		}
		if (pass.length() <= 0) {
			error = true;
		}
		if (confirmPass.length() <= 0) {
			error = true;
		}
		if (startWeight.length() <= 0) {
			error = true;
		}
		if (goalWeight.length() <= 0) {
			error = true;
		}
        if (phaseVal == null) {
            error = true;
        }
        // Address boxes are only required while the mailing section is open; when closed their
        // text is passed to the task but not put into the request.
        if (kitOpen) {
            if (streetVal.length() == 0 || cityVal.length() == 0 || stateVal.length() == 0 || zipVal.length() == 0) {
                error = true;
            }
        }
        if (error) {
            callAlert(getString(R.string.error_all_fields_not_entered));
		} else if (emailError) {
            callAlert(getString(R.string.error_invalid_email));
		} else if (!pass.equals(confirmPass)) {
			callAlert("The passwords do not match.");
		} else {
			//-----	get phase code ---------
			String phaseNum = "";
			// Maps the phase label to the code sent as CurPhase; a label matching none of the four
			// leaves the code empty, and then the level code stays empty too.
			if (phaseVal.equals("Phase 1")) {
				phaseNum = "67";
			} else if (phaseVal.equals("Phase 2")) {
				phaseNum = "68";
			} else if (phaseVal.equals("Phase 3")) {
				phaseNum = "69";				
			} else if (phaseVal.equals("Phase 4")) {
				phaseNum = "70";
			}
			
			//----- get carb code ---------
			String carbLevelStr = "";
			// Example: code "68" with carbLevelVal 1 gives "3", and "69" with 0 gives "5". Codes
			// "67" and "70" get a fixed level code whatever the level spinner holds.
			if (phaseNum.equals("67")) {
				carbLevelStr = "1";
			} else if (phaseNum.equals("68")) {
				if (carbLevelVal == 0) {
					carbLevelStr = "2";
				} else if (carbLevelVal == 1) {
					carbLevelStr = "3";
				} else if (carbLevelVal == 2) {
					carbLevelStr = "4";
				}
			} else if (phaseNum.equals("69")) {
				if (carbLevelVal == 0) {
					carbLevelStr = "5";
				} else if (carbLevelVal == 1) {
					carbLevelStr = "6";
				}				
			} else if (phaseNum.equals("70")) {
				carbLevelStr = "7";
			}
			
		    // A new task is built for each submit, since an AsyncTask runs only once. kitOpen is
		    // copied now as the address flag, while submitUnverified is read from the activity
		    // when the request body is built.
		    new serverCall(fName, lName, username, email, phone, pass, confirmPass, startWeight, goalWeight, phaseNum, carbLevelStr, String.valueOf(feetVal), String.valueOf(inchesVal), streetVal, cityVal, stateVal, zipVal, kitOpen).execute();
        }
	}


    //---------------------- Address Validation Dialog -------------------------------
    private void showAddressDialog(final JSONObject addressObj) {
        // Shows a suggested address from the JSON object with three choices: accept it, which
        // copies it into the boxes and resubmits; keep the typed one through a second warning; or
        // close the dialog to edit.
        AlertDialog.Builder confrimDialog = new AlertDialog.Builder(this);
        confrimDialog.setTitle(R.string.address_alert_title);
        // If a key is missing, the message is left unset and the dialog still shows with its title
        // and buttons.
        try {
            String msg = getResources().getString(R.string.address_alert_message);
            confrimDialog.setMessage(msg + "\n\n" + addressObj.getString("street") + "\n" + addressObj.getString("city") + "\n" + addressObj.getString("state") + ", " + addressObj.getString("zip"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        confrimDialog.setPositiveButton(R.string.address_suggested_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    streetET.setText(addressObj.getString("street"));
                    cityET.setText(addressObj.getString("city"));
                    stateET.setText(addressObj.getString("state"));
                    zipET.setText(addressObj.getString("zip"));
                    // Resubmits with the suggested text and with submitUnverified left as it was,
                    // so the server checks the new address.
                    runCreateAccount();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        confrimDialog.setNeutralButton(R.string.address_unverified_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                 // Goes through showWarning so the user confirms once more before the address
                 // check is dropped.
                 showWarning();
            }
        });
        confrimDialog.setNegativeButton(R.string.address_edit_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // - - - cancel - - -
            }
        });
        AlertDialog alert = confrimDialog.create();
        alert.show();
    }
    /**
     * Shown when the server rejects or changes the address. Submit sets submitUnverified and
     * resubmits so the next request carries checkaddress false; the edit button only closes the
     * dialog, leaving the user to fix the boxes and press register again.
     */
    private void showUnverifiedAddressDialog() {
        AlertDialog.Builder confrimDialog = new AlertDialog.Builder(this);
        confrimDialog.setTitle(R.string.address_unverified_alert_title);
        confrimDialog.setMessage(R.string.address_unverified_alert_message);
        confrimDialog.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                submitUnverified = true;
                runCreateAccount();
            }
        });
        confrimDialog.setNegativeButton(R.string.address_edit_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // - - - cancel - - -
            }
        });
        AlertDialog alert = confrimDialog.create();
        alert.show();
    }
    /**
     * Same resubmit path as the unverified-address dialog, reached from the suggested-address
     * dialog, with its own title and message.
     */
    private void showWarning() {
        AlertDialog.Builder confrimDialog = new AlertDialog.Builder(this);
        confrimDialog.setTitle(R.string.address_confirm_alert_title);
        confrimDialog.setMessage(R.string.address_confirm_alert_message);
        confrimDialog.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                submitUnverified = true;
                runCreateAccount();
            }
        });
        confrimDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // - - - cancel - - -
            }
        });
        AlertDialog alert = confrimDialog.create();
        alert.show();
    }

    //----------------------------- Alert Dialogs ------------------------------------------
    private void callAlert(String message) {
		// Plain dismissable alert for local and server errors; the user stays on the form.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		
		dialog.setMessage(message);
		dialog.setCancelable(true);
        dialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
        });	
        dialog.show();
	}
	
	/**
	 * OK leaves the screen through goBackToActivity, so this is used only once the account exists.
	 * Dismissing it with back or an outside touch skips that and leaves the form open.
	 */
	private void callSuccessAlert(String title, String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(true);
        dialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                		goBackToActivity();
                    }
        });	
        dialog.show();
	}


    //------------------------ Activity Controls ------------------------------------------
    protected void onResume() {
		super.onResume();
	}
	
	//------------------------------ Navigation ----------------------------------------------
	private void goBackToActivity() {
		// Example: last_activity holding the simple name of DailyPlanActivity selects tab 2; an
		// empty or unknown value selects tab 3.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String lastActivity = prefs.getString("last_activity", "");
		int sectionNum;
		if (lastActivity.equals(ProgressActivity.class.getSimpleName()) ) {
			sectionNum = 1;
		} else if (lastActivity.equals(DailyPlanActivity.class.getSimpleName()) ) {
			sectionNum = 2;
		} else if (lastActivity.equals(FavoritesActivity.class.getSimpleName()) ) {
			sectionNum = 6;
		} else if (lastActivity.equals(SettingsActivity.class.getSimpleName()) ) {
			sectionNum = 8;			
		} else {
			sectionNum = 3;
		}
		// The tab is set on the application object before finish so the screen shown next can read
		// it.
		getApp().setCurrentTab(sectionNum);
		finish();			
	}
	
	//----------------------------- Button Click Listener ------------------------------------
	public void onClick(View v) {
		// Compared by reference with the stored views; a click from any other view does nothing.
		if (v == btnCancel){
			goBackToActivity();
		} else if (v == btnSubmit) {
            runCreateAccount();
		} else if (v == kitBanner) {
            showMailingDiv();
        } else if (v == heightET) {
            showFeetSpinner();
        }
	}
	private void showFeetSpinner() {
        // Opens the feet dropdown; a feet pick then opens the inches dropdown from onItemSelected,
        // so height is chosen in two steps.
        feetSpinner.performClick();
        feetSpinner.setOnItemSelectedListener(this);
    }

    private void showMailingDiv() {
        // Flips visibility and kitOpen together, so the section on screen and the address rule in
        // runCreateAccount stay in step.
        if (kitOpen) {
            mailingWrapper.setVisibility(View.GONE);
            kitOpen = false;
        } else {
            mailingWrapper.setVisibility(View.VISIBLE);
            kitOpen = true;
        }
    }

	/**
	 * Casts the application object to TorveviaApp, which this screen uses for the URL, title
	 * style, tab choice, event tracking and login.
	 */
	private TorveviaApp getApp() {
		return ((TorveviaApp) super.getApplication());
	}
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.i(TAG, "###### here spin away view: " + v );
    }

    /**
     * One callback serves all four spinners. Position 0 is skipped for each, so selecting the
     * first row, as the platform does when a list is first laid out, changes no stored value.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// parent = spinner,  pos = index position of selected value
		if (parent == phaseSpinner) {
			if (pos > 0) {
				// Stores the label text; runCreateAccount compares it with "Phase 1" through
				// "Phase 4".
				phaseVal = parent.getItemAtPosition(pos).toString();
				if (pos == 2 || pos == 3) {
					setCarbSpinner( pos );
					// The new list opens on its prompt row, so the level restarts at the first one.
					carbLevelVal = 0;
					carbSpinner.setVisibility(View.VISIBLE);
				} else {
					// Other phases hide the level list but keep carbLevelVal; runCreateAccount
					// ignores the level for those phase codes.
					if (carbSpinner.getVisibility() == View.VISIBLE) {
						carbSpinner.setVisibility(View.GONE);
					}
				}
			}
		} else if  (parent == carbSpinner) {
			if (pos > 0) {
				// Position 0 is a prompt row, so the first real level becomes 0. A phase change
				// resets the value to 0 along with the list.
				carbLevelVal = pos - 1;
			}
        } else if  (parent == feetSpinner) {
            if (pos > 0) {
                // Only the first character of the item is parsed, so an item starting with "5"
                // gives 5; the inches list is then opened to finish the height.
                feetVal = Integer.parseInt(parent.getItemAtPosition(pos).toString().substring(0,1));
                inchesSpinner.performClick();
            }
        } else if  (parent == inchesSpinner) {
            if (pos > 0) {
                String selectedVal = parent.getItemAtPosition(pos).toString();
                // Drops the last character and parses the rest, so "11" followed by one unit mark
                // gives 11.
                inchesVal = Integer.parseInt(selectedVal.substring(0, selectedVal.length() - 1));
                // Shows the combined height, e.g. feet 5 and inches 11 as Height - 5' 11".
                heightET.setText("Height - " + feetVal + "' " + inchesVal + "\"");
            }
		}		
    }
    
    public void onNothingSelected(AdapterView<?> parent) {
		// invoked when no active item is selected
    }		
	
	//------------------------------------- Server Call --------------------------------------------------
    public class serverCall extends AsyncTask<Void, Void, String>
    {

        /**
         * Holds the values runCreateAccount passed in, so later edits to the boxes don't change
         * this request.
         */
        private String fName;
        private String lName;
        private String username;
    	private String email;
        private String phone;
    	private String pass;
    	private String confPass;
    	private String startWeight;
		private String goalWeight;
		private String phase;
		private String carbLevel;
        private String feet;
        private String inches;
        /**
         * Chooses the offer action and adds the address fields to the request.
         */
        private Boolean addAddress = false;
        private String street, city, state, zip;
    	
    	/**
    	 * Only stores its arguments; the values were already checked by runCreateAccount, and none
    	 * is checked again here.
    	 */
    	public serverCall( String firstName, String lastName, String userName, String emailAddress, String phoneNumber, String password,  String confirmPassword, String startWeightValue, String goalWeightValue, String phaseValue, String carbLevelValue, String feetValue, String inchesValue, String streetValue, String cityValue, String stateValue, String zipValue, Boolean addressOffer) {
            fName = firstName;
            lName = lastName;
            username = userName;
            email = emailAddress;
            phone = phoneNumber;
            pass = password;
            confPass = confirmPassword;
            startWeight = startWeightValue;
            goalWeight = goalWeightValue;
            phase = phaseValue;
            carbLevel = carbLevelValue;
            feet = feetValue;
            inches = inchesValue;
            addAddress = addressOffer;
            street = streetValue;
            city = cityValue;
            state = stateValue;
            zip = zipValue;
    	}
    	
        /**
         * Runs on the main thread, so it may show dialogs; result is the raw body from
         * doInBackground, or null on failure.
         */
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // No response (request failed)
            if (result == null) {
                callAlert(getString(R.string.error_registration));
                return;
            }
            try {
            	JSONObject jObject  = new JSONObject(result);
            	// On success the first row of data.Table supplies the user fields; an empty table
            	// or a missing required key throws JSONException and ends in the generic
            	// registration error alert.
            	if ( jObject.getBoolean("success") ) {
                    JSONArray userData = jObject.getJSONObject("data").getJSONArray("Table");
                    getApp().googleTrackEvent( "settings", "create_account", "", 0L );
                    if (kitOpen) {
                        getApp().googleTrackEvent( "settings", "request_free_offer", "", 0L );
                    }
                    JSONObject row = userData.getJSONObject(0);
                    // The optInt keys fall back to the phase-1 defaults from TorveviaApp when
                    // absent; the getString and getInt keys must be present.
                    getApp().loginSuccess(
                            jObject.getString("token"),
                            row.getInt("UserID"),
                            row.getString("UserName"),
                            row.getString("FName"),
                            row.getString("LName"),
                            row.getString("Email"),
                            row.optInt("CurrentPhase", TorveviaApp.PHASE1),
                            row.optInt("NetCarbsLevelLUTCode", TorveviaApp.DEFAULT_NET_CARBS_LEVEL_CODES.get(TorveviaApp.PHASE1)),
                            row.getString("CurrentWeight"),
                            row.getString("StartWeight"),
                            row.getString("GoalWeight")
                    );
                    getApp().validateUserData(row );
                    // The message text picks among the kit success texts only while kitOpen is
                    // true; otherwise both branches show the plain success text with the user
                    // name.
                    if ( jObject.has("message") ) {
                        String responseMessage = jObject.getString("message");
                        if (kitOpen) {
                            // A substring search, so the flag may appear anywhere in the message.
                            if ( responseMessage.indexOf("ADDRESS_NOT_VERIFIED") > -1 ) {
                                    callSuccessAlert(getString(R.string.successful_title), getString(R.string.successful_account_creation_not_verified));
                            } else if ( responseMessage.indexOf("FREEKIT_LIMITED_TO_ONE") > -1 ) {
                                callSuccessAlert(getString(R.string.successful_title_limit_one),  getString(R.string.successful_account_creation_limit_one) + " " + row.getString("UserName"));
                            } else {
                                callSuccessAlert(getString(R.string.successful_title),  getString(R.string.successful_account_creation_with_kit) + " " + row.getString("UserName"));
                            }
                        } else {
                            callSuccessAlert( getString(R.string.successful_title), getString(R.string.successful_account_creation) + " " + row.getString("UserName"));
                        }
                    } else {
                        if (kitOpen) {
                            callSuccessAlert(getString(R.string.successful_title),  getString(R.string.successful_account_creation_with_kit) + " " + row.getString("UserName"));
                        } else {
                            callSuccessAlert( getString(R.string.successful_title), getString(R.string.successful_account_creation) + " " + row.getString("UserName"));
                        }
                    }
               	} else {
               		// Both address flags open the same dialog, whose Submit resends with
               		// checkaddress false; any other message is shown as is. A failed response with
               		// no message throws and ends in the generic error alert.
               		if ( jObject.getString("message").indexOf("INVALID_ADDRESS") > -1 ) {
               			showUnverifiedAddressDialog();
               		} else if ( jObject.getString("message").indexOf("ADDRESS_CHANGED") > -1 ) {
                        showUnverifiedAddressDialog();
               		} else if ( jObject.getString("message").indexOf("USER_NAME_ALREADY_EXIST") > -1 ) {
                		callAlert(getResources().getString(R.string.alert_username_exists));
                   	} else {
                   		callAlert( jObject.getString("message"));
                   	}
               	}
            } catch ( JSONException ex ) {
                ex.printStackTrace();
                callAlert(getString(R.string.error_registration));
            }
            
        }

        @Override 
        protected String doInBackground(Void... params) 
        {
	        // Lines are joined with no separator, which JSON parsing tolerates since its newlines
	        // are only whitespace.
	        String result  = "";
	        String s;
	        // A new client per request; the finally block shuts its connection manager whether the
	        // post returns or throws.
	        HttpClient client = new DefaultHttpClient();
	        
	        try
	        {
				HttpPost httppost = new HttpPost(URL);
				// The 6 is only an initial capacity; the list grows to hold every field.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
				nameValuePairs.add(new BasicNameValuePair("device", "2"));
				nameValuePairs.add(new BasicNameValuePair("ipadYN", "0"));
				nameValuePairs.add(new BasicNameValuePair("FName", fName));
				nameValuePairs.add(new BasicNameValuePair("LName", lName));
				nameValuePairs.add(new BasicNameValuePair("UserName", username));
				nameValuePairs.add(new BasicNameValuePair("Email", email));
                nameValuePairs.add(new BasicNameValuePair("Phone", phone));
				nameValuePairs.add(new BasicNameValuePair("Password", pass));
				nameValuePairs.add(new BasicNameValuePair("CurWeight", startWeight));
				nameValuePairs.add(new BasicNameValuePair("GoalWeight", goalWeight));
				nameValuePairs.add(new BasicNameValuePair("CurPhase", phase));
				nameValuePairs.add(new BasicNameValuePair("NetCarbsLevelCode", carbLevel));
				nameValuePairs.add(new BasicNameValuePair("carbsCode", carbLevel));
                nameValuePairs.add(new BasicNameValuePair("heightFt", feet));
                nameValuePairs.add(new BasicNameValuePair("heightIn", inches));
				// submitUnverified is read from the activity here, so a resubmit made from an
				// unverified-address dialog sends "false".
				if (addAddress) {
					nameValuePairs.add(new BasicNameValuePair("action", "RegisterUserWithOffer"));
                    nameValuePairs.add(new BasicNameValuePair("street", street));
                    nameValuePairs.add(new BasicNameValuePair("city", city));
                    nameValuePairs.add(new BasicNameValuePair("state", state));
                    nameValuePairs.add(new BasicNameValuePair("zip", zip));
                    nameValuePairs.add(new BasicNameValuePair("offercode", "freekit2013"));
                    if (submitUnverified) {
                        nameValuePairs.add(new BasicNameValuePair("checkaddress", "false"));
                    } else {
                        nameValuePairs.add(new BasicNameValuePair("checkaddress", "true"));
                    }
				} else {
                    nameValuePairs.add(new BasicNameValuePair("action", "RegisterUser"));
                    nameValuePairs.add(new BasicNameValuePair("offercode", ""));
                }
				// Form-encoded as UTF-8 so names with non-ASCII letters reach the server intact.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpResponse response = client.execute(httppost);
		    	InputStream content = response.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
		
		        while ((s = buffer.readLine()) != null)
		        {
		        	result += s;
		        }
		        return result;
	        }
	        catch ( IOException ex )
	        {
	            // An IOException is logged and the method falls through to return null, which
	            // onPostExecute reports as a registration error.
	            Log.e(TAG, "%%%%%%%%%% IOException", ex);
	        }
	        finally
	        {
	            client.getConnectionManager().shutdown();
	        }
	        
	        return null;
        }
    }
}
