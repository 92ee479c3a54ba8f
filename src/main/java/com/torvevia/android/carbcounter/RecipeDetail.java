/*
 * Shows one recipe from the app's API. Each resume starts a background task that posts the food
 * id, saves the raw JSON reply to shared preferences and itemData, then parses it into the title,
 * times, phase, per-serving nutrients, directions, ingredients and a serving-size spinner. The
 * spinner's position drives setServingSize, which rescales each ingredient from the recipe's
 * default serving count and shows it as a kitchen fraction through CalculateServing and
 * roundRecipeFractions. A second task fetches the recipe image once parsing finds a file name. The
 * favorite and track buttons pass foodID, and for tracking the saved JSON, to the application
 * object.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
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
 * Runs inside a parent activity: getParent() supplies the inflater and hosts the track dialog.
 */
public class RecipeDetail extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

	/**
	 * The activity itself, used as the context for toasts, the spinner adapter and the no-results
	 * dialog.
	 */
	final Context context = this;
	/**
	 * Set in onCreate from the application object before any query task can run.
	 */
	private String apiURL = "";
	private Spinner sizeSpinner;
	private TextView titleString;
	private ImageView recipeImage;
	private TextView itemName;
	private TextView prepText;
	private TextView cookText;
	private TextView styleText;
	private TextView phaseText;
	private LinearLayout perServingWrapper;
	private TextView perServingInfo1;
	private TextView perServingInfo2;
	private TextView perServingInfo3;
	private TextView perServingInfo4;
	private TextView perServingInfo5;
	private TextView directionsText;
	private TextView ingredientsText;
	private TextView favoriteBtn;
	private TextView trackBtn;
	/**
	 * Read from the "id" intent extra, which defaults to 0 when absent.
	 */
	private int foodID;
	/**
	 * Rows of "Table1". It stays null until the first successful parse, so setServingSize does
	 * nothing before then.
	 */
	private JSONArray ingredientsInfo;
	/**
	 * The ServingSizeQuantity of the recipe. Every ingredient quantity is divided by it to get a
	 * per-serving amount.
	 */
	private int defaultServingSize;
	/**
	 * Makes the first spinner selection after a load show no disclaimer toast.
	 */
	private Boolean initialLoad = true;
	/**
	 * The unparsed reply string that the track dialog receives.
	 */
	private String itemData;
	
	@Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // var to hold view so it can be loaded properly in tab
        View viewToLoad = LayoutInflater.from(getParent()).inflate(
                R.layout.recipe_detail, null);

        // replace current view with view to load
        setContentView(viewToLoad);
        
        apiURL=this.getApp().getUrl();
        
        titleString = (TextView) findViewById(R.id.sectiontitle);
        getApp().setTitleStyle(titleString);
        
        foodID = getIntent().getIntExtra("id", 0);
        recipeImage = (ImageView) findViewById(R.id.recipe_detail_image);
        // Stays hidden unless DownloadImageTask returns a bitmap.
        recipeImage.setVisibility(ImageView.INVISIBLE);
        sizeSpinner = (Spinner)findViewById(R.id.servingsize_spinner);
        sizeSpinner.setOnItemSelectedListener(this);
        itemName = (TextView) findViewById(R.id.recipetitle);
        prepText = (TextView) findViewById(R.id.recipe_detail_prep_value);
        cookText = (TextView) findViewById(R.id.recipe_detail_cook_value);
        styleText = (TextView) findViewById(R.id.recipe_detail_style_value);
        phaseText = (TextView) findViewById(R.id.recipe_detail_phase_value);
        perServingWrapper = (LinearLayout) findViewById(R.id.perserving_wrapper);
        perServingInfo1 = (TextView) findViewById(R.id.perserving_info_value_1);
        perServingInfo2 = (TextView) findViewById(R.id.perserving_info_value_2);
        perServingInfo3 = (TextView) findViewById(R.id.perserving_info_value_3);
        perServingInfo4 = (TextView) findViewById(R.id.perserving_info_value_4);
        perServingInfo5 = (TextView) findViewById(R.id.perserving_info_value_5);
        directionsText = (TextView) findViewById(R.id.directions_list);
        ingredientsText = (TextView) findViewById(R.id.ingredients_list);
        favoriteBtn = (TextView) findViewById(R.id.btn_recipe_favorite);
        favoriteBtn.setOnClickListener(this);
        trackBtn = (TextView) findViewById(R.id.btn_recipe_track);
        trackBtn.setOnClickListener(this);
        if (getIntent().getStringExtra("parent") == "favorites") {
        	favoriteBtn.setVisibility(TextView.GONE);
        } else {
        	favoriteBtn.setVisibility(TextView.VISIBLE);
        }
        if (getIntent().getStringExtra("parent") == "dailyPlan") {
        	trackBtn.setVisibility(TextView.GONE);
        } else {
        	trackBtn.setVisibility(TextView.VISIBLE);
        }
    }
	
	@Override
	protected void onStart() {
		super.onStart();
	    // Both analytics sessions open here and close in onStop, so each visible period is counted
	    // once.
	    EasyTracker.getInstance().activityStart(this);
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));  
	}

	@Override
	protected void onStop() {
	   super.onStop();
	   EasyTracker.getInstance().activityStop(this);
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // Each resume fetches the recipe again, so initialLoad is reset to keep the refreshed
	    // spinner quiet.
	    initialLoad = true;
	    new queryFoodItem(foodID).execute();
	    
	}
	
	
	private void showMessage(String msg) {
        final int duration = Toast.LENGTH_LONG;
        Toast t = Toast.makeText(context, msg, duration);
        t.show();
    }
	
	/**
	 * Needs a dot after the first character. The name is split on dots and only the first two
	 * parts are used, so "cake.jpg" requests ImageID=cake&Extension=.jpg at 115 by 115. A name
	 * without a dot loads nothing, and the image stays hidden.
	 */
	private void loadImage(String nme) {
		if (nme.indexOf(".") > 0) {
			String[] imageInfo = nme.split("[.]");
			String imageName = imageInfo[0];
			String imageExt = imageInfo[1];
			String fullURL = getApp().getImageUrl() + "?ImageID=" + imageName +
				"&Extension=." + imageExt + "&MaxWidth=115&MaxHeight=115&DefaultAvatar=Recipe";
			new DownloadImageTask(recipeImage).execute(fullURL);
		}
	}
	
	private void parseFoodItem(String results) {
		try {
			/* "data" -> "Table" for recipe detail
			 * "data" -> "Table1" for ingredients
			 */
			JSONObject jObject = new JSONObject(results);
			// The reply's "success" field must be the string "true". Anything else only shows a
			// toast.
			if (jObject.getString("success").equals("true")) {
				JSONArray table = jObject.getJSONObject("data").getJSONArray("Table");
				JSONArray table1 = jObject.getJSONObject("data").getJSONArray("Table1");
				// Only the first row of "Table" is read for the recipe fields.
				itemName.setText(table.getJSONObject(0).getString("Name").trim());
				String cook;
				prepText.setText(table.getJSONObject(0).getString("PreparationTime"));
				// " Minutes" is added only when the cooking time is not empty.
				if (table.getJSONObject(0).getString("CookingTime").length() > 0) {
					cook = table.getJSONObject(0).getString("CookingTime") + " Minutes";
				} else {
					cook = "";
				}
				cookText.setText(cook);
				styleText.setText(table.getJSONObject(0).getString("RecipeStyle"));
				String phase = table.getJSONObject(0).getString("Phase");
				int phaseNum = Integer.parseInt(phase);
				String phaseResult;
				// A phase above 60 is shown as "Phase " plus the value minus 66. For example, 68
				// gives "Phase 2". Smaller values are shown as received.
				if (phaseNum > 60) {
					phaseResult = "Phase " + Integer.toString((phaseNum - 66));
				} else {
					phaseResult = phase;
				}
				phaseText.setText(phaseResult);
				// Each nutrient value is rounded to one decimal by convertValue.
				perServingInfo1.setText(convertValue(table.getJSONObject(0).getString("NetCarbs")));
				perServingInfo2.setText(convertValue(table.getJSONObject(0).getString("Fiber")));
				perServingInfo3.setText(convertValue(table.getJSONObject(0).getString("Protein")));
				perServingInfo4.setText(convertValue(table.getJSONObject(0).getString("Fat")));
				perServingInfo5.setText(convertValue(table.getJSONObject(0).getString("Energy")));
				directionsText.setText(Html.fromHtml(formatDirections(table.getJSONObject(0).getString("Directions"))));
				// ingredientsInfo and defaultServingSize must be set before the spinner gets its
				// adapter, because setServingSize reads both.
				ingredientsInfo = table1;
				defaultServingSize = Integer.parseInt(table.getJSONObject(0).getString("ServingSizeQuantity"));
				// The list runs from 1 up to at least 12 servings. A default of 16 gives 16
				// entries, "1 Serving" through "16 Servings".
				int numberOfSizes = Math.max(12, defaultServingSize); // we'll never have less than 12 items in the list
				
				String[] sizes = new String[numberOfSizes];
				for (int i = 0; i < numberOfSizes; i++) {
					sizes[i] = Integer.toString(i + 1) + ((i > 0) ? " Servings" : " Serving");
				}
				// create an array using the custom list item layout and target textview
				ArrayAdapter<String> aa = new ArrayAdapter<String>(context, 
						R.layout.recipe_spinner_item,R.id.recipe_spinner_textview,sizes);

				// custom drop down item layout
				aa.setDropDownViewResource(R.layout.recipe_spinner_item);
				sizeSpinner.setAdapter(aa);
				// Spinner positions are zero-based, so a default of 4 selects position 3. The
				// direct setServingSize call fills the ingredient list straight away.
				sizeSpinner.setSelection(defaultServingSize - 1);
				setServingSize(defaultServingSize - 1);
				// Lookup the image
				loadImage(table.getJSONObject(0).getString("FileName"));
				
			} else {
				showMessage("Oops, looks like something went wrong, please try your search again");

			}

		} catch (JSONException e) {
			// Error occured parsing the JSON repsone
			Log.e("RecipesHome - parseSearch", e.toString());
			// Any fields set before the failing key keep their new text.
			e.printStackTrace();
		}
	}
	
	/**
	 * A run of line breaks followed by "N." turns into two HTML breaks before that step. Then the
	 * first "1." either gets a trailing space, if the text starts with it, or gets breaks in
	 * front. For "Intro\n1. Mix" the first step turns into "Intro<br/><br/>1.  Mix". The second
	 * step then adds two more breaks before "1.", and the final replace collapses the four breaks
	 * back to two.
	 */
	private String formatDirections(String directionsTxt) {
		// replace step numbers with line breaks in html
		String returnStr = directionsTxt.replaceAll("[\\n\\r]+(\\d+\\.)", "<br/><br/>$1 ");
		// we should have a break before the first step too
		if (returnStr.indexOf("1.") == 0 ) {
			returnStr = returnStr.replaceFirst("1\\.", "1. ");
		} else {
			returnStr = returnStr.replaceFirst("1\\.", "<br/><br/>1. ");
		}
		// remove duplicates
		returnStr = returnStr.replaceAll("<br/><br/><br/><br/>","<br/><br/>");
		return returnStr;
	}
	
	private String convertValue(String val) {
		// Rounds to one decimal: "12.345" becomes 123.45, rounds to 123, and gives 12.3. Whole
		// numbers still print with ".0", as in "5.0".
		double newVal = Math.round(Double.parseDouble(val) * 10.0) / 10.0;
		return Double.toString(newVal);
	}
	
	private TorveviaApp getApp() {
    	// This method returns the app-specific custom TorveviaApp object
    	return (TorveviaApp)super.getApplication();
    }
	
	/**
	 * size is the zero-based spinner position. Each row's QuantityDecimal is divided by
	 * defaultServingSize and scaled by CalculateServing. For example, 2 units for a 4-serving
	 * recipe at position 2 (3 servings) gives 0.5 × 3 = 1.5, shown as "1 1/2".
	 */
	private void setServingSize(int size) {
		if (ingredientsInfo != null) {
			// change size to base 1
			int numServings = size + 1;
			int i = 0;
			String ingredients = "";
			try {
				for ( ; i < ingredientsInfo.length(); i++) {
					JSONObject row = ingredientsInfo.getJSONObject(i);
					double qtySize = 
							(Double.parseDouble(row.getString("QuantityDecimal")) /
									defaultServingSize) * numServings; 

					// An "Each" measure is dropped and replaced by a space, so the item name
					// follows the quantity directly.
					String measure = (!row.getString("ItemMeasure").equals("Each")) ? row.getString("ItemMeasure") + " " : " ";
					String quantityDisplay = CalculateServing(numServings,Double.parseDouble(row.getString("QuantityDecimal")) / defaultServingSize);
					ingredients += quantityDisplay +  " " + measure + row.getString("ItemName") + "<br />";
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ingredientsText.setText(Html.fromHtml(ingredients));
		}
	}
	
	private String CalculateServing(int servingSize, Double ingredientVal)  {
		
		// The two-decimal string is split into whole and hundredths parts. If the default locale
		// formats without a dot, the split gives one part and the formatted number is returned as
		// is.
		String numString = String.format("%.2f", servingSize * ingredientVal);
		String[] numArray = numString.split("[.]");
		String result;
		if (numArray.length == 2)  {
			int remainder = Integer.parseInt(numArray[1]);
			int wholeValue = Integer.parseInt(numArray[0]);
			String remainderString = roundRecipeFractions(remainder);
			// Hundredths of 81 or more round up to the next whole number, so 2.85 shows as "3".
			if (remainderString == "1") {
				result = Integer.toString((wholeValue + 1));
			} else if (wholeValue == 0) {
				result = remainderString;
			} else if (remainder == 0) {
				result = Integer.toString(wholeValue);
			} else {
				// For example, 1.50 maps hundredths 50 to "1/2" and gives "1 1/2".
				result = Integer.toString(wholeValue) + " " + remainderString;
			}
		} else {
			result = numString;
		}
		
		return result;
	}
	
	/**
	 * Maps hundredths 0 to 99 onto the ranges below. A remainder of 0 returns the empty string.
	 */
	private String roundRecipeFractions(int remainder) {
		String result = "";
		// round the hundredths to a coarse set of kitchen fractions
		if (remainder >= 1 && remainder <= 7) {
			result = "1/16";
		} else if (remainder >= 8 && remainder <= 15) {
			result = "1/8";
		} else if (remainder >= 16 && remainder <= 29) {
			result = "1/4";
		} else if (remainder >= 30 && remainder <= 36) {
			result = "1/3";
		} else if (remainder >= 37 && remainder <= 50) {
			result = "1/2";
		} else if (remainder >= 51 && remainder <= 69) {
			result = "2/3";
		} else if (remainder >= 70 && remainder <= 80) {
			result = "3/4";
		} else if (remainder >= 81) {
			result = "1";
		}
		return result;
	}
	
	// Not using the following function
	private String ConvertToFraction(String val, int size) {

		// is the val a whole number or a mixed number
		String wholeVal = "";
		int wholeNumber = 0;
		
		// Scales a fraction string by size and reduces it with gcd. For "1 1/2" with size 3, the
		// whole part becomes 3 and the fraction becomes 3/2. That fraction carries one into the
		// whole part, giving "4 1/2".
		if (val.indexOf(" ") > -1) {
			wholeVal = val.split(" ")[0];
			val = val.split(" ")[1];
			
		}
		String numerator = val.split("/")[0];
		String denominator = val.split("/")[1];
		Double newNumerator = Double.parseDouble(numerator) * size;
		Double newDenominator = Double.parseDouble(denominator);

		Double g = RecipeDetail.gcd( newNumerator, newDenominator);
		newNumerator = newNumerator / g;
		newDenominator = newDenominator / g;
		if (wholeVal != "")
			wholeNumber = Integer.parseInt(wholeVal) * size;

		// now if the newNumerator is greater than the newDenominator, adjust accordingly
		if (newNumerator > newDenominator) {
			
			wholeNumber += (int) (newNumerator / newDenominator);
			newNumerator = newNumerator % newDenominator;
		}
        
		String fractionString = (wholeNumber > 0) ? Integer.toString(wholeNumber) + " " : "";
		fractionString += newNumerator.intValue() + "/" + newDenominator.intValue();
		return fractionString;
	}
	
	/**
	 * Euclid's algorithm on absolute values using the double remainder. gcd(6,4) goes 6%4=2 and
	 * then 4%2=0, returning 2. gcd(x,0) returns x, and gcd(0,0) returns 0.
	 */
	public static Double gcd(Double parsedDouble, Double parsedDouble2) {
		if (parsedDouble < 0) parsedDouble = -parsedDouble;
	    if (parsedDouble2 < 0) parsedDouble2 = -parsedDouble2;
	    Double temp;
	    
	    // start with the larger value first
	    Double larger = (parsedDouble >= parsedDouble2) ? parsedDouble : parsedDouble2;
	    Double smaller = (parsedDouble >= parsedDouble2) ? parsedDouble2 : parsedDouble;
	    
	    while (smaller != (double) 0) {
	    	temp = larger % smaller;
	    	larger = smaller;
	    	smaller = temp;
	    }
	    return larger;
	}
	
	/**
	 * The back key is consumed here, so this screen does not close on back.
	 */
	@Override
	public void onBackPressed(){ 
		// stay on the page
		return;
   	}
	
	/**
	 * Favorites are stored under the "recipes" category. Tracking opens on the parent activity
	 * with a quantity of 1.0 "Serving" and the raw itemData.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.btn_recipe_favorite) {
			getApp().addFavorite(this.foodID,"recipes");
		} else if (v.getId() == R.id.btn_recipe_track) {
			getApp().showTrackDialog(this.getParent(),  foodID, itemName.getText().toString(), "Serving", 1.0, "", itemData, "TorveviaRecipe", "", "track", "");	
		}
	}
	
	private void callAlert(String message, String title) {
		// The dialog is built on RecipesActivity.self rather than on this activity.
		AlertDialog.Builder dialog = new AlertDialog.Builder(RecipesActivity.self); 
		dialog.setTitle(title); 
		dialog.setMessage(message); 
		dialog.setCancelable(true); 
		dialog.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel(); 
				}
			}); 
		dialog.show(); 
	}

	/**
	 * Runs once per onResume. The request goes out on a worker thread, and the reply is handled on
	 * the UI thread.
	 */
	public class queryFoodItem extends AsyncTask<Void, Void, String> {
		
		ProgressDialog progressDialog;
		private int foodId;

		public queryFoodItem(int id) {
			this.foodId = id; 
		}
		
		@Override
	    protected void onPreExecute() {
	        
	    }
		
		@Override
	    protected void onPostExecute(String result) {
			// Null comes from doInBackground after an IOException. The literal "No results
			// returned" is treated as an empty search.
			if (result == null) {
				RecipeDetail.this.callAlert(
					getString(R.string.global_network_failure_message), 
					getString(R.string.global_network_failure_title));
			} else if (result.equals("No results returned")) {
				// Show the no results alert
				AlertDialog.Builder dialog = new AlertDialog.Builder(context); 
				dialog.setTitle("No Results"); 
				dialog.setMessage("Your search did not return any results, please try again"); 
				dialog.setCancelable(true); 
				dialog.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel(); 
						}
					}); 
				dialog.show(); 
			} else {
				try {
					// save the response as the featured recipe data
					SharedPreferences settings = getSharedPreferences("recipe_data", 0);
			    	SharedPreferences.Editor editor = settings.edit();

			    	editor.putString("featured_recipes", result);
			    	// commit the preference
			    	editor.commit();
					
			    	itemData = result;
					// Parsing here first means a reply that is not JSON throws before
					// parseFoodItem runs. The preference and itemData have already been saved by
					// then.
					JSONObject jObject = new JSONObject(result); 
					RecipeDetail.this.parseFoodItem(result);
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
	            HttpPost httppost = new HttpPost(apiURL);
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
	            nameValuePairs.add(new BasicNameValuePair("action","Recipes"));
	            // Sends the activity's foodID field as "foodId".
	            nameValuePairs.add(new BasicNameValuePair("foodId",Integer.toString(foodID)));

	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            HttpResponse response = client.execute(httppost);
	            InputStream content = response.getEntity().getContent();
		        BufferedReader buffer = new BufferedReader(
		                new InputStreamReader(content));
		        String s = "";
		        // Reply lines are joined with no separator between them.
		        while ((s = buffer.readLine()) != null) {
		            responseStr += s;
		        }
		        return responseStr;
	        } catch (IOException ex) {
	        	Log.e("Recipe Home", "%%%%%%%%%% IOException", ex);
			} finally {
	            // Runs after the return inside try as well, so the connection manager is shut down
	            // on every path.
	            client.getConnectionManager().shutdown();
	        }
	        // Reached only after an IOException, so onPostExecute shows the network failure alert.
	        return null;
	    }
	    
	}

	@Override
	/*
	 * AdapterView.OnItemSelectedListener - Called whenever a new item of the serving size has been selected
	 */
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Param arg2 holds the position of the selected item
		setServingSize(arg2);
		// this message will be displayed every time they switch serving sizes
		if (!initialLoad)
			showMessage(getString(R.string.recipe_serving_size_disclaimer));
		// Cleared after the first callback, so only later changes show the disclaimer.
		initialLoad = false;
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	/*
	 * Downloads the recipe image and shows it once loaded
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;

	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }

	    /**
	     * Any failure while opening or decoding posts a network alert to the UI thread and returns
	     * null.
	     */
	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap mIcon11 = null;
	        try {
	            InputStream in = new URL(urldisplay).openStream();
	            mIcon11 = BitmapFactory.decodeStream(in);
	            in.close();
	        } catch (Exception e) {
 	    		// show error
 	    		runOnUiThread(new Runnable() {
 	    			public void run() {
 	    				callAlert(
 	    					getString(R.string.global_network_failure_message), 
 	    					getString(R.string.global_network_failure_title));
 	    			}
 	    		});
	        }
	        return mIcon11;
	    }

	    protected void onPostExecute(Bitmap result) {
	    	// A null bitmap leaves the image invisible.
	    	if (result != null) {
	    		bmImage.setImageBitmap(result);
	    		bmImage.setVisibility(ImageView.VISIBLE);
	    	}
	    }
	}
	
}
