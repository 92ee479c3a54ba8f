/*
 * Hosts the progress section as a stack of child activity views inside one ActivityGroup, and runs
 * a barcode-scan flow that turns a UPC into a food-detail screen. Each navigation method starts a
 * child activity through the local activity manager, pushes its decor view onto myActivityHistory
 * via addNewLevel and records the screen in mode, while popView and the back key pop that stack. A
 * scan result is first looked up in a bundled plist and otherwise sent through two chained
 * background JSON queries: the product first, then its nutrition facts. The scanned name, brand,
 * nutrition JSON and net-carb override live in fields that showItemDetail(-5) and editScannedItem
 * turn into intent extras. The static self lets child activities and the scanner call back into
 * the running group.
 */
package com.torvevia.android.carbcounter;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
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

public class ProgressParent extends ActivityGroup {

	private static final String TAG = ProgressParent.class.getSimpleName();

	/**
	 * Set in onCreate, so it refers to the most recently created group; child screens reach this
	 * group through it.
	 */
	public static ProgressParent self;
	/**
	 * Navigation stack of child decor views; the last element is the one on screen, and popView
	 * never removes the first one.
	 */
	private ArrayList<View> myActivityHistory;
	/**
	 * Name of the screen last opened ("list", "itemdetails", "listCustom", "addCustom", "scan" or
	 * "editScannedItem"), exposed through getMode.
	 */
	private String mode = "list";
	public Boolean weightDialogVisible = false;

    /**
     * The scan fields are filled by queryUPCLocal, by the remote query chain or by
     * updateScannedItem, and are read back as extras by the detail and edit screens.
     */
    private String scannedProductName;
    private String scannedProductBrand;
    private JSONObject scannedNutritionInfo;
    /**
     * An empty string means there is no net-carb override for the scanned item.
     */
    private String netCarbsOverride = "";

    /**
     * Contents of the latest scan; compared against the local data files and sent as the upc
     * parameter of the remote query.
     */
    private String barcode_result = "";
    /**
     * Remote lookup endpoint, read from the system property when it is set and otherwise taken
     * from the built-in default.
     */
    private String UPC_URL = System.getProperty("torvevia.upc.url", "http://api.simpleupc.com/v1.php");
    private String UPC_API_KEY = "YOUR_SIMPLEUPC_API_KEY";
    /**
     * Only assigned by showProcessing, so hideProcessing must not run before showProcessing has.
     */
    private ProgressDialog processDialog;

