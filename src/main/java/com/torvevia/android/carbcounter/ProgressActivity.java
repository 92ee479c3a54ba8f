/*
 * Shows one day's carb, calorie and weight progress for a logged-in user and lets them step
 * between days. On resume, when the user is logged in and online, updateData resets a reply
 * counter and starts two background POST requests: daily carb history and user info. Each
 * successful reply stores its JSON and calls populateStuff, which renders only once both have
 * arrived. Rendering takes the carbArray row at dayIndex plus userObj and fills text views, two
 * progress bars and a pie chart. The arrows change dayIndex, and the graph button slides a tray
 * and the weight block using positions measured once in onGlobalLayout. Closing the weight dialog
 * starts a fresh fetch.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.afree.chart.AFreeChart;
import org.afree.chart.ChartFactory;
import org.afree.chart.plot.PiePlot;
import org.afree.data.general.DefaultPieDataset;
import org.afree.data.general.PieDataset;
import org.afree.graphics.PaintType;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;
import org.afree.ui.RectangleInsets;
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
 * The activity is its own click listener for every button, its own one-shot layout listener for
 * measuring, and the weight dialog's dismiss listener. Alerts, the processing dialog and the
 * weight dialog are built on ProgressParent.self rather than on this activity.
 */
public class ProgressActivity extends Activity implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, DialogInterface.OnDismissListener {
  // Constants
  private static final String TAG = ProgressActivity.class.getSimpleName();
  // Variables
  private String URL = "";
  private RelativeLayout menuHolder; // menu container
  private View menuTray; // menu
  private Button btnChipGraph;
  private Button btnChipPlus;
  private LinearLayout blockPlus;
  private Button btnChipWeight;
  private LinearLayout blockWeight;
  private LinearLayout chipGraphTray;
  private GraphView chipPieGraphParent;
  private RelativeLayout chipPieWrapper;
  private ProgressBarView chipCarbBar;
  private ProgressBarView chipWeightBar;
  private TextView chipCarbsTV;
  private TextView chipCaloriesTV;
  private TextView chipCurWeightTV;
  private TextView chipCarbPercentTV;
  private TextView chipFatPercentTV;
  private TextView chipProteinPercentTV;
  private Boolean chipActive = true;
  private Boolean movin = false;
  private RelativeLayout chipCarbBlock;
  private RelativeLayout chipWeightLayout;
  private LinearLayout dale;
  /**
   * Pixel tops of the weight block with the graph tray closed (Up) and open (Down). They are set
   * in onGlobalLayout and read by openGraphTray and resetWeightLayout.
   */
  private float weightLayoutUp;
  private float weightLayoutDown;
  /**
   * Height given to the weight block when it moves back up. It is measured in onGlobalLayout as
   * the block height plus tray height plus 20.
   */
  private int weightLayoutHeight;
  private int weightLayoutDownV2;
  ViewTreeObserver vto;
  private ImageView background;
  private JSONArray carbArray;
  private JSONArray weightArray;
  private JSONObject userObj;
  private TextView titleString;
  /**
   * days is the number of rows in carbArray. dayIndex is the row shown, and todayIndex is the last
   * row. todayIndex stays -1 until the first populateDate, and onCreate copies that -1 into
   * dayIndex to mean "start on today".
   */
  private int days;
  private int dayIndex;
  private int todayIndex=-1;
  private ImageButton btnLeft;
  private ImageButton btnRight;
  private RelativeLayout listHolder;
  private LoginDialog loginD;
  private TextView dateTV;
  private TextView todayTV;
  private WeightDialog weightD;
  private Boolean dialogOpen = false;
  private View dayViewChip;
  /**
   * Counts replies that have been handled. updateData sets it to 0, each handled reply adds one,
   * and the screen renders when it reaches 2.
   */
  private int serverCalls = 2;
  private SharedPreferences prefs;
  /**
   * Set true as soon as showMenu runs. It goes false only when hideMenu's out-animation ends, or
   * at once in hideMenuNow.
   */
  private Boolean menuOpen = false;
  private Button btnCustom;
  private Button btnSearch;
  private Button btnScan;
  private Button btnFavs;
  private Button btnCloseMenu;
  private ProgressDialog processDialog;
  
