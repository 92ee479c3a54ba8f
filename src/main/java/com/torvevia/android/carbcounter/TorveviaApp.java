/*
 * Application subclass that holds app-wide state for the carb counter: the default
 * SharedPreferences with login and profile data, an Analytics tracker, cached typefaces, the tab
 * host, and the login and track dialogs. onCreate sets up the tracker, prefs, fonts and the static
 * context, and most other methods assume it has already run. validateUserData forces a profile's
 * phase and net-carbs code into their allowed pairs and, if it changed anything, posts the
 * corrected profile with ServerCall, whose success handler saves it through updateSettings.
 * addFavorite posts through favoriteServerCall, which only reports the result with a toast.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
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
 * Activities reach this single instance for shared helpers and state, so its fields live as long
 * as the process does.
 */
public class TorveviaApp extends Application {

    private Typeface helNeuBoldFace;
    private Typeface helNeuFace;
    /**
     * Set only by showLoginDialog and cleared by closeDialog, so hide is never called on a login
     * dialog that was not shown.
     */
    private Boolean dialogVisible = false;
    private LoginDialog loginD;
    private TrackDialog trackD;
    /**
     * Fixed at "live", so getUrl always returns LIVE_URL as written.
     */
    private static final String APP_MODE = "live";
    private static final String STAGING_URL = "https://service.stage.torvevia.com/Mobile/Functions.ashx";
    /**
     * Read once at class initialization from a system property, and the default is used when the
     * property is unset.
     */
    private static final String LIVE_URL = System.getProperty("torvevia.api.url", "https://api.torvevia.com/Mobile/Functions.ashx");
    private static final String GLOBAL_IMAGE_URL = System.getProperty("torvevia.image.url", "http://torvevia.vo.llnwd.net/e2/40/Shared/Handlers/GetImage.ashx");
    /**
     * Assigned in onCreate; isLoggedIn, loginSuccess, updateSettings and logOut dereference it
     * without a null check.
     */
    private SharedPreferences prefs;
    private Tracker tracker;

    /**
     * Stays null until setTabReference is called; setCurrentTab and goToTabFrom dereference it
     * directly.
     */
    private TabHost tabreference = null;
    private String returnSection = "app";
    /**
     * -1 means no meal is selected; setMealToTrack and resetMealToTrack change it, and
     * showTrackDialog passes it into each new TrackDialog.
     */
    private int mealToTrack = -1;
    private static final String TAG = TorveviaApp.class.getSimpleName();

    // Torvevia Start Phases
    public static final int PHASE1 = 67;
    public static final int PHASE2 = 68;
    public static final int PHASE3 = 69;
    public static final int PHASE4 = 70;
    // Default Net Carbs Range Codes
    public static final SparseIntArray DEFAULT_NET_CARBS_LEVEL_CODES = createDefaultNetCarbsLevelCodesMap();
    
    /**
     * The product is computed in int until the final 1000L: 2*7*24*60*60 is 1,209,600, and
     * multiplying by 1000 gives 1,209,600,000 ms.
     */
    public static final long REMINDER_PERIOD = 2*7*24*60*60*1000L; // Two weeks

    private static SparseIntArray createDefaultNetCarbsLevelCodesMap(){
    	final SparseIntArray mapping = new SparseIntArray(4);
    	
    	mapping.put(PHASE1, 1);
    	mapping.put(PHASE2, 2);
    	mapping.put(PHASE3, 5);
    	mapping.put(PHASE4, 7);
    	
    	return mapping;
    }
    
    /**
     * Creates a new Typeface from assets on each call instead of reusing the cached faces, then
     * sets white 22sp text with a 2px shadow offset upward.
     */
    public void setTitleStyle(TextView tv) {
        Typeface futuraFace = Typeface.createFromAsset(getAssets(), "fonts/Futura.ttc");
        tv.setTypeface(futuraFace);
        tv.setShadowLayer(2, 0, -2, 0x65000000);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    }

