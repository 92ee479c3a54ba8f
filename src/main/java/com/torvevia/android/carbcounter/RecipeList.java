/*
 * Shows one page of up to 50 recipe search results inside a parent activity group, using
 * RecipesActivity.self for the progress dialog, back navigation and item detail. onCreate reads
 * the search inputs from the intent, builds the paging footer and starts a queryTask. The task
 * posts the search form in the background, then either shows a "No Results" alert or hands the
 * body to parseSearchResults. That method checks the success flag, reads the total count and
 * passes the row array to populateList, which rebuilds the rows, the range text, the button
 * visibility and the adapter. The offset field is shared by the paging buttons, the request and
 * the range text.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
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

public class RecipeList extends Activity implements AdapterView.OnItemClickListener{
	private ListView resultsList;
	/**
	 * Row maps for the page on screen; populateList builds a new list for each page and passes it
	 * to a new adapter.
	 */
	private ArrayList<HashMap<String, String>> itemList;
	private TextView titleString;
	private TextView countText;
	private TextView termsText;
	private String phaseID;
	private String selectedCourseName;
	/**
	 * The FoodId of each loaded row is appended here, across every page fetched.
	 */
	private ArrayList<String> recipeIdReference;
	/**
	 * Total match count from the server's Counter field; it drives the range text and the Next
	 * button.
	 */
	private int resultCount = 0;
	private RecipeListAdapter adapter;
	private String apiURL = "";
	final Context context = this;
	private String keywords;
	private String selectedCourse;
	private Button btnNext;
	private Button btnPrev;
	private View footerView;
	/**
	 * Zero-based index of the first row on the current page; it moves in steps of 50 and is sent
	 * as the "offset" parameter.
	 */
	private int offset;
	
	public RecipeList(){
		recipeIdReference = new ArrayList<String>();
		offset = 0;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.recipe_list);
	    titleString = (TextView)findViewById(R.id.sectiontitle);
	    this.getApp().setTitleStyle(titleString);
	    apiURL =  this.getApp().getUrl();
	    resultsList = (ListView) this.findViewById(R.id.recipeList);
	    countText = (TextView) this.findViewById(R.id.searchresultcount);
	    termsText = (TextView) this.findViewById(R.id.searchterms);
	    phaseID = this.getIntent().getStringExtra("phaseid");
	    selectedCourseName = this.getIntent().getStringExtra("selectedcoursename");
	    keywords = this.getIntent().getStringExtra("keywords");
	    selectedCourse = this.getIntent().getStringExtra("selectedcourse");
	    termsText.setText(this.getIntent().getStringExtra("terms"));
	    // The footer is inflated from the parent activity's context, once, and reused for every
	    // page.
	    footerView = LayoutInflater.from(this.getParent()).inflate(R.layout.paging_footer, null);
	    btnNext = (Button)footerView.findViewById(R.id.btn_next);
	    btnNext.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				nextResults();	
			}
		});
	    
	    btnPrev = (Button)footerView.findViewById(R.id.btn_prev);
	    btnPrev.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				previousResults();
				
			}
		});
	   
	    // The first page is fetched at creation with offset 0.
	    queryTask recipeSearch = new queryTask("RecipeSearch");
        recipeSearch.execute();
    }
    
    private void nextResults(){
    	// Next is visible only when more than 50 rows remain from the current offset, so this
    	// never starts past the total.
    	offset += 50;
    	queryTask recipeSearch = new queryTask("RecipeSearch");
        recipeSearch.execute();
    }
    
    private void previousResults(){
    	// Prev is visible only when offset is above 1, so stepping back from 50 or more never goes
    	// below 0.
    	offset -= 50;
    	queryTask recipeSearch = new queryTask("RecipeSearch");
        recipeSearch.execute();
    }
    
 
    /**
     * Parse JSON 
     */
    public void parseSearchResults(String results){
    	// Expects an object whose "success" string is "true", with data.Table1[0].Counter holding
    	// the total and data.Table holding the rows; a JSONException is only logged.
    	try {
    		
			JSONObject jObject = new JSONObject(results);
			if(!jObject.getString("success").equals("true")){
				showMessage("Oops, looks like something went wrong, please try your search again");
			}else{
						
				resultCount = Integer.parseInt(jObject.getJSONObject("data").getJSONArray("Table1").getJSONObject(0).getString("Counter"));
				// A count of zero or less shows a toast and leaves the current list untouched.
				if(resultCount <= 0){
					showMessage("Sorry, no matching recipes, please try again");
					} else {
						JSONArray resultArray = jObject.getJSONObject("data").getJSONArray("Table");
						populateList(resultArray);
					}
				}
 
		} catch (JSONException e) {
			Log.e("RecipesHome - parseSearch", e.toString() );
			e.printStackTrace();
		}
    	
    }
    
    private void showMessage(String msg){
    	Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
    
    public void populateList(JSONArray results){
    	// A fresh list is used, so the previous page's rows are replaced rather than extended.
    	RecipeList.this.itemList = new ArrayList<HashMap<String, String>>();
    	JSONArray resultArray = results;
    	
    	try {

		 // A JSONException on any row ends the loop; rows already added stay, and the count and
		 // buttons below are still updated.
		 for(int i = 0; i < resultArray.length(); i ++){
			JSONObject row = resultArray.getJSONObject(i);
	        HashMap<String, String> map = new HashMap<String, String>();
	        map.put("title", row.getString("Name").trim());
	        map.put("imagename", row.getString("FileName"));
	       	map.put("subtitle_carbs", row.getString("NetCarbs"));
	        map.put("subtitle_calories", row.getString("Calories"));
	        map.put("fid", row.getString("FoodId"));
	        
	        itemList.add(map);
	        recipeIdReference.add(row.getString("FoodId"));
	       }
    	} catch (JSONException e) {
            e.printStackTrace();
         }
    	
        // Upper end of the range: with 120 results and offset 100, 120-100=20 is under 50, so
        // 100+20=120 and the line reads "101-120 of 120"; at offset 0 it is 0+50, giving "1-50 of
        // 120".
        int toOffset = resultCount - offset < 50 ? offset + (resultCount - offset) : offset + 50;
    	String countLine = Integer.toString(offset+1) + "-" + Integer.toString(toOffset) + " of " + Integer.toString(resultCount);
    	countText.setText(countLine);
    	termsText.setText(this.getIntent().getStringExtra("terms"));
    	
    	Boolean showFooter = false;
    	
    	if(resultCount - offset > 50){
    		btnNext.setVisibility(View.VISIBLE);
    		showFooter = true;
    	} else {
    		btnNext.setVisibility(View.GONE);
    	}
    	
    	// Because offset moves in steps of 50, this is true on every page after the first.
    	if(offset > 1){
    		btnPrev.setVisibility(View.VISIBLE);
    		showFooter = true;
    	} else {
    		btnPrev.setVisibility(View.GONE);
    	}
    	
    	// The footer is attached at most once; after that it stays, and pages that need no paging
    	// hide both buttons instead.
    	if(showFooter && resultsList.getFooterViewsCount() == 0){
    		resultsList.addFooterView(footerView);
    	} else if(resultsList.getFooterViewsCount() > 0){
    		resultsList.getFooterViewsCount();
    	}
    	
    	// A new adapter per page; its bitmap cache is only recycled through onPause.
    	adapter = new RecipeListAdapter(RecipeList.this, itemList, this.getApp() );
        resultsList.setAdapter(adapter);
        resultsList.setOnItemClickListener(this);
    }
    
    protected void onStart() {
	    super.onStart();
	    EasyTracker.getInstance().activityStart(this);
	    FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
       	FlurryAgent.onEndSession(this);
    }
    
    public void onResume(){
    	super.onResume();

    }
    public void onPause(){
    	super.onPause();
    	// The adapter is null until the first page has loaded.
    	if(adapter != null)
    		adapter.cleanUp();
    }

    @Override 
    public void onBackPressed(){
    	RecipesActivity.self.popView();
    }

    /**
     * One instance per fetch; each is executed once by the callers here.
     */
    public class queryTask extends AsyncTask<Void, Void, String>{
        ProgressDialog progressDialog;
        private String action;
        
        public queryTask(String actionName)
        {
        	action = actionName;
        }
        protected void onPreExecute() {
            // The dialog is shown against the group activity rather than this embedded one.
            progressDialog= ProgressDialog.show(RecipesActivity.self, "","Loading...");
        }
            
            @Override
            protected void onPostExecute(String result) {
            	progressDialog.dismiss();
            	// A null result comes from a failed request in doInBackground; any other body goes
            	// to the JSON parser.
            	if(result == null || result.equals("No results returned")){
            		AlertDialog.Builder dialog = new AlertDialog.Builder(RecipeList.this.context);
    		    	dialog.setTitle("No Results");
    		    	dialog.setMessage("Your search did not return any results, please try again");
    		    	dialog.setCancelable(true);
    		    	
    		    	dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		                public void onClick(DialogInterface dialog, int id) {
    		                	dialog.cancel();
    		                }
    		            });
    		    	
    		    	dialog.show();
            	} else {
            		parseSearchResults(result);
            	 }
}

        @Override
        protected String doInBackground(Void... params) {
        	// Posts the search form and returns the raw response body, or null on failure
        	String responseStr = "";
            // A new client per request; its connection manager is shut down in the finally block
            // on both return and exception.
            HttpClient client = new DefaultHttpClient();  
            try {
            	HttpPost httppost = new HttpPost(RecipeList.this.apiURL);
            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
                nameValuePairs.add(new BasicNameValuePair("action", action));
            	nameValuePairs.add(new BasicNameValuePair("limit", "50"));
            	nameValuePairs.add(new BasicNameValuePair("offset", String.valueOf(offset)));
        	   	// The phase id from the intent is sent shifted by 66, so "1" is sent as "67"; it
        	   	// must be a numeric string.
        	   	int phaseOffset = Integer.parseInt(phaseID) + 66;
    			nameValuePairs.add(new BasicNameValuePair("phase", Integer.toString(phaseOffset)));
            	String searchTerms = keywords; 
            	// The search string and the course are added only when non-empty.
            	if(searchTerms.length() > 0)
            		nameValuePairs.add(new BasicNameValuePair("searchStr", searchTerms));
            	
            	if(RecipeList.this.selectedCourse.length() > 0)
            		nameValuePairs.add(new BasicNameValuePair("courses", RecipeList.this.selectedCourse));
                
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                
                HttpResponse response = client.execute(httppost);  
                HttpEntity entity = response.getEntity();

                InputStream ist = entity.getContent();
                BufferedReader buffer = new BufferedReader(new InputStreamReader(ist));
                String s=""; 
                while ((s = buffer.readLine()) != null) responseStr += s;
               return responseStr;
               
            }  
            catch (IOException ex) {  
            	// After logging, control falls through to return null, which onPostExecute shows
            	// as the "No Results" alert.
            	Log.e("Recipe Home", "%%%%%%%%%% IOException", ex);
            }  
            finally{
            	  client.getConnectionManager().shutdown();
           }  
            return null;  
        }

    }
    private TorveviaApp getApp() {
		return (TorveviaApp) super.getApplication();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes into the current adapter's rows to get that row's "fid".
		String foodID = adapter.getFoodId(position);
    	RecipesActivity.self.showItemDetail(foodID);
	}
    
}
