/*
 * Shows the user's custom foods, fetched from the server, as a list inside a tab group run by
 * DailyPlanParent or ProgressParent, chosen by the "parent" intent extra. Each onResume starts a
 * serverCall for "CustomFoods". Its onPostExecute stores the returned rows in customItemArray and
 * either builds the list or shows an empty message. populateList rebuilds itemList and
 * itemIdReference together, so a list position maps to a server FoodId. A delete is confirmed in a
 * dialog, removed locally and redrawn first, then sent to the server by itemServerCall. The state
 * strings "view", "edit" and "list" decide which title-bar buttons are visible.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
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

public class CustomItemsActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Set in onCreate from the application and read by both inner tasks when they build their
	 * POST.
	 */
	private String URL = "";
	private TextView titleString;
	private ListView list;
	private LinearLayout wrapper;
	private Button btnAdd;
	private Button btnDone;
	private Button btnEdit;
	/**
	 * Holds "view" after onCreate, then "edit" or "list" after a button press; isStateEdit
	 * compares against it.
	 */
	private String activityState;
	/**
	 * Replaced on each successful fetch and by each local delete; populateList reads it.
	 */
	private JSONArray customItemArray;
	private ArrayList<HashMap<String, String>> itemList;
	private EditableFoodListAdapter foodAdapter;
	private View emptyMessage;
	private LinearLayout listHolder;
	/**
	 * Kept in a field so the dialog's yes listener can read the position when it is clicked.
	 */
	private int deletePos;
	private String parentActivity = "none";
	private int resultCount = 0;
	/**
	 * Parallel to itemList by index: entry i is the FoodId string of the row shown at position i.
	 */
	private ArrayList<String> itemIdReference = new ArrayList<String>();
	private static final String TAG = CustomItemsActivity.class.getSimpleName();

	@Override  
	protected void onResume() {
		super.onResume();
		
		getApp().googleTrackEvent("Custom Foods", "view", "View custom foods", 0L);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With no stored preferences the request goes out with userID 0 and an empty token.
		// Running it on every resume reloads the list each time the activity comes back to the
		// front.
		serverCall freqCall = new serverCall("CustomFoods", sharedPrefs.getInt("userID", 0), sharedPrefs.getString("token", ""));
		freqCall.execute();
	}

	/**
	 * "Removes" {@param idx} from {@param from} and returns the new {@link JSONArray}
	 * 
	 * @param idx - Index to remove from the array.
	 * @param from - array to remove items from
	 * 
	 * @return a new {@link JSONArray} reflecting the structure of {@param from} without {@param idx}
	 */
	public static JSONArray remove(final int idx, final JSONArray from) {
		// idx counts only the object entries kept by asList, so it matches the JSONArray position
		// only when every entry is an object. An idx out of range throws
		// IndexOutOfBoundsException.
		final List<JSONObject> objs = asList(from);
		objs.remove(idx);

		// A new array is built and returned, and the caller must store it; for example, removing
		// idx 1 from [a, b, c] returns [a, c].
		final JSONArray ja = new JSONArray();
		for (final JSONObject obj : objs) {
			ja.put(obj);
		}
		return ja;
	}

	/**
	 * Converts a {@link JSONArray} to a ArrayList{JSONObject}, skipping entries that are not objects.
	 * 
	 * @param ja - {@link JSONArray} to convert
	 * @return {@link List<JSONObject>} that represents contents of {@param ja}
	 */
	public static List<JSONObject> asList(final JSONArray ja) {
		final int len = ja.length();
		// len is the capacity; the list can end up shorter when entries are skipped.
		final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
		for (int i = 0; i < len; i++) {
			final JSONObject obj = ja.optJSONObject(i);
			if (obj != null) {
				result.add(obj);
			}
		}
		return result;
	}

	/**
	 * Called by interface when user requests to delete a row on the list
	 * @param pos - position on list of row to delete
	 */
	public void deleteItem(int pos) {
		confirmDelete(pos);
	}
	
	/**
	 * Removes the item at the given position from the screen and 
	 * calls a service call to delete the item on the server
	 * 
	 * @param pos - position to delete
	 */
	private void reallyDeleteItem(int pos) {
		// The id is read before populateList runs, because that call rebuilds itemIdReference and
		// shifts every later position down by one.
		String foodID = itemIdReference.get(pos);

		customItemArray = remove(pos, customItemArray);
		
		getApp().googleTrackEvent("Custom Foods", "delete", "Delete custom food", 0L);
		
		// Keeps the screen in edit mode and rebuilds the adapter from the shortened array.
		setState("edit");
		populateList();

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		int userID = sharedPrefs.getInt("userID", 0);
		String token = sharedPrefs.getString("token", "");
		// The screen is updated before the server answers. itemServerCall ignores the outcome, so
		// a failed delete only shows up when the next onResume fetch brings the row back.
		itemServerCall freqCall = new itemServerCall("DeleteCustomFood", userID, token, foodID);
		freqCall.execute();
	}

	/**
	 * Private method that creates a display an alert dialog that confirms that they 
	 * really do want to delete the item
	 */
	private void confirmDelete(int pos) {
		deletePos = pos;
		AlertDialog.Builder confrimDialog;
		// Any parent value other than "progress" builds the dialog on DailyPlanParent.self.
		if (parentActivity.equals("progress"))
		{	
			confrimDialog = new AlertDialog.Builder(ProgressParent.self);
		}
		else
		{
			confrimDialog = new AlertDialog.Builder(DailyPlanParent.self);
		}

		confrimDialog.setTitle(R.string.confirm_delete_item_title);
		confrimDialog.setMessage(R.string.confirm_delete_item_message);

		confrimDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				reallyDeleteItem(deletePos);
			}
		});
		confrimDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// do nothing
			}
		});

		confrimDialog.show();
	}

	protected void populateList() 
	{	
		// Both lists are rebuilt from scratch on each call, which keeps them the same length and
		// in the same order.
		itemList = new ArrayList<HashMap<String,String>>();
		itemIdReference.clear();

		try {
			for (int i = 0; i < customItemArray.length(); i++) {
				JSONObject row = customItemArray.getJSONObject(i);
				HashMap<String,String> map = new HashMap<String,String>();

				map.put("title", row.getString("FoodName"));
				String title = row.getString("FoodName");
				String carbStr = row.getString("NetCarbs");
				// Carbs are cut to four characters before the unit is added: "12.345" becomes
				// "12.3g", while "5" stays "5g".
				if (carbStr.length() > 4) {
					carbStr = carbStr.substring(0, 4);
				}
				String subTitle = carbStr+"g";
				map.put("subtitle", subTitle);
				itemList.add(map);
				itemIdReference.add(row.getString("FoodId"));
				resultCount++;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// A new adapter is made on every call instead of updating the old one, so the ListView is
		// given the fresh data.
		foodAdapter = new EditableFoodListAdapter(this, itemList);
		list.setAdapter(foodAdapter);
		list.setOnItemClickListener(this);
	}

	private void showEmptyMessage() {
		// The message view is inflated once, on the first empty result, and reused after that.
		if (emptyMessage == null) {
			LayoutInflater inflater = getLayoutInflater();
			LayoutInflater l = LayoutInflater.from(getParent());
			emptyMessage = l.inflate(R.layout.empty_message, null);

			TextView message = (TextView) emptyMessage.findViewById(R.id.tv_empty_message);
			message.setText(R.string.no_favorites);

			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
			emptyMessage.setLayoutParams(rlp);		
		}

		// It is swapped in only when not already attached, so repeated empty results do not add it
		// twice.
		if (emptyMessage.getParent() == null) {
			listHolder.removeView(list);
			listHolder.addView(emptyMessage);
		}
	}

	private void removeEmptyMessage() {
		// Does nothing if the empty message was never shown; otherwise it puts the list back in
		// its place.
		if (emptyMessage != null) {
			if (emptyMessage.getParent() != null) {
				listHolder.removeView(emptyMessage);
				listHolder.addView(list);
			}
		}
	}

	/**
	 * Convenience method that wraps the activity state check
	 * @return Boolean - are we in edit mode or not
	 */
	public Boolean isStateEdit() { 
		return(activityState.equals("edit")) ? true : false;
	}

	@Override  
	protected void onCreate(Bundle savedInstanceState)
	{  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_items);

		activityState = "view";

		// getStringExtra gives null when the extra is absent; the "literal".equals checks below
		// accept null.
		parentActivity = getIntent().getStringExtra("parent");

		URL = getApp().getUrl();

		titleString = (TextView)findViewById(R.id.sectiontitle);
		if ( "dailyPlan".equals(parentActivity) ) {
			titleString.setText("Daily Plan");
		}
		else if ( "progress".equals(parentActivity) ) {
			titleString.setText("Progress");
		}
		getApp().setTitleStyle(titleString);
		
		list = (ListView) findViewById(R.id.item_listview);
		btnAdd =(Button)findViewById(R.id.btn_titlebar_add);
		btnAdd.setOnClickListener(this);

		btnEdit =(Button)findViewById(R.id.btn_titlebar_edit);
		btnEdit.setOnClickListener(this);

		btnDone =(Button)findViewById(R.id.btn_title_done);
		btnDone.setOnClickListener(this);

		wrapper = (LinearLayout) findViewById(R.id.content_wrapper);
		listHolder = (LinearLayout) findViewById(R.id.list_holder);

		// The list holder's bitmap background is set to tile in both directions.
		Drawable bg = listHolder.getBackground();
		if (bg != null && bg instanceof BitmapDrawable){
			BitmapDrawable bmp = (BitmapDrawable) bg;
			bmp.mutate(); // make sure that we aren't sharing state anymore
			bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}

		// These two buttons are shown at start; btnDone keeps its layout visibility until setState
		// changes it.
		btnAdd.setVisibility(View.VISIBLE);
		btnEdit.setVisibility(View.VISIBLE);

	}

	/**
	 * Convenience method to bring in our {@link TorveviaApp}
	 * @return the application as {@link TorveviaApp}
	 */
	private TorveviaApp getApp() {
		// The cast holds only when the manifest's application class is TorveviaApp.
		return (TorveviaApp)super.getApplication();
	}
	
	/**
	 * foodAdapter is created by populateList, so it is null until the list has been populated once.
	 * Only "list" shows Edit and Add; every other state shows only Done.
	 */
	private void setState(String val){
		if (this.activityState != val) {
			this.activityState = val;	
			if ( val.equals("list")) {
				btnEdit.setVisibility(View.VISIBLE);
				btnAdd.setVisibility(View.VISIBLE);
				btnDone.setVisibility(View.GONE);
			} else {				
				btnEdit.setVisibility(View.GONE);
				btnAdd.setVisibility(View.GONE);
				btnDone.setVisibility(View.VISIBLE);
			}		
			if (foodAdapter != null) {
				foodAdapter.notifyDataSetChanged();
			}
			list.invalidate();
		}
	}

	/**
	 * Manually handles the back button press so it passes right through to the tab group below it and
	 * pops the view back to the correct screen.
	 */
	@Override
	public void onBackPressed() {
		// There is no super call, so with any other parent value the back press does nothing.
		if ( "dailyPlan".equals(parentActivity) ) {
			DailyPlanParent.self.popView();
		}
		else if ( "progress".equals(parentActivity) ) {
			ProgressParent.self.popView();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The FoodId string is parsed to an int; a non-numeric id would throw
		// NumberFormatException.
		int foodID = Integer.valueOf(itemIdReference.get(position));

		if ( "dailyPlan".equals(parentActivity) ) {
			DailyPlanParent.self.showItemDetail(foodID, "custom", false, false);
		}
		else if ( "progress".equals(parentActivity) ) {
			ProgressParent.self.showItemDetail(foodID);
		}
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by identity against the fields set in onCreate.
		if ( v == btnEdit ) {
			setState("edit");
		}
		else if ( v == btnDone ) {
			setState("list");
		}
		else if ( v == btnAdd ) {
			
			getApp().googleTrackEvent("Custom Foods", "create", "Create custom food", 0L);
			
			if ( "dailyPlan".equals(parentActivity) ) {
				DailyPlanParent.self.showAddItem();
			}
			else if ( "progress".equals(parentActivity) ) {
				ProgressParent.self.showAddItem();
			}
		}
	}

	/**
	 * Posts one food id with an action; the response is parsed only to read "success", and the
	 * value is discarded.
	 */
	public class itemServerCall extends AsyncTask<Void, Void, String> {
		private int uid;
		private String token;
		private String action;
		private String foodID;

		public itemServerCall(String action, int us, String to, String fID) {
			this.action = action;
			this.uid = us;
			this.token = to;
			this.foodID = fID;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// the request failed
			if (result == null) {
				return;
			}

			try {
				JSONObject jObject = new JSONObject(result);

				// A missing or non-boolean "success" throws JSONException, which is only printed.
				jObject.getBoolean("success");
			} catch (JSONException e) {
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
				nameValuePairs.add(new BasicNameValuePair("action", action));
				nameValuePairs.add(new BasicNameValuePair("userID", Integer.toString(uid)));
				nameValuePairs.add(new BasicNameValuePair("token", token));
				nameValuePairs.add(new BasicNameValuePair("foodId", foodID));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = client.execute(httppost);

				InputStream content = response.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(new 
						InputStreamReader(content));

				String s = "";
				while ((s=buffer.readLine()) != null) {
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

	/**
	 * Posts an action with the user id and token; onPostExecute acts only on the "CustomFoods"
	 * action.
	 */
	public class serverCall extends AsyncTask<Void, Void, String> {
		private int uid;
		private String token;
		private String action;

		public serverCall(String action, int us, String to) {
			this.action = action;
			this.uid = us;
			this.token = to;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// the request failed
			if (result == null) {
				return;
			}

			try {
				JSONObject jObject = new JSONObject(result);

				if (jObject.getBoolean("success")) {
					if ( action.equals( "CustomFoods" ) ) {
						JSONObject data = jObject.getJSONObject("data");
						// The rows are read from data.Table in the response, and a missing key
						// lands in the catch below.
						customItemArray = data.getJSONArray("Table");

						// An empty table shows the empty message and does not call populateList,
						// so the adapter keeps whatever it held before.
						if (customItemArray.length() > 0) {
							removeEmptyMessage();
							populateList();
						}
						else {
							showEmptyMessage();
						}
					}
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
				HttpPost httppost = new HttpPost(URL); 
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
				nameValuePairs.add(new BasicNameValuePair("action", action));
				nameValuePairs.add(new BasicNameValuePair("userID", Integer.toString(uid)));
				nameValuePairs.add(new BasicNameValuePair("token", token));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = client.execute(httppost);

				InputStream content = response.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(new 
						InputStreamReader(content));

				String s = "";
				// Lines are joined with no separator, which is enough for JSONObject to parse
				// single-line or multi-line JSON.
				while ((s=buffer.readLine()) != null) {
					responseStr += s;
				}
				return responseStr;
			} catch (IOException ex) {
				Log.e(TAG, "%%%%%%%%%% IOException", ex);
			} finally {
				// Shutdown runs on both the return path and the IOException path before the method
				// finishes.
				client.getConnectionManager().shutdown();
			}
			return null;

		}

	}
}