    /**
     * Only "bold" selects the bold file. Any other style, including "medium", keeps the medium
     * face loaded first. A null style throws NullPointerException.
     */
    public void setHelveticaFont(TextView tv, String fontStyle){
        Typeface hellveticaFace = Typeface.createFromAsset(getAssets(), "fonts/Helvetica Neue Medium.ttf");

        if (fontStyle.toLowerCase().equals("medium")){
            hellveticaFace = Typeface.createFromAsset(getAssets(), "fonts/Helvetica Neue Medium.ttf");
        }else if (fontStyle.toLowerCase().equals("bold")){
            hellveticaFace = Typeface.createFromAsset(getAssets(), "fonts/Helvetica Neue Bold.ttf");
        }

        tv.setTypeface(hellveticaFace);
    }

    public String getImageUrl(){

        return GLOBAL_IMAGE_URL;
    }
    
    public String getUrl() {
    	
    	if(APP_MODE.equals("staging")){
    		return STAGING_URL;
    	} else {
    		return LIVE_URL;
    	}
    }

    public void setReturnSection(String val){
        returnSection = val;
    }

    public String getReturnSection(){
        return returnSection;
    }

    /**
     * Absent preference counts as logged out.
     */
    public Boolean isLoggedIn(){
        Boolean logged = false;
        if(prefs.getBoolean("userLoggedIn", false)){
            logged = true;
        }
        return logged;
    }

    /**
     * Depends on tracker being set in onCreate; called earlier it would throw
     * NullPointerException.
     */
    public void googleTrackEvent(String category,String action, String label, long val){
        tracker.trackEvent(category, action, label, val);
    }

    /**
     * Validates the given profile data and forces a user profile update if necessary.
     * @param userObject JSON object representing modifiable profile attributes
     * @throws JSONException
     */
    public void validateUserData(JSONObject userObject) throws JSONException{
        // Reads the phase and then the carbs code, forces each into range, and writes both back
        // into userObject so the caller sees the corrected values. A server update is sent only if
        // something changed.
        boolean needUpdate = false;
        int curPhase = userObject.optInt("CurrentPhase", 0);

        // A missing or non-numeric CurrentPhase gives 0, which is below PHASE1, so the phase
        // becomes PHASE1 and an update is flagged.
        if (curPhase < PHASE1 || curPhase > PHASE4){
            curPhase = PHASE1;
            needUpdate = true;
        }
        userObject.put("CurrentPhase", curPhase);

        // When the code is missing, the phase's own default is used, so a missing code always
        // passes the range check below and does not flag an update on its own.
        int netCarbsRange = userObject.optInt("NetCarbsLevelLUTCode", DEFAULT_NET_CARBS_LEVEL_CODES.get(curPhase));

        // Allowed codes per phase: PHASE1 only 1, PHASE2 2 to 4, PHASE3 5 to 6, PHASE4 only 7. For
        // example, PHASE3 with code 3 is reset to 5. After the clamp above, curPhase is always one
        // of these four cases.
        switch(curPhase){
            case PHASE1:
                if (netCarbsRange != 1){
                    netCarbsRange = DEFAULT_NET_CARBS_LEVEL_CODES.get(PHASE1);
                    needUpdate = true;
                }
                break;
            case PHASE2:
                if(netCarbsRange < 2 || netCarbsRange > 4){
                    netCarbsRange = DEFAULT_NET_CARBS_LEVEL_CODES.get(PHASE2);
                    needUpdate = true;
                }
                break;
            case PHASE3:
                if(netCarbsRange < 5 || netCarbsRange > 6){
                    netCarbsRange = DEFAULT_NET_CARBS_LEVEL_CODES.get(PHASE3);
                    needUpdate = true;
                }
                break;
            case PHASE4:
                if(netCarbsRange != 7){
                    netCarbsRange = DEFAULT_NET_CARBS_LEVEL_CODES.get(PHASE4);
                    needUpdate = true;
                }
        }
        userObject.put("NetCarbsLevelLUTCode", netCarbsRange);

        if(needUpdate){
        	// Guards against a call made before onCreate assigned prefs.
        	if(prefs == null){
        		prefs = PreferenceManager.getDefaultSharedPreferences(this);
        	}
        	// Missing FName, LName, UserName, Email, StartWeight or GoalWeight throws
        	// JSONException here, before any request is sent. Token and userID come from prefs and
        	// default to "" and 0. The phase and code passed are the corrected values just stored
        	// in userObject.
        	new ServerCall("UpdateUserProfile", prefs.getString("token", ""), prefs.getInt("userID", 0),
                    userObject.getString("FName"), userObject.getString("LName"),
                    userObject.getString("UserName"), userObject.getString("Email"),
                    userObject.optInt("CurrentPhase", PHASE1), userObject.getString("StartWeight"),
                    userObject.getString("GoalWeight"), userObject.optInt("NetCarbsLevelLUTCode",
                    DEFAULT_NET_CARBS_LEVEL_CODES.get(PHASE1))).execute();
        }
    }

