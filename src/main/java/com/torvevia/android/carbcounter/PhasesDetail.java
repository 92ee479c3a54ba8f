/*
 * Shows the nutrition details of one food item and lets the user track it, favorite it or edit it.
 * onCreate reads the intent extras and sets up the buttons from the parent tag and edit mode. It
 * then fills the two lists at once from scan data or fixed values, or later, when queryFoodItem's
 * background POST returns and parseFoodItem builds them from the server JSON. Along the way it
 * fills itemName, servingSizeValue, netCarbsValue, itemData, itemType and scanDataStr, which
 * onClick hands to the app's track dialog, so tracking uses whatever was loaded last. The radio
 * group switches the ViewFlipper between the two lists through changeView.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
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
 * Detail screen for one food item, with two nutrition lists in a ViewFlipper: a short Torvevia list
 * (child 0) and a complete list that adds fiber (child 1). The data comes from the server when the
 * id is positive, from scan data when the id is -5, and from fixed sample values otherwise.
 */
public class PhasesDetail extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	/**
	 * Rows for the short list; each row is built by the app's addItem and shown through adapter.
	 */
	private ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
	/**
	 * Rows for the complete list, which also carries a fiber row whenever a fiber value is known.
	 */
	private ArrayList<HashMap<String, String>> itemList2 = new ArrayList<HashMap<String, String>>();
	/**
	 * Food id from the intent; a missing extra gives 0, which selects the fixed-value branch in
	 * onCreate.
	 */
	private int foodID;
	private RadioGroup infoBtns;
	private RadioButton infoBtnTorvevia;
	private RadioButton infoBtnComplete;
	private ListView atkinInfo;
	private ListView completeInfo;
	private TorveviaListAdapter adapter;
	private TorveviaListAdapter adapter2;
	/**
	 * Either "torvevia" or "complete"; set by onCheckedChanged and read by changeView to pick the
	 * flipper child.
	 */
	private String currentView = "torvevia";
	/**
	 * Tag of the screen that opened this one; it chooses the section title, button layout,
	 * progress dialog host, back handling and track dialog host.
	 */
	private String parentActivity = "none";
	private ViewFlipper listWrapper;
	final Context context = this;
	private TextView itemTitle;
	private TextView servingSizeTxt;
	private String itemName;
	/**
	 * Numeric serving quantity parsed from the same text shown in servingSizeTxt and passed to the
	 * track dialog; it stays null when the fixed-value branch runs.
	 */
	private Double servingSizeValue;
	private TextView titleString;
	private String apiURL = "";
	private Button btnFavorite;
	private Button btnTrack;
	private Button btnEdit;
	private Button btnTitleBarEdit;
	private Button btnViewRecipe;
	private JSONArray servingTable;
	private FavoritesParent parentReference;
	/**
	 * Raw scan JSON passed on to the track dialog; it stays empty for server items.
	 */
	private String scanDataStr = "";
	/**
	 * Net carbs text, shown in both lists and passed to the track dialog.
	 */
	private String netCarbsValue = "";
	/**
	 * When true, parseFoodItem reads the serving and nutrients from editDataObject instead of the
	 * server row.
	 */
	private Boolean editMode = false;
	/**
	 * Parsed from the editData extra; parseFoodItem reads its Qty, UnitName, NetCarbs, Energy,
	 * Fat, Fiber and Protein keys.
	 */
	private JSONObject editDataObject;
	private ImageView frozenImage;
	private TextView disclaimer;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.phases_detail);

		// The parent extra may be absent, leaving null, so every tag check below falls through to
		// its default branch.
		parentActivity = this.getIntent().getStringExtra("parent");
		foodID = this.getIntent().getIntExtra("id", 0);
		apiURL = getApp().getUrl();

		titleString = (TextView) findViewById(R.id.sectiontitle);

		// The section title follows the parent tag; any tag not listed shows "Phases".
		if (parentActivity == "diningout") {
			titleString.setText("Dining Out");
		} else if (parentActivity == "favorites") {
			titleString.setText("Favorites");
		} else if (parentActivity == "food") {
			titleString.setText("Food Search");
		} else if (parentActivity == "dailyPlan") {
			titleString.setText("Daily Plan");
		} else if (parentActivity == "progress") {
			titleString.setText("Progress");
		} else {
			titleString.setText("Phases");
		}

		getApp().setTitleStyle(titleString);

		itemTitle = (TextView) findViewById(R.id.phasestitle);
		Typeface futuraFace = Typeface.createFromAsset(getAssets(), "fonts/Futura.ttc");
		itemTitle.setTypeface(futuraFace);
		itemName = this.getIntent().getStringExtra("itemname");
		itemTitle.setText(itemName);

		TextView restaurantName = (TextView) findViewById(R.id.restauranttitle);
		restaurantName.setVisibility(View.GONE);
		
		frozenImage = (ImageView) findViewById(R.id.frozen_detail_image);
		frozenImage.setVisibility(View.GONE);
		
		disclaimer = (TextView) findViewById(R.id.meat_disclaimer);
		disclaimer.setVisibility(View.GONE);

		servingSizeTxt = (TextView) findViewById(R.id.servingsize);

		// Edit mode needs both the daily plan parent and the editMode extra; malformed editData
		// leaves editDataObject unset while editMode stays true.
		if (parentActivity == "dailyPlan" && this.getIntent().getBooleanExtra("editMode", false)) {
			editMode = true;

			try {
				editDataObject = new JSONObject(this.getIntent().getStringExtra("editData"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		btnTrack = (Button) findViewById(R.id.btn_track);
		btnEdit = (Button) findViewById(R.id.btn_edit);
		btnFavorite = (Button) findViewById(R.id.btn_favorite);
		btnViewRecipe = (Button) findViewById(R.id.btn_titlebar_recipe);
		btnTitleBarEdit = (Button) findViewById(R.id.btn_titlebar_edit);
		btnTitleBarEdit.setVisibility(View.GONE);

		// Three button layouts. Daily plan shows Edit or Track, plus Favorite. Other parents,
		// except favorites, show Favorite and Track when the item is not scanned. The rest show
		// Track only. The recipe button is hidden here in every layout, and only parseFoodItem can
		// show it.
		if (parentActivity == "dailyPlan") {
			btnViewRecipe.setVisibility(View.GONE);

			if (editMode) {
				btnTrack.setVisibility(View.GONE);
				btnEdit.setVisibility(View.VISIBLE);
				btnEdit.setOnClickListener(this);
			} else {
				btnEdit.setVisibility(View.GONE);
				btnTrack.setVisibility(View.VISIBLE);
				btnTrack.setOnClickListener(this);
			}

			btnFavorite.setOnClickListener(this);
		} else if (parentActivity != "favorites" && foodID != -5) {
			btnEdit.setVisibility(View.GONE);
			btnViewRecipe.setVisibility(View.GONE);

			btnFavorite.setOnClickListener(this);
			btnTrack.setOnClickListener(this);
		} else {
			btnEdit.setVisibility(View.GONE);
			btnFavorite.setVisibility(View.GONE);
			btnViewRecipe.setVisibility(View.GONE);
			btnTrack.setOnClickListener(this);
		}

		atkinInfo = (ListView) findViewById(R.id.atikinsInfoList);
		completeInfo = (ListView) findViewById(R.id.completeInfoList);

		// Tiles the first list's bitmap background in both directions so it repeats instead of
		// stretching.
		Drawable bg = atkinInfo.getBackground();
		if (bg != null) {
			if (bg instanceof BitmapDrawable) {
				BitmapDrawable bmp = (BitmapDrawable) bg;
				bmp.mutate(); // make sure that we aren't sharing state anymore
				bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
		}

		// Same tiling for the complete list's background.
		Drawable bg2 = completeInfo.getBackground();
		if (bg2 != null) {
			if (bg2 instanceof BitmapDrawable) {
				BitmapDrawable bmp = (BitmapDrawable) bg2;
				bmp.mutate(); // make sure that we aren't sharing state anymore
				bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
		}

		// A positive id loads from the server in the background, so both lists stay empty until
		// parseFoodItem runs. An id of -5 uses scan data carried in the intent. Any other id,
		// including the default 0, fills fixed values.
		if (foodID > 0) {
			new queryFoodItem(foodID).execute();
		} else if (foodID == -5) {

			// Scanned items get the title bar edit button, which onClick routes to the parent's
			// editScannedItem.
			btnTitleBarEdit.setVisibility(View.VISIBLE);
			btnTitleBarEdit.setOnClickListener(this);

			// The disclaimer check is case-sensitive, so only names containing "Torvevia" exactly
			// skip it; an item without a scan name gets it.
			if(this.getIntent().getStringExtra("scanname") == null || !this.getIntent().getStringExtra("scanname").contains("Torvevia")) {
				disclaimer.setVisibility(View.VISIBLE);
				disclaimer.setText(getString(R.string.dislaimer_scanned_item));
			}
			
			JSONObject jObject;
			try {
				// The nutrition fields sit under the "result" object. A missing key throws
				// JSONException and stops filling at that step, which can leave the lists partly
				// filled or empty.
				jObject = new JSONObject(this.getIntent().getStringExtra("scandata"));

				jObject = jObject.getJSONObject("result");

				// scanDataStr is set only after the JSON parses, so unparsable scan data leaves it
				// empty.
				scanDataStr = this.getIntent().getStringExtra("scandata");

				// A scan name from the caller wins over the scan's category, both for the title
				// and for the tracked name.
				if (this.getIntent().getStringExtra("scanname") != null) {
					itemTitle.setText(this.getIntent().getStringExtra("scanname"));
					itemName = this.getIntent().getStringExtra("scanname");
				} else {
					itemTitle.setText(jObject.getString("category"));
					itemName = jObject.getString("category");
				}

				// Net carbs are chosen in this order: a non-empty value passed by the caller, then
				// carbs minus fiber, then carbs alone. For example, 20 carbs and 8 fiber give
				// "12"; decimals are kept, so 20.9 and 8 give "12.9".
				if (this.getIntent().getStringExtra("scannetcarbs") != null && this.getIntent().getStringExtra("scannetcarbs").length() > 0) {
					netCarbsValue = this.getIntent().getStringExtra("scannetcarbs");
				} else if (jObject.has("fiber_per_serving")) {
					netCarbsValue = String.valueOf(jObject.getDouble("carbo_per_serving") - jObject.getDouble("fiber_per_serving"));
				} else {
					netCarbsValue = String.valueOf(jObject.getDouble("carbo_per_serving"));
				}

				// The label shows the formatted number, but servingSizeValue parses the raw
				// serving_size string; a non-numeric value raises NumberFormatException, which the
				// JSONException catch does not cover.
				String servingString = "Serving Size: " + getApp().formatListNumber(jObject.getString("serving_size")) + " " + jObject.getString("serving_size_uom");
				servingSizeTxt.setText(servingString);
				servingSizeValue = Double.parseDouble(jObject.getString("serving_size"));

				// Short list order: net carbs, calories, fat, protein; every row except calories
				// gets a gram suffix.
				getApp().addItem("Net Carbohydrates", getApp().formatListNumber(netCarbsValue) + "g", itemList);
				getApp().addItem("Calories", getApp().formatListNumber(jObject.getString("calories_per_serving")), itemList);
				getApp().addItem("Fat", getApp().formatListNumber(jObject.getString("total_fat_per_serving")) + "g", itemList);
				getApp().addItem("Protein", getApp().formatListNumber(jObject.getString("protein_per_serving")) + "g", itemList);

				adapter = new TorveviaListAdapter(this, itemList);
				atkinInfo.setAdapter(adapter);

				// The complete list repeats these rows and adds fiber right after net carbs, but
				// only when the scan has a fiber value.
				getApp().addItem("Net Carbohydrates", getApp().formatListNumber(netCarbsValue) + "g", itemList2);

				if (jObject.has("fiber_per_serving")) {
					getApp().addItem("Fiber", getApp().formatListNumber(jObject.getString("fiber_per_serving")) + "g", itemList2);
				}

				getApp().addItem("Calories", getApp().formatListNumber(jObject.getString("calories_per_serving")), itemList2);
				getApp().addItem("Fat", getApp().formatListNumber(jObject.getString("total_fat_per_serving")) + "g", itemList2);
				getApp().addItem("Protein", getApp().formatListNumber(jObject.getString("protein_per_serving")) + "g", itemList2);

				adapter2 = new TorveviaListAdapter(this, itemList2);
				completeInfo.setAdapter(adapter2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Fixed values for ids that are neither positive nor -5.
			getApp().addItem("Net Carbohydrates", "6g", itemList);
			getApp().addItem("Calories", "457", itemList);
			getApp().addItem("Fat", "12g", itemList);
			getApp().addItem("Protein", "48g", itemList);

			adapter = new TorveviaListAdapter(this, itemList);
			atkinInfo.setAdapter(adapter);

			getApp().addItem("Net Carbohydrates2", "6g", itemList2);
			getApp().addItem("Calories2", "457", itemList2);
			getApp().addItem("Fat2", "12g", itemList2);
			getApp().addItem("Protein2", "48g", itemList2);

			getApp().addItem("Net Carbohydrates2", "6g", itemList2);
			getApp().addItem("Calories2", "457", itemList2);
			getApp().addItem("Fat2", "12g", itemList2);
			getApp().addItem("Protein2", "48g", itemList2);

			adapter2 = new TorveviaListAdapter(this, itemList2);
			completeInfo.setAdapter(adapter2);
		}

		// onCheckedChanged reads infoBtnTorvevia, which is assigned on the following lines, before
		// any user tap can fire the listener.
		infoBtns = (RadioGroup) findViewById(R.id.infoToggleGroup);
		infoBtns.setOnCheckedChangeListener(this);
		infoBtnTorvevia = (RadioButton) findViewById(R.id.phases_torvevia_info_btn);
		infoBtnComplete = (RadioButton) findViewById(R.id.phases_complete_info_btn);
		listWrapper = (ViewFlipper) findViewById(R.id.list_scroller);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	/**
	 * "complete" shows child 1 with the slide_left animation pair; any other value shows child 0
	 * with the slide_right pair. Both lists then scroll back to the top, so whichever list slides
	 * in starts at its first row.
	 */
	private void changeView() {
		int child = 0;

		if (currentView == "complete") {
			child = 1;
		}

		Animation inAnimation;
		if (currentView == "complete") {
			inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		} else {
			inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		}
		Animation animation = (currentView == "complete") ? AnimationUtils.loadAnimation(this, R.anim.slide_left_out) : AnimationUtils.loadAnimation(this, R.anim.slide_right_out);

		listWrapper.setInAnimation(inAnimation);
		listWrapper.setOutAnimation(animation);
		listWrapper.setDisplayedChild(child);

		atkinInfo.setSelectionFromTop(0, 0);
		completeInfo.setSelectionFromTop(0, 0);
	}

	private void showMessage(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Expects {"success": ..., "data": {"Table": [row, ...]}} and reads only the first row. A
	 * missing key throws JSONException, which is logged and leaves all later steps undone,
	 * including the lists.
	 */
	private void parseFoodItem(String results) {
		try {
			JSONObject jObject = new JSONObject(results);

			String success = jObject.getString("success");

			// getString turns a JSON boolean true into "true", so both a boolean and a string
			// success match.
			if ("true".equals(success)) {
				jObject = jObject.getJSONObject("data");
				JSONArray itemInfo = jObject.getJSONArray("Table");

				// The raw response is kept so the track dialog receives the full server data.
				itemData = results;
				itemType = itemInfo.getJSONObject(0).getString("Type");

				// Only recipes show the recipe button; its click opens the recipe detail through
				// DailyPlanParent.
				if (itemType.equals("TorveviaRecipe")) {
					btnViewRecipe.setVisibility(View.VISIBLE);
					btnViewRecipe.setOnClickListener(this);
				}

				// The item type is stored under itemTypeToTrack in the default preferences; commit
				// writes synchronously, so the value is saved before this method goes on.
				prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("itemTypeToTrack", itemType);
				editor.commit();

				itemTitle.setText(itemInfo.getJSONObject(0).getString("FoodName"));
				itemName = itemInfo.getJSONObject(0).getString("FoodName");

				// In edit mode the serving comes from the entry being edited, shown as stored,
				// rather than from the server's default unit.
				if (editMode) {
					String servingString = "Serving Size: " + editDataObject.getString("Qty") + " " + editDataObject.getString("UnitName");
					servingSizeTxt.setText(servingString);
					servingSizeValue = Double.parseDouble(editDataObject.getString("Qty"));
				} else {
					String servingString = "Serving Size: " + getApp().formatListNumber(itemInfo.getJSONObject(0).getString("UnitQTY")) + " " + itemInfo.getJSONObject(0).getString("UnitName");
					servingSizeTxt.setText(servingString);
					servingSizeValue = Double.parseDouble(itemInfo.getJSONObject(0).getString("UnitQTY"));
				}
				
				String frozenImageName = itemInfo.getJSONObject(0).getString("FileName");
				// The image is only shown for an TorveviaProduct that has an image file and a name
				// containing "frozen" in any case. The old bitmap is cleared and the view is shown
				// before the download starts.
				if(itemType.equals("TorveviaProduct") && frozenImageName.length() > 0 && itemName.toLowerCase().indexOf("frozen") > -1) {
					frozenImage.setImageBitmap(null);
					frozenImage.setVisibility(View.VISIBLE);
					this.loadImage(frozenImageName);
				}
				
				// The key is read exactly as spelled here; an empty value keeps the restaurant
				// title hidden.
				String restorauntNameStr = itemInfo.getJSONObject(0).getString("RestorauntName");
				
				if(restorauntNameStr.length() > 0) {
					TextView restaurantName = (TextView) findViewById(R.id.restauranttitle);
					restaurantName.setVisibility(View.VISIBLE);
					restaurantName.setText(restorauntNameStr);
				}
				
				// Deli meat ids come from an integer array resource; if foodID matches any of
				// them, the meat disclaimer is shown.
				Resources r = getResources();
				int[] deliMeatArray = r.getIntArray(R.array.deli_meat);
				for(int i = 0; i < deliMeatArray.length; i++) {
					if(foodID == deliMeatArray[i]) {
						disclaimer.setVisibility(View.VISIBLE);
						disclaimer.setText(getString(R.string.phases_meat_disclaimer));
					}
				}

				String calories;
				String fat;
				String protein;
				String fiber;

				// In edit mode all five nutrient values come from the edit data, so both lists
				// show the tracked entry rather than the server's defaults.
				if (editMode) {
					netCarbsValue = editDataObject.getString("NetCarbs");
					calories = editDataObject.getString("Energy");
					fat = editDataObject.getString("Fat");
					fiber = editDataObject.getString("Fiber");
					protein = editDataObject.getString("Protein");
				} else {
					netCarbsValue = itemInfo.getJSONObject(0).getString("NetCarbs");
					calories = itemInfo.getJSONObject(0).getString("Energy");
					fat = itemInfo.getJSONObject(0).getString("Fat");
					fiber = itemInfo.getJSONObject(0).getString("Fiber");
					protein = itemInfo.getJSONObject(0).getString("Protein");
				}

				// Unlike the scan branch, the complete list below always gets a fiber row.
				getApp().addItem("Net Carbohydrates", getApp().formatListNumber(netCarbsValue) + "g", itemList);
				getApp().addItem("Calories", getApp().formatListNumber(calories), itemList);
				getApp().addItem("Fat", getApp().formatListNumber(fat) + "g", itemList);
				getApp().addItem("Protein", getApp().formatListNumber(protein) + "g", itemList);

				adapter = new TorveviaListAdapter(this, itemList);
				atkinInfo.setAdapter(adapter);

				getApp().addItem("Net Carbohydrates", getApp().formatListNumber(netCarbsValue) + "g", itemList2);
				getApp().addItem("Fiber", getApp().formatListNumber(fiber) + "g", itemList2);
				getApp().addItem("Calories", getApp().formatListNumber(calories), itemList2);
				getApp().addItem("Fat", getApp().formatListNumber(fat) + "g", itemList2);
				getApp().addItem("Protein", getApp().formatListNumber(protein) + "g", itemList2);

				adapter2 = new TorveviaListAdapter(this, itemList2);
				completeInfo.setAdapter(adapter2);
			} else {
				showMessage("Oops, looks like something went wrong, please try your search again");
				Log.e("PhasesDetail", jObject.toString());
			}
		} catch (JSONException e) {
			Log.e("RecipesHome - parseSearch", e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * A dot must follow at least one character. For example, "pic.jpg" becomes
	 * ImageID=pic&Extension=.jpg, capped at 100 by 100. A name with no dot, or one that starts
	 * with a dot, loads nothing, and the view stays visible but empty.
	 */
	private void loadImage(String fileName) {
		if (fileName.indexOf(".") > 0) {
			String[] imageInfo = fileName.split("[.]");
			String imageName = imageInfo[0];
			String imageExt = imageInfo[1];

			String fullURL = getApp().getImageUrl() + "?ImageID=" + imageName + "&Extension=." + imageExt + "&MaxWidth=100&MaxHeight=100&DefaultAvatar=Recipe";

			new DownloadImageTask(frozenImage).execute(fullURL);
		}
	}

	/**
	 * The cast requires the application class to be TorveviaApp; any other class raises
	 * ClassCastException on every call.
	 */
	private TorveviaApp getApp() {
		return (TorveviaApp) super.getApplication();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any checked id other than the Torvevia button selects the complete list.
		currentView = (infoBtnTorvevia.getId() == checkedId) ? "torvevia" : "complete";
		changeView();
	}

	@Override
	public void onBackPressed() {
		if (parentActivity == "diningout") {
			DiningOutParent.self.popView();
		} else if (parentActivity == "food") {
			FoodParent.self.popView();
		} else if (parentActivity == "favorites") {
			FavoritesParent.self.popView();
		} else if (parentActivity == "phases") {
			PhasesActivity.self.popView();
		} else if (parentActivity == "dailyPlan") {
			DailyPlanParent.self.popView();
		} else if (parentActivity == "progress") {
			ProgressParent.self.popView();
		}
	}
	
	/**
	 * Fetches a bitmap off the UI thread and sets it on the given view. Any exception is swallowed
	 * and yields null, so the view keeps the cleared bitmap that parseFoodItem set before the
	 * download.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                
            }
            return mIcon11;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
        		if(result != null) {
        			bmImage.setImageBitmap(result);
        			bmImage.setVisibility(View.VISIBLE);
        		}
        }
    }

	/**
	 * Loads one food item. onPreExecute shows a loading dialog on the parent container,
	 * doInBackground posts the request, and onPostExecute passes a JSON response to parseFoodItem
	 * on the UI thread.
	 */
	public class queryFoodItem extends AsyncTask<Void, Void, String> {

		ProgressDialog progressDialog;
		private int foodId;

		public queryFoodItem(int id) {
			foodId = id;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is shown on the parent container's static instance, not on this activity;
			// a tag that matches no branch leaves progressDialog null.
			if (parentActivity == "diningout") {
				progressDialog = ProgressDialog.show(DiningOutParent.self, "", "Loading...");
			} else if (parentActivity == "food") {
				progressDialog = ProgressDialog.show(FoodParent.self, "", "Loading...");
			} else if (parentActivity == "favorites") {
				progressDialog = ProgressDialog.show(FavoritesParent.self, "", "Loading...");
			} else if (parentActivity == "phases") {
				progressDialog = ProgressDialog.show(PhasesActivity.self, "", "Loading...");
			} else if (parentActivity == "dailyPlan") {
				progressDialog = ProgressDialog.show(DailyPlanParent.self, "", "Loading...");
			} else if (parentActivity == "progress") {
				progressDialog = ProgressDialog.show(ProgressParent.self, "", "Loading...");
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissing first closes the dialog for every outcome, including a failed request.
			progressDialog.dismiss();
			// the request failed
			if (result == null) {
				return;
			}
			// This exact text counts as an empty result and gets a cancelable dialog instead of
			// parsing.
			if (result.equals("No results returned")) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle("No Results");
				dialog.setMessage("Your search did not return any results, please try again");
				dialog.setCancelable(true);
				dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog.show();
			} else {
				try {
					// This parse is only a check: text that is not JSON is logged and dropped
					// before parseFoodItem sees it.
					new JSONObject(result);
					parseFoodItem(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		protected String doInBackground(Void... params) {
			// Sends a form-encoded POST with Action=FoodItem and foodId; the response lines are
			// joined without separators into one string.
			String responseStr = "";
			HttpClient client = new DefaultHttpClient();
			try {
				HttpPost httppost = new HttpPost(apiURL);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("Action", "FoodItem"));
				nameValuePairs.add(new BasicNameValuePair("foodId", Integer.toString(foodID)));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = client.execute(httppost);
				InputStream content = response.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
				String s;
				while ((s = buffer.readLine()) != null) {
					responseStr += s;
				}

				return responseStr;
			} catch (IOException ex) {
				Log.e("Phases Detail", "%%%%%%%%%% IOException", ex);
			} finally {
				// Runs on both the normal return and the IOException path, shutting down the
				// client's connection manager.
				client.getConnectionManager().shutdown();
			}

			// Reached only after an IOException; the null result tells onPostExecute to stop after
			// closing the dialog.
			return null;
		}
	}

	/**
	 * Raw server response from parseFoodItem; it stays null for scanned and fixed-value items and
	 * is passed to the track dialog.
	 */
	private String itemData;
	SharedPreferences prefs;
	/**
	 * Server Type of the item, passed to addFavorite and stored for tracking; it stays null when
	 * no server data was parsed.
	 */
	private String itemType;

	@Override
	public void onClick(View v) {
		if (v == btnFavorite) {
			getApp().addFavorite(foodID, itemType);
		} else if (v == btnTrack) {
			// The track dialog host follows the parent tag and falls back to PhasesActivity; every
			// branch passes the same current values.
			if (parentActivity == "diningout") {
				getApp().showTrackDialog(DiningOutParent.self, foodID, itemName, servingSizeTxt.getText().toString(), servingSizeValue, scanDataStr, itemData, "detail", netCarbsValue, "track", "");
			} else if (parentActivity == "food") {
				getApp().showTrackDialog(FoodParent.self, foodID, itemName, servingSizeTxt.getText().toString(), servingSizeValue, scanDataStr, itemData, "detail", netCarbsValue, "track", "");
			} else if (parentActivity == "favorites") {
				getApp().showTrackDialog(FavoritesParent.self, foodID, itemName, servingSizeTxt.getText().toString(), servingSizeValue, scanDataStr, itemData, "detail", netCarbsValue, "track", "");
			} else if (parentActivity == "dailyPlan") {
				getApp().showTrackDialog(DailyPlanParent.self, foodID, itemName, servingSizeTxt.getText().toString(), servingSizeValue, scanDataStr, itemData, "detail", netCarbsValue, "track", "");
			} else if (parentActivity == "progress") {
				getApp().showTrackDialog(ProgressParent.self, foodID, itemName, servingSizeTxt.getText().toString(), servingSizeValue, scanDataStr, itemData, "detail", netCarbsValue, "track", "");
			} else {
				getApp().showTrackDialog(PhasesActivity.self, foodID, itemName, servingSizeTxt.getText().toString(), servingSizeValue, scanDataStr, itemData, "detail", netCarbsValue, "track", "");
			}
		} else if (v == btnEdit) {
			if (parentActivity == "dailyPlan") {
				// Edit passes the edit data's JSON text as the last argument, so the dialog starts
				// from the tracked entry.
				getApp().showTrackDialog(DailyPlanParent.self, foodID, itemName, servingSizeTxt.getText().toString(), servingSizeValue, scanDataStr, itemData, "detail", netCarbsValue, "edit", editDataObject.toString());
			}
		} else if (v == btnViewRecipe) {
			// The recipe detail always opens through DailyPlanParent, whatever the parent tag.
			DailyPlanParent.self.showItemDetail(foodID, "TorveviaRecipe", true, false);
		} else if (v == btnTitleBarEdit) {
			// Only the food, daily plan and progress parents handle editing a scanned item; any
			// other tag ignores the click.
			if (parentActivity == "food") {
				FoodParent.self.editScannedItem();
			} else if (parentActivity == "dailyPlan") {
				DailyPlanParent.self.editScannedItem();
			} else if (parentActivity == "progress") {
				ProgressParent.self.editScannedItem();
			}
		}
	}
}
