/*
 * Collects a body weight and a date, then posts them to the server. The constructor inflates the
 * layout, wires the click listeners and seeds the date fields with today's date. Clicks go through
 * onClick to close the dialog, open a date picker or submit. The picker listener overwrites
 * curYear, curMonth and curDay, which submitData later turns into a "MM/dd/yyyy HH:mm:ss" string.
 * The trackWeight task posts that string in the background, then reads the JSON "success" flag on
 * the UI thread to either toast and dismiss or keep the dialog open.
 */
package com.torvevia.android.carbcounter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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

public class WeightDialog extends Dialog implements View.OnClickListener {
	
 	/**
 	 * Field initializers run before the constructor body, so the URL is read from the application
 	 * context as each dialog is created.
 	 */
 	private String apiURL = ((TorveviaApp) TorveviaApp.getContext()).getUrl();
	
	private String selectedSize = "0";
	
	private String selectedMeasurement = "";
	
	private Context mContext, parent;
	
	private Spinner sizeSpinner, typeSpinner;
	
	private ImageView closeBtn;
	
	private EditText weightInput;
	
	private TextView trackBtn, day;
	
	static final int DATE_DIALOG_ID = 999;
	
	private DatePickerDialog dp;
	
	/**
	 * curMonth keeps Calendar's 0-based month; every place that shows or sends it adds 1.
	 */
	private int curYear, curMonth, curDay;
	
	private double newWeight;

	public WeightDialog(Context context, int theme, Context parentContext){
		super(context, theme);
		
		parent = parentContext;
		
		mContext = context;
		// The content view must be set before the findViewById calls below, or they find nothing.
		this.setContentView(R.layout.weight_dialog);;
		weightInput = (EditText) findViewById(R.id.weight_track_txt);
		
		closeBtn = (ImageView) findViewById(R.id.weighttrackclosebtn);
		closeBtn.setOnClickListener(this);
		
				
		day = (TextView) findViewById(R.id.weight_track_date_txt);
		day.setOnClickListener(this);
		
		// Seeds the date with today, so submitting without opening the picker records today's
		// date.
		Calendar calendar = Calendar.getInstance();
		curYear = calendar.get(Calendar.YEAR);
		curMonth = calendar.get(Calendar.MONTH);
		curDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		trackBtn = (TextView) findViewById(R.id.weight_track_view_btn);
		trackBtn.setOnClickListener(this);
	}

	private void hideWeightDialog() {
		this.dismiss();
	}
	
	
	/** 
	 * Call specific methods based on the button clicked.
	 */
	@Override
	public void onClick(View v) {
		// Any other clicked view, the date text or the track button, is handled by displayDialog.
		if(v.getId() == R.id.weighttrackclosebtn){
			hideWeightDialog();
		}else{
			displayDialog(v);
		}
	}
	
	private void displayDialog(View v){
		// Resetting first means only a date click leaves the date field with the active border; a
		// track click leaves it inactive.
		resetInputBackgrounds();
    	switch(v.getId()){
    		case R.id.weight_track_date_txt:
    			day.setBackgroundResource(R.drawable.blue_border_active);
    			showDateDialog();
    			break;
    		case R.id.weight_track_view_btn:
    			submitData();
    			break;
    	}
	}
	
	private void submitData(){
		String weightStr = weightInput.getText().toString();
		
		// Empty input is refused without parsing.
		if(weightStr.length() > 0) {
			// Text that is not a number, such as ".", is refused like a weight of 0.
			try {
				newWeight = Double.parseDouble(weightStr);
			} catch (NumberFormatException e) {
				newWeight = 0;
			}
			if(newWeight > 0){
				String trackMonth;
				// Zero-pads the 1-based month: curMonth 2 becomes "03", curMonth 10 becomes "11".
				if(curMonth + 1 < 10){
					trackMonth = "0" + Integer.toString(curMonth + 1);
				}else{
					trackMonth = Integer.toString(curMonth + 1);
				}
	            
		        String dayStr = "";
		        if(curDay < 10){
		        	dayStr = "0" +  Integer.toString(curDay);
		        }else{
		        	dayStr =  Integer.toString(curDay);
		        }
		        
		        // The time of day always comes from the clock, not the picker, so a back-dated
		        // entry carries the current time.
		        Date now = new Date();
		        SimpleDateFormat sourceFormat = new SimpleDateFormat("HH:mm:ss");
		        CharSequence timeStr = sourceFormat.format(now.getTime());
		        
				// The layout matches the DateParseFormat sent with the request; month index 2 and
				// day 5 give "03/05/<year> 14:07:09".
				String selectedDate = trackMonth + "/" + dayStr + "/" + curYear + " " + timeStr;
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				// With no stored login this sends user id 0 and an empty token rather than
				// stopping.
				int userid = prefs.getInt("userID", 0);
				String usertoken = prefs.getString("token", "");
				
				// Each valid submit starts a new task; the dialog stays open until the server
				// reports success.
				new trackWeight(selectedDate, newWeight, Integer.toString(userid), usertoken).execute();
			}else{
				callAlert(mContext.getString(R.string.weight_dialog_error_message), "");
			}
		}else{
			callAlert(mContext.getString(R.string.weight_dialog_error_message), "");
		}
	}
	
