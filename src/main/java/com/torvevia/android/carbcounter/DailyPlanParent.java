/*
 * Hosts the daily-plan screens as views stacked inside one ActivityGroup. Each screen is started
 * through the local activity manager, and its decor view is pushed onto myActivityHistory, where
 * the last entry is the one shown. popView drops the top entry and shows the one beneath it. A
 * barcode scan goes from scanItem to onActivityResult. The app first looks the code up in a
 * bundled plist; if that fails, it makes a two-step remote lookup (product name, then nutrition
 * facts). Either path fills the scanned* fields and then opens the item detail with id -5. On
 * resume, the activity also shows the login dialog or the plan, and it offers the quick start kit
 * at most once per reminder period.
 */
package com.torvevia.android.carbcounter;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DailyPlanParent extends ActivityGroup implements CheckUserHasOrderedQuickStartKitListener, DialogInterface.OnClickListener {

	private static final String TAG = DailyPlanParent.class.getSimpleName();
	private SharedPreferences prefs;

	public static final int EAN13 = 1;
	/**
	 * Set in onCreate to the latest instance; scanItem, editScannedItem and onBackPressed act
	 * through it rather than through this.
	 */
	public static DailyPlanParent self;

	/**
	 * Each show method sets this to the screen it last opened; getMode exposes it.
	 */
	private String mode = "list";
	/**
	 * Stack of decor views: the last element is on screen, and popView never removes the first.
	 */
	private ArrayList<View> myActivityHistory;

	private String editData;
	private ProgressDialog processDialog;
	/**
	 * The last scanned barcode contents, read by the local lookup, the remote request body and
	 * both product checks.
	 */
	private String barcode_result = "";
	/**
	 * Can be overridden through the system property torvevia.upc.url.
	 */
	private String UPC_URL = System.getProperty("torvevia.upc.url", "http://api.simpleupc.com/v1.php");
	private String UPC_API_KEY = "YOUR_SIMPLEUPC_API_KEY";
	/**
	 * Sent to the detail and editor screens as "scannetcarbs"; set by queryUPCLocal,
	 * checkForTorveviaProduct or updateScannedItem.
	 */
	private String netCarbsOverride = "";

	private String scannedProductName;
	private String scannedProductBrand;
	/**
	 * Null until a lookup succeeds; showItemDetail(-5, ...) and editScannedItem call toString on
	 * it, so they need it set first.
	 */
	private JSONObject scannedNutritionInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		self = this;

		myActivityHistory = new ArrayList<View>();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Rebuilds only when the stack is empty or deeper than one; for example, a size of 3 becomes a
	 * cleared stack plus a fresh plan (size 1), while a size of 1 is left as it is.
	 */
	public void callToGoToHome() {
		if (myActivityHistory.size() == 0
				|| myActivityHistory.size() > 1) {
			clearHistory();
			showPlan();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When logged out, the plan is pushed and the login dialog opens over it, and the reminder
		// check is skipped.
		if (!getApp().isLoggedIn()) {
			showPlan();
			getApp().showLoginDialog(this);
		} else {
			if (myActivityHistory.size() == 0
					|| myActivityHistory.size() > 1) {
				clearHistory();
				showPlan();
			}
			
			// Runs on every logged-in resume; displayFreeOfferAfterPeriod does its own throttling.
			displayFreeOfferAfterPeriod();
		}
	}

	/**
	 * Pops until only the root level remains; with zero or one level it returns unchanged, and
	 * each intermediate view briefly plays the back animation.
	 */
	public void forceUpdate() {
		if (myActivityHistory.size() > 1) {
			while (myActivityHistory.size() != 1) {
				popView();
			}
		} else {
			return;
		}
	}

	public void scanItem() {
		// The scanner's answer comes back through onActivityResult.
		IntentIntegrator integrator = new IntentIntegrator(self);
		integrator.addExtra("SCAN_MODE", "PRODUCT_MODE");
		integrator.initiateScan();
		mode = "scan";
	}

	public void editScannedItem() {
		// Pops the current top first so the editor takes its place instead of stacking above it;
		// id -5 marks a scanned item, as in showItemDetail.
		self.popView();
		// launch the scanned item editor
		Intent theIntent = new Intent(this, EditScannedItem.class);
		theIntent.putExtra("id", -5);
		theIntent.putExtra("parent", "dailyPlan");
		theIntent.putExtra("scanname", this.scannedProductName);
		theIntent.putExtra("scandata", this.scannedNutritionInfo.toString());
		theIntent.putExtra("scannetcarbs", this.netCarbsOverride);
		theIntent.putExtra("upc", this.barcode_result);
		View view = getLocalActivityManager()
				.startActivity("FoodParent",
						theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();
		Animation hyperspaceJump = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_in);
		view.startAnimation(hyperspaceJump);
		addNewLevel(view);

		mode = "editScannedItem";
	}

	/**
	 * Replaces the scanned fields and clears the brand without changing any view.
	 */
	public void updateScannedItem(String name, JSONObject nutrionalInfo, String netCarbsOveride) {
		this.scannedProductName = name;
		this.scannedProductBrand = "";
		this.scannedNutritionInfo = nutrionalInfo;
		this.netCarbsOverride = netCarbsOveride;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
       	// parseActivityResult returns null for results that do not come from the scanner, and a
       	// cancelled scan gives null contents; both cases stop here.
       	IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
       	if (scanResult != null) {
       		// handle scan result
       		this.barcode_result = scanResult.getContents();
       		if (this.barcode_result != null) {
       			// A local plist hit shows the detail directly. Otherwise a "name" query starts,
       			// and its onPostExecute may chain a "facts" query.
       			if (this.queryUPCLocal()) {
       				getApp().googleTrackEvent("Daily Plan", "barcode_food_item_found", scannedProductName, 0L);
       		    	// The detail is posted to the main looper, so it opens after this callback
       		    	// returns rather than inside it.
       		    	Handler handler = new Handler(Looper.getMainLooper());
       		    	handler.post(new Runnable(){
       		    	     @Override
       		    	     public void run() {
       		    	    	 showItemDetail(-5, "FoodGrocery", false, false);
       		    	     }
       		    	});
       			} else {
       				// Make a request to the UPC database service for a product name
       				new queryUPC("name").execute();
       			}
       		}
       	}
    }

	/**
	 * Scans the bundled plist for an entry whose upcString exactly matches the barcode. On a match
	 * it fills the name, the nutrition (wrapped under "result", the key checkForTorveviaBar reads)
	 * and the net-carb override, then returns true. No match, or any parse or JSON error, returns
	 * false.
	 */
	private boolean queryUPCLocal() {
		// Closed in the finally block whether the parse succeeds or fails.
		InputStream plistFile = getResources().openRawResource(R.raw.upc_food_items);

		PListXMLParser parser = new PListXMLParser();
		PListXMLHandler handler = new PListXMLHandler();
		parser.setHandler(handler);

		try {
			parser.parse(plistFile);
    	
			PList plist = ((PListXMLHandler)parser.getHandler()).getPlist();

			// The plist root is cast to an Array and each element to a Dict.
			Array root = (Array)plist.getRootElement();
			for (int i=0; i<root.size(); i++) {
				Dict foodItem = (Dict)root.get(i);
				
				String upcString = foodItem.getConfiguration("upcString").getValue();
				// The first matching entry wins, and later entries with the same upcString are
				// never read.
				if (upcString.equals(this.barcode_result)) {
					this.scannedProductBrand = "";
					this.scannedProductName = foodItem.getConfiguration("foodName").getValue();
					try {
						JSONObject result = new JSONObject();
						result.put("total_fat_per_serving", foodItem.getConfiguration("fat").getValue());
						result.put("fiber_per_serving", foodItem.getConfiguration("fiber").getValue());
						result.put("protein_per_serving", foodItem.getConfiguration("protein").getValue());
						result.put("carbo_per_serving", foodItem.getConfiguration("totalCarbs").getValue());
						result.put("calories_per_serving", foodItem.getConfiguration("calories").getValue());
						result.put("serving_size", foodItem.getConfiguration("qty").getValue());
						result.put("serving_size_uom", foodItem.getConfiguration("unitName").getValue());
						result.put("upc", upcString);

						// Uses the same nesting as the remote facts response, which onPostExecute
						// keeps whole.
						this.scannedNutritionInfo = new JSONObject();
						this.scannedNutritionInfo.put("result", result);

						// This path takes the net-carb override straight from the plist;
						// checkForTorveviaProduct does not run here.
						this.netCarbsOverride = foodItem.getConfiguration("netCarbs").getValue();

						return true;
					} catch (JSONException e) {
						e.printStackTrace();
						return false;
					}
				}
			}
			
			// No entry matched, so the caller falls back to the remote lookup.
			return false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				plistFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void showMessage(String msg) {
		// Any message raised from queryUPC reaches the user through this toast, centred on screen.
		Toast toast = Toast.makeText(FoodParent.self, msg, 2);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Background lookup of barcode_result. The type "name" or "facts" picks both the method sent
	 * in the request and the branch taken in onPostExecute. The result is the raw response text,
	 * or null after an IOException.
	 */
	public class queryUPC extends AsyncTask<Void, Void, String> {
		private String queryType;
		private String action;

		public queryUPC(String type) {
			this.queryType = type;
		}

		protected void onPostExecute(String result) {
			// Request failed, nothing to show
			if (result == null) {
				// Null comes only from an IOException in doInBackground, so nothing is logged or
				// shown for it.
				return;
			}
			// Perform post search logic before we show the results to the screen
			if (result.equals("No results returned")) {
				// No Results - notify the user and abort further processing
				getApp().googleTrackEvent("Daily Plan", "barcode_not_found_simple_upc", barcode_result, 0L);
				AlertDialog.Builder dialog = new AlertDialog.Builder(FoodParent.self);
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
					// Convert results into JSON
					JSONObject jObject = new JSONObject(result);
					// A response without "success" makes getString throw; the catch below logs it
					// and nothing is shown.
					if (!"true".equals(jObject.getString("success"))) {
						// Product not found in SimpleUPC's database
						getApp().googleTrackEvent("Daily Plan", "barcode_not_found_simple_upc", barcode_result, 0L);
						showMessage("Sorry, no products match that UPC.");
					} else {
						// Product was found in SimpleUPC's database.
						// If the query type is name then we will store the product name and make a call
						// to SimpleUPC for the product's nutrition facts
						if (queryType == "name") {
							// Pull the product name out of the response
							JSONObject resultData = jObject.getJSONObject("result");
							// Example: brand "Brand X" with description "Oat Bar" gives the name
							// "Brand X: Oat Bar"; an empty brand gives just "Oat Bar".
							if(resultData.getString("brand").length() > 0){
								scannedProductBrand = resultData.getString("brand");
								scannedProductName = resultData.getString("brand") + ": " + resultData.getString("description");
							} else {
								scannedProductBrand = "";
								scannedProductName = resultData.getString("description");
							}

							// Make a second call to simpleUPC for the nutrition facts
							// of the product returned above
							if(resultData.getBoolean("ProductHasNutritionFacts")){
								// The second request starts only after the first has finished,
								// with scannedProductName already set so the facts branch can log
								// it.
								new queryUPC("facts").execute();
							} else {
								// The lookup ends here, and scannedNutritionInfo keeps whatever
								// value it had before.
								getApp().googleTrackEvent("Daily Plan", "barcode_found_without_nutritionals", barcode_result, 0L);
								showMessage("Sorry, no nutrition facts are available for:  " + scannedProductName);
							}
						} else {
							// If the queryType is facts, then we go ahead and display the nutrition facts
							// for the item
							getApp().googleTrackEvent("Daily Plan", "barcode_food_item_found", scannedProductName, 0L);
							// The whole facts response is kept. checkForTorveviaProduct must run
							// before showItemDetail because it sets the netCarbsOverride sent as
							// "scannetcarbs". checkForTorveviaBar then rewrites the serving fields
							// under "result".
							scannedNutritionInfo = jObject;
							checkForTorveviaProduct();
							checkForTorveviaBar();
							showItemDetail(-5, "FoodGrocery", false, false);
						}
					}
				} catch (JSONException e) {
					// An empty or malformed body, or a missing key, ends here with only a stack
					// trace.
					e.printStackTrace();
				}
			}
		}

		/**
		 * Posts a JSON body of the form {"auth": key, "method": ..., "params": {"upc": barcode}}
		 * and returns the whole response body.
		 */
		protected String doInBackground(Void... params) {
			String responseStr = "";
			HttpClient client = new DefaultHttpClient();

			try {
				// Create a POST call to LOOKUP API
				HttpPost httppost = new HttpPost(UPC_URL);
				JSONObject json = new JSONObject();
				JSONObject paramobject = new JSONObject();
				try {
					// Add Data to the JSON object
					json.put("auth", UPC_API_KEY);
					if (queryType == "name") {
						json.put("method", "FetchProductByUPC");
					} else {
						json.put("method", "FetchNutritionFactsByUPC");
					}

					paramobject.put("upc", barcode_result);
					json.put("params", paramobject);

				} catch (JSONException e) {
					// On a JSON error the partly filled object is still sent.
					e.printStackTrace();
				}
				StringEntity se = new StringEntity(json.toString());  
				se.setContentType(new BasicHeader("Content-Type", "application/json"));
				httppost.setEntity(se);

				// Handles what is returned from the page
				HttpResponse response = client.execute(httppost);
				InputStream content = response.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content));

				String s = "";
				while ((s = buffer.readLine()) != null) {
					// Lines are joined with no separator, so a body spread over lines "{\"a\":"
					// and "1}" becomes "{\"a\":1}", which still parses.
					responseStr += s;
				}
				return responseStr;
			} catch (IOException ex) {
				Log.e("FoodActivity", "%%%%%%%%%% IOException", ex);
			} finally {
				// Runs after success and after failure; each task builds and shuts down its own
				// client.
				client.getConnectionManager().shutdown();
			}
			// Reached only when an IOException was caught above.
			return null;
		}
	}

	private void showProcessing() {
		processDialog = ProgressDialog.show(FoodParent.self, "", this.getString(R.string.processing), true);
	}

	private void hideProcessing() {
		// Requires an earlier showProcessing call; otherwise processDialog is still null.
		processDialog.hide();
	}

	/**
	 * Forces the serving to "1" "Bar" when the barcode is in torvevia_bar_upcs, or when the name
	 * contains both "Torvevia" and "Bar" (case-sensitive). The name test sits inside the loop, so
	 * with an empty array it never runs.
	 */
	private void checkForTorveviaBar() {
		TypedArray torveviaBarUPCs = getResources().obtainTypedArray(R.array.torvevia_bar_upcs);
		// An empty barcode skips the whole check, but recycle below still runs.
		if (this.barcode_result != "") {
			for (int i=0; i<torveviaBarUPCs.length(); i++) {
				String torveviaBarUPC = torveviaBarUPCs.getString(i);
				// scannedProductName must be non-null here; the name query sets it before facts
				// are fetched.
				if (torveviaBarUPC.equals(this.barcode_result) ||
						(scannedProductName.indexOf("Torvevia") != -1 && scannedProductName.indexOf("Bar") != -1)) {
					// optJSONObject gives null when "result" is missing or is not an object, and
					// then the serving is left as it is.
					JSONObject result = this.scannedNutritionInfo.optJSONObject("result");
					if (result != null) {
						try {
							result.put("serving_size", "1");
							result.put("serving_size_uom", "Bar");
							this.scannedNutritionInfo.put("result", result);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Stops at the first hit, so the serving is written at most once.
					break;
				}
			}
		}
		
		// Releases the TypedArray; it must come after the loop has finished reading it.
		torveviaBarUPCs.recycle();
	}

	/**
	 * Parses the bundled TorveviaProducts.xml on every call. A barcode that is not listed resets the
	 * override to "", so an earlier scan's value does not carry over. A parse error leaves the
	 * previous value in place.
	 */
	private void checkForTorveviaProduct() {
		if (this.barcode_result != "") {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp;
			try {
				sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				TorveviaProductDataHandler dataHandler = new TorveviaProductDataHandler();
				xr.setContentHandler(dataHandler);
				// The stream is closed in the inner finally even when parsing throws.
				InputStream inputStream = getAssets().open("TorveviaProducts.xml");
				try {
					xr.parse(new InputSource(inputStream));
				} finally {
					inputStream.close();
				}
				// Looks the override up by the exact barcode string in the data the handler
				// collected.
				if (dataHandler.checkKey(this.barcode_result)) {
					this.netCarbsOverride = dataHandler.getData(this.barcode_result);
				} else {
					this.netCarbsOverride = "";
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

	/**
	 * Only empties the list; the screen keeps its content until the next addNewLevel call.
	 */
	private void clearHistory() {
		if (myActivityHistory.size() > 0) {
			while (myActivityHistory.size() > 0) {
				myActivityHistory.remove(0);
			}
		} else
			return;
	}

	public String getMode() {
		return mode;
	}

	/**
	 * Every call pushes a new level, so callers clear the history first when the plan should be
	 * the only level.
	 */
	private void showPlan() {
		Intent theIntent = new Intent(this, DailyPlanActivity.class);
		View view = getLocalActivityManager()
				.startActivity("DailyPlanParent",
						theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
				.getDecorView();
		addNewLevel(view);

		mode = "list";
	}

	public void setEditData(String data) {
		editData = data;
	}

	/**
	 * recipeView picks the detail activity. editMode also sends the editData string stored earlier
	 * through setEditData.
	 */
	protected void showItemDetail(int fid, String ftype, Boolean recipeView, Boolean editMode) {
		Intent theIntent;
		if (recipeView) {
			theIntent = new Intent(this, RecipeDetail.class);
		} else {
			theIntent = new Intent(this, PhasesDetail.class);
		}
		theIntent.putExtra("itemname", "Daily Plan");
		theIntent.putExtra("parent", "dailyPlan");
		theIntent.putExtra("id", fid);
		if (editMode) {
			theIntent.putExtra("editMode", true);
			theIntent.putExtra("editData", editData);
		} else {
			theIntent.putExtra("editMode", false);
		}
		// Id -5 marks a scanned item and adds the scanned fields; scannedNutritionInfo must be
		// non-null here.
		if (fid == -5) {
			theIntent.putExtra("scanname", this.scannedProductName);
			theIntent.putExtra("scanbrand", this.scannedProductBrand);
			theIntent.putExtra("scandata", this.scannedNutritionInfo.toString());
			theIntent.putExtra("scannetcarbs", this.netCarbsOverride);
		}
		View view = getLocalActivityManager()
				.startActivity("DailyPlanParent",
						theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();
		Animation hyperspaceJump = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_in);
		view.startAnimation(hyperspaceJump);
		addNewLevel(view);

		mode = "itemdetails";
	}

	/**
	 * Opens the custom items list as a new level with the forward slide.
	 */
	protected void customItems() {
		Intent theIntent = new Intent(this, CustomItemsActivity.class);
		theIntent.putExtra("itemname", "DailyPlan");
		theIntent.putExtra("parent", "dailyPlan");
		View view = getLocalActivityManager()
				.startActivity("DailyPlanParent",
						theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();
		Animation hyperspaceJump = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_in);
		view.startAnimation(hyperspaceJump);
		addNewLevel(view);

		mode = "listCustom";
	}

	/**
	 * Opens the add-item screen as a new level and sets the mode to "addCustom".
	 */
	protected void showAddItem() {
		Intent theIntent = new Intent(this, AddItem.class);
		theIntent.putExtra("parent", "dailyPlan");
		View view = getLocalActivityManager()
				.startActivity("DailyPlanParent",
						theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();
		Animation hyperspaceJump = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_in);
		view.startAnimation(hyperspaceJump);
		addNewLevel(view);

		mode = "addCustom";
	}

	/**
	 * Never removes the root level; for example, a size of 2 becomes 1 with the root shown again,
	 * and a size of 1 does nothing, so Back on the root is ignored.
	 */
	protected void popView() {
		if (myActivityHistory.size() > 1) {
			myActivityHistory.remove(myActivityHistory.size() - 1);
			View view = myActivityHistory.get(myActivityHistory.size() - 1);
			Animation hyperspaceJump = AnimationUtils.loadAnimation(this,
					R.anim.slide_right_in);
			view.startAnimation(hyperspaceJump);
			setContentView(view);
		}
	}

	/**
	 * Keeps the history and the screen in step; every show method pushes through here.
	 */
	public void addNewLevel(View withView) {
		myActivityHistory.add(withView);
		setContentView(withView);
	}

	@Override
	public void onBackPressed() {
		self.popView();
	}
	
	private TorveviaApp getApp() {
		return (TorveviaApp)super.getApplication();
	}

	/**
	 * Handles only the quick start kit id; its three buttons all route to onClick below.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;

	    switch (id) {
	    case R.id.DIALOG_ORDER_QUICK_START_KIT:
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(R.string.kit_prompt_message)
		           .setCancelable(true)
		           .setTitle(R.string.kit_prompt_title)
		           .setPositiveButton(R.string.kit_prompt_button_positive, this)
		           .setNeutralButton(R.string.kit_prompt_button_neutral, this)
		           .setNegativeButton(R.string.kit_prompt_button_negative, this);
		    dialog = builder.create();
		    break;
	    default:
	        dialog = null;
	    }

	    return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which){
	    case Dialog.BUTTON_POSITIVE:
	        // Order Quick Start Kit linked
	    	startActivity(new Intent(this, OrderQuickStartKitActivity.class));
	        break;

	    // Stores the opt-out and then falls through to cancel, because this case has no break.
	    case Dialog.BUTTON_NEGATIVE:
	        // Don't Display Again selected
	    	SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("doNotRemindAgain", true);
			editor.commit();
			
			// Fall through to Dialog.cancel()

	    case Dialog.BUTTON_NEUTRAL:
	    default:
			// Remind me later or Don't Display Again selected
			dialog.cancel();
			
			break;
	    }
	}

	@Override
	public void onCheckedUserHasOrderedQuickStartKit(int hasKit) {
    	// Only a value of 0 opens the kit dialog; any other value leaves the screen unchanged.
    	if (hasKit == 0){
    		showDialog(R.id.DIALOG_ORDER_QUICK_START_KIT);
    	}
	}
	
	private void displayFreeOfferAfterPeriod(){
		// Once the user picks the negative button, this check is skipped on every later resume.
		boolean doNotRemindAgain = prefs.getBoolean("doNotRemindAgain", false);
		if(!doNotRemindAgain){
			long lastReminderDateInMillis = prefs.getLong("lastReminderDateInMillis", 0);
			// A stored value of 0 makes the first check pass at once.
			boolean displayReminderAgain = System.currentTimeMillis() - lastReminderDateInMillis > TorveviaApp.REMINDER_PERIOD;
			if(displayReminderAgain){
				SharedPreferences.Editor editor = prefs.edit();
				// The time is saved before the network check, so a resume while offline still uses
				// up the period.
				editor.putLong("lastReminderDateInMillis", System.currentTimeMillis());
				editor.commit();
				
				if(getApp().isNetworkAvailable()){
					// A missing userID gives "0", and a missing token gives an empty string.
					String userid = Integer.toString(prefs.getInt("userID", 0));
					String token = prefs.getString("token", "");
					new CheckUserHasOrderedQuickStartKitAsyncTask(this, userid,token, getApp().getUrl()).execute();							
				}
			}				
		}
	}
}