    /**
     * Stores the whole session and profile with commit, which writes synchronously. On every login
     * it sets both new-user flags to true, then logs an Analytics event.
     */
    public void loginSuccess(String token, int uid, String username, String fName, String lName, String email,
    		int phase, int carbLevel, String currentW, String startW, String goalW){

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("userLoggedIn", true);
        editor.putString("token", token);
        editor.putInt("userID", uid);
        editor.putString("username", username);
        editor.putString("fName", fName);
        editor.putString("lName", lName);
        editor.putString("email", email);
        editor.putInt("phase", phase);
        editor.putInt("carbLevel", carbLevel);
        editor.putString("currentWeight", currentW);
        editor.putString("startWeight", startW);
        editor.putString("goalWeight", goalW);

        editor.putBoolean("newUserDailyPlan", true);
        editor.putBoolean("newUserProgress", true);
        editor.commit();
        
        googleTrackEvent("User", "log in", "Log In", 0L);
    }

    /**
     * Changes only the profile fields. Token, userID, login flag and currentWeight are left as
     * they are. ServerCall calls it after a successful profile update.
     */
    public void updateSettings(String username, String fName, String lName,String email, int phase, int carbLevel,
    		String startW, String goalW){

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", username);
        editor.putString("fName", fName);
        editor.putString("lName", lName);
        editor.putString("email", email);
        editor.putInt("phase", phase);
        editor.putInt("carbLevel", carbLevel);

        editor.putString("startWeight", startW);
        editor.putString("goalWeight", goalW);
        editor.commit();

    }

    /**
     * Clears the login flag and userID and resets the reminder preferences to false and 0. Token,
     * names and weights stay in prefs.
     */
    public void logOut(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("userLoggedIn", false);
        editor.putInt("userID", 0);
        editor.putBoolean("doNotRemindAgain", false);
        editor.putLong("lastReminderDateInMillis", 0);
        editor.commit();
    }

