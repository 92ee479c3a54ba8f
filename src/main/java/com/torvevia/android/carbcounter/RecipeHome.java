/*
 * Shows the recipe home screen. Phase image buttons, a meal-type radio group and a keyword box
 * collect search criteria, and the search button packs them into an Intent that the hosting
 * RecipesActivity displays. At creation it parses a bundled XML asset of featured recipes into up
 * to four FavoriteRecipe slides inside a ViewFlipper, plus an indicator dot per recipe. A
 * GestureDetector on the flipper turns horizontal flings into next or previous slides and moves
 * the selected dot with them, and a single tap opens the shown recipe's detail. phaseID,
 * selectedCourse and selectedCourseName are the search state: the click and check-change listeners
 * write them, and setResults and queryTask read them.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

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

public class RecipeHome extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, GestureDetector.OnGestureListener {
	/**
	 * Selected phase, 1 to 4. A phase button changes it only when a different phase is tapped.
	 */
	private int phaseID = 1; // default to phase 1
	/**
	 * Filled from the application in onCreate; queryTask posts its form data to this address.
	 */
	private String apiURL = "";
	
	private SharedPreferences prefs;
	
	private TextView titleString;
	private TextView searchBtn;
	private EditText keywordInput;

	private ImageView phase1Btn;
	private ImageView phase2Btn;
	private ImageView phase3Btn;
	private ImageView phase4Btn;
	private RadioGroup mealBtns;
	
	private RadioButton allBtn;
	private RadioButton breakfastBtn;	
	private RadioButton lunchBtn;	
	private RadioButton snacksBtn;
	/**
	 * Resource ids of the meal radio buttons, captured in onCreate so onCheckedChanged can map the
	 * checked id to a course filter.
	 */
	private static int allID;
	private int breakfastID;		
	private int lunchID; 
	private int snacksID;
	
	private FavoriteRecipe favorite_1;
	private FavoriteRecipe favorite_2;
	private FavoriteRecipe favorite_3;
	private FavoriteRecipe favorite_4;
	/**
	 * The four slides in flipper order, so an index here matches both the flipper's displayed
	 * child and the position in the featured list.
	 */
	private FavoriteRecipe[] favoriteArray; 
	private LinearLayout favoriteIndicatorWrapper;
	
	private ViewFlipper favoriteFlipper;

	final Context context = this;
	
	/**
	 * Pipe-separated course codes; the default covers the same three codes that the All button
	 * selects. An empty selectedCourseName adds no course term to the search summary.
	 */
	private String selectedCourse = "12|13|14";
	private String selectedCourseName = "";
	private GestureDetector gestureDetector;
	/**
	 * Fling thresholds in pixels and pixels per second: a swipe needs more than 120 px of
	 * horizontal travel and more than 200 px/s of horizontal speed, and it is ignored once
	 * vertical drift exceeds 250 px.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Indicator dots, filled by setFeaturedRecipes with one entry per featured row; onFling
	 * assumes four.
	 */
	private ImageButton[] featuredNavArray = new ImageButton[4];		
	
	private FeaturedRecipesDataHandler dataHandler;
	private ArrayList<ArrayList<String>> recipeList;			
	
	/**
	 * Kind of the last tapped button, "phase" or "recipe". It is null until the first tap and is
	 * also sent as the label of the search tracking event.
	 */
	private String btnType = null;

	/**
	 * Binds views and listeners, records the radio ids, then highlights the default phase and
	 * loads featured recipes. Loading comes last because setFeaturedRecipes writes into
	 * favoriteArray and favoriteIndicatorWrapper, which must already be bound.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.recipes);
		
		
		titleString = (TextView) this.findViewById(R.id.sectiontitle);
		this.getApp().setTitleStyle(titleString);		
		
		apiURL = this.getApp().getUrl();
		
	    searchBtn = (TextView) this.findViewById(R.id.btn_search);
	    searchBtn.setOnClickListener(this);
	    
	    keywordInput = (EditText) this.findViewById(R.id.editText_keyword);
	        
	    phase1Btn = (ImageView) this.findViewById(R.id.phase1_btn);
	    phase1Btn.setOnClickListener(this);
	    
	    phase2Btn = (ImageView) this.findViewById(R.id.phase2_btn);
	    phase2Btn.setOnClickListener(this);
	    
	    phase3Btn = (ImageView) this.findViewById(R.id.phase3_btn);
	    phase3Btn.setOnClickListener(this);
	    
	    phase4Btn = (ImageView) this.findViewById(R.id.phase4_btn);
	    phase4Btn.setOnClickListener(this);

		mealBtns = (RadioGroup) findViewById(R.id.mealtoggleGroup);
		mealBtns.setOnCheckedChangeListener(this);
		
		allBtn = (RadioButton) findViewById(R.id.type_btn_all);
		allID = allBtn.getId();
		
		breakfastBtn = (RadioButton) findViewById(R.id.type_btn_breakfast);
		breakfastID = breakfastBtn.getId();

		lunchBtn = (RadioButton) findViewById(R.id.type_btn_lunch);
		lunchID = lunchBtn.getId();

		snacksBtn = (RadioButton) findViewById(R.id.type_btn_snacks);
		snacksID = snacksBtn.getId();
 
		gestureDetector = new GestureDetector(this, this);		
        favoriteFlipper = (ViewFlipper) this.findViewById(R.id.favorite_flipper);
        
        // Every touch logs a browse event. While RecipesActivity.self.homeSingleClick is false,
        // the event goes to the gesture detector and the listener returns the inverse of its
        // result. Once onSingleTapUp sets the flag true, touches are consumed here without
        // reaching the detector.
        favoriteFlipper.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				RecipeHome.this.getApp().googleTrackEvent("Recipes", "browse", "Browse Recipe favorites", 0);				
				return !RecipesActivity.self.homeSingleClick.booleanValue() ? !gestureDetector.onTouchEvent(event) : true;
			}
		});        
        
        favorite_1 = (FavoriteRecipe) this.findViewById(R.id.featuredImage_1);
        favorite_2 = (FavoriteRecipe) this.findViewById(R.id.featuredImage_2);
        favorite_3 = (FavoriteRecipe) this.findViewById(R.id.featuredImage_3);
        favorite_4 = (FavoriteRecipe) this.findViewById(R.id.featuredImage_4);
        
        favoriteArray = new FavoriteRecipe[4];
        favoriteArray[0] = favorite_1;
        favoriteArray[1] = favorite_2;
        favoriteArray[2] = favorite_3;
        favoriteArray[3] = favorite_4;
 
        // Get favorite recipe indicator wrapper
        favoriteIndicatorWrapper = (LinearLayout) this.findViewById(R.id.favorites_recipes_indicator_wrapper);
        
		// set default active phase
		String phaseName = "@drawable/phase" +phaseID +"_on";
		// Builds the "on" image name from phaseID and resolves it by name at runtime, so phase1Btn
		// starts out highlighted for the default phase.
		int imageResource = getResources().getIdentifier(phaseName, "id", getPackageName());
		phase1Btn.setImageResource(imageResource);

		// load the featured recipes for the featured recipe area
		loadFeaturedRecipes();		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics sessions are opened here and closed in onStop, so each start is paired with a
		// stop.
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
	}	
	
	/**
	 * Casts the Application to TorveviaApp, which this screen uses for title styling, the API URL,
	 * the network check and event tracking.
	 */
	private TorveviaApp getApp(){
		return (TorveviaApp) super.getApplication();
	}
	
	@Override
	public void onClick(View btn) {
		
		ImageView target = null;
		int rID = -1;
		
		if (btn.getId() == R.id.btn_search) {
			this.getApp().googleTrackEvent("Recipes", "search", btnType, phaseID);						
			
			if (getApp().isNetworkAvailable())
				setResults();
			else
				callAlert(getString(R.string.error_no_network_message), getString(R.string.error_no_network_title));
		}
		else {
			switch (btn.getId()) {
			// Tapping the phase that is already active leaves target null, so no images are
			// redrawn and phaseID keeps its value.
			case R.id.phase1_btn:
				if (phaseID != 1) {
					phaseID = 1;
					target = phase1Btn;
					btnType = "phase";
				}
				break;
			case R.id.phase2_btn:
				if (phaseID != 2) {
					phaseID = 2;
					target = phase2Btn;
					btnType = "phase";					
				}
				break;
			case R.id.phase3_btn:
				if (phaseID != 3) {
					phaseID = 3;
					target = phase3Btn;
					btnType = "phase";
				}
				break;
			case R.id.phase4_btn:
				if (phaseID != 4) {
					phaseID = 4;
					target = phase4Btn;
					btnType = "phase";
				}
				break;
			case R.id.featuredImage_1:
				btnType = "recipe";
				rID = 0;
				break;
			case R.id.featuredImage_2:
				btnType = "recipe";
				rID = 1;
				break;
			case R.id.featuredImage_3:
				btnType = "recipe";
				rID = 2;
				break;
			case R.id.featuredImage_4:
				btnType = "recipe";
				rID = 3;
				break;
			}
			// All four buttons go to their off images and only the chosen one gets its on image,
			// so exactly one phase shows as active.
			if (btnType == "phase" && target != null) {
				resetPhaseButtons();
				
				String phaseName = "@drawable/phase" +phaseID +"_on";
				int imageResource = getResources().getIdentifier(phaseName, "id", getPackageName());
				target.setImageResource(imageResource);
			} else if (btnType == "recipe") {
				RecipesActivity.self.showItemDetail(favoriteArray[rID].getID());
			}
		}
		
	}

	/**
	 * SAX-parses the FeaturedRecipes.xml asset; the handler collects one string list per recipe,
	 * and the slides are then filled from them. A parser or IO error is only logged, so recipeList
	 * stays null and the slides keep their layout defaults.
	 */
	private void loadFeaturedRecipes() {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			dataHandler = new FeaturedRecipesDataHandler();
			xr.setContentHandler(dataHandler);
			
			InputStream inputStream = getAssets().open("FeaturedRecipes.xml");
			
			xr.parse(new InputSource(inputStream));
			recipeList = dataHandler.getData();
			setFeaturedRecipes();
			
		} catch (ParserConfigurationException pce) {
			Log.e("SAX XML", "sax parse error", pce);
		} catch (SAXException se) {
			Log.e("SAX XML", "sax error", se);
		} catch (IOException ioe) {
			Log.e("SAX XML", "sax parse io error", ioe);
		}
	}
	
	private void resetPhaseButtons() {
		phase1Btn.setImageResource(R.drawable.phase1_off);
		phase2Btn.setImageResource(R.drawable.phase2_off);
		phase3Btn.setImageResource(R.drawable.phase3_off);
		phase4Btn.setImageResource(R.drawable.phase4_off);
	}
	
	/**
	 * Each row is read by position: 0 is the name, 2 the phase passed to setImages, 3 the numeric
	 * id and 4 the net carbs. A row with carbs "5" gets the subtitle "NET CARBS: 5g ". Only rows 0
	 * to 3 fill slides, but each row adds a dot.
	 */
	public void setFeaturedRecipes(){
		// create featured nav button
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(9, 9);
		layoutParams.setMargins(5, 5, 5, 5);
		
		// Clearing first keeps repeated calls from stacking duplicate dots.
		favoriteIndicatorWrapper.removeAllViews();
		ArrayList<String> txt;
		for (int i = 0; i < recipeList.size(); i++) {
			txt = recipeList.get(i);
            String name = txt.get(0);
            String subTitle = "NET CARBS: " + txt.get(4) +"g ";
            // A non-numeric id throws NumberFormatException, which is not caught in this method.
            int id = Integer.parseInt(txt.get(3));
            String phase = txt.get(2);

			if (i >= 0 && i <= 3) {
                favoriteArray[i].setText(name, subTitle);
                favoriteArray[i].setID(id);
				favoriteArray[i].setImages(phase);
			}

			// add favorite nav button
			ImageButton slideNavBtn = new ImageButton(getApplicationContext());
			slideNavBtn.setBackgroundResource(R.drawable.featured_recipe_indicator);
			slideNavBtn.setLayoutParams(layoutParams);

			featuredNavArray[i] = slideNavBtn;
			favoriteIndicatorWrapper.addView(slideNavBtn);
		}

		// set the first indicator as selected.
		featuredNavArray[0].setSelected(true);				
	}
		
	/**
	 * Builds the same slides and dots from JSON cached under "featured_recipes" in the
	 * "recipe_data" preferences. It expects data.Table to be an array of objects with Name,
	 * NetCarbs and FoodId, and it sets no phase images. Missing or malformed JSON raises
	 * JSONException, which is logged and ends the method.
	 */
	public void setFeaturedRecipes_OLD(){
		
		// 1 - get data
		String recipes = this.getSharedPreferences("recipe_data",Context.MODE_PRIVATE).getString("featured_recipes", "");
		
		try {
			JSONObject jobj = new JSONObject(recipes);
			JSONArray favsArray = jobj.getJSONObject("data").getJSONArray("Table");

			// create featured nav button
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(9, 9);
			layoutParams.setMargins(5, 5, 5, 5);

			favoriteIndicatorWrapper.removeAllViews();
            JSONObject txt;
			for (int i = 0; i < favsArray.length(); i++) {
            txt = favsArray.getJSONObject(i);
            String name = txt.getString("Name");
            String subTitle = "NET CARBS: " + txt.getString("NetCarbs") +"g ";
            int id = Integer.parseInt(txt.getString("FoodId"));

			if (i >= 0 && i <= 3) {
            favoriteArray[i].setText(name, subTitle);
            favoriteArray[i].setID(id);
			}

			// add favorite nav button
			ImageButton slideNavBtn = new ImageButton(getApplicationContext());
			slideNavBtn.setBackgroundResource(R.drawable.featured_recipe_indicator);
			slideNavBtn.setLayoutParams(layoutParams);

			featuredNavArray[i] = slideNavBtn;
			favoriteIndicatorWrapper.addView(slideNavBtn);
			}

			// set the first indicator as selected.
			featuredNavArray[0].setSelected(true);

		} catch (JSONException e) {
			Log.e("RecipesHome - setFeaturedRecipe", e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Passes the phase as a string, the course name and codes, and the keywords, plus a readable
	 * summary. For example, phase 2 with Breakfast and "eggs" gives "Phase 2 + Breakfast + eggs",
	 * while All with no keywords gives just "Phase 2". The host activity shows the results instead
	 * of this screen starting the Intent.
	 */
	private void setResults() {
		Intent theIntent = new Intent(RecipesActivity.self, RecipeList.class);
		theIntent.putExtra("phaseid", Integer.toString(phaseID));
		theIntent.putExtra("selectedcoursename", selectedCourseName);		
		theIntent.putExtra("keywords", keywordInput.getText().toString());
		theIntent.putExtra("selectedcourse", selectedCourse);
		
		String searchTerms = "Phase " +Integer.toString(phaseID);		
		if (selectedCourseName != "")
			searchTerms += " + " +selectedCourseName;
		String keywords = keywordInput.getText().toString();
		if (keywords.length() > 0)
			searchTerms += " + " +keywords;		
		theIntent.putExtra("terms", searchTerms);		
		
		RecipesActivity.self.showResults(theIntent);
	}
	
	/**
	 * Sends one POST to apiURL off the UI thread. The action string picks the request shape and
	 * what happens with the reply, and a "Loading..." dialog on the host activity covers the
	 * request.
	 */
	public class queryTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progressDialog;	
		private String action;
		
		public queryTask(String act) {
			this.action = act;			
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(RecipesActivity.self,
					"", "Loading...");
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();			

			// A null result means doInBackground hit an IOException; the literal "No results
			// returned" reply gets its own dialog.
			if (result == null) {
				callAlert(getString(R.string.global_network_failure_message), getString(R.string.global_network_failure_title));
			} else if (result.equals("No results returned")) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle("No Results");
				dialog.setMessage("Your search did not return any results, please try again");
				dialog.setCancelable(true);
				dialog.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				dialog.show();
				
			} else {
				try {
					SharedPreferences settings = RecipeHome.this.getSharedPreferences("recipe_data", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// The reply is stored before the JSON check, so a reply that fails the check
					// is still cached; the exception only skips the follow-up call.
					editor.putString("featured_recipes", result);
					editor.commit();

					// make sure the response is valid JSON
					new JSONObject(result);
										
					// The featured action redraws the slides; any other action opens the results
					// screen.
					if (action == "FeaturedRecipe") {
						setFeaturedRecipes();						
					}
					else {
						setResults();
					}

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
				// The initial capacity of 6 equals the largest number of pairs the search branch
				// can add.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						6);

				if (action == "FeaturedRecipe") {
					nameValuePairs.add(new BasicNameValuePair("action", action));
				} else {
					nameValuePairs.add(new BasicNameValuePair("action", action));
					nameValuePairs.add(new BasicNameValuePair("limit", "50"));
					nameValuePairs.add(new BasicNameValuePair("offset", "0"));

					// the API expects the phase id shifted by 66
					int phaseOffset = phaseID + 66;
					nameValuePairs.add(new BasicNameValuePair("phase", Integer.toString(phaseOffset)));

					String searchTerms = keywordInput.getText().toString();
					if (searchTerms.length() > 0) {
						nameValuePairs.add(new BasicNameValuePair("searchStr", searchTerms));
					}

					if (selectedCourse.length() > 0) {
						nameValuePairs.add(new BasicNameValuePair("courses", selectedCourse));
					}
				}
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = client.execute(httppost);

				InputStream content = response.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(content));
				String s = "";
				// Lines are joined without separators, so line breaks in the reply are dropped.
				while ((s = buffer.readLine()) != null) {
					responseStr += s;
				}

				return responseStr;

			} catch (IOException ex) {
				Log.e("Recipe Home", "%%%%%%%%%% IOException", ex);
			} finally {
				client.getConnectionManager().shutdown();
			}
			return null;
		}
	}

	/**
	 * A cancelable one-button dialog built on RecipesActivity.self instead of this activity.
	 */
	private void callAlert(String message, String title) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(RecipesActivity.self);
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
	
	private void showMessage(String msg){
		Toast toast = Toast.makeText(context,
				msg, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Maps the checked button to course codes and a label for the search summary. An id that
	 * matches none of the four buttons leaves the previous selection in place.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == allID) {
			selectedCourse = "12|13|14";
			selectedCourseName = "";
		}
		else if (checkedId == breakfastID) {
			selectedCourse = "12";
			selectedCourseName = "Breakfast";
		}
		else if (checkedId == lunchID) {
			selectedCourse = "13";
			selectedCourseName = "Lunch/Dinner";
		}
		else if (checkedId == snacksID) {
			selectedCourse = "14";
			selectedCourseName = "Snacks";
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}	
	
	/**
	 * Uses the flipper's displayed child as the favoriteArray index, which depends on the slides
	 * being declared in the same order.
	 */
	private void gotoDetailPage() {
		int currentViewIndex = favoriteFlipper.getDisplayedChild();		
		
		RecipesActivity.self.showItemDetail(favoriteArray[currentViewIndex].getID());		
	}
	
	/**
	 * Example: x going from 400 to 200 at -800 px/s travels 200 px, more than 120, at a speed
	 * above 200, so it counts as a right-to-left swipe and shows the next slide. From child 3 the
	 * dot wraps to 0. Any fling that is not too far off path returns true, even when neither
	 * direction qualifies.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		System.out.println(" in onFling() :: ");
		
		int currentViewIndex = favoriteFlipper.getDisplayedChild();
		int newIndex;
		
		if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
			return false;
		// right to left swipe
		if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			favoriteFlipper.setInAnimation(this, R.anim.slide_left_in);
			favoriteFlipper.setOutAnimation(this, R.anim.slide_left_out);

			// set navButton state off
			featuredNavArray[currentViewIndex].setSelected(false);
			// determine the new indicator index.
			newIndex = currentViewIndex + 1 >= 4 ? 0 : currentViewIndex + 1;
			// turn on the corresponding nav button
			featuredNavArray[newIndex].setSelected(true);

			favoriteFlipper.showNext();
		} 
		else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			favoriteFlipper.setInAnimation(this, R.anim.slide_right_in);
			favoriteFlipper.setOutAnimation(this, R.anim.slide_right_out);

			// set navButton state off
			featuredNavArray[currentViewIndex].setSelected(false);
			// determine the new indicator index.
			newIndex = currentViewIndex - 1 < 0 ? 3 : currentViewIndex - 1;
			// turn on the corresponding nav button
			featuredNavArray[newIndex].setSelected(true);

			favoriteFlipper.showPrevious();
		} 
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	
	/**
	 * Sets the host flag before opening the detail view; after that, the flipper's touch listener
	 * no longer forwards events to the detector.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent ev) {
		RecipesActivity.self.homeSingleClick = true;
	    gotoDetailPage();		    		   
	    return true;
	}	
	
	/**
	 * Lets the host activity pop its own view stack instead of finishing this activity.
	 */
	@Override
	public void onBackPressed() {
		RecipesActivity.self.popView();		
    }	
}