    public static final int EAN13 = 0x0001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before any navigation method, which all depend on the stack existing.
		self = this;
		myActivityHistory = new ArrayList<View>();
	}

	/**
	 * Resets to the list unless exactly one view is stacked, i.e. unless the list is already the
	 * only screen. With 3 views the stack is cleared and the list is pushed; with 1 view nothing
	 * happens.
	 */
	public void callToGoToHome() {

		if ((myActivityHistory.size() == 0) || (myActivityHistory.size() > 1)) {
			this.clearHistory();
		 	showProgress();

		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Logs an analytics event on every resume, not only the first.
		this.getApp().googleTrackEvent("Progress", "view", "View progress section", 0L);

		PreferenceManager.getDefaultSharedPreferences(this);

				// see if we should show the login screen
				if (!getApp().isLoggedIn()) {
					// A logged-out user still gets the list pushed, so the group has a content
					// view underneath the login dialog.
					showProgress();
					getApp().showLoginDialog(this);
				} else {

                    // In landscape the graph opens as a separate activity, and the stack is left
                    // untouched.
                    if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                        Intent graphIntent = new Intent(this, GraphActivity.class);
                        startActivity(graphIntent);


                    } else {

                        // Same reset rule as callToGoToHome, so returning to portrait from a
                        // detail screen lands on the list.
                        if ((myActivityHistory.size() == 0) || (myActivityHistory.size() > 1)) {

                            this.clearHistory();

                            showProgress();

                        }

                    }
                }
	}

	/**
	 * Empties the stack from the front, one element at a time, which has the same effect as
	 * clearing the list.
	 */
	private void clearHistory() {
		if (myActivityHistory.size() > 0) {
			while (myActivityHistory.size() > 0) {
				myActivityHistory.remove(0);
			}
		}
	}

	public String getMode() {
		return this.mode;
	}

	/**
	 * Every child screen is started under the same manager id, so the manager tracks one child
	 * under that id. Older screens survive only as decor views on the stack, and popView shows
	 * those again.
	 */
	private void showProgress() {
		Intent theIntent = new Intent(this, ProgressActivity.class);
		View view = this
				.getLocalActivityManager()
				.startActivity("ProgressParent",
						theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
				.getDecorView();

		this.addNewLevel(view);

		mode = "list";

	}

	/**
	 * An fid of -5 marks a scanned item. In that case the scan fields go along as extras, and
	 * scannedNutritionInfo must be non-null. Both scan paths set it before calling with -5.
	 */
	protected void showItemDetail(int fid) {
		Intent theIntent = new Intent(this, PhasesDetail.class);
		theIntent.putExtra("itemname", "Progress");
		theIntent.putExtra("parent", "progress");
		theIntent.putExtra("id", fid);

        // Reads back the id that was just stored, so this is the same test as fid == -5.
        if(theIntent.getIntExtra("id", 0) == -5){

            theIntent.putExtra("scanname", scannedProductName);
            theIntent.putExtra("scanbrand", scannedProductBrand);
            theIntent.putExtra("scandata", scannedNutritionInfo.toString());
            theIntent.putExtra("scannetcarbs", netCarbsOverride);

        }

		View view = this
				.getLocalActivityManager()
				.startActivity(
						"ProgressParent",
						theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();

		// The new view slides in from the left before it is pushed and shown.
		Animation hyperspaceJump = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_in);
		view.startAnimation(hyperspaceJump);

		this.addNewLevel(view);

		mode = "itemdetails";

	}

	/**
	 * Same push pattern as showItemDetail, opening the custom items list.
	 */
	protected void customItems() {
		Intent theIntent = new Intent(this, CustomItemsActivity.class);
		theIntent.putExtra("itemname", "Progress");
		theIntent.putExtra("parent", "progress");
		View view = this
				.getLocalActivityManager()
				.startActivity(
						"ProgressParent",
						theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();

		Animation hyperspaceJump = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_in);
		view.startAnimation(hyperspaceJump);

		this.addNewLevel(view);

		mode = "listCustom";

	}

	/**
	 * Same push pattern, opening the add-item form.
	 */
	protected void showAddItem() {
		Intent theIntent = new Intent(this, AddItem.class);
		theIntent.putExtra("parent", "progress");
		View view = this
				.getLocalActivityManager()
				.startActivity(
						"ProgressParent",
						theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();

		Animation hyperspaceJump = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_in);
		view.startAnimation(hyperspaceJump);

		this.addNewLevel(view);

		mode = "addCustom";
	}

	/**
	 * Never pops the root. With 0 or 1 views it does nothing; with 3 views it drops the top one
	 * and shows index 1 again. The old decor view is reused, and its activity is not restarted.
	 */
	protected void popView() {
		// using the activity history to remove the current activity and return
		// the last
		if (myActivityHistory.size() > 1) {

			myActivityHistory.remove(myActivityHistory.size() - 1);
			View view = myActivityHistory.get(myActivityHistory.size() - 1);

			Animation hyperspaceJump = AnimationUtils.loadAnimation(this,
					R.anim.slide_right_in);
			view.startAnimation(hyperspaceJump);

			this.setContentView(view);
		}
	}

    /**
     * Launches the zxing scanner limited to product codes; the result comes back through
     * onActivityResult.
     */
    public void scanItem() {
        IntentIntegrator integrator = new IntentIntegrator(self);
        integrator.addExtra("SCAN_MODE", "PRODUCT_MODE");
        integrator.initiateScan();
        mode = "scan";
    }

    /**
     * Pops the current detail screen first, so the edit screen replaces it on the stack instead of
     * stacking on top. scannedNutritionInfo must already be set.
     */
    public void editScannedItem() {

        // dismiss this popup
        self.popView();

        //set this new page
        Intent theIntent = new Intent(this, EditScannedItem.class);
        theIntent.putExtra("id", -5);
        theIntent.putExtra("parent", "progress");
        theIntent.putExtra("scanname", scannedProductName);
        theIntent.putExtra("scandata", scannedNutritionInfo.toString());
        theIntent.putExtra("scannetcarbs", netCarbsOverride);
        theIntent.putExtra("upc", barcode_result);

        // Started under a different manager id than the other screens, so this child is tracked
        // separately from the "ProgressParent" one.
        View view = this
                .getLocalActivityManager()
                .startActivity("FoodParent",
                        theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                .getDecorView();

        Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        view.startAnimation(hyperspaceJump);

        this.addNewLevel(view);

        mode = "editScannedItem";

    }

    /**
     * Called back by the edit screen. The brand is cleared, so the detail screen gets the edited
     * name alone.
     */
    public void updateScannedItem(String name, JSONObject nutritionalInfo, String netCarbsOveride) {

        scannedProductName = name;
        scannedProductBrand = "";
        scannedNutritionInfo = nutritionalInfo;
        netCarbsOverride = netCarbsOveride;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

            // parseActivityResult returns null for results that did not come from the scanner, and
            // a cancelled scan gives null contents. Both cases fall through without any effect.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            if (scanResult != null) {

                barcode_result = scanResult.getContents();

                if (barcode_result != null){

                    // The bundled list is tried first, so a hit never touches the network.
                    if (queryUPCLocal()) {

                        this.getApp().googleTrackEvent("Daily Plan", "barcode_food_item_found",
                                scannedProductName, 0L);
                        // Posting to the main looper defers the screen switch until this callback
                        // has returned.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                showItemDetail(-5);
                            }

                        });

                    }else {


                        // query UPC first to get product description
                        queryUPC get_item_name = new queryUPC("name");
                        // Starts the remote chain; its onPostExecute may start the facts query
                        // next.
                        get_item_name.execute();

                    }

                }

            }

    }

    /**
     * Parses the raw plist, whose root is an array of dicts, and scans it in order for an exact
     * upcString match. On a match it wraps the nutrients under "result", like the remote facts
     * response. It returns false on no match, on a JSON failure, or on a parse or IO failure.
     */
    private boolean queryUPCLocal() {

        // Stays true only on the match path; each catch block sets it to false.
        boolean rval = true;

        InputStream in = this.getResources().openRawResource(R.raw.upc_food_items);

        PListXMLParser parser = new PListXMLParser();
        PListXMLHandler handler = new PListXMLHandler();
        parser.setHandler(handler);

        try {

            parser.parse(in);

            PList actualPList = ((PListXMLHandler) parser.getHandler()).getPlist();

            Array list = (Array) actualPList.getRootElement();

            for (int i = 0; i < list.size(); i++) {

                Dict foodDict = (Dict) list.get(i);
                String upcString = foodDict.getConfiguration("upcString").getValue();

                if (upcString.equals(barcode_result)) {
                    scannedProductBrand = "";
                    scannedProductName = foodDict.getConfiguration("foodName").getValue();

                    try {
                        //build nutrition string
                        JSONObject resultNutrition = new JSONObject();
                        resultNutrition.put("total_fat_per_serving",
                                foodDict.getConfiguration("fat").getValue());
                        resultNutrition.put("fiber_per_serving",
                                foodDict.getConfiguration("fiber").getValue());
                        resultNutrition.put("protein_per_serving",
                                foodDict.getConfiguration("protein").getValue());
                        resultNutrition.put("carbo_per_serving",
                                foodDict.getConfiguration("totalCarbs").getValue());
                        resultNutrition.put("calories_per_serving",
                                foodDict.getConfiguration("calories").getValue());
                        resultNutrition.put("serving_size",
                                foodDict.getConfiguration("qty").getValue());
                        resultNutrition.put("serving_size_uom",
                                foodDict.getConfiguration("unitName").getValue());
                        resultNutrition.put("upc", upcString);

                        scannedNutritionInfo = new JSONObject();
                        scannedNutritionInfo.put("result", resultNutrition);

                        // The plist's own net-carb value becomes the override that is passed as
                        // scannetcarbs.
                        netCarbsOverride = foodDict.getConfiguration("netCarbs").getValue();

                        return rval;

                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }

                }

            }

            // no local entry for this upc
            return false;

        } catch (IllegalStateException e) {
            e.printStackTrace();
            rval = false;
        } catch (IOException e) {
            e.printStackTrace();
            rval = false;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return rval;

    }

    /**
     * One request per instance, because an AsyncTask runs only once. A queryType of "name" asks
     * for the product and any other value asks for nutrition facts. doInBackground returns the raw
     * body, or null after an IOException. onPostExecute runs on the UI thread and drives the chain
     * name → facts → detail screen.
     */
    public class queryUPC extends AsyncTask<Void, Void, String> {
        private String queryType;
        private String action;

        public queryUPC(String type){
            queryType = type;

        }

        @Override
        protected void onPostExecute(String result) {

            // the request failed, nothing to show
            if (result == null) {
                return;
            }

            // This literal reply is checked before any JSON parsing, because it is not JSON.
            if (result.equals("No results returned")) {

                // show a message that no results were returned
                getApp().googleTrackEvent("Progress", "barcode_not_found_simple_upc",
                        barcode_result, 0L);

                // Built on FoodParent.self, so that group must have been created.
                AlertDialog.Builder dialog = new AlertDialog.Builder(FoodParent.self);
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
            }
            else {
                try {
                    JSONObject jObject = new JSONObject(result);

                    // extract some result
                    if (!jObject.getString("success").equals("true")) {
                        // show a message that no match returned
                        getApp().googleTrackEvent("Progress", "barcode_not_found_simple_upc",
                                barcode_result, 0L);

                        showMessage("Sorry, no products match that UPC.");

                    } else {
                        // if we got an item match, go to details
                        if (queryType == "name") {

                            JSONObject resultObject = jObject.getJSONObject("result");

                            if (resultObject.getString("brand").length() > 0) {
                                scannedProductBrand = resultObject.getString("brand");
                                scannedProductName = resultObject.getString("brand") + ": " + resultObject.getString("description");
                            } else {
                                scannedProductBrand = "";
                                scannedProductName = resultObject.getString("description");
                            }

                            Boolean HasNutritionFacts = resultObject.getBoolean("ProductHasNutritionFacts");

                            if (HasNutritionFacts) {
                                // A new task is needed for the second query, since this one has
                                // already run.
                                queryUPC get_facts = new queryUPC("facts");
                                get_facts.execute();
                            } else {
                                getApp().googleTrackEvent("Progress", "barcode_found_without_nutritionals",
                                        barcode_result, 0L);

                                showMessage("Sorry, no nutrition facts are available for:  " + scannedProductName);
                            }

                        } else {

                            getApp().googleTrackEvent("Progress", "barcode_food_item_found",
                                    scannedProductName, 0L);

                            // The whole response is kept, so its "result" object carries the
                            // nutrients that the detail screen reads.
                            scannedNutritionInfo = jObject;

                            // Order matters: the bar check rewrites the serving, then the product
                            // file sets netCarbsOverride, and only then does showItemDetail read
                            // both.
                            checkForTorveviaBar();
                            checkForTorveviaProduct();

                            showItemDetail(-5);

                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }


        @Override
        protected String doInBackground(Void... params) {
            // Lines are joined without separators, which suits a JSON body.
            String responseStr = "";
            HttpClient client = new DefaultHttpClient();

            try {

                // first get full product name w/ the upc
                HttpPost httppost = new HttpPost(UPC_URL);

                JSONObject json = new JSONObject();
                JSONObject paramobject = new JSONObject();

                // If building the JSON fails, the request is still sent with whatever keys were
                // already set.
                try{
                    json.put("auth", UPC_API_KEY);
                    if(queryType == "name")
                        json.put("method", "FetchProductByUPC");
                    else
                        json.put("method", "FetchNutritionFactsByUPC");

                    paramobject.put("upc", barcode_result);

                    json.put("params", paramobject);

                } catch(JSONException e){
                    e.printStackTrace();
                }

                StringEntity se = new StringEntity(json.toString());
                se.setContentType(new BasicHeader("Content-Type", "application/json"));
                httppost.setEntity(se);

                // The body is returned whatever the status code; onPostExecute decides by its
                // content.
                HttpResponse response = client.execute(httppost);

                InputStream stream = response.getEntity().getContent();
                BufferedReader rd = new BufferedReader(new InputStreamReader(stream));

                String line = "";
                while ((line = rd.readLine()) != null) {
                    responseStr += line;
                }

            } catch (IOException e) {
                Log.e("FoodActivity", "%%%%%%%%%% IOException", e);
                // A null result makes onPostExecute return without showing anything.
                return null;
            } finally {
                // Releases the client's connections on both the success path and the failure path.
                client.getConnectionManager().shutdown();
            }

            return responseStr;
        }
    }
    private void showMessage(String msg) {
        // Uses FoodParent.self as context, so that group must exist.
        Toast notify = Toast.makeText(FoodParent.self, msg, 2);
        notify.setGravity(Gravity.CENTER, 0, 0);
        notify.show();

    }

    private void showProcessing(){

        processDialog = ProgressDialog.show(FoodParent.self, "", getString(R.string.processing), true);

    }

    private void hideProcessing(){

        processDialog.hide();

    }

    /**
     * Forces a serving of 1 Bar when the barcode is in the bar UPC resource array, or when the
     * name contains both keywords in the condition. The name test sits inside the loop, so an
     * empty array skips it. scannedProductName must be non-null here.
     */
    private void checkForTorveviaBar(){
        // getting a little more complicated ... loop through torvevia bar pack upcs

        TypedArray torveviaBarUPCs = this.getResources().obtainTypedArray(R.array.torvevia_bar_upcs);

        if (barcode_result != "") {

            for (int i = 0; i < torveviaBarUPCs.length(); i++) {
                String torveviaBarUPC = torveviaBarUPCs.getString(i); // store each item

                // stop looping if we match
                if (torveviaBarUPC.equals(barcode_result) || (scannedProductName.indexOf("Torvevia") != -1 && scannedProductName.indexOf("Bar") != -1)) {

                    // if an torvevia bar, then force the unit of measure to be 'bar' and amt = 1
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

        // A TypedArray must be recycled after use; this runs whether or not a match was found.
        torveviaBarUPCs.recycle();

    }

    /**
     * SAX-parses the asset XML into the handler's key lookup. A UPC found there sets the override,
     * and a UPC not found clears it, so an earlier scan's override does not carry over. On a parse
     * or IO failure the previous value is kept.
     */
    private void checkForTorveviaProduct(){

        if (barcode_result != ""){

            // need to look trhough TorveviaProducts.xml file. if the UPC exists, then override the carb count
            SAXParserFactory spf = SAXParserFactory.newInstance();
            try {
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();

                TorveviaProductDataHandler dataHandler = new TorveviaProductDataHandler();
                xr.setContentHandler(dataHandler);

                AssetManager assetManager = this.getAssets();
                InputStream ims = assetManager.open("TorveviaProducts.xml");

                InputSource input = new InputSource(ims);
                xr.parse(input);
                // Reached only when parsing succeeds; on exceptions the stream stays open.
                ims.close();

                // if the upc exists then override the calculated net carbs
                if (dataHandler.checkKey(barcode_result))
                    netCarbsOverride = dataHandler.getData(barcode_result);
                else
                    netCarbsOverride = "";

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
     * Every screen push goes through here, keeping the stack top and the content view in step.
     */
    public void addNewLevel(View withView) {

        myActivityHistory.add(withView);
        this.setContentView(withView);

    }

	@Override
	public void onBackPressed() {

		// Back only pops the stack, so on the root screen it does nothing and the activity is not
		// finished.
		self.popView();
	}

	/**
	 * Casts the application object to the app's own class, which provides login state, dialogs and
	 * analytics.
	 */
	private TorveviaApp getApp() {
		return ((TorveviaApp) super.getApplication());
	}
}
