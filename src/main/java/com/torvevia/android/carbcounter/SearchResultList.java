/*
 * Shows one page of food, product or recipe search results, lets the user page through them and
 * opens an item's detail on click. onCreate draws the first page from a JSON array passed in the
 * intent. The footer's next and previous buttons move a shared offset held by FoodParent.self.
 * queryTask then posts the search to the app URL off the UI thread and hands the reply to
 * parseSearchResults, which picks the same populate method by typeStr. Each populate method fills
 * its adapter, writes a "from-to of total" line and shows or hides the paging buttons. Clicks and
 * the back key are routed through FoodParent.self.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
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

public class SearchResultList extends Activity implements AdapterView.OnItemClickListener, ExpandableListView.OnChildClickListener
{
	private static final String TAG = SearchResultList.class.getSimpleName();
	private String URL = "";
	private RecipeListAdapter adapter;
	private ExpandableFoodListAdapter ExpandableFoodAdapter;
	private FoodListAdapter foodAdapter;
	private TextView titleString, countText,termsText;
	private ListView resultsList;
	private ExpandableListView expandableResultList;
	/**
	 * Incremented once per parsed row by every populate method and never reset, so it keeps
	 * growing across pages.
	 */
	private int resultCount = 0;
	private String typeStr;
	private int phaseID;
	private String foodName = "";
	/**
	 * Replaced on each recipe or flat food page and handed to the adapter built for that page.
	 */
	private ArrayList<HashMap<String, String>> itemList;
	private EditText filterET;
	private ProgressDialog processDialog;
	/**
	 * Total matches across all pages, read once from the "searchCount" extra (0 if absent); every
	 * range line and button decision uses it.
	 */
	private int totalSearchCount = 0;
	private View footerView;
	private Button btnPrev, btnNext;
	private SimpleCursorAdapter sc;
	
	final Context context = this;
	private ArrayList<String> recipeIdReference = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result_list);

		titleString = (TextView) findViewById(R.id.sectiontitle);
		this.getApp().setTitleStyle(titleString);
		
		// POST target for every later page request made by queryTask.
		URL = this.getApp().getUrl();
		
		resultsList = (ListView) findViewById(R.id.food_item_list);
		expandableResultList = (ExpandableListView) findViewById(R.id.food_item_list_expandable);
		// Starts hidden; only populateProductResults swaps it in place of the flat list.
		expandableResultList.setVisibility(View.GONE);
		countText = (TextView) findViewById(R.id.searchresultcount);
		termsText = (TextView) findViewById(R.id.searchterms);
		filterET = (EditText) findViewById(R.id.et_filter);
		
		// hide keyword filter
		LinearLayout filterWrapper = (LinearLayout) findViewById(R.id.keywordwrapper);
		filterWrapper.setVisibility(View.GONE);
		
		// The paging footer is inflated through the parent activity's inflater, so this activity
		// must run inside a parent, or getParent() returns null and this line throws.
		footerView = ((LayoutInflater) this.getParent().getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.paging_footer, null); 
		
		totalSearchCount = getIntent().getIntExtra("searchCount", 0);
		typeStr = getIntent().getStringExtra("typeStr");
		// Defaults to 0 when absent; queryTask sends this value plus 66 as the phase field.
		phaseID = getIntent().getIntExtra("phaseID", 0);
		
		// next logic
		btnNext = (Button) footerView.findViewById(R.id.btn_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				nextResults();
			}
		});
		
		// prev logic
		btnPrev = (Button) footerView.findViewById(R.id.btn_prev);
		btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				previousResults();
			}
		});
		
		// The intent must carry "search", "results" and "typeStr" extras. "recipes" shows a flat
		// recipe list with the keyword and carb rows hidden. "food" shows the grouped list when
		// typeStr is "TorveviaProduct", and a flat food list otherwise.
		if (getIntent().getStringExtra("search").equals("recipes")) {
			
			LinearLayout keywordLayout = (LinearLayout) this.findViewById(R.id.keywordwrapper);
			keywordLayout.setVisibility(View.GONE);
			LinearLayout carbLayout = (LinearLayout) this.findViewById(R.id.layout_carbs);
			carbLayout.setVisibility(View.GONE);
			
			try {
		        // If the "results" extra is not a JSON array, the exception is only logged and the
		        // list stays empty.
		        JSONArray resultArray = new JSONArray(getIntent().getStringExtra("results"));
		        this.populateRecipesResults(resultArray);
		        
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		} else if (getIntent().getStringExtra("search").equals("food")) {
			
			try {
		        JSONArray resultArray = new JSONArray(getIntent().getStringExtra("results"));
		        // typeStr must be non-null here, since equals is called on it.
		        if (getIntent().getStringExtra("typeStr").equals("TorveviaProduct")) {
		        	this.populateProductResults(resultArray);
		        } else {
		        	this.populateFoodResults(resultArray);
		        }
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		// Only a bitmap background is switched to repeat in both directions; other drawable types
		// are left untouched.
		Drawable bg = expandableResultList.getBackground();
		if (bg != null) {
		    if (bg instanceof BitmapDrawable) {
		        BitmapDrawable bmp = (BitmapDrawable) bg;
		        bmp.mutate(); // make sure that we aren't sharing state anymore
		        bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		    }
		}
	}

	/**
	 * Centered long toast, used when the reply's success field is not the string "true".
	 */
	private void showMessage(String msg)
	{
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, msg, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * Built on FoodParent.self rather than this activity; the single OK button just cancels the
	 * dialog.
	 */
	private void callAlert(String message, String title) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(FoodParent.self);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * Parse the JSON search response and show its results
	 * 
	 * @param results
	 */
	public void parseSearchResults(String results)
	{
		// The reply must be an object with "success" and, on success, data.Table1 with at least
		// one entry and data.Table rows; any missing key throws a JSONException that is only
		// logged, so the page already shown stays.
		try {
			JSONObject jObject = new JSONObject(results);
			if (!"true".equals(jObject.getString("success"))) {
				//there was an error
				this.showMessage("Oops, looks like something went wrong, please try your search again");
			} else {

				jObject.getJSONObject("data").getJSONArray("Table1").getJSONObject(0); // total count values

				JSONArray resultArray = jObject.getJSONObject("data").getJSONArray("Table");

				// An empty page raises an alert and calls no populate method, so the previous rows
				// stay visible.
				if (resultArray.length() <= 0) {
					callAlert(getString(R.string.no_search_results_message), getString(R.string.no_search_results_title));
				} else {
					// Later pages go to the same list as the first: recipes, grouped products or
					// the flat food list.
					if (typeStr.equals("Recipes")) {
						this.populateRecipesResults(resultArray);
					} else if (typeStr.equals("TorveviaProduct")) {
						this.populateProductResults(resultArray);
					} else {
						this.populateFoodResults(resultArray);
					}
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Builds one map per recipe row with title, carbs, calories, image name and id for
	 * RecipeListAdapter. A row missing a key throws and ends the loop, but rows already added are
	 * still shown.
	 */
	private void populateRecipesResults(JSONArray resultArray) {

		itemList = new ArrayList<HashMap<String, String>>();
		try {
			for (int i = 0; i < resultArray.length(); i++) {
				JSONObject row = resultArray.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();

				String s =
					"NET CARBS: " + row.getString("NetCarbs") +
					"g | CALORIES: " + row.getString("Calories");

				map.put("title", row.getString("Name").trim());
				map.put("subtitle_carbs", row.getString("NetCarbs"));
				map.put("subtitle_calories", row.getString("Calories"));
				map.put("imagename", row.getString("FileName"));
				map.put("fid", row.getString("FoodId"));

				itemList.add(map);
				recipeIdReference.add(row.getString("FoodId"));
				resultCount++;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		countText.setText(Integer.toString(resultCount));
		termsText.setText(getIntent().getStringExtra("terms"));
		
		// The offset is held by FoodParent.self, which nextResults and previousResults move before
		// each request.
		int offset = FoodParent.self.getOffset();
		int toOffset = 0;
		String countLine;
		int totalCount = totalSearchCount;
		
		// With a total of 120 at offset 100, only 20 remain, so toOffset is 120 and the line reads
		// "101-120 of 120"; at offset 0 it reads "1-50 of 120".
		if ((totalCount - offset) < 50) {
			toOffset += (totalCount - offset) + offset;
		} else {
			toOffset += (offset + 50);
		}

		countLine = (offset+1) + "-" + (toOffset) + " of " + totalCount;
		
		countText.setText(countLine);
		termsText.setText(getIntent().getStringExtra("terms"));
		
		Boolean showFooter = false;
		
		// Next shows only when more than 50 remain past the offset, so exactly 50 left hides it;
		// 50 matches the limit queryTask sends.
		if ((totalCount - offset) > 50) {
			btnNext.setVisibility(View.VISIBLE);
			showFooter = true;
		} else {
			btnNext.setVisibility(View.GONE);
		}
		
		// Previous shows when the offset is above 1, so the first page at offset 0 hides it.
		if (offset > 1) {
			btnPrev.setVisibility(View.VISIBLE);
			showFooter = true;
		} else {
			btnPrev.setVisibility(View.GONE);
		}
		
		// The footer is attached at most once; a later page that needs no buttons keeps it with
		// both buttons hidden.
		if (showFooter && (resultsList.getFooterViewsCount() == 0)) {
			resultsList.addFooterView(footerView);
		} else {
			resultsList.getFooterViewsCount();
		}

		// A new adapter per page replaces the list contents rather than appending to them.
		adapter = new RecipeListAdapter(this, itemList, getApp());
		resultsList.setAdapter(adapter);
		resultsList.setOnItemClickListener(this);
	}
	
	/**
	 * Groups rows by GroupName, in first-seen order, into an expandable list. groups, children and
	 * cInfo are parallel: index j of each holds one group's name, its child titles and its child
	 * maps.
	 */
	private void populateProductResults(JSONArray resultArray) {
		
		resultsList.setVisibility(View.GONE);
		expandableResultList.setVisibility(View.VISIBLE);
		
		JSONObject row;
		
		ArrayList<String> groups = new ArrayList<String>();
		ArrayList<ArrayList<String>> children = new ArrayList<ArrayList<String>>();
        ArrayList<ArrayList<HashMap<String, String>>> cInfo = new ArrayList<ArrayList<HashMap<String, String>>>();
		int currentIndex;
		int i;
		String groupName;
		String carbStr;
        
		try {
			for (i = 0; i < resultArray.length(); i++) {
				row = resultArray.getJSONObject(i);
				groupName = row.getString("GroupName");
				
				if (!groups.contains(groupName)) {
					groups.add(groupName);
					children.add(new ArrayList<String>());
					cInfo.add(new ArrayList<HashMap<String, String>>());
				}

				// lookup groups current index in ArrayList
				currentIndex = 0;
				for (int j = 0; j < groups.size(); j++) {
					if (groups.get(j).equals(groupName)) {
						currentIndex = j;
					}
				}
				
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("title", row.getString("FoodName"));
				map.put("FoodId", row.getString("FoodId"));
				foodName = row.getString("FoodName");

				carbStr = row.getString("NetCarbs");
				// Carb text is capped at four characters; for example "12.345" becomes "12.3".
				if (carbStr.length() > 4) {
					carbStr = carbStr.substring(0,4);
				}
				
				map.put("subtitle", carbStr);
				
				// The restaurant name is optional; rows without it leave that key out of the map.
				if (row.has("RestorauntName")) {
					map.put("restaurantname", row.getString("RestorauntName"));
				}
				
				map.put("fid", row.getString("FoodId"));

				children.get(currentIndex).add(row.getString("FoodName"));
				cInfo.get(currentIndex).add(map);
				resultCount++;
				
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
        // Child lists become arrays in the same group order as groupArray, while cInfo is passed
        // on as lists with that same order.
        String[] groupArray = groups.toArray(new String[0]);
        String[][] childrenArray = new String[children.size()][];
        for (i = 0; i < children.size(); i++) {
        	List<String> favourites = children.get(i);
            childrenArray[i] = favourites.toArray(new String[favourites.size()]);
        }
        
		ExpandableFoodAdapter = new ExpandableFoodListAdapter(this, groupArray, childrenArray, cInfo);

		// Same range line and button rules as the recipe page.
		int offset = FoodParent.self.getOffset();
		int toOffset = 0;
		String countLine;
		int totalCount = totalSearchCount;
		
		if ((totalCount - offset) < 50) {
			toOffset += (totalCount - offset) + offset;
		} else {
			toOffset = (offset + 50);
		}

		countLine = (offset+1) + "-" + (toOffset) + " of " + totalCount;
		
		countText.setText(countLine);
		termsText.setText(getIntent().getStringExtra("terms"));
		
		Boolean showFooter = false;
		
		if ((totalCount - offset) > 50) {
			btnNext.setVisibility(View.VISIBLE);
			showFooter = true;
		} else {
			btnNext.setVisibility(View.GONE);
		}
		
		if (offset > 1) {
			btnPrev.setVisibility(View.VISIBLE);
			showFooter = true;
		} else {
			btnPrev.setVisibility(View.GONE);
		}
		
		if (showFooter && (expandableResultList.getFooterViewsCount() == 0)) {
			expandableResultList.addFooterView(footerView);
		} else {
			expandableResultList.getFooterViewsCount();
		}
		expandableResultList.setAdapter(ExpandableFoodAdapter);
		expandableResultList.setOnChildClickListener(this);
		
	}
	
	/**
	 * Flat food list: one map per row with title, untruncated carbs, optional restaurant and id,
	 * shown through FoodListAdapter.
	 */
	private void populateFoodResults(JSONArray resultArray) {

		itemList = new ArrayList<HashMap<String, String>>();
		try {
			for (int i = 0; i < resultArray.length(); i++) {
				JSONObject row = resultArray.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();

				map.put("title", row.getString("FoodName"));
				foodName = row.getString("FoodName");

				String carbStr = row.getString("NetCarbs");
				map.put("subtitle", carbStr);

				if (row.has("RestorauntName")) {
					map.put("restaurantname", row.getString("RestorauntName"));
				}
				map.put("fid", row.getString("FoodId"));
				itemList.add(map);
				recipeIdReference.add(row.getString("FoodId"));
				resultCount++;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		int offset = FoodParent.self.getOffset();
		int toOffset = 0;
		String countLine;
		int totalCount = totalSearchCount;
		
		if ((totalCount - offset) < 50) {
			toOffset += (totalCount - offset) + offset;
		} else {
			toOffset = (offset + 50);
		}

		countLine = (offset+1) + "-" + (toOffset) + " of " + totalCount;
		
		countText.setText(countLine);
		termsText.setText(getIntent().getStringExtra("terms"));

		foodAdapter = new FoodListAdapter(this, itemList);
		
		Boolean showFooter = false;
		
		if ((totalCount - offset) > 50) {
			btnNext.setVisibility(View.VISIBLE);
			showFooter = true;
		} else {
			btnNext.setVisibility(View.GONE);
		}
		
		if (offset > 1) {
			btnPrev.setVisibility(View.VISIBLE);
			showFooter = true;
		} else {
			btnPrev.setVisibility(View.GONE);
		}
		
		if (showFooter && (resultsList.getFooterViewsCount() == 0)) {
			resultsList.addFooterView(footerView);
		} else {
			resultsList.getFooterViewsCount();
		}
		
		resultsList.setAdapter(foodAdapter);
		resultsList.setOnItemClickListener(this);
		
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
	{
		// getting values from clicked recipe item
		int foodID = 0;
		// The branch follows the mode held by FoodParent.self, not which populate method ran; any
		// other mode does nothing. arg2 is the clicked row position, used as the adapter index.
		if (FoodParent.self.getMode().equals("recipeList")) {
			foodID = Integer.valueOf(adapter.getFoodId(arg2));
			FoodParent.self.showRecipeDetail(foodID);
		} else if (FoodParent.self.getMode().equals("foodList")) {
			foodID = Integer.valueOf(foodAdapter.getFoodId(arg2));
			FoodParent.self.showItemDetail(foodID);
		}
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		// getting values from clicked child item
		int chldID = Integer.parseInt(ExpandableFoodAdapter.getChildFoodId(groupPosition, childPosition));
		FoodParent.self.showItemDetail(chldID);
		// return value needed, 'should the click event be handled'
		return false;
	}
	
	private void nextResults() {
		// The offset changes before the task is built, so doInBackground reads and sends the new
		// offset.
		FoodParent.self.nextSearch();
		new queryTask().execute();
	}
	
	private void previousResults() {
		FoodParent.self.previousSearch();
		new queryTask().execute();
	}
	
	private void showProcessing() {
		// The dialog is owned by FoodParent.self; processDialog keeps only the latest one, so each
		// show needs one matching hideProcessing.
		processDialog = ProgressDialog.show(FoodParent.self, "", "Loading. Please wait...", true);
	}
	
	private void hideProcessing() {
		processDialog.dismiss();
	}
	
	/**
	 * The constructor shows the progress dialog on the calling thread, so instances must be made
	 * on the UI thread; each request needs a new instance because an AsyncTask runs only once.
	 */
	public class queryTask extends AsyncTask<Void, Void, String> {
		
		private String action;
		
		public queryTask() {
			showProcessing();
		}

		@Override
		protected void onPostExecute(String result) {
			
			// progress bar
			hideProcessing();
			
			// the request failed
			if (result == null) {
				// A null result comes from an IOException in doInBackground; the user only sees
				// the dialog close.
				return;
			}
			
			// This literal reply is checked before any JSON parsing.
			if ( result.equals( "No results returned" ) ) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(FoodParent.self);
				dialog.setTitle("No Results");
				dialog.setMessage(R.string.no_search_results_message);
				dialog.setCancelable(true);
				dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
				dialog.show();
			} else {
				try {
					// Parsing here first means a non-JSON reply is logged and parseSearchResults
					// is never called.
					JSONObject jObject = new JSONObject(result);
					
					parseSearchResults(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	
		@Override
		protected String doInBackground(Void... params) {

			String responseStr = "";
			HttpClient client = new DefaultHttpClient();
			try {
				HttpPost httppost = new HttpPost(URL);
				// Form fields: action and type or courses depend on typeStr; limit, offset, phase
				// and searchStr are always sent.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
				if (typeStr.equals("Recipes")) {
					nameValuePairs.add(new BasicNameValuePair("action", "RecipeSearch"));
					nameValuePairs.add(new BasicNameValuePair("courses", "12|13|14"));
				} else {
					nameValuePairs.add(new BasicNameValuePair("action", "SearchFood"));
					nameValuePairs.add(new BasicNameValuePair("type", typeStr));
				}
				
				nameValuePairs.add(new BasicNameValuePair("limit", "50"));
				nameValuePairs.add(new BasicNameValuePair("offset", String.valueOf(FoodParent.self.getOffset())));
				
				// For example, phaseID 2 sends "68".
				int phaseOffset = phaseID + 66;
				nameValuePairs.add(new BasicNameValuePair("phase", Integer.toString(phaseOffset)));

				// The keyword comes from FoodParent.self, not from this activity's intent.
				nameValuePairs.add(new BasicNameValuePair("searchStr", FoodParent.self.getKeyword()));
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				HttpResponse response = client.execute(httppost);
				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String line = "";
				// readLine drops line breaks, so the lines are joined with no separator.
				while ((line = in.readLine()) != null) {
					responseStr += line;
				}
				return responseStr;
			} catch (IOException ex) {
				Log.e("Recipe Home", "%%%%%%%%%% IOException", ex);
			} finally {
				// Runs on every path, including after the successful return above.
				client.getConnectionManager().shutdown();
			}

			return null;

		}

	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		
	}

	private TorveviaApp getApp()
	{
		return (TorveviaApp) super.getApplication();
	}

	
	@Override
	public void onBackPressed() {
		// Back is handed to FoodParent.self.popView instead of the default finish.
		FoodParent.self.popView();
	}
}