  // Override Functions
  @Override
  public void onBackPressed(){
    // Back is ignored in this section
  }
  @Override
  protected void onStart() {
    super.onStart();
    EasyTracker.getInstance().activityStart(this);
  }
  @Override
  protected void onStop() {
    super.onStop(); 
    EasyTracker.getInstance().activityStop(this);
  }
  @Override
  protected void onResume() {
    super.onResume();
    getApp().googleTrackEvent("Progress", "view", "View progress section", 0);
    // Let the device sensor decide the orientation
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    // Remember this activity as the last one shown
    SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
    e.putString("last_activity", this.getClass().getSimpleName());
    e.commit();
    background = (ImageView) findViewById(R.id.backgroundLockout);
    // When logged out, the lockout image covers the screen and takes taps. onClick has no branch
    // for it, so a tap there changes nothing.
    if (!getApp().isLoggedIn()){
      background.setVisibility(View.VISIBLE);
      background.setOnClickListener(this);
    }else{
      // When logged in and online, the lockout is hidden and the data is fetched again on every
      // resume, so coming back to the screen refreshes it.
      if (getApp().isNetworkAvailable()){
        background.setVisibility(View.INVISIBLE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        updateData();
      }else{
        background.setVisibility(View.VISIBLE);
        background.setOnClickListener(this);
        callAlert(getString(R.string.error_no_network_message), getString(R.string.error_no_network_title));
      }
    }
  }
  /**
   * Sends today's date as startDate. The counter is reset to 0 before both tasks start, so
   * populateStuff renders after the second reply. The carb history request asks for pastLimit 28.
   * GetUserInfo passes 0, and doInBackground sends neither the date nor the limit for that action.
   */
  protected void updateData(){
    String startDate = getDateTime();
    serverCalls = 0;
    showProcessing();
    if(getApp().isNetworkAvailable()){
      // Both requests read userID and token from default preferences. If those are missing they
      // fall back to 0 and "".
      new serverCall("DailyCarbHistory", prefs.getInt("userID", 0), prefs.getString("token", ""), startDate, 28).execute();
      new serverCall("GetUserInfo", prefs.getInt("userID", 0), prefs.getString("token", ""), startDate, 0).execute();
    }else{
      callAlert(getString(R.string.error_no_network_message), getString(R.string.error_no_network_title));
    }
  }
  /**
   * Simple cancelable alert whose OK button only closes it. It is built on ProgressParent.self.
   */
  private void callAlert(String message, String title){
    AlertDialog.Builder dialog = new AlertDialog.Builder(ProgressParent.self);
    dialog.setTitle(title);
    dialog.setMessage(message);
    dialog.setCancelable(true);
    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
      public void onClick(DialogInterface dialog, int id){
        dialog.cancel();
      }
    });
    dialog.show();
  }
  /**
   * Called once per handled carb-history or user-info reply, in whichever order they arrive. Only
   * the second call renders. populateDate must run first because it sets dayIndex, which
   * populateDayView reads.
   */
  private void populateStuff(){
    serverCalls++;
    if(serverCalls==2){
      hideProcessing();
      populateDate();
      populateDayView();
      setUserInfo();
    }
  }
  /**
   * Reads the carbArray row at dayIndex and userObj. Any missing or unparsable key throws
   * JSONException, which skips the rest of the method and only prints the stack trace, so earlier
   * views keep what was already set.
   */
  private void populateDayView(){
    try{
      JSONObject dayObj = carbArray.getJSONObject(dayIndex);
      // CARBS
      chipCarbsTV.setText(dayObj.getString("NetCarbs")+"g");
      
      // PERCENTAGES
      double energyD = dayObj.getDouble("Energy");
      // Fat energy is taken as the remainder. For example, Energy 1000, carb 200 and protein 300
      // give fat 500, so the shares are 0.5, 0.2 and 0.3, shown as 50%, 20% and 30%. When Energy
      // is 0 the float shares are NaN and Math.round makes them 0%.
      double carbD = dayObj.getDouble("EnergyFromCarbohydrate");
      double proteinD = dayObj.getDouble("EnergyFromProtein");
      double fatD = energyD-(carbD+proteinD);
      float fatF = (float) (fatD/energyD);
      float proteinF = (float) (proteinD/energyD);
      float carbF = (float) (carbD/energyD);
      // Formats with the default locale to one decimal place, e.g. 1234.56 becomes "1234.6".
      chipCaloriesTV.setText(String.format("%.1f", energyD));
      chipFatPercentTV.setText(Math.round(100*fatF)+"%");
      chipProteinPercentTV.setText(Math.round(100*proteinF)+"%");
      chipCarbPercentTV.setText(Math.round(100*carbF)+"%");
      
      // CARB PROGRESS BAR
      int leftVal = 0;
      int rightVal = 0;
      String leftStr = "0";
      String rightStr = "0";
      // The cast truncates, so 24.9 g counts as 24 for the bar and the colour tests.
      int curCarbs = (int)dayObj.getDouble("NetCarbs");
      String phase = userObj.getString("CurrentPhase");
      int carbLevel;
      // An empty level code becomes 0. That matches none of the numbered levels, so phases "68"
      // and "69" fall to their else branches. Phases "67" and "70" ignore the level.
      if(userObj.getString("NetCarbsLevelLUTCode").length()==0){
        carbLevel = 0;
      }else{
        carbLevel = userObj.getInt("NetCarbsLevelLUTCode");
      }
      
      /*
      leftVal = bar position where green starts
      leftStr = carbs needed to start in green
      rightVal = bar position of the limit
      rightStr = limit where user exceeds in red
       */
      
      if(phase.equals("67")){
        // The bar track runs to position 90. Here green starts at round(90 × 0.8) = 72, while the
        // gram labels 20 and 25 drive the colour tests below.
        leftVal = Math.round((float)90 * 0.8f);
        leftStr = "20";
        rightVal = 90;
        rightStr = "25";
      }else if(phase.equals("68")){
        if(carbLevel==2){
          // round(90 × 0.8333) = round(74.997) = 75.
          leftVal = Math.round((float)90 * 0.8333f);
          leftStr = "25";
          rightVal = 90;
          rightStr = "30";
        
        }else if(carbLevel==3){
          // round(90 × 0.875) = round(78.75) = 79.
          leftVal = Math.round((float)90 * 0.875f);
          leftStr = "35";
          rightVal = 90;
          rightStr = "40";
        
        }else if(carbLevel==4){
          // round(90 × 0.90) = 81.
          leftVal = Math.round((float)90 * 0.90f);
          leftStr = "45";
          rightVal = 90;
          rightStr = "50";
        }else{
          leftVal = Math.round((float)90 * 0.8333f);
          leftStr = "25";
          rightVal = 90;
          rightStr = "30";
        }
      }else if(phase.equals("69")){
        if(carbLevel==5){
          // leftVal -1 marks a bar with no lower green bound. The colour test below then shows
          // anything under the limit as teal.
          leftVal = -1;
          leftStr = "0";
          rightVal = 90;
          rightStr = "60";
        }else if(carbLevel==6){
          leftVal = -1;
          leftStr = "0";
          rightVal = 90;
          rightStr = "70";
        }else{
          leftVal = -1;
          leftStr = "0";
          rightVal = 90;
          rightStr = "60";
        }
      }else if(phase.equals("70")){
        leftVal = Math.round((float)90 * 0.8f);
        leftStr = "80";
        rightVal = 90;
        rightStr = "100";
      }
      // Scales grams onto the 0..90 track against the limit in rightStr. For example, in phase
      // "67" 15 g gives 15 / 25 × 90 = 54, and 30 g gives 108, past the limit mark at 90.
      int carbBarVal = Math.round((float)curCarbs / Integer.valueOf(rightStr) * (float)90);
      String colorStr;
      // The order of the tests decides the colour. In phase "67": 15 g is teal (under 20), 22 g is
      // green, 25 g is still green because it is not above 25, and 26 g is red. In phase "69" with
      // leftStr "0", the first test never holds for non-negative grams, so 50 g is teal by the
      // second test, 60 g is green and 61 g is red.
      if(curCarbs < Integer.valueOf(leftStr)){
        colorStr = "teal";
        chipCarbsTV.setTextColor(getResources().getColor(R.color.progress_teal));
        btnChipPlus.setBackgroundResource(R.drawable.btn_selec_plus_teal);
      }else if(leftVal==-1 && curCarbs < Integer.valueOf(rightStr)){
        colorStr = "teal";
        chipCarbsTV.setTextColor(getResources().getColor(R.color.progress_teal));
        btnChipPlus.setBackgroundResource(R.drawable.btn_selec_plus_teal);
      }else if(curCarbs > Integer.valueOf(rightStr)){
        colorStr = "red";
        chipCarbsTV.setTextColor(getResources().getColor(R.color.progress_red));
        btnChipPlus.setBackgroundResource(R.drawable.btn_selec_plus_red);
      }else if(curCarbs >= Integer.valueOf(leftStr)){
        colorStr = "green";
        chipCarbsTV.setTextColor(getResources().getColor(R.color.progress_green));
        btnChipPlus.setBackgroundResource(R.drawable.btn_selec_plus_green);
      }else{
        colorStr = "teal";
        chipCarbsTV.setTextColor(getResources().getColor(R.color.progress_teal));
        btnChipPlus.setBackgroundResource(R.drawable.btn_selec_plus_teal);
      }
      
      // The bar gets the same colour name as the text and plus button. invalidate makes it redraw
      // with the new values.
      chipCarbBar.setValues(carbBarVal, leftVal, leftStr, rightVal, rightStr, colorStr);
      chipCarbBar.invalidate();
      // WEIGHT PROGRESS BAR
      colorStr = "blue";
      // The goal weight labels the left end (10) and the start weight labels the right end (90),
      // so losing weight moves the marker left.
      String startStr = userObj.getString("StartWeight");
      String goalStr = userObj.getString("GoalWeight");
      leftStr = goalStr;
      rightStr = startStr;
      leftVal = 10;
      rightVal = 90;
      
      int goalVal = (int) userObj.getDouble("GoalWeight");
      int startVal = (int) userObj.getDouble("StartWeight");
      int curWeight = (int) userObj.getDouble("CurrentWeight");
      // Map the current weight onto the 10..90 track between goal and start
      int fRange = startVal-goalVal;
      // Weights are truncated to ints first. For example, start 200, goal 160 and current 180 give
      // range 40, ratio 2.0 and difference 20, so the marker sits at 20 × 2 + 10 = 50. A weight
      // above the start lands past 90, and one below the goal lands under 10.
      float fRatio = 80f / fRange;
      int fRangeDif = curWeight-goalVal;
      int fCurVal = (int) (fRangeDif*fRatio + 10f);
      
      chipWeightBar.setValues(fCurVal, leftVal, leftStr, rightVal, rightStr, colorStr);
      chipWeightBar.invalidate();
      
      // PIE GRAPH
      final DefaultPieDataset dataset = new DefaultPieDataset();
      // Keys "one", "two" and "three" must match the section keys painted in createChart, here for
      // carb, fat and protein. The values are the rounded percentages shown in the text views.
      dataset.setValue("one", new Double(Math.round(100*carbF)));
      dataset.setValue("two", new Double(Math.round(100*fatF)));
      dataset.setValue("three", new Double(Math.round(100*proteinF)));
      chipPieGraphParent.setChart(createChart(dataset));
      // addView would fail if the view already had a parent, so it is removed first. removeView
      // does nothing on the first pass, when the view is not yet a child.
      chipPieWrapper.removeView(chipPieGraphParent);
      chipPieWrapper.addView(chipPieGraphParent);
      
      // With no energy all slices are 0, so the wrapper is hidden rather than showing an empty
      // chart.
      if(energyD==0){
        chipPieWrapper.setVisibility(View.INVISIBLE);
      }else{
        chipPieWrapper.setVisibility(View.VISIBLE);
      }
      
    }catch(JSONException e){
      e.printStackTrace();
    }
  }

  // PIE GRAPH
  private static AFreeChart createChart(PieDataset dataset) {
    // create a chart...
    AFreeChart chart = ChartFactory.createPieChart("", dataset, false, true, false);
    
    // Create paints (what colors fill the graph) for each section
    PaintType paintSectionOne = new SolidColor(0x8858A6C7);
    // ARGB colours with alpha 0x88, so the sections are partly see-through over the plot's
    // background image.
    PaintType paintSectionTwo = new SolidColor(0x884CB497);
    PaintType paintSectionThree = new SolidColor(0x88E88641);
    // Create paints to use in graph
    PaintType paintWhite = new SolidColor(0xFFFFFFFF);
    PaintType paintGrey = new SolidColor(0xFFE6E6E6);
    
    // Labels are turned off and a 5-pixel white outline separates the slices. Drawing starts at
    // 180 degrees, over a grey background with a bitmap drawn behind it.
    PiePlot plot = (PiePlot) chart.getPlot();
    plot.setLabelFont(new Font("SansSerif", Typeface.NORMAL, 12));
    plot.setNoDataMessage("No data available");
    plot.setCircular(true);
    plot.setLabelGenerator(null);
    plot.setSectionPaintType("one", paintSectionOne);
    plot.setSectionPaintType("two", paintSectionTwo);
    plot.setSectionPaintType("three", paintSectionThree);
    plot.setStartAngle(180);
    plot.setSectionOutlinePaintType("one", paintWhite);
    plot.setSectionOutlinePaintType("two", paintWhite);
    plot.setSectionOutlinePaintType("three", paintWhite);
    plot.setSectionOutlineStroke("one", 5f);
    plot.setSectionOutlineStroke("two", 5f);
    plot.setSectionOutlineStroke("three", 5f);
    plot.setOutlineVisible(false);
    plot.setBackgroundPaintType(paintGrey);
    plot.setInsets(new RectangleInsets(0, 0, 0, 0));
    // The method is static and has no activity, so the resources come through
    // TorveviaApp.getContext(). The cast requires graph_bg2 to be a bitmap drawable.
    plot.setBackgroundImage((BitmapDrawable) TorveviaApp.getContext().getResources().getDrawable(R.drawable.graph_bg2));
    chart.setPadding(new RectangleInsets(0, 0, 0, 0));
    chart.setBorderVisible(false);
    return chart;
  }
  
  private void setUserInfo(){
    // "#.#" keeps at most one decimal and drops a trailing zero, e.g. 180.0 shows as "180lbs" and
    // 180.46 as "180.5lbs". If the key is missing, the text is set to empty.
    DecimalFormat decimalFormat = new DecimalFormat("#.#");
    String curWeight = "";
    try{
      curWeight = String.format(decimalFormat.format(userObj.getDouble("CurrentWeight")))+"lbs";
    }catch(JSONException e){
      e.printStackTrace();
    }
    chipCurWeightTV.setText(curWeight);
  }
  
  private void populateDate(){
    // The last row counts as today. A fresh load moves to today when dayIndex is -1, and the
    // one-time "newUserProgress" flag also forces today and is then cleared. Otherwise the chosen
    // day is kept across refreshes.
    days = carbArray.length();
    todayIndex = carbArray.length()-1;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    if(prefs.getBoolean("newUserProgress", false)){
      dayIndex = todayIndex;
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("newUserProgress", false);
      editor.commit();
    }else if(dayIndex==-1){
      dayIndex = todayIndex;
    }
    if(dayIndex==todayIndex){
      todayTV.setVisibility(View.VISIBLE);
    }else{
      todayTV.setVisibility(View.GONE);
    }
    try{
      JSONObject row = carbArray.getJSONObject(dayIndex);
      SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
      // The row's StartDate string is parsed and shown in the default locale's date style.
      Date date = new Date(row.getString("StartDate"));
      DateFormat df = DateFormat.getDateInstance();
      String newDateStr = df.format(date);
      dateTV.setText(newDateStr);
      // Turn off the right arrow if at the last day
      if(dayIndex==days-1){
        btnRight.setClickable(false);
        btnRight.setEnabled(false);
        btnRight.setSelected(true);
      }else{
        // The right arrow is re-enabled only if an earlier stop at the last day had marked it
        // selected.
        if(btnRight.isSelected()){
          btnRight.setClickable(true);
          btnRight.setEnabled(true);
          btnRight.setSelected(false);
        }
      }
    }catch(JSONException e){
      e.printStackTrace();
    }
  }
  /**
   * Today's date as MM/dd/yyyy, sent as startDate by updateData.
   */
  private String getDateTime(){
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    Date date = new Date();
    return dateFormat.format(date);
  }
  @Override
  protected void onPause() {
    super.onPause();
    // The menu is removed at once, without animating, so it is not left half-shown while the
    // activity is in the background.
    if(menuOpen){
      hideMenuNow();
    }
    getApp().closeDialog(); // if a dialog is open, we want to close it when the activity goes in background
  }
  /**
   * Runs when newDay's slide-out ends. It re-renders the current dayIndex and clears the arrows'
   * selected state.
   */
  private void movinDone(){
    populateDayView();
    movin = false;
    btnRight.setSelected(false);
    btnLeft.setSelected(false);
  }
  /**
   * Resets graphTrayDown so the next openGraphTray slides the tray down again. It slides the list
   * out left for the next day or right for the previous one. dayIndex is not changed here.
   */
  private void newDay(Boolean nextDay){
    graphTrayDown = false;
    Animation animOut;
    if(nextDay){
      animOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
    }else{
      animOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
    }
    animOut.setAnimationListener(new Animation.AnimationListener(){
      @Override
      public void onAnimationStart(Animation animation){
      }
      @Override
      public void onAnimationEnd(Animation animation){
        movinDone();
      }
      @Override
      public void onAnimationRepeat(Animation animation){
      }
    });
    listHolder.startAnimation(animOut);
  }
  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    // Preferences are loaded first because updateData reads userID and token from this field.
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    setContentView(R.layout.progress);
    titleString = (TextView) findViewById(R.id.sectiontitle);
    getApp().setTitleStyle(titleString);
    URL = getApp().getUrl();
    btnLeft = (ImageButton) findViewById(R.id.progress_btn_left_arrow);
    btnRight = (ImageButton) findViewById(R.id.progress_btn_right_arrow);
    btnLeft.setOnClickListener(this);
    btnRight.setOnClickListener(this);
    dateTV = (TextView) findViewById(R.id.progress_tv_date);
    todayTV = (TextView) findViewById(R.id.progress_tv_today);
    listHolder = (RelativeLayout) findViewById(R.id.progressListHolder);
    // todayIndex is still -1 here, which populateDate later reads as "show today".
    dayIndex = todayIndex;
    /* NEW CHIP TRAYS */
    btnChipGraph = (Button) findViewById(R.id.btn_graph);
    btnChipGraph.setOnClickListener(this);
    // Add items button
    btnChipPlus = (Button) findViewById(R.id.btn_plus);
    btnChipPlus.setOnClickListener(this);
    blockPlus = (LinearLayout) findViewById(R.id.block_plus);
    blockPlus.setOnClickListener(this);
    // Weight button
    btnChipWeight = (Button) findViewById(R.id.btn_weight);
    btnChipWeight.setOnClickListener(this);
    blockWeight = (LinearLayout) findViewById(R.id.block_weight);
    blockWeight.setOnClickListener(this);
    /* ID block of new chips */
    chipGraphTray = (LinearLayout) findViewById(R.id.graph_tray);
    chipPieWrapper = (RelativeLayout) findViewById(R.id.pie_chart_wrapper);
    // Built in code and attached to chipPieWrapper only in populateDayView.
    chipPieGraphParent = new GraphView(this);
    chipCarbBlock = (RelativeLayout) findViewById(R.id.carb_block);
    chipWeightLayout = (RelativeLayout) findViewById(R.id.weight_layout);
    // The listener removes itself in onGlobalLayout, so the positions are measured once, after the
    // first layout.
    vto = listHolder.getViewTreeObserver();
    vto.addOnGlobalLayoutListener(this);
    // Carb section textviews
    chipCarbsTV = (TextView) findViewById(R.id.carbs_tv);
    chipCurWeightTV = (TextView) findViewById(R.id.cur_weight_tv);
    chipCaloriesTV = (TextView) findViewById(R.id.calories_tv);
    // Percentage textviews
    chipCarbPercentTV = (TextView) findViewById(R.id.carb_percent_tv);
    chipFatPercentTV = (TextView) findViewById(R.id.fat_percent_tv);
    chipProteinPercentTV = (TextView) findViewById(R.id.protein_percent_tv);
    // Add carb progress bar
    LinearLayout chipCarbSliderLayout = (LinearLayout) findViewById(R.id.carbSliderLayout);
    // The bars are created in code with a type string and placed in the placeholder layouts.
    chipCarbBar = new ProgressBarView(this, "carb");
    chipCarbSliderLayout.addView(chipCarbBar);
    // Add weight progress bar
    LinearLayout chipWeightSliderLayout = (LinearLayout) findViewById(R.id.weightSliderLayout);
    chipWeightBar = new ProgressBarView(this, "weight");
    chipWeightSliderLayout.addView(chipWeightBar);
    menuHolder = (RelativeLayout) super.findViewById(R.id.menu_holder);
    // Inflated against the parent activity and kept detached until showMenu adds it to menuHolder.
    menuTray = LayoutInflater.from(this.getParent()).inflate(R.layout.menu_add_item, null);
    btnSearch = (Button) menuTray.findViewById(R.id.btn_search);
    btnScan = (Button) menuTray.findViewById(R.id.btn_scan);
    btnCustom = (Button) menuTray.findViewById(R.id.btn_custom);
    btnFavs = (Button) menuTray.findViewById(R.id.btn_favorite);
    btnSearch.setOnClickListener(this);
    btnScan.setOnClickListener(this);
    btnCustom.setOnClickListener(this);
    btnFavs.setOnClickListener(this);
    RelativeLayout rowSync = (RelativeLayout) menuTray.findViewById(R.id.row_sync);
    // The sync row of the shared menu layout is hidden in this section.
    rowSync.setVisibility(View.GONE);
    btnCloseMenu = (Button) menuTray.findViewById(R.id.btn_close_menu);
    // Alpha 150 out of 255 makes the close button's background partly see-through.
    btnCloseMenu.getBackground().setAlpha(150);
    btnCloseMenu.setOnClickListener(this);
    // Repeat wrapper background image

    LinearLayout wrapper = (LinearLayout) findViewById(R.id.content_wrapper);
    // mutate comes before changing the tile mode so the change does not reach drawable state
    // shared with other uses of the same resource.
    Drawable bg = wrapper.getBackground();
    if(bg != null){
      if(bg instanceof BitmapDrawable){
        BitmapDrawable bmp = (BitmapDrawable) bg;
        bmp.mutate();
        bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
      }
    }
    LinearLayout dateHdr = (LinearLayout) findViewById(R.id.progress_date_nav_layout);
    bg = dateHdr.getBackground();
    if(bg != null){
      if(bg instanceof BitmapDrawable){
        BitmapDrawable bmp = (BitmapDrawable) bg;
        bmp.mutate();
        bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
      }
    }
    // End repeat wrapper background image
  }
  private void ShowWeightDialog(){
    // Full-screen dialog pinned to the top. Orientation is locked while it is open, and onDismiss
    // restores sensor orientation and fetches fresh data.
    weightD = new WeightDialog(ProgressParent.self, R.style.track_screen_dialog, this);
    weightD.setCancelable(true);
    weightD.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    weightD.getWindow().getAttributes().windowAnimations = R.style.TrackDialogAnimation;
    weightD.setOnDismissListener(this);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    weightD.show();
    weightD.getWindow().setGravity(Gravity.TOP);
    getApp().googleTrackEvent("Track weight", "track", "weight", 0);
  }
  @Override
  public void onDismiss(DialogInterface dialog){
    ProgressParent.self.weightDialogVisible = false;
    updateData();
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
  }
  /**
   * True while the graph tray is open (slid down).
   */
  private Boolean graphTrayDown = false;
  /**
   * Each call toggles the tray. The tray slides by its own full height, and fillAfter keeps it at
   * the end position. The weight block slides in pixels from its current top to the other resting
   * top.
   */
  private void openGraphTray(String val){
    Boolean trayGoUp = false;
    if(graphTrayDown){
      trayGoUp = true;
      graphTrayDown = false;
    }else{
      graphTrayDown = true;
      getApp().googleTrackEvent("View nutrient breakdown", "view", "", 0);
    }
    Animation trayAnim;
    if(trayGoUp){
      trayAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
      trayAnim.setDuration(300);
      trayAnim.setFillAfter(true);
      trayAnim.setInterpolator(new AccelerateInterpolator());
    }else{
      trayAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 1f);
      trayAnim.setDuration(300);
      trayAnim.setFillAfter(true);
      trayAnim.setInterpolator(new AccelerateInterpolator());
    }
    chipGraphTray.startAnimation(trayAnim);
    Animation weightAnim;
    if(trayGoUp){
      float weightTop = chipWeightLayout.getTop();
      // The offsets are absolute pixels relative to the block's current top. For example, with up
      // 320, down 470 and top 320, opening animates from 0 to 150 and closing from 150 to 0. There
      // is no fillAfter here, so resetWeightLayout moves the block when the animation ends.
      weightAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.ABSOLUTE, weightLayoutDown-weightTop, TranslateAnimation.ABSOLUTE, weightLayoutUp-weightTop);
      weightAnim.setDuration(300);
      weightAnim.setInterpolator(new AccelerateInterpolator());
    }else{
      float weightTop = chipWeightLayout.getTop();
      weightAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.ABSOLUTE, weightLayoutUp-weightTop, TranslateAnimation.ABSOLUTE, weightLayoutDown-weightTop);
      weightAnim.setDuration(300);
      weightAnim.setInterpolator(new AccelerateInterpolator());
    }
    weightAnim.setAnimationListener(new Animation.AnimationListener(){
      @Override
      public void onAnimationStart(Animation animation){
        
      }
      @Override
      public void onAnimationEnd(Animation animation){
        resetWeightLayout();
      }
      @Override
      public void onAnimationRepeat(Animation animation){
      }
    });
    chipWeightLayout.startAnimation(weightAnim);
  }
  /**
   * After the animation, getTop still reports the laid-out position. A block resting at the lower
   * top gets the upper margin and weightLayoutHeight; any other top gets the lower margin and a
   * height grown by the tray height plus 20.
   */
  private void resetWeightLayout(){
    Boolean up = false;
    if(chipWeightLayout.getTop() == weightLayoutDown){
      up = true;
    }
    if(up){
      int top = (int) weightLayoutUp;
      RelativeLayout.LayoutParams Rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, weightLayoutHeight);
      Rlp.setMargins(0, top, 0, 0);
      chipWeightLayout.setLayoutParams(Rlp);
    }else{
      int top = (int) weightLayoutDown;
      RelativeLayout.LayoutParams Rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, (chipWeightLayout.getHeight()+chipGraphTray.getHeight()+20));
      Rlp.setMargins(0, top, 0, 0);
      chipWeightLayout.setLayoutParams(Rlp);
    }
  }
  private TorveviaApp getApp(){
    // The cast requires the application class to be TorveviaApp.
    return (TorveviaApp) super.getApplication();
  }
  
  @Override
  public void onClick(View v){
    // Views are told apart by identity. Left stops at index 0, which disables and marks the left
    // arrow. For example, with 28 days, pressing left on day 27 moves to 26 and re-enables the
    // right arrow.
    if(v == btnLeft) {
      // Do nothing if already on far left
      if(dayIndex > 0) {
        dayIndex--;
        if(dayIndex == 0){
          btnLeft.setClickable(false);
          btnLeft.setEnabled(false);
          btnLeft.setSelected(true);
        }
        populateDate();
        populateDayView();
      }
      if(dayIndex < days -1 && !btnRight.isEnabled()){
        btnRight.setClickable(true);
        btnRight.setEnabled(true);
      }
    } else if (v == btnRight) {
      // Mirrors the left arrow: the last index disables and marks the right arrow, and any index
      // above 0 re-enables the left one.
      if (dayIndex < days - 1) {
        dayIndex++;
        if (dayIndex == days - 1) {
          btnRight.setClickable(false);
          btnRight.setEnabled(false);
          btnRight.setSelected(true);
        }
        populateDate();
        populateDayView();
      }
      if (dayIndex > 0 && !btnLeft.isEnabled()) {
        btnLeft.setClickable(true);
        btnLeft.setEnabled(true);
      }
    } else if(v == btnChipGraph){
      openGraphTray("chip");
    } else if(v == btnChipWeight || v == blockWeight){
      ShowWeightDialog();
    } else if(v == btnChipPlus || v == blockPlus){
      // menuOpen becomes false only when the hide animation ends, so a tap during that animation
      // calls hideMenu again instead of showMenu.
      if(menuOpen){
        hideMenu();
      }else{
        showMenu();
      }
    } else if(v == btnCloseMenu){
      hideMenu();
    } else if(v == btnSearch){
      getApp().goToTabFrom(0, "progress");
    } else if(v== btnScan){
      getApp().googleTrackEvent("Scan UPC", "scan", "From Progress", 0);
      // Scanning and custom items are handled by the parent activity.
      ProgressParent.self.scanItem();
    } else if(v==btnCustom){
      ProgressParent.self.customItems();
    } else if(v==btnFavs){
      getApp().goToTabFrom(6, "progress");
    }
  }
  
  private void showProcessing(){
    // The dialog is created once on ProgressParent.self and later only shown again, so repeated
    // refreshes reuse the same instance.
    if(processDialog == null){
      processDialog = ProgressDialog.show(ProgressParent.self, "", getString(R.string.processing), true);
    }else{
      processDialog.show();
    }
  }
  
  /**
   * Only reached through populateStuff or a failed reply, after updateData has shown the dialog, so
   * processDialog is already set.
   */
  private void hideProcessing(){
    processDialog.hide();
  }
  @Override
  protected void onDestroy(){
    super.onDestroy();
    // Hiding keeps the dialog's window; it is released here.
    if(processDialog != null){
      processDialog.dismiss();
    }
  }
  @Override
  public void onGlobalLayout(){
    // The listener is removed before measuring so later layouts do not run this again. For
    // example, list top 100, carb block 200 and tray 150 give up = 320 and down = 470.
    vto = listHolder.getViewTreeObserver();
    vto.removeGlobalOnLayoutListener(this);
    weightLayoutUp = listHolder.getTop() + chipCarbBlock.getHeight() + 20;
    weightLayoutDown = listHolder.getTop() + chipCarbBlock.getHeight() + chipGraphTray.getHeight() + 20;
    weightLayoutDownV2 = chipGraphTray.getHeight();
    int top = listHolder.getTop() + chipCarbBlock.getHeight() + 20;
    // The weight block starts at the upper top and is made taller by the tray height plus 20.
    RelativeLayout.LayoutParams Rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, (chipWeightLayout.getHeight()+chipGraphTray.getHeight()+20));
    Rlp.setMargins(0, top, 0, 0);
    chipWeightLayout.setLayoutParams(Rlp);
    // getHeight still returns the pre-layout value until the new params are applied, so this
    // equals the height just requested above.
    weightLayoutHeight = chipWeightLayout.getHeight() + chipGraphTray.getHeight() + 20;
  }
  private void showMenu(){
    // Adding a view that already has a parent would fail. onClick calls this only while menuOpen
    // is false, and menuOpen is set right away.
    menuHolder.addView(menuTray);
    menuOpen = true;
    menuHolder.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    menuTray.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    Animation anim = AnimationUtils.loadAnimation(this, R.anim.map_search_tray_in);
    anim.setAnimationListener(new Animation.AnimationListener(){
      public void onAnimationStart(Animation animation){
      }
      public void onAnimationEnd(Animation animation){
      }
      @Override
      public void onAnimationRepeat(Animation animation){
      }
    });
    menuHolder.startAnimation(anim);
    // Records "progress" as the return section while the menu is open. hideMenu sets the string
    // "null".
    getApp().setReturnSection("progress");
  }
  private void hideMenu(){
    Animation anim = AnimationUtils.loadAnimation(this, R.anim.map_search_tray_out);
    anim.setAnimationListener(new Animation.AnimationListener(){
      public void onAnimationStart(Animation animation){
      }
      public void onAnimationEnd(Animation animation){
        // The tray is detached only after the slide-out finishes, so it stays visible during the
        // animation.
        menuHolder.removeView(menuTray);
        menuOpen = false;
      }
      @Override
      public void onAnimationRepeat(Animation animation){
      }
    });
    menuHolder.startAnimation(anim);
    getApp().setReturnSection("null");
  }
  private void hideMenuNow(){
    // Immediate version used on pause, with no animation or return-section change.
    menuHolder.removeView(menuTray);
    menuOpen = false;
  }
  /**
   * One request per instance, as an AsyncTask can run only once. The fields hold the form values
   * sent in doInBackground.
   */
  public class serverCall extends AsyncTask<Void, Void, String>{
    private String action;
    private int uid;
    private String token;
    private String startDate;
    private int pastLimit;
    public serverCall(String action,int us, String to, String start, int past){
      this.action = action;
      this.uid = us;
      this.token = to;
      this.startDate = start;
      this.pastLimit = past;
    }
    @Override
    protected void onPostExecute(String result){
      super.onPostExecute(result);
      // null means doInBackground caught an IOException. Like a failed or unreadable reply, it
      // hides the processing dialog and says so.
      if(result == null){
        hideProcessing();
        callAlert(getString(R.string.global_network_failure_message), getString(R.string.global_network_failure_title));
        return;
      }
      try{
        // The reply must be a JSON object with a boolean "success" and a "data" object holding a
        // "Table" array. Anything else lands in the catch and shows the failure alert.
        JSONObject jObject = new JSONObject(result);
        Boolean success = jObject.getBoolean("success");
        if(success){
          JSONObject data = jObject.getJSONObject("data");
          if(this.action.equals("DailyCarbHistory")){
            carbArray = data.getJSONArray("Table");
            populateStuff();
          }else if(this.action.equals("GetUserInfo")){
            JSONArray userArray = data.getJSONArray("Table");
            // The first table row is the user. optInt falls back to TorveviaApp's phase and level
            // defaults when those keys are missing or not numbers.
            userObj = userArray.getJSONObject(0);
            getApp().validateUserData(userObj);
            getApp().updateSettings(userObj.getString("UserName"), userObj.getString("FName"), userObj.getString("LName"), userObj.getString("Email"), userObj.optInt("CurrentPhase", TorveviaApp.PHASE1),userObj.optInt("NetCarbsLevelLUTCode", TorveviaApp.DEFAULT_NET_CARBS_LEVEL_CODES.get(TorveviaApp.PHASE1)), userObj.getString("StartWeight"), userObj.getString("GoalWeight"));
            populateStuff();
          }else if(this.action.equals("DailyWeightHistory")){
            // Stores the weight history without calling populateStuff, so it never counts toward
            // the two replies needed to render.
            weightArray = data.getJSONArray("Table");
          }
        }else{
          // A reply with success false hides the dialog and shows the network failure alert, and
          // no data is stored.
          hideProcessing();
          callAlert(getString(R.string.global_network_failure_message), getString(R.string.global_network_failure_title));
        }
      }catch(JSONException e){
        e.printStackTrace();
        hideProcessing();
        callAlert(getString(R.string.global_network_failure_message), getString(R.string.global_network_failure_title));
      }
    }
    @Override
    protected String doInBackground(Void...params){
      // Runs off the UI thread. GetUserInfo posts action, userID and token. Every other action
      // also posts startDate and pastLimit, all form-encoded.
      String responseStr = "";
      HttpClient client = new DefaultHttpClient();
      try{
        HttpPost httppost = new HttpPost(URL);
        List<NameValuePair> nameValuePairs;
        if(this.action.equals("GetUserInfo")){
          nameValuePairs = new ArrayList<NameValuePair>(3);
          nameValuePairs.add(new BasicNameValuePair("action", this.action));
          nameValuePairs.add(new BasicNameValuePair("userID", Integer.toString(this.uid)));
          nameValuePairs.add(new BasicNameValuePair("token", this.token));
        }else{
          nameValuePairs = new ArrayList<NameValuePair>(6);
          nameValuePairs.add(new BasicNameValuePair("action", this.action));
          nameValuePairs.add(new BasicNameValuePair("userID", Integer.toString(this.uid)));
          nameValuePairs.add(new BasicNameValuePair("token", this.token));
          nameValuePairs.add(new BasicNameValuePair("startDate", this.startDate));
          nameValuePairs.add(new BasicNameValuePair("pastLimit", Integer.toString(this.pastLimit)));
        }
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse response = client.execute(httppost);
        InputStream content = response.getEntity().getContent();
        BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
        String s = "";
        // Lines are joined with no separator, so line breaks are dropped, which JSON parsing
        // tolerates.
        while((s = buffer.readLine()) != null){
          responseStr += s;
        }
        return responseStr;
      }catch(IOException ex){
        Log.e(TAG, "%%%%%%%%%% IOException", ex);
      }finally{
        // Each task owns its client, so shutting the connection manager down here in finally
        // releases its connections on success and on failure.
        client.getConnectionManager().shutdown();
      }
      return null;
    }
  }
}