	private void callAlert(String message, String title){
		// The alert is built on ProgressParent.self rather than mContext, so that activity
		// reference must be set before an alert is shown.
		AlertDialog.Builder dialog = new AlertDialog.Builder(ProgressParent.self);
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
	
	private void resetInputBackgrounds() {
		day.setBackgroundResource(R.drawable.blue_border_inactive);
	}
	
	private void showDateDialog(){
		// A new picker is built on each open, starting at the last chosen date.
		dp = new DatePickerDialog(mContext, datePickerListener, curYear, curMonth,curDay);
		dp.show();  	       
	}
	
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
	        
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
			int selectedMonth, int selectedDay) {
			curYear = selectedYear;
			curMonth = selectedMonth;
			curDay = selectedDay;
			// The label shows the date unpadded as month-day-year with a trailing space, for
			// example "3-5-<year> ".
			day.setText(new StringBuilder()
				// Month is 0 based so add 1
				.append(curMonth + 1).append("-")
				.append(curDay).append("-")
				.append(curYear).append(" "));
			// The picker is hidden, not dismissed, and the next open builds a fresh one anyway.
			dp.hide();
		}
	};
	
	/** 
	 * Sends the daily weight to the server off the UI thread.
	 */
	public class trackWeight extends AsyncTask<Void, Void, String> {
		private String date;
		private String foodlut;
		private String servingsize;
		private double weight;
		private String uid;
		private String utoken;
		ProgressDialog progressDialog; 
		
		public trackWeight(String dateStr, double weightValue, String userid, String token){
			date = dateStr;
			weight = weightValue;
			uid = userid;
			utoken = token;
		}
		
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground; onPostExecute dismisses this progress
			// dialog.
			progressDialog = ProgressDialog.show(mContext, "", "Sending Data");
		}
		
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			// A null result means doInBackground caught an IOException.
			if(result == null || result.equals("No results returned")){
				callAlert(mContext.getString(R.string.weight_tracking_error_message), mContext.getString(R.string.weight_tracking_error_title));
			}else{
			    JSONObject json;
				try {
					json = new JSONObject(result);
					// A missing "success" key throws JSONException, which shows the error message too.
					if(!"true".equals(json.getString("success"))){
						showMessage("There was an error entering your weight. Please try again.");
					} else {
						showMessage("Your daily weight has been updated!");
						// The dialog is dismissed only when "success" is exactly the string
						// "true".
						hideWeightDialog();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showMessage("There was an error entering your weight. Please try again.");
				}
			}
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String responseStr = "";
			
			// A new client is made per request; the finally block shuts it down after the body has
			// been read or an IOException has been caught.
			HttpClient client = new DefaultHttpClient();

			try {
				HttpPost httppost = new HttpPost(apiURL); 
				
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);

	            nameValuePairs.add(new BasicNameValuePair("action", "UpdateDailyWeight"));
                nameValuePairs.add(new BasicNameValuePair("userId", uid));
                nameValuePairs.add(new BasicNameValuePair("token", utoken));
                nameValuePairs.add(new BasicNameValuePair("weight", Double.toString(weight)));
                nameValuePairs.add(new BasicNameValuePair("startDate", date));
                nameValuePairs.add(new BasicNameValuePair("DateParseFormat", "MM/dd/yyyy HH:mm:ss"));

                // The six pairs are sent as a URL-encoded form body.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP request
                HttpResponse response = client.execute(httppost);

                // Handle response back from script
				InputStream content = response.getEntity().getContent();
				// Lines are joined with no separator, so the result is the response body with its
				// line breaks removed.
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
				String s = "";

				/* Reading the response line by line */

				while ((s = buffer.readLine()) != null) {
					responseStr = responseStr + s;
				}
				return responseStr;
			} catch (IOException ioe) {
				Log.e("TrackDialog", "%%%%%%%%%% IOException", ioe);
			} finally {
				client.getConnectionManager().shutdown();
			}

			// Reached only when an IOException was caught, which onPostExecute treats as failure.
			return null;
		}
		
		
	}
	
	private void showMessage(String msg){
		// A long toast is used, since the dialog may already be dismissed when it shows.
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}
}