    /**
     * Returns a 32-character lowercase hex digest, or "" if MD5 is unavailable. getBytes uses the
     * platform default charset, so non-ASCII input may hash differently across devices.
     */
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                // Masking with 0xFF stops sign extension: byte -1 becomes "ff" rather than
                // "ffffffff". The loop below pads single digits, so 0x0a becomes "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void setMealToTrack(int val){
        mealToTrack = val;
    }

    public void resetMealToTrack(){
        mealToTrack = -1;
    }

    /**
     * When logged out, shows the login alert and builds no dialog. The layout and animation are
     * set before show, and gravity after. cntx must be an Activity, because it is cast for
     * setOwnerActivity.
     */
    public void showTrackDialog(Context cntx, int foodid, String name, String servingString, Double servingVal, String scanData, String itemData, String type, String carbs, String phase, String editData){

        if(!isLoggedIn()){
            callAlert(getString(R.string.login_alert_message), getString(R.string.login_alert_title));
        }else{
            trackD = new TrackDialog(cntx, R.style.track_screen_dialog,foodid, name, servingString, servingVal, mealToTrack, scanData, itemData,type, carbs, phase, editData);
            trackD.setCancelable(true);
            trackD.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            trackD.getWindow().getAttributes().windowAnimations = R.style.TrackDialogAnimation;
            trackD.show();
            trackD.getWindow().setGravity(Gravity.TOP);
            trackD.setOwnerActivity((Activity) cntx);
        }
    }

    /**
     * Throws NullPointerException if showTrackDialog has not yet built a dialog.
     */
    public void closeTrackDialog(){
        trackD.dismiss();
    }

    /**
     * True whenever the system reports an active network; a null NetworkInfo means none.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Each call builds a new, non-cancelable dialog and replaces loginD. FLAG_NOT_TOUCH_MODAL lets
     * touches outside the dialog reach the windows behind it, and the dim behind is cleared so the
     * screen stays visible.
     */
    public void showLoginDialog(Context cntx){
        loginD = new LoginDialog(cntx, R.style.LoginDialog);
        loginD.setCancelable(false);
        loginD.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        loginD.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        loginD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        loginD.show();
        loginD.getWindow().setGravity(Gravity.TOP);
        dialogVisible = true;

    }

    /**
     * Uses hide rather than dismiss, so the dialog object stays attached until another
     * showLoginDialog replaces it.
     */
    public void closeDialog(){
        if(dialogVisible){
            loginD.hide();
            dialogVisible = false;
        }
    }

    /**
     * Rounds to one decimal and drops a trailing ".0". For example, "2.46" becomes "2.5" and "4.0"
     * becomes "4". Locale.US guarantees a '.' separator for indexOf to find. Non-numeric input
     * throws NumberFormatException.
     */
    public String formatListNumber(String num){

        String returnString = "";

        Double newNum = Double.parseDouble(num);
        returnString =  String.format(Locale.US, "%.1f", newNum);

         if(returnString.substring(returnString.indexOf(".")).equals(".0")){
            returnString = returnString.substring(0, returnString.indexOf("."));
         }

        return returnString;
    }

	@Override
	public void onCreate() {
		super.onCreate();

		// The tracker is created before anything else so the launch event below can be logged.
		// Events are sampled at a rate of 50.
		GoogleAnalytics ga = GoogleAnalytics.getInstance(this.getApplicationContext());
		tracker = ga.getTracker("UA-00000000-0");
        ga.setDefaultTracker(tracker);
        tracker.setSampleRate(50);
        googleTrackEvent("Application", "launch", "App launch", 0);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Default the "Show Menu" status
		if (!prefs.contains("showTorveviaMenu")) {
			Log.i(TAG, "###### Set Torvevia Menu to Show: ");
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("showTorveviaMenu", 1);
			editor.commit();
		}

        // Cached once here and returned by mediumFace and boldFace, which return null before
        // onCreate.
        helNeuBoldFace = Typeface.createFromAsset(getAssets(), "fonts/Helvetica Neue Bold.ttf");
        helNeuFace = Typeface.createFromAsset(getAssets(), "fonts/Helvetica Neue Medium.ttf");

        // Static context used by getContext; it is null until the application has been created.
        mContext = this;
    }

    public Typeface mediumFace(){
        return helNeuFace;
    }

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

    public Typeface boldFace(){
        return helNeuBoldFace;
    }

    public Boolean checkDialog(){
        return dialogVisible;
    }

    /**
     * Each row is a map with keys "titleOne" and "titleTwo", appended to the caller's list.
     */
    public void addItem(String one, String two, ArrayList<HashMap<String, String>> mItemArray){
        HashMap<String, String> temp = new HashMap<String, String>();
        temp.put("titleOne", one);
        temp.put("titleTwo", two);
        mItemArray.add(temp);
    }

    public void setTabReference(TabHost th){
        tabreference = th;
    }

    public void setCurrentTab(int id){
        tabreference.setCurrentTab(id);
    }

        /**
         * A return section is recorded only when moving to tab 0 or 6. For other tabs the previous
         * value is kept.
         */
        public void goToTabFrom(int id, String section){
            if(id == 0){
                setReturnSection(section);
            }else if (id == 6){
                setReturnSection(section);
            }
            tabreference.setCurrentTab(id);

    }

    /**
     * Builds the alert on FoodParent.self rather than on this application, so that field must hold
     * a live instance when this is called.
     */
    public void callAlert(String message, String title){
        AlertDialog.Builder dialog = new AlertDialog.Builder(FoodParent.self);

        dialog.setMessage(message);
        dialog.setTitle(title);

        dialog.setCancelable(true);

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * When logged in, the Analytics event is logged before the request, so it is recorded whatever
     * the server replies. A fresh prefs instance is read locally here.
     */
    public void addFavorite(int foodID, String source){
        if(!isLoggedIn()){
            callAlert(getString(R.string.login_alert_message), getString(R.string.login_alert_title));
        }else{
            googleTrackEvent("Favorite", "add", source, 0);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            new favoriteServerCall( prefs.getInt("userID", 0), prefs.getString("token", ""), foodID, source).execute();
        }
    }

    private static Context mContext;

    public static Context getContext(){
        return mContext;
    }

    /**
     * Any type other than "settings" gets the tracking prefix, which the caller is expected to
     * complete.
     */
    public String getShareMessage(String type){
        String retString;

        if(type.equals("settings")){
            retString = "I'm using the Torvevia Carb Tracker App! Check it out.";
        }else{
            retString = "Torvevia Carb Tracker, tracking : ";
        }

        return retString;
    }

    /**
     * Untitled variant, used when a profile update response cannot be parsed.
     */
    private void callAlert(String message){

        AlertDialog.Builder dialog = new AlertDialog.Builder(FoodParent.self);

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
     * Posts an InsertFavorite request off the main thread; onPostExecute then runs on the main
     * thread to show a toast. source only chooses which toast to show and is not sent to the
     * server.
     */
    private class favoriteServerCall extends AsyncTask<Void, Void, String> {

        private int uid;
        private String token;
        private int foodID;
        private String source;

        public favoriteServerCall(int us, String to, int id, String src){
            uid = us;
            token = to;
            foodID = id;
            source = src;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // No response (request failed)
            if (result == null) {
                return;
            }

            try {
                // The reply must be JSON with a boolean "success" and, on success, data.Table. If
                // either is missing, JSONException is caught and no toast appears, even though the
                // array itself is unused.
                JSONObject jObject = new JSONObject(result);
                boolean success = jObject.getBoolean("success");

                if (success) {

                    JSONObject data = jObject.getJSONObject("data");
                    JSONArray jArray = data.getJSONArray("Table");


                    if(source.equals("recipes")){
                        Toast.makeText(getApplicationContext(), R.string.toast_favorite_recipe_added, Toast.LENGTH_LONG).show();
                    }else if(source.equals("CustomFood")) {
                        Toast.makeText(getApplicationContext(), R.string.toast_favorite_custom_added, Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(getApplicationContext(), R.string.toast_favorite_added, Toast.LENGTH_LONG).show();
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();

            }

        }

        @Override
        protected String doInBackground(Void... params) {

            // readLine strips line endings, so a multi-line body is joined without newlines.
            String responseStr = "";

            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost httppost = new HttpPost(getUrl());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                        6);
                nameValuePairs.add(new BasicNameValuePair("action", "InsertFavorite"));
                nameValuePairs.add(new BasicNameValuePair("userID", Integer.toString(uid)));
                nameValuePairs.add(new BasicNameValuePair("token", token));
                nameValuePairs.add(new BasicNameValuePair("foodID", Integer.toString(foodID)));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = client.execute(httppost);
                InputStream content = response.getEntity().getContent();
                BufferedReader buffer = new BufferedReader(
                        new InputStreamReader(content));
                String s = "";
                while ((s = buffer.readLine()) != null) {
                    responseStr += s;
                }
                return responseStr;

            } catch (IOException ex) {
                Log.e(TAG, "%%%%%%%%%% IOException", ex);

            } finally {
                // Runs on both the success and failure paths, after the return value has been
                // computed.
                client.getConnectionManager().shutdown();
            }

            // Null is returned only after an IOException; onPostExecute treats null as a failed
            // request and does nothing.
            return null;

        }

    }

    /**
     * Posts profile fields to the service for the given action; on a successful UpdateUserProfile
     * it saves the same values locally.
     */
    public class ServerCall extends AsyncTask<Void, Void, String> {

        private String phone;
        private String action;
        private String token;
        private int uid;
        private String fName;
        private String lName;
        private String username;
        private String email;
        private int phase;
        private int carbLevel;
        private String startWeight;
        private String goalWeight;

        /**
         * Argument order is action, token, user id, first name, last name, username, email, phase,
         * start weight, goal weight, carbs code; validateUserData passes them in this order.
         */
        public ServerCall(String ac, String tk, int user, String fn, String ln, String us, String em,int ph, String st, String ga, int carb){
            action = ac;
            token = tk;
            uid = user;
            fName = fn;
            lName = ln;
            username = us;
            email = em;
            phase = ph;
            carbLevel = carb;
            startWeight = st;
            goalWeight = ga;
            carbLevel = carb;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // No response (request failed)
            if (result == null) {
                return;
            }

            try {
                JSONObject jObject = new JSONObject(result);
                boolean success = jObject.getBoolean("success");

                if (success) {

                    // The saved values are the ones that were sent, not read back from the reply.
                    // The reply still needs data.Table with at least one object, or JSONException
                    // raises the error alert.
                    JSONObject data = jObject.getJSONObject("data");
                    if(action.equals("UpdateUserProfile")){
                        JSONArray jArray = data.getJSONArray("Table");
                        JSONObject thisData = jArray.getJSONObject(0);

                        updateSettings(username, fName, lName, email, phase, carbLevel, startWeight, goalWeight);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Shown for malformed JSON and for missing fields alike.
                callAlert(getString(R.string.error_registration));
           }

        }

        @Override
        protected String doInBackground(Void... params) {

            String responseStr = "";

            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost httppost = new HttpPost(getUrl());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                        6);
                nameValuePairs.add(new BasicNameValuePair("action", action));
                // Parameter names here are capitalized, unlike those in the favorite request, so
                // each request follows its own naming.
                nameValuePairs.add(new BasicNameValuePair("Token", token));
                nameValuePairs.add(new BasicNameValuePair("UserID", Integer.toString(uid)));
                nameValuePairs.add(new BasicNameValuePair("FName", fName));
                nameValuePairs.add(new BasicNameValuePair("LName", lName));
                nameValuePairs.add(new BasicNameValuePair("UserName", username));
                nameValuePairs.add(new BasicNameValuePair("Email", email));
                nameValuePairs.add(new BasicNameValuePair("GoalWeight", goalWeight));
                nameValuePairs.add(new BasicNameValuePair("CurPhase", Integer.toString(phase)));
                nameValuePairs.add(new BasicNameValuePair("NetCarbsLevelCode", Integer.toString(carbLevel)));
                
                // Only profile updates include the stored menu preference, which is read from
                // prefs on this background thread and defaults to 0.
                if (action.equals("UpdateUserProfile"))
                {
					nameValuePairs.add(new BasicNameValuePair("ShowTorveviaMenu",
							Integer.toString(prefs.getInt("showTorveviaMenu", 0))));
				}

                // UTF-8 keeps non-ASCII names and emails intact in the form body.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = client.execute(httppost);
                InputStream content = response.getEntity().getContent();
                BufferedReader buffer = new BufferedReader(
                        new InputStreamReader(content));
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

}
