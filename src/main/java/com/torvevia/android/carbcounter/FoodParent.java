/*
 * Runs the food section as one activity group that stacks child activity views (search, result
 * lists, item and recipe detail, scanned-item editor) and always shows the newest one. A barcode
 * scan comes back through onActivityResult and is looked up first in a bundled plist, then
 * remotely in two chained queryUPC steps: product name first, then nutrition facts. Both paths
 * fill the shared scannedProductName, scannedProductBrand, scannedNutritionInfo and
 * netCarbsOverride fields. showItemDetail(-5) and editScannedItem pass those fields on to child
 * screens. Child activities reach this group through the static self, and search paging keeps its
 * offset here in steps of 50.
 */
package com.torvevia.android.carbcounter;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Each level is one View in myActivityHistory. addNewLevel pushes a view and popView pops one, and
 * after either call the content on screen is the last entry in the list.
 */
public class FoodParent extends ActivityGroup {
	private static final String TAG = FoodParent.class.getSimpleName();
	/**
	 * Each show method sets this to a name for the current screen, and getMode reads it back.
	 */
	private String mode = "search";
	public static final int EAN13 = 1;
	/**
	 * Set in onCreate and used as the Context for the scanner, dialogs and toasts, including from
	 * inside the queryUPC task.
	 */
	public static FoodParent self;
	private ArrayList<View> myActivityHistory;
	private String keyword;
	/**
	 * The JVM system property torvevia.upc.url is read once per instance, and its default is used
	 * when the property is unset.
	 */
	private String UPC_URL = System.getProperty("torvevia.upc.url", "http://api.simpleupc.com/v1.php");
	private String UPC_API_KEY = "YOUR_SIMPLEUPC_API_KEY";
	/**
	 * Holds the nutrition data with the per-serving values under a "result" key, whether it came
	 * from the local plist or from the remote facts response.
	 */
	private JSONObject scannedNutritionInfo;
	private String scannedProductName;
	private String scannedProductBrand;
	private ProgressDialog processDialog;
	/**
	 * Starts empty, so the != "" guards in the two check methods skip their work until a scan has
	 * filled it.
	 */
	private String barcode_result = "";
	/**
	 * Paging offset for search results; nextSearch and previousSearch move it by 50, and onResume
	 * resets it to 0.
	 */
	private int curOffset = 0;
	/**
	 * An empty string here means the scanned item has no net-carb override value.
	 */
	private String netCarbsOverride = "";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        self = this;
        myActivityHistory = new ArrayList<View>();

    }
	
	protected void onResume() {
		super.onResume();
		
		this.getApp().googleTrackEvent("Food", "view", "View food search section", 0);
		
		// Rebuilds the search screen when the history is empty (first display) or deeper than the
		// root. With exactly one level the search view is already on top and stays. For example,
		// leaving on a detail screen with three levels and returning clears them and shows a fresh
		// search.
		if ((myActivityHistory.size() == 0) || (myActivityHistory.size() > 1)) {
			clearHistory();
			this.showSearch();
		}
		
		curOffset = 0;
		
	}
	
	protected void onPause() {
		super.onPause();
	}
	
	protected void onStop() {
		super.onStop();
	}
	
	private void clearHistory() {
		if (myActivityHistory.size() > 0) {
			myActivityHistory.clear();
		}
	}
	
	public String getMode() {
		return mode;
	}
	
	public String getKeyword() {
		return keyword;
	}
	
	public void setKeyword(String word) {
		keyword = word;
	}
	
	public void setOffset(int val) {
		curOffset = val;
	}
	
	public int getOffset() {
		return curOffset;
	}
	
	/**
	 * Example: an offset of 100 becomes 50 here, and nextSearch brings it back to 100.
	 */
	public void previousSearch() {
		curOffset -= 50;
	}
	
	public void nextSearch() {
		curOffset += 50;
	}
	
	private void showSearch() {
		Intent theIntent = new Intent(this,FoodActivity.class);
		// The search activity is started under the id "FavoritesParent", unlike the other
		// children, which use "FoodParent". Its decor view becomes the root level.
		View view = this.getLocalActivityManager().startActivity("FavoritesParent", theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).getDecorView();
		AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		addNewLevel(view);
		mode = "search";
	}
	
	public void scanItem() {
		IntentIntegrator integrator = new IntentIntegrator(self);
		integrator.addExtra("SCAN_MODE", "PRODUCT_MODE");
		// The scan result comes back asynchronously through onActivityResult.
		integrator.initiateScan();
		mode = "scan";
	}
	
	public void editScannedItem() {
		// Popping first makes the editor replace the current detail screen instead of stacking on
		// top of it.
		self.popView();
		
		Intent theIntent = new Intent(this,EditScannedItem.class);
		theIntent.putExtra("id", -5);
		theIntent.putExtra("parent", "food");
		theIntent.putExtra("scanname", scannedProductName);
		// Needs a prior successful scan, because scannedNutritionInfo is only set by the local or
		// remote lookup or by updateScannedItem.
		theIntent.putExtra("scandata", scannedNutritionInfo.toString());
		theIntent.putExtra("scannetcarbs", netCarbsOverride);
		theIntent.putExtra("upc", barcode_result);
		View view = this.getLocalActivityManager().startActivity("FoodParent", theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		view.startAnimation(hyperspaceJump);
		addNewLevel(view);
		mode = "editScannedItem";
	}
	
	/**
	 * Takes the edited values back from the editor. The brand is cleared because the edited name
	 * is meant to be complete on its own.
	 */
	public void updateScannedItem(String name, JSONObject nutrionalInfo, String netCarbsOveride) {
		scannedProductName = name;
		scannedProductBrand = "";
		scannedNutritionInfo = nutrionalInfo;
		netCarbsOverride = netCarbsOveride;
	}
	
	protected void showRecipeResults(JSONArray results, String terms, int totalCount, int offset, String type, int phaseID) {
		Intent theIntent = new Intent(this,SearchResultList.class);
		// The results array travels as JSON text, because intent extras carry it as a string.
		theIntent.putExtra("results", results.toString());
		theIntent.putExtra("terms", terms);
		theIntent.putExtra("searchCount", totalCount);
		theIntent.putExtra("searchOffset", offset);
		theIntent.putExtra("search", "recipes");
		theIntent.putExtra("typeStr", type);
		theIntent.putExtra("phaseID", phaseID);
		// Every child uses the same "FoodParent" id with FLAG_ACTIVITY_CLEAR_TOP, so the local
		// activity manager reuses one slot. Earlier screens survive only as the View objects kept
		// in myActivityHistory.
		View view = this.getLocalActivityManager().startActivity("FoodParent", theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		view.startAnimation(hyperspaceJump);
		addNewLevel(view);
		mode = "recipeList";
	}
	
	protected void showResults(JSONArray results, String terms, int totalCount, int offset, String type, int phaseID) {
		Intent theIntent = new Intent(this,SearchResultList.class);
		theIntent.putExtra("results", results.toString());
		theIntent.putExtra("terms", terms);
		theIntent.putExtra("searchCount", totalCount);
		theIntent.putExtra("searchOffset", offset);
		theIntent.putExtra("search", "food");
		theIntent.putExtra("typeStr", type);
		theIntent.putExtra("phaseID", phaseID);
		View view = this.getLocalActivityManager().startActivity("FoodParent", theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		view.startAnimation(hyperspaceJump);
		addNewLevel(view);
		mode = "foodList";
	}
	
	protected void showRecipeDetail(int foodID) {
		Intent theIntent = new Intent(this,RecipeDetail.class);
		theIntent.putExtra("id", foodID);
		View view = this.getLocalActivityManager().startActivity("FoodParent", theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		view.startAnimation(hyperspaceJump);
		addNewLevel(view);
	}
	
	protected void showItemDetail(int foodID) {
		Intent theIntent = new Intent(this,PhasesDetail.class);
		theIntent.putExtra("id", foodID);
		theIntent.putExtra("itemname", "Food Search");
		theIntent.putExtra("parent", "food");
		
		// The id -5 marks the scanned item. Only then are the scan fields attached, and
		// scannedNutritionInfo must be non-null here.
		if (foodID == -5) {
			theIntent.putExtra("scanname", scannedProductName);
			theIntent.putExtra("scanbrand", scannedProductBrand);
			theIntent.putExtra("scandata", scannedNutritionInfo.toString());
			theIntent.putExtra("scannetcarbs", netCarbsOverride);
		}
		View view = this.getLocalActivityManager().startActivity("FoodParent", theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		view.startAnimation(hyperspaceJump);
		addNewLevel(view);
	}
	
	protected void popView() {
		// With more than one level, drops the top view and shows the previous one with a
		// slide-right animation.
		if (myActivityHistory.size() > 1) {
			myActivityHistory.remove(myActivityHistory.size()-1);
			View view = myActivityHistory.get(myActivityHistory.size()-1);
			Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
			view.startAnimation(hyperspaceJump);
			setContentView(view);
		} else {
			// At the root level, the user goes back to the tab they came from. "dailyPlan" leads
			// to tab 2 and "progress" to tab 1, and the return section resets to "app". Any other
			// value leaves the screen as it is.
			if (this.getApp().getReturnSection().equals("dailyPlan")) {
				this.getApp().setReturnSection("app");
				this.getApp().setCurrentTab(2);
			} else if (this.getApp().getReturnSection().equals("progress")) {
				this.getApp().setReturnSection("app");
				this.getApp().setCurrentTab(1);
			}
			
		}
	}
	
	public void addNewLevel(View withView) {
        myActivityHistory.add(withView);
        setContentView(withView);
    }
	
	@Override
	public void onBackPressed() {
		// Back is routed to the group's own history instead of finishing the activity.
		self.popView();
	}
	
	private TorveviaApp getApp() { 
        return((TorveviaApp) super.getApplication());
	}
	
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent intent) { 
		// parseActivityResult returns null for requests that did not come from the scanner, so
		// unrelated results fall through untouched.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent); 
		if (scanResult != null) { 
			barcode_result = scanResult.getContents();
			
			if (barcode_result != null) {
				
				// The bundled table is checked first, so the network is only used for barcodes it
				// does not contain.
				if (this.queryUPCLocal()) {
					
					//Checking local store for UPC
					this.getApp().googleTrackEvent("Daily Plan","barcode_food_item_found",this.scannedProductName,0);
					
					// Posting to the main looper shows the detail view after onActivityResult has
					// returned.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable(){
					     public void run() {
					    	 showItemDetail(-5);
					     }
					});
				
				} else {
				
					//Checking external library for UPC
					new queryUPC("name").execute();
				}
			} 
		} 
	} 
	
	/**
	 * Walks the root array of dicts and stops at the first whose upcString equals the barcode. It
	 * copies that entry's values into the shared fields, shaped like the remote facts response,
	 * and returns true. It returns false when nothing matches, or on a parse or JSON error. The
	 * finally block closes the stream even on the early returns.
	 */
	private boolean queryUPCLocal() {
		
		boolean success = false;
		InputStream plistFile = this.getResources().openRawResource(R.raw.upc_food_items);
		PListXMLParser parser = new PListXMLParser();
		PListXMLHandler handler = new PListXMLHandler();
		parser.setHandler(handler);

		try {
			parser.parse(plistFile);
		  
			PList plist = ((PListXMLHandler)parser.getHandler()).getPlist();
			
			Array root = (Array) plist.getRootElement();
			for (int i=0;i<root.size();i++) {
				Dict foodItem = (Dict) root.get(i);
			
				// Plist values are read as strings, so the comparison with the scanned text is
				// exact and case-sensitive.
				String upcString = (foodItem.getConfiguration("upcString").getValue());
				if (upcString.equals(barcode_result)) {
					scannedProductBrand = "";
					scannedProductName = (foodItem.getConfiguration("foodName").getValue());
					try {
						JSONObject result = new JSONObject();
						result.put("total_fat_per_serving",foodItem.getConfiguration("fat").getValue());
						result.put("fiber_per_serving",foodItem.getConfiguration("fiber").getValue());
						result.put("protein_per_serving",foodItem.getConfiguration("protein").getValue());
						result.put("carbo_per_serving",foodItem.getConfiguration("totalCarbs").getValue());
						result.put("calories_per_serving",foodItem.getConfiguration("calories").getValue());
						result.put("serving_size",foodItem.getConfiguration("qty").getValue());
						result.put("serving_size_uom",foodItem.getConfiguration("unitName").getValue());
						result.put("upc",upcString);
						scannedNutritionInfo = new JSONObject();
						scannedNutritionInfo.put("result",result);
						// Local entries always supply their own net-carb value, so
						// checkForTorveviaProduct is not run on this path.
						netCarbsOverride = foodItem.getConfiguration("netCarbs").getValue();
						return true;
					} catch (JSONException e) {
						e.printStackTrace();
						return false;
					}
				}
			}
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
			success = false;
		} catch (IOException e1) {
			e1.printStackTrace();
			success = false;
		} finally {
			try {
				plistFile.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return success;
	}
	
	/**
	 * The queryType "name" selects the product-name request, and any other value selects the
	 * nutrition-facts request. The constructor shows the progress dialog, so the task must be
	 * created on the UI thread; onPostExecute hides the dialog.
	 */
	public class queryUPC extends AsyncTask<Void, Void, String> {

		private String queryType;
		private String action;
        
		public queryUPC(String type) {
			queryType = type;
			showProcessing();
		}
		
		protected void onPostExecute(String result) {
			hideProcessing();
			
			// The request failed before any response was read
			if (result == null) {
				return;
			}
			
			// A body exactly equal to this text counts as not found, the same as a response whose
			// success field is not "true".
			if (result.equals("No results returned")) {
				
				getApp().googleTrackEvent("Food","barcode_not_found_simple_upc",barcode_result,0);
				
 				AlertDialog.Builder dialog = new AlertDialog.Builder(self);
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

 				try {
 					final JSONObject jObject = new JSONObject(result);

 					// The success flag is compared as the string "true", so a missing key throws
 					// and ends in the toast below.
 					if (!"true".equals(jObject.getString("success"))) {
 						
 						getApp().googleTrackEvent("Food","barcode_not_found_simple_upc",barcode_result,0);
 						
 						AlertDialog.Builder dialog = new AlertDialog.Builder(self);
 		 				dialog.setTitle("No Results");
 		 				dialog.setMessage("Your search did not return any results, please try again");
 		 				dialog.setCancelable(true);
 		 				dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
 		 					public void onClick(DialogInterface dialog, int id) {
 		 						dialog.cancel();
 		 					}
 		 				});
 		 				dialog.show();
 						//call of product name failed
 					} else {
 						if (queryType == "name") {
 							
 							
 							JSONObject resultData = jObject.getJSONObject("result"); 
 							
 							// With a brand, the display name becomes "brand: description"; for
 							// example, brand B and description D give "B: D". Without one, only
 							// the description is used.
 							if(resultData.getString("brand").length() > 0)
 							{
 								scannedProductBrand = resultData.getString("brand");
 						 		scannedProductName = resultData.getString("brand") + ": " + resultData.getString("description");
 							}
 							else
 							{
 								scannedProductBrand = "";
 								scannedProductName = resultData.getString("description");
 							}
 							
 							// The second request is only made when the product reports nutrition
 							// facts. Otherwise the user sees the same not-found dialog.
 							if (resultData.getBoolean("ProductHasNutritionFacts")) {
 								new queryUPC("facts").execute();
 							} else {
 								getApp().googleTrackEvent("Food","barcode_found_without_nutritionals",barcode_result,0);
 								
 								AlertDialog.Builder dialog = new AlertDialog.Builder(self);
 				 				dialog.setTitle("No Results");
 				 				dialog.setMessage("Your search did not return any results, please try again");
 				 				dialog.setCancelable(true);
 				 				dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
 				 					public void onClick(DialogInterface dialog, int id) {
 				 						dialog.cancel();
 				 					}
 				 				});
 				 				dialog.show();
 				 				
 							}
 									
 
 						} else {
 							
 							getApp().googleTrackEvent("Food","barcode_food_item_found",scannedProductName,0);
 							
 							// The whole facts response is kept, so its "result" object holds the
 							// per-serving values. The bar check runs before the product check, and
 							// both must finish before the detail screen reads the fields.
 							scannedNutritionInfo = jObject;
 							checkForTorveviaBar();
 							checkForTorveviaProduct();
 							showItemDetail(-5);
 						}
 					}
 				} catch (JSONException e) {
 					// Malformed JSON, or a key missing from the response, ends in a toast instead
 					// of a dialog.
 					e.printStackTrace();
 					showMessage("Your search did not return any results, please try again");
 				}
 			}


		}       
		
		@Override
		protected String doInBackground(Void... arg0) {
			String responseStr = "";
			
			HttpClient client = new DefaultHttpClient();
		    try
		    {

		        HttpPost httppost = new HttpPost(UPC_URL);

		        JSONObject json = new JSONObject();
		        JSONObject paramobject = new JSONObject();
		        try {
		            
		            json.put("auth",UPC_API_KEY);
		            if (queryType == "name") {
		            	json.put("method","FetchProductByUPC");
		            } else {
		            	json.put("method","FetchNutritionFactsByUPC");
		            }
		            
		            paramobject.put("upc",barcode_result);
		            
		            json.put("params",paramobject);
		           
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }
		        StringEntity se = new StringEntity(json.toString());
		        se.setContentType(new BasicHeader("Content-Type", "application/json"));
		        httppost.setEntity(se);
		 
		        HttpResponse response = client.execute(httppost);
		 
		        InputStream content = response.getEntity().getContent();
		        BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
		        String s ="";
		        while ((s = buffer.readLine()) != null) {
		            responseStr += s;
		        }
		        return responseStr;
		  
		    } catch (IOException ex) {
		        Log.e("FoodActivity", "%%%%%%%%%% IOException", ex);
		    } finally {
		        client.getConnectionManager().shutdown();
		    }
			
		    return null;
		}
	}
	
	private void showProcessing() {
		// Stores the indeterminate dialog so hideProcessing can dismiss it. The "facts" task is
		// created after the "name" task has already hidden its dialog, so only one dialog is open
		// at a time.
		processDialog = ProgressDialog.show(self, "", getString(R.string.processing),true);
	}
	
	private void hideProcessing() {
		
		processDialog.dismiss();
	}
	
	private void showMessage(String msg) {
		Toast toast = Toast.makeText(self, msg, 2);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}
	
	/**
	 * Sets the serving to 1 Bar when the barcode is in the torvevia_bar_upcs array, or when the
	 * product name contains both "Torvevia" and "Bar". The name test does not depend on the loop
	 * index, so a non-empty array matches it on the first pass. The loop stops at the first match,
	 * and the TypedArray is recycled afterwards.
	 */
	private void checkForTorveviaBar() {
		
		TypedArray torveviaBarUPCs;
		torveviaBarUPCs = this.getResources().obtainTypedArray(R.array.torvevia_bar_upcs);
		if (barcode_result != "") {
			for (int i=0;i<torveviaBarUPCs.length(); i++) {
				String torveviaBarUPC = torveviaBarUPCs.getString(i);
				if (torveviaBarUPC.equals(barcode_result) || ((scannedProductName.indexOf("Torvevia") != -1) && (scannedProductName.indexOf("Bar") != -1))) {
					// optJSONObject returns null when "result" is absent, and in that case the
					// nutrition data is left unchanged.
					JSONObject result = scannedNutritionInfo.optJSONObject("result");
					if (result != null) {
						try {
							result.put("serving_size", "1");
							result.put("serving_size_uom", "Bar");
							scannedNutritionInfo.put("result", result);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					break;
				}
			}	
		}
		
		torveviaBarUPCs.recycle();
	}
	
	/**
	 * Parses the TorveviaProducts.xml asset and sets netCarbsOverride to the value stored for this
	 * barcode, or clears it when there is none. On a parse or read error, any earlier override is
	 * left in place.
	 */
	private void checkForTorveviaProduct() {
		
	    /** Handling XML */
	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    if (barcode_result != "") {
		    try {
		    	
	            SAXParser sp = spf.newSAXParser();
	            XMLReader xr = sp.getXMLReader();
	           
	            TorveviaProductDataHandler dataHandler = new TorveviaProductDataHandler();
	            
	            xr.setContentHandler(dataHandler);
	            
	            InputStream inputStream = getAssets().open("TorveviaProducts.xml");
	            xr.parse(new InputSource(inputStream));
	            inputStream.close();
	            
	            if (dataHandler.checkKey(barcode_result)) {
	            	netCarbsOverride = dataHandler.getData(barcode_result);
	            } else {
	            	netCarbsOverride = "";
	            }
	         
	        } catch (ParserConfigurationException e) {
	            e.printStackTrace();
	        } catch (SAXException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		}
	}
		

	
}
