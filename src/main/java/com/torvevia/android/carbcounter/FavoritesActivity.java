/*
 * Shows the signed-in user's saved favorites, fetched from a server and split into four type
 * lists, one of which is shown at a time according to a radio group whose current index lives in
 * FavoritesParent.self. onResume checks login and network, then updateFavs posts a "UserFavorites"
 * request through the serverCall AsyncTask. Its onPostExecute stores the returned Table array,
 * parseData sorts those rows as JSON strings by their Type, and populateList turns the selected
 * list into parallel display and id/name maps for the adapter. The Edit and Done buttons toggle an
 * edit state, and deletion goes through confirmDelete and deleteItem, which remove the row
 * locally, redraw, and post "DeleteFavorite". Every dialog is built on FavoritesParent.self rather
 * than on this activity.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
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

/**
 * Registers itself as the listener for row taps, radio group changes and clicks on the Edit, Done
 * and lockout views; the child-click callback only returns false.
 */
public class FavoritesActivity extends Activity implements AdapterView.OnItemClickListener, ExpandableListView.OnChildClickListener, RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	
	private static final String TAG = FavoritesActivity.class.getSimpleName();
	private ProgressDialog processDialog;
	private ImageView background;
	/**
	 * itemList and itemIdReference are rebuilt together by populateList in the same row order, and
	 * onItemClick and deleteItem read itemIdReference by the list position.
	 */
	private ArrayList<HashMap<String, String>> itemList;
	private ArrayList<HashMap<String, String>> itemIdReference;
	private FavoriteListAdapter listAdapter;
	private ListView favList;
	private View emptyMessage;
	private RadioButton foodItemsRadioBtn, recipeRadioBtn, restaurantRadioBtn, productRadioBtn;
	private RadioGroup typeSelector;
	/**
	 * Holds the Table array from the last successful UserFavorites reply; parseData reads only
	 * this field.
	 */
	private JSONArray favJSONArray;
	/**
	 * Index order matches the four type lists and the listIds indexes 0 to 3 used in populateList;
	 * a Type string must equal one of these exactly to avoid the food fallback.
	 */
	private static final String[] ITEM_TYPE_CHOICES = 
    { "GroceryFood", "TorveviaRecipe", "RestorauntFood", "TorveviaProduct" };
	private TextView titleString;
	private LinearLayout wrapper, list_holder;
	/**
	 * Filled from the app in onCreate; every serverCall posts to this value.
	 */
	private String URL = "";
	private Button btnEdit, btnDone;
	private LinearLayout carbTitle;
	/**
	 * Either "list" or "edit"; setState changes it, and isStateEdit reports it to callers such as
	 * the adapter.
	 */
	private String activityState = "list";
	private String[][] childrenArray;
	private String[] groups2 = {"Food", "Recipes", "Restaurants", "Products"};
	/**
	 * Each type list holds whole rows as JSON strings, and parseData replaces all four with new
	 * lists on every successful fetch.
	 */
	private ArrayList<String> recipeList = new ArrayList<String>();
	private ArrayList<String> foodList = new ArrayList<String>();
	private ArrayList<String> restaurantList = new ArrayList<String>();
	private ArrayList<String> productList = new ArrayList<String>();
	/**
	 * Holds the row position while the delete confirmation is open and returns to -1 on either
	 * answer; a second confirmDelete before answering overwrites it.
	 */
	private int idToDelete = -1;

	/**
	 * Lifecycle Methods
	 */
	@Override
    protected void onResume() {
		super.onResume();

		getApp().googleTrackEvent("Favorites", "view", "View Favorites", 0L);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEditor = settings.edit();
		// Records this screen's simple class name under last_activity in the default preferences;
		// commit writes it synchronously.
		prefEditor.putString("last_activity", getClass().getSimpleName());
		prefEditor.commit();

		Boolean isLoggedIn = getApp().isLoggedIn();
		// The lockout image is shown and given this as click listener when logged out or offline;
		// onClick reacts only to the two title buttons, so taps on the image change nothing. The
		// list is fetched again on every resume only when logged in and online.
		if(!isLoggedIn){
			background = (ImageView) findViewById(R.id.backgroundLockout);			
			background.setOnClickListener(this);
			background.setVisibility(ImageView.VISIBLE);
		}else{
			boolean isOnline = getApp().isNetworkAvailable();
			if(isOnline){
				background = (ImageView) findViewById(R.id.backgroundLockout);		
				background.setVisibility(ImageView.INVISIBLE);
				updateFavs();
			}else{
				background = (ImageView) findViewById(R.id.backgroundLockout);			
				background.setOnClickListener(this);
				background.setVisibility(ImageView.VISIBLE);
				// Offline while logged in: the lockout covers the screen and an OK-only alert
				// explains the missing network.
				callAlert(getString(R.string.error_no_network_message), getString(R.string.error_no_network_title));
			}
		}
	}
	
	
	private void callAlert(String message, String title){
		// Builds a cancelable alert whose single OK button just cancels it.
		AlertDialog.Builder dialog = new AlertDialog.Builder(FavoritesParent.self);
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

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker easyTracker = EasyTracker.getInstance();
		easyTracker.activityStart(this);
		
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker easyTracker = EasyTracker.getInstance();
		easyTracker.activityStop(this);
		
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Asks the app to close its dialog whenever the screen leaves the foreground.
		getApp().closeDialog();
	}

	/**
	 * Stores the position, then asks for confirmation; only Yes calls deleteItem with the stored
	 * position.
	 */
	public void confirmDelete(int position){
		idToDelete = position;
		//Display confrimation dialog, 
		AlertDialog.Builder confrimDialog = new AlertDialog.Builder(FavoritesParent.self);
		confrimDialog.setTitle(R.string.confirm_delete_item_title);
		confrimDialog.setMessage(R.string.confirm_delete_item_message);
		confrimDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	deleteItem(idToDelete);
		    	idToDelete = -1;
		    }
		});
		confrimDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	idToDelete = -1;
		    }
		});
		confrimDialog.show();
		
	}
	
	/**
	 * Removes the row from the type list matching the current list index, then reads its FoodId
	 * from itemIdReference, which still has the pre-delete order because populateList has not run
	 * yet. Deleting position 2 of 5 drops the third entry, sends the old third row's FoodId, and
	 * redraws 4 rows. The server reply is not awaited, and onPostExecute takes no action for
	 * DeleteFavorite.
	 */
	public void deleteItem(int position){
		getApp().googleTrackEvent("Favorites", "delete", "Delete Favorites", 0L);
		if(FavoritesParent.self.getCurrentListId() == FavoritesParent.listIds[0]){
			//Food
			foodList.remove(position);
		}else if(FavoritesParent.self.getCurrentListId() == FavoritesParent.listIds[1]){
			//Recipe
			recipeList.remove(position);
		}else if(FavoritesParent.self.getCurrentListId() == FavoritesParent.listIds[2]){
			//Restaurants
			restaurantList.remove(position);
		}else if(FavoritesParent.self.getCurrentListId() == FavoritesParent.listIds[3]){
			//Products
			productList.remove(position);
		}
		HashMap<String, String> item = new HashMap<String, String>();
		item = itemIdReference.get(position);
		// Integer.valueOf throws NumberFormatException if the stored FoodId is not a whole number.
		int foodID = Integer.valueOf(item.get("FoodId"));
		populateList();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Sends the saved userID and token, falling back to 0 and an empty string when none are
		// stored.
		new serverCall("DeleteFavorite", settings.getInt("userID", 0), settings.getString("token", ""), foodID).execute();
	}
	
	public Boolean isStateEdit(){
		if(activityState.equals("edit")){
			return true;
		}
		return false;
	}
	
	/**
	 * Acts only when the value differs: "list" shows Edit and hides Done, and any other value
	 * shows Done. The adapter is notified so visible rows redraw for the new mode.
	 */
	private void setState(String val){
		if(activityState != val){
			activityState = val;
			if(val.equals("list")){
				btnEdit.setVisibility(Button.VISIBLE);
				btnDone.setVisibility(Button.GONE);
			}else{
				btnEdit.setVisibility(Button.GONE);
				btnDone.setVisibility(Button.VISIBLE);
			}
			
			if (listAdapter != null)
				listAdapter.notifyDataSetChanged();
			favList.invalidate();
		}
	}
	
	/**
	 * Creates the progress dialog once on the parent's context and reuses it afterwards;
	 * hideProcessing relies on it existing, which holds because only UserFavorites hides it and
	 * updateFavs shows it first.
	 */
	private void showProcessing() {
		if (processDialog == null) {
			processDialog = ProgressDialog.show(FavoritesParent.self, "", "Loading. Please wait...", true);

		}
		else {
			processDialog.show();
		}
	}

	private void hideProcessing() {
		processDialog.hide();
	}

	/**
	 * Rebuilds all four lists from favJSONArray. A row with an unrecognised Type goes to the food
	 * list, and a row without Type throws JSONException and is skipped after a stack trace.
	 */
	private void parseData(){
		recipeList = new ArrayList<String>();
		foodList = new ArrayList<String>();
		restaurantList = new ArrayList<String>();
		productList = new ArrayList<String>();
		for(int i=0;i<favJSONArray.length();i++){
			try {
				JSONObject row = favJSONArray.getJSONObject(i);
				if(row.getString("Type").equals(ITEM_TYPE_CHOICES[0])){
					//Food List
					foodList.add(row.toString());
				}else if(row.getString("Type").equals(ITEM_TYPE_CHOICES[1])){
					//Recipe List
					recipeList.add(row.toString());
				}else if(row.getString("Type").equals(ITEM_TYPE_CHOICES[2])){
					//Restaurant List
					restaurantList.add(row.toString());
				}else if(row.getString("Type").equals(ITEM_TYPE_CHOICES[3])){
					//Product list
					productList.add(row.toString());
				}else{
					//Unknown type, treat as food
					foodList.add(row.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Inflates the empty-message view once with the parent's inflater and sizes it to fill the
	 * holder.
	 */
	private void showEmptyMessage(){
		if(emptyMessage == null){
			LayoutInflater inflater = getLayoutInflater();
			emptyMessage = (LayoutInflater.from(getParent()).inflate(R.layout.empty_message, null));
			TextView field =(TextView) emptyMessage.findViewById(R.id.tv_empty_message);
			field.setText(R.string.no_favorites);
			RelativeLayout.LayoutParams rlp = 
					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
							RelativeLayout.LayoutParams.FILL_PARENT);
			emptyMessage.setLayoutParams(rlp);
		}
		//check if already added to list holder, if not add it
		if(emptyMessage.getParent() == null){
			list_holder.removeView(favList);
			list_holder.addView(emptyMessage);
		}
		
	}
	
	/**
	 * Reverses showEmptyMessage only while the message is attached, so calling it with a list
	 * already visible changes nothing.
	 */
	private void removeEmptyMessage(){
		if(emptyMessage != null){
			if(emptyMessage.getParent() != null){
				list_holder.removeView(emptyMessage);
				list_holder.addView(favList);
			}
		}
	}
	
	/**
	 * Rebuilds the display maps for the list chosen by FavoritesParent.self's current index and
	 * checks the matching radio button.
	 */
	private void populateList() {
		//Remove the radio button listener while we change the list
		typeSelector.setOnCheckedChangeListener(null);
		
		itemList = new ArrayList<HashMap<String, String>>();
		itemIdReference = new ArrayList<HashMap<String, String>>();

		if (FavoritesParent.self.getCurrentListId() == FavoritesParent.listIds[0]) {
			//See if there are any items
			foodItemsRadioBtn.setChecked(true);
			for (int i = 0; i < (foodList.size()); i++) {
				try {
					JSONObject row = new JSONObject(foodList.get(i).toString());
					HashMap<String, String> map=new HashMap<String, String>();
					map.put("title", row.getString("FoodName"));
					row.getString("FoodName");
					// convert the carb count to a display string
					Double carbNum = row.getDouble("NetCarbs");
					// "#.#" keeps at most one decimal and drops a trailing zero: 12.34 becomes
					// "12.3g" and 5.0 becomes "5g".
					DecimalFormat decimalFormat = new DecimalFormat("#.#");
					String carbStr = String.format(decimalFormat.format(carbNum));
					String subTitle = carbStr + "g";
					map.put("subtitle", subTitle);
					itemList.add(map);
					HashMap<String, String> refMap = new HashMap<String, String>();
					refMap.put("FoodId", row.getString("FoodID"));
					refMap.put("FoodName", row.getString("FoodName"));
					itemIdReference.add(refMap);
				} catch (JSONException e) {
					// A row missing a key is logged, and building it stops at that key.
					e.printStackTrace();
				}
			}
		}else if(FavoritesParent.self.getCurrentListId() == FavoritesParent.listIds[1]){
			//See if there are any items
			recipeRadioBtn.setChecked(true);
			for (int i = 0; i < (recipeList.size()); i++) {
				try {
					JSONObject row = new JSONObject(recipeList.get(i).toString());
					// Recipe rows use different keys from the other three types: "carbs" instead
					// of "subtitle", plus image file name and calories.
					HashMap<String, String> map=new HashMap<String, String>();
					map.put("title", row.getString("FoodName"));
					// convert the carb count to a display string
					Double carbNum = row.getDouble("NetCarbs");
					DecimalFormat decimalFormat = new DecimalFormat("#.#");
					String carbStr = String.format(decimalFormat.format(carbNum));
					carbStr = carbStr + "g";
					map.put("carbs", carbStr);
					map.put("imagename", row.getString("FileName"));
					map.put("calories", row.getString("Calories"));
					itemList.add(map);
					HashMap<String, String> refMap = new HashMap<String, String>();
					refMap.put("FoodId", row.getString("FoodID"));
					refMap.put("FoodName", row.getString("FoodName"));
					itemIdReference.add(refMap);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if(FavoritesParent.self.getCurrentListId() == FavoritesParent.listIds[2]){
			//See if there are any items
			restaurantRadioBtn.setChecked(true);
			for (int i = 0; i < (restaurantList.size()); i++) {
				try {
					JSONObject row = new JSONObject(restaurantList.get(i).toString());
					HashMap<String, String> map=new HashMap<String, String>();
					map.put("title", row.getString("FoodName"));
					// Restaurant rows also carry the restaurant name for the adapter.
					map.put("RestaurantName", row.getString("RestaurantName"));
					row.getString("FoodName");
					// convert the carb count to a display string
					Double carbNum = row.getDouble("NetCarbs");
					DecimalFormat decimalFormat = new DecimalFormat("#.#");
					String carbStr = String.format(decimalFormat.format(carbNum));
					String subTitle = carbStr + "g";
					map.put("subtitle", subTitle);
					itemList.add(map);
					HashMap<String, String> refMap = new HashMap<String, String>();
					refMap.put("FoodId", row.getString("FoodID"));
					refMap.put("FoodName", row.getString("FoodName"));
					itemIdReference.add(refMap);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if(FavoritesParent.self.getCurrentListId() == FavoritesParent.listIds[3]){
			//See if there are any items
			productRadioBtn.setChecked(true);
			for (int i = 0; i < (productList.size()); i++) {
				try {
					JSONObject row = new JSONObject(productList.get(i).toString());
					HashMap<String, String> map=new HashMap<String, String>();
					map.put("title", row.getString("FoodName"));
					row.getString("FoodName");
					// convert the carb count to a display string
					Double carbNum = row.getDouble("NetCarbs");
					DecimalFormat decimalFormat = new DecimalFormat("#.#");
					String carbStr = String.format(decimalFormat.format(carbNum));
					String subTitle = carbStr + "g";
					map.put("subtitle", subTitle);
					itemList.add(map);
					HashMap<String, String> refMap = new HashMap<String, String>();
					refMap.put("FoodId", row.getString("FoodID"));
					refMap.put("FoodName", row.getString("FoodName"));
					itemIdReference.add(refMap);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// A non-empty result gets a new adapter that also receives the current list index; an
		// empty one swaps in the message and leaves the old adapter in place.
		if(itemList.size() > 0){
			removeEmptyMessage();
			listAdapter = new FavoriteListAdapter(this, itemList, FavoritesParent.self.getCurrentListId(), getApp());
			listAdapter.notifyDataSetChanged();
			favList.setAdapter(listAdapter);
			favList.invalidate();
		}else{
			showEmptyMessage();
		}
		
		//re-add the listener
		typeSelector.setOnCheckedChangeListener(this);
	}

	/**
	 * Shows the spinner before posting, and serverCall hides it when the UserFavorites reply
	 * arrives or fails.
	 */
	private void updateFavs(){
		showProcessing();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		new serverCall("UserFavorites", settings.getInt("userID", 0), settings.getString("token", ""),0).execute();
	}

	@Override
	public void onBackPressed(){
		// Back navigation is handled by the parent's view stack instead of finishing this
		// activity.
		FavoritesParent.self.popView();
	}
	
	private TorveviaApp getApp () {
		return (TorveviaApp)super.getApplication();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites);
		titleString = (TextView) findViewById(R.id.sectiontitle);
		getApp().setTitleStyle(titleString);
		URL = getApp().getUrl();
		wrapper = (LinearLayout) findViewById(R.id.content_wrapper);
		list_holder = (LinearLayout) findViewById(R.id.list_holder);

		btnEdit = (Button) findViewById(R.id.btn_titlebar_edit);
		btnEdit.setOnClickListener(this);

		btnDone = (Button) findViewById(R.id.btn_title_done);
		btnDone.setOnClickListener(this);

		favList = (ListView) findViewById(R.id.mealItemList);
		favList.setOnItemClickListener(this);
		
		typeSelector = (RadioGroup) findViewById(R.id.type_toggle_group);
		typeSelector.setOnCheckedChangeListener(this);
		
		foodItemsRadioBtn=(RadioButton)findViewById(R.id.radio_btn_food_items);
		recipeRadioBtn=(RadioButton)findViewById(R.id.radio_btn_recipes);
		restaurantRadioBtn=(RadioButton)findViewById(R.id.radio_btn_restaurants);
		productRadioBtn=(RadioButton)findViewById(R.id.radio_btn_products);
		carbTitle = (LinearLayout) findViewById(R.id.favorites_carb_title);
		
		 //tile the list background
        Drawable bg = list_holder.getBackground();
        // Tiles the holder's bitmap background in both directions; other drawable types are left
        // unchanged.
        if (null != bg && bg instanceof BitmapDrawable) {
                BitmapDrawable bmp = ((BitmapDrawable) bg);
                bmp.mutate(); // make sure that we aren't sharing state anymore
                bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		setState("list");
		if(foodItemsRadioBtn.getId() == checkedId) {
			carbTitle.setVisibility(LinearLayout.VISIBLE);
			FavoritesParent.self.setCurrentListId(0);
		}else if(recipeRadioBtn.getId() == checkedId) {
			carbTitle.setVisibility(LinearLayout.INVISIBLE);
			FavoritesParent.self.setCurrentListId(1);
		}else if(restaurantRadioBtn.getId() == checkedId) {
			carbTitle.setVisibility(LinearLayout.VISIBLE);
			FavoritesParent.self.setCurrentListId(2);
		}else if(productRadioBtn.getId() == checkedId) {
			carbTitle.setVisibility(LinearLayout.VISIBLE);
			FavoritesParent.self.setCurrentListId(3);
		}
		populateList();
	}
	
	/**
	 * Only the Edit and Done buttons change state; the lockout image also lands here and is
	 * ignored.
	 */
	public void onClick(View v) {
		if (v == btnEdit) {
			setState("edit");
		}
		else if (v == btnDone) {
			setState("list");
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		return false;
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps do nothing in edit mode; otherwise the parent opens the detail view with the id and
		// name stored for that position.
		if(!isStateEdit()){
			HashMap<String, String> item = new HashMap<String, String>();
			item = itemIdReference.get(position);
			int foodID = Integer.valueOf(item.get("FoodId"));
			String foodName = item.get("FoodName");
			FavoritesParent.self.showItemDetail(foodID, foodName);
		
		}
    }
	
	
	/**
	 * AsyncTask Implementations
	 */
	public class serverCall extends AsyncTask<Void, Void, String> {

		private String action;
		private int uid;
		private String token;
		private int foodID;

		public serverCall(String action, int uid, String token, int foodID) {
			this.action = action;
			this.uid = uid;
			this.token = token;
			this.foodID = foodID;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The spinner is hidden before any checks, so a failed request still clears it.
			if(action.equals("UserFavorites")) {
				hideProcessing();
			} 
			
			// the request failed, nothing to parse
			if (result == null) {
				// A null result means doInBackground caught an IOException; a reply with success
				// false is also ignored.
				return;
			}
			
			try {
				JSONObject jObject = new JSONObject(result);
				boolean success = jObject.getBoolean("success");
				if(success) {
					if(action.equals("UserFavorites")) {
						JSONObject data = jObject.getJSONObject("data");
						// An empty Table empties the type lists and shows the empty message.
						favJSONArray = data.getJSONArray("Table");

						// Both branches run parseData, so an empty Table clears all four lists.
						// The empty branch skips populateList and simply covers the list with the
						// message.
						if (favJSONArray.length() > 0) {
							removeEmptyMessage();
							parseData();
							populateList();
						}else{
							parseData();
							showEmptyMessage();
						}
					}else if(action.equals("DeleteFavorite")){
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Posts a form-encoded body with action, userID and token, adding foodId only for deletes,
		 * and joins the response lines without newlines. The status code is not checked.
		 */
		protected String doInBackground(Void... params) {

			String responseStr = "";

			HttpClient client = new DefaultHttpClient();
			try {
				HttpPost httppost = new HttpPost(URL);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
				nameValuePairs.add(new BasicNameValuePair("action", action));
				nameValuePairs.add(new BasicNameValuePair("userID", Integer.toString(uid)));
				nameValuePairs.add(new BasicNameValuePair("token", token));
				
				if(action.equals("DeleteFavorite")){
					nameValuePairs.add(new BasicNameValuePair("foodId", Integer.toString(foodID)));
				}

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = client.execute(httppost);

				InputStream content = response.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
				String s = "";
				while ((s = buffer.readLine()) != null) {
					responseStr += s;
				}
				return responseStr;

			} catch (IOException ex) {
				// Any IOException is logged and the method returns null; other exceptions
				// propagate.
				Log.e(TAG, "%%%%%%%%%% IOException", ex);
			} finally {
				// Shuts down the client's connection manager on every path, since each call
				// creates a new client.
				client.getConnectionManager().shutdown();
			}
			return null;
		}
	}

}
