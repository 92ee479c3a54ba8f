/*
 * Shows the low-carb menu of one restaurant chosen from the map. onCreate reads the chosen
 * location from the intent's locationData JSON, fills in the name and address, and wires the
 * directions button. It then matches the name against the bundled RestaurantList.xml to find a
 * restaurant ID. serverCall posts that ID with the saved carb range as a GetRestaurantMenu request
 * and fills the list from the JSON reply. Tapping a row passes the food ID to
 * DiningOutParent.self, which also handles back navigation.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MapDetailActivity extends Activity implements AdapterView.OnItemClickListener {

	private static final String TAG = MapDetailActivity.class.getSimpleName();

	private SharedPreferences prefs;
	/**
	 * Start coordinates saved in preferences; they default to 0 when never saved and form the
	 * saddr of the directions link.
	 */
	private float startLat;
	private float startLng;
	private ProgressBar progressBar;
	/**
	 * Destination coordinates, kept as the strings read from locationData.
	 */
	private String lat;
	private String lng;
	/**
	 * Set by parseXml only when a name match is found; otherwise it stays null and is sent as
	 * RestaurantID unchanged.
	 */
	private String restaurantID;

	private RestaurantListDataHandler dataHandler;
	/**
	 * One row per parsed restaurant: index 0 is matched against the name and index 2 supplies the
	 * ID.
	 */
	private ArrayList<ArrayList<String>> restaurantList;

	private String factualID;
	/**
	 * Set from locationData in onCreate; parseXml requires it.
	 */
	private String detailName;

	private String URL="";
	private TextView theTerms;
	/**
	 * Food IDs in the order rows were added to the list, so a list position indexes into it.
	 */
	private ArrayList<String> itemIdReference = new ArrayList<String>();
	private TextView titleString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.map_location_detail);

        titleString = (TextView) findViewById(R.id.sectiontitle);
		getApp().setTitleStyle(titleString);
		URL = getApp().getUrl();

		getApp().googleTrackEvent("Dining Out","View Restaurant Detail","",0);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		startLat = prefs.getFloat("startLat",0);
		startLng = prefs.getFloat("startLng",0);
        
		theTerms = (TextView) findViewById(R.id.the_terms);
		theTerms.setText(prefs.getString("map_search_terms", ""));
        
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        
        prefs.getString("map_locations","");
        
        try {
			JSONObject jObject = new JSONObject(prefs.getString("map_locations","")); 
			// Only checks that map_locations parses and has a data array; if it does not, the
			// JSONException skips reading the intent extras and leaves the name, address and
			// coordinates unset.
			jObject.getJSONArray("data");
			
			Bundle eventExtra = getIntent().getExtras();
			if (eventExtra != null){
				
				eventExtra.getInt("locationIndex");
				
				String dataString = eventExtra.getString("locationData");
				JSONObject row;
				try {
					// A missing field stops the reading here and leaves the remaining fields
					// unset, but onCreate continues.
					row = new JSONObject(dataString);
					factualID = row.getString("factual_id");
					detailName = row.getString("name");

					TextView name = (TextView)super.findViewById(R.id.local_name);
					TextView address = (TextView)super.findViewById(R.id.local_address);
					
					name.setText(detailName);
					getApp().googleTrackEvent("Dining Out","view detail",detailName,0);
					address.setText(row.getString("address"));
					lat = row.getString("latitude");
					lng = row.getString("longitude");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}			
			
		} catch (JSONException e) {
			Log.e("TAG","##### BAD should not have gotten here");
			e.printStackTrace();
		}
        
        
        Button btnDirections = (Button)super.findViewById(R.id.btn_directions);
        
        btnDirections.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Builds the directions URL from the saved start coordinates and the location's
				// latitude and longitude, and lets the system pick an app to view it.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
						Uri.parse("http://maps.google.com/maps?saddr=" + String.valueOf(startLat) + "," + String.valueOf(startLng) +
								"&daddr=" + lat + "," + lng));
				startActivity(intent);
			}
		});
        
        // Tiles the list's bitmap background in both directions instead of stretching it.
        Drawable bg = ((ListView)findViewById(R.id.foodItemList)).getBackground();
        if (bg != null){
            if (bg instanceof BitmapDrawable){
                BitmapDrawable bmp = (BitmapDrawable) bg;
                bmp.mutate(); // make sure that we aren't sharing state anymore
                bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            } 
        }
        
        // Order matters: parseXml needs detailName from the extras above, and the request below
        // needs the restaurantID that parseXml finds.
        parseXml();
        
        // Requests up to 1000 items from offset 0 within the saved minCarbs and maxCarbs range,
        // each defaulting to 0.
        new serverCall("GetRestaurantMenu", prefs.getInt("minCarbs", 0), prefs.getInt("maxCarbs", 0),
				restaurantID, "1000", "0").execute();
    }
    
	/**
	 * Parses the RestaurantList.xml asset with RestaurantListDataHandler, then picks the first
	 * restaurant whose name matches detailName. Parse errors are only logged.
	 */
	private void parseXml() {
		// parse xml.
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();

			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();

			dataHandler = new RestaurantListDataHandler();

			xr.setContentHandler(dataHandler);

			InputStream inputStream = getAssets().open("RestaurantList.xml");

			xr.parse(new InputSource(inputStream));

			restaurantList = dataHandler.getData();

		} catch (ParserConfigurationException pce) {
			Log.e("SAX XML", "sax parse error", pce);

		} catch (SAXException se) {
			Log.e("SAX XML", "sax error", se);

		} catch (IOException ioe) {
			Log.e("SAX XML", "sax parse io error", ioe);
		}

		// match the restaurant by name, ignoring non-word characters and case
		String restoNameToCheck = detailName.replaceAll("\\W", "").toLowerCase(Locale.US);
		for (int i = 0; i < restaurantList.size(); i++) {
			String restoName = restaurantList.get(i).get(0).replaceAll("\\W", "").toLowerCase(Locale.US);
			if (restoName.indexOf(restoNameToCheck) != -1 || restoNameToCheck.indexOf(restoName) != -1) {
				restaurantID = restaurantList.get(i).get(2);
				break;
			}
		}
	}
	
	/**
	 * Turns the menu rows into title and subtitle maps for FoodListAdapter and records each
	 * FoodId; a row that throws JSONException is skipped after printing its stack trace.
	 */
	private void setListItems(JSONArray items){

		ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
		
		for (int k=0; k<items.length();k++){
			
			JSONObject row;
			try {
				row = items.getJSONObject(k);

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("title", row.getString("FoodName"));
				String carbStr = row.getString("NetCarbs");
				// Subtitles keep at most four characters: 12.345 becomes 12.3, while 7.5 stays
				// 7.5.
				if(carbStr.length() > 4){
					carbStr = carbStr.substring(0, 4);
				}
				map.put("subtitle",carbStr);
				itemList.add(map);
				itemIdReference.add(row.getString("FoodId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}	
		

			FoodListAdapter adapter = new FoodListAdapter(this, itemList);
			
			ListView foodListView = (ListView)findViewById(R.id.foodItemList);
			// Registers this activity as the click listener each time items are set.
			foodListView.setOnItemClickListener(this);
			
			foodListView.setAdapter(adapter);
	}
	private TorveviaApp getApp(){
		return (TorveviaApp) super.getApplication();		
	}
	private void showProcessing(){
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideProcessing(){
		progressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Leaves navigation to DiningOutParent.self.popView instead of the default finish.
	 */
	@Override
	public void onBackPressed() {
		DiningOutParent.self.popView();
	}
	
	/**
	 * Posts the menu query off the UI thread and fills the list from the JSON reply.
	 */
	public class serverCall extends AsyncTask<Void, Void, String>{
		private String action;
		private int minCarb;
		private int maxCarb;
		private String id;
		private String limit;
		private String offSet;
		
    	public serverCall(String action, int min, int max, String id, String limit, String offSet){
			super();

			this.action = action;
			this.minCarb = min;
			this.maxCarb = max;
			this.id = id;
			this.limit = limit;
			this.offSet = offSet;
    	}
    	
    	/**
    	 * Unlike the login task, the progress bar appears here in onPreExecute, which runs on the
    	 * UI thread just before the background work.
    	 */
    	@Override
		protected void onPreExecute(){
    		super.onPreExecute();
			showProcessing();
		}
    	
	    @Override
	    protected String doInBackground(Void... unused) {
	    	String responseStr = "";
	        HttpClient client = new DefaultHttpClient();

	    	
	        try { 
	            HttpPost httppost = new HttpPost(URL);
	            
	    		//set up NameValuePairs
	    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
	    		nameValuePairs.add(new BasicNameValuePair("action", action));
	    		nameValuePairs.add(new BasicNameValuePair("minCarb", Integer.toString(minCarb)));
	    		nameValuePairs.add(new BasicNameValuePair("maxCarb", Integer.toString(maxCarb)));
	    		nameValuePairs.add(new BasicNameValuePair("RestaurantID", id));
	    		nameValuePairs.add(new BasicNameValuePair("limit", limit));
	    		nameValuePairs.add(new BasicNameValuePair("offSet", offSet));
	    		
	    		// Uses the entity's default charset, unlike the UTF-8 encoding in the login
	    		// request.
	    		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	            HttpResponse response;

	            response = client.execute(httppost);

	            //Get hold of the response entity
	            InputStream content = response.getEntity().getContent();

	            BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
    		
		            String s = "";
		            while ((s = buffer.readLine()) != null) {
		                responseStr += s;
		            }
		            return responseStr;
	            
	        } catch (IOException ex) {
	            Log.e(TAG, "%%%%%%%%%% IOException", ex);
	        } finally {
	            // When HttpClient instance is no longer needed,
	            // shut down the connection manager to ensure
	            // immediate deallocation of all system resources
	            client.getConnectionManager().shutdown();
	        }
	        // Reached only after an IOException; onPostExecute treats null as nothing to show.
	        return null;
	        
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	super.onPostExecute(result);
	    	
	    	if (result == null){
	    		hideProcessing();
	    		return;
	    	}
			try {
				JSONObject jObject = new JSONObject(result);
				if (jObject.getBoolean("success")){
					JSONArray itemArray = jObject.getJSONObject("data").getJSONArray("Table");
					setListItems(itemArray);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}		
			
			hideProcessing();
	    }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Integer.valueOf throws NumberFormatException if the stored FoodId is not a whole number.
		int foodID = Integer.valueOf(itemIdReference.get(position));
		DiningOutParent.self.showItemDetail(detailName, foodID);
	}
	
}
