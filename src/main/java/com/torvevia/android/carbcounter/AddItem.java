/*
 * Shows a form for entering a custom food item and posts it to the server. onCreate binds the
 * views, reads the server URL from the application and stores the "parent" intent extra. Save runs
 * submitForm, which checks the required fields, shows a progress dialog and starts serverCall.
 * serverCall sends the fields as a form-encoded POST in the background, then reads the JSON reply
 * on the UI thread. Dialogs, back navigation and the refresh after a save all go through the
 * static self of ProgressParent or DailyPlanParent, chosen by parentActivity, so onCreate must run
 * first.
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
import android.view.View;
import android.widget.Button;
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

public class AddItem extends Activity implements View.OnClickListener {
	private Button btnCancel;
	private Button saveBtn;
	private TextView nameET, servingSizeET, unitNameET, carbsET, totalCarbsET, fiberET, caloriesET, fatET, proteinET;
	private ProgressDialog processDialog;
	/**
	 * Holds "progress" or "dailyPlan" from the intent; each branch that uses it decides which
	 * host's static self gets dialogs, view pops and refreshes.
	 */
	private String parentActivity;
	/**
	 * Filled in onCreate from getApp().getUrl(); the background task posts to this address.
	 */
	private String URL = "";
	private static final String TAG = AddItem.class.getSimpleName();
	@Override
	protected void onResume ()
	{
		super.onResume();
	}

	//SUBMITS CUSTOM FOOD ITEM TO SERVER
	private void submitForm()
	{
		Boolean error = false;
		String name = nameET.getText().toString().trim();
		String servingSize = servingSizeET.getText().toString().trim();
		String unitName = unitNameET.getText().toString().trim();
		String carbs = carbsET.getText().toString().trim();
		String fiber = fiberET.getText().toString().trim();
		String calories = caloriesET.getText().toString().trim();
		String fat = fatET.getText().toString().trim();
		String protein = proteinET.getText().toString().trim();
		String totalCarbs = totalCarbsET.getText().toString().trim();

		// Fields are checked in order and only the first missing one is reported, e.g. an empty
		// name and an empty serving size give only the name alert.
		if (name.length() == 0) callAlert(getString(R.string.error_name_required));
		else if (servingSize.length() == 0) callAlert(getString(R.string.error_serving_size_required));
		else if (unitName.length() == 0) callAlert(getString(R.string.error_unit_name_required));
		else if (carbs.length() == 0) callAlert(getString(R.string.error_net_carbs_required));
		else if (totalCarbs.length() == 0) callAlert(getString(R.string.error_total_carbs_required));

		else
		{
			// Optional nutrients become "0" when left blank, so every parameter in the request
			// carries a value.
			if (fiber.length() == 0) fiber = "0";
			if (calories.length() == 0) calories = "0";
			if (fat.length() == 0) fat = "0";
			if (protein.length() == 0) protein = "0";

			// The dialog goes up before the task starts; onPostExecute hides it again.
			showProcessing();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// A missing token is sent as "" and a missing userID as 0; the arguments follow the
			// constructor's positional order, with net carbs before total carbs.
			new serverCall(prefs.getString("token", ""), prefs.getInt("userID", 0), name, servingSize,unitName, carbs, totalCarbs, fiber, calories, fat, protein).execute();
		}
	}

	private void itemAdded()
	{
		// On success the host reloads its custom items; any other parent value does nothing.
		if (parentActivity.equals("progress")) ProgressParent.self.customItems();
		else if (parentActivity.equals("dailyPlan")) DailyPlanParent.self.customItems();
	}

	private void showProcessing ()
	{
		// The dialog is built once, using the host activity as context, and later calls show that
		// same instance again.
		if (processDialog == null)
		{
			if (parentActivity.equals("progress")) processDialog = ProgressDialog.show(ProgressParent.self, "", "Loading. Please wait...",
																						true);
			else if (parentActivity.equals("dailyPlan")) processDialog = ProgressDialog.show(DailyPlanParent.self, "",
																								"Loading. Please wait...", true);
		} else processDialog.show();
	}


	private void hideProcessing ()
	{
		// Called when the server call returns, which is after submitForm has called showProcessing.
		processDialog.hide();
	}

	private void callAlert(String message)
	{
		Context ctx;
		// Any parent other than "progress" uses DailyPlanParent as the alert's context.
		if (parentActivity.equals("progress")) ctx = ProgressParent.self;
		else ctx = DailyPlanParent.self;
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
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



	private TorveviaApp getApp ()
	{
		return ((TorveviaApp) this.getApplication());

	}

	/**
	 * Copies the form values at creation, so the background thread never reads the views.
	 */
	public class serverCall extends AsyncTask<Void, Void, String> {
		private String token;
		private int uid;
		private String servingSize, unitName, carbs, totalCarbs, fiber, calories, fat, protein, name;

		public serverCall(String token, int uid, String na, String ss, String un, String ca, String tc, String fi, String cal, String fa, String pr)
		{
			this.token = token;
			this.uid = uid;
			this.name = na;
			this.servingSize = ss;
			this.unitName = un;
			this.carbs = ca;
			this.totalCarbs = tc;
			this.fiber = fi;
			this.calories = cal;
			this.fat = fa;
			this.protein = pr;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// The spinner is hidden before any alert, so the alert is not shown behind it.
			hideProcessing();
			// No response when the request failed
			if (result == null)
			{
				callAlert(getString(R.string.error_registration));
				return;
			}
			try
			{

				JSONObject jObject = new JSONObject(result);
				// The reply must be a JSON object with a boolean "success"; when it is false, the
				// server's "message" is shown as is, and a missing key raises JSONException, which
				// ends in the generic error.
				boolean success = jObject.getBoolean("success");
				if(success) itemAdded();
				else callAlert(jObject.getString("message"));
			} catch (JSONException e) {
				e.printStackTrace();
				callAlert(getString(R.string.error_registration));
			}

		}

		@Override
		protected String doInBackground(Void... params)
		{
			String responseStr = "";
			InputStream is = null;

			// Making HTTP request
			HttpClient client = new DefaultHttpClient();

			try
			{
				HttpPost httppost = new HttpPost(URL);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
				// These are the parameter names the server reads: the net-carbs field is sent as
				// "netCarbs", total carbs as "Carbohydrate" and serving size as "qty".
				nameValuePairs.add(new BasicNameValuePair("action", "AddCustomFood"));
				nameValuePairs.add(new BasicNameValuePair("token", this.token));
				nameValuePairs.add(new BasicNameValuePair("userID", Integer.toString(this.uid)));

				nameValuePairs.add(new BasicNameValuePair("foodName", this.name));
				nameValuePairs.add(new BasicNameValuePair("calories", this.calories));
				nameValuePairs.add(new BasicNameValuePair("protein", this.protein));
				nameValuePairs.add(new BasicNameValuePair("fiber", this.fiber));
				nameValuePairs.add(new BasicNameValuePair("netCarbs", this.carbs));
				nameValuePairs.add(new BasicNameValuePair("fat", this.fat));
				nameValuePairs.add(new BasicNameValuePair("qty", this.servingSize));
				nameValuePairs.add(new BasicNameValuePair("UnitName", this.unitName));
				nameValuePairs.add(new BasicNameValuePair("Carbohydrate", this.totalCarbs));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = client.execute(httppost);
				is = response.getEntity().getContent();

				//Convert InputStream to a String
				BufferedReader buffer = new BufferedReader(new InputStreamReader(is));
				String line = "";
				// readLine drops line breaks, so a reply of two lines "{" and "}" becomes "{}",
				// which is still valid JSON.
				while ((line = buffer.readLine()) != null)
				{
					responseStr += line;
				}
				return responseStr;

			} catch (IOException ex) {
				// The catch falls through to return null, which onPostExecute reports as an error.
				Log.e(TAG, "%%%%%%%%%% IOException", ex);
			} finally {
				// Runs on both the success and failure paths, after the return value is already
				// computed.
				client.getConnectionManager().shutdown();
			}
			return null;
		}

	}

	@Override
	public void onClick(View v)
	{
		// Cancel hands navigation back to the host instead of finishing this activity.
		if (v == btnCancel)
		{
			if (parentActivity.equals("progress")) ProgressParent.self.popView();
			else if (parentActivity.equals("dailyPlan")) DailyPlanParent.self.popView();
		}
		else if (v == saveBtn)
		{
			submitForm();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back does the same as cancel, so this activity stays under the host's control.
		if (parentActivity.equals("progress")) ProgressParent.self.popView();
		else if (parentActivity.equals("dailyPlan")) DailyPlanParent.self.popView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_item);
		TextView titleString = (TextView) findViewById(R.id.sectiontitle);
		getApp().setTitleStyle(titleString);
		URL = getApp().getUrl();
		// Must be set before any click or dialog, since every branch in the class compares against
		// it.
		parentActivity = getIntent().getStringExtra("parent");
		if (parentActivity.equals("progress")) titleString.setText("My Progress");
		else if (parentActivity.equals("dailyPlan")) titleString.setText("Daily Plan");
		btnCancel = (Button) findViewById(R.id.btn_title_cancel);
		btnCancel.setOnClickListener(this);
		saveBtn = (Button) findViewById(R.id.btn_save);
		saveBtn.setOnClickListener(this);
		nameET = (TextView) findViewById(R.id.et_name);
		servingSizeET = (TextView) findViewById(R.id.et_serving_size);
		unitNameET = (TextView) findViewById(R.id.et_unit_name);
		carbsET = (TextView) findViewById(R.id.et_carbs);
		totalCarbsET = (TextView) findViewById(R.id.et_total_carbs);
		fiberET = (TextView) findViewById(R.id.et_fiber);
		caloriesET = (TextView) findViewById(R.id.et_calories);
		fatET = (TextView) findViewById(R.id.et_fat);
		proteinET = (TextView) findViewById(R.id.et_protein);
	}
}
