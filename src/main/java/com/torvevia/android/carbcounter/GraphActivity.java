/*
 * Shows two landscape charts, daily net carbs and daily weight, one at a time in a custom chart
 * view. A button switches between the charts, and a week/month toggle sets the visible date span.
 * On creation it builds both charts from whatever the two static series collections hold, then
 * starts two background POST requests, one per history. Each finished request goes through
 * processData, which replaces its series and bumps a shared counter. Once both have reported, both
 * charts are rebuilt from the new static data and the carb chart is shown again, while one
 * progress dialog covers both loads.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.afree.chart.AFreeChart;
import org.afree.chart.StandardChartTheme;
import org.afree.chart.axis.DateAxis;
import org.afree.chart.axis.DateTickMarkPosition;
import org.afree.chart.axis.DateTickUnit;
import org.afree.chart.axis.DateTickUnitType;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.axis.ValueAxis;
import org.afree.chart.plot.DatasetRenderingOrder;
import org.afree.chart.plot.IntervalMarker;
import org.afree.chart.plot.Marker;
import org.afree.chart.plot.PlotOrientation;
import org.afree.chart.plot.ValueMarker;
import org.afree.chart.plot.XYPlot;
import org.afree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.afree.data.time.Day;
import org.afree.data.time.TimeSeries;
import org.afree.data.time.TimeSeriesCollection;
import org.afree.data.xy.IntervalXYDataset;
import org.afree.graphics.PaintType;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;
import org.afree.graphics.geom.OvalShape;
import org.afree.graphics.geom.Shape;
import org.afree.ui.Layer;
import org.afree.ui.LengthAdjustmentType;
import org.afree.ui.RectangleAnchor;
import org.afree.ui.RectangleInsets;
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

public class GraphActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Keys for the two charts; createChart compares its argument with the literal "carbs", so
	 * these values must stay equal to the literals used there.
	 */
	private final String CARB_CHART = "carbs";
	private final String WEIGHT_CHART = "weight";
	/**
	 * Chart currently on screen; onClick reads it to decide which chart the toggle switches to.
	 */
	private String currentChart = CARB_CHART;
    /**
     * Filled in onCreate from the application and read by every graphData request, so requests
     * must start after it is set.
     */
    private String API_URL = "";
    /**
     * Counts finished graphData requests for this activity instance; processData rebuilds both
     * charts when it reaches 2.
     */
    private int dataProcessed = 0;
    
    private ImageView toggleBtn;
    private RadioGroup graphRadio;
    private RadioButton graphWeekBtn;
    private RadioButton graphMonthBtn;
    private GraphView graphParent;
    private TextView graphTitle;
    
	/**
	 * Static, so they outlive this activity; createChart reads whatever they hold, which on a
	 * first start is null and later may be data fetched by an earlier instance.
	 */
	private static TimeSeriesCollection carbSeries;
	private static TimeSeriesCollection weightSeries;
	private ProgressDialog processDialog;
    private AFreeChart carbChart;
    private AFreeChart weightChart;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // get API base url
		API_URL = getApp().getUrl();
		
		int orientation = getResources().getConfiguration().orientation;
		// Calling finish inside onCreate makes Android go straight to onDestroy, skipping onStart,
		// so none of the setup below runs and processDialog stays null.
		if(orientation == Configuration.ORIENTATION_PORTRAIT) {

			// Graphs are only shown in landscape.
			this.finish();
			
		} else { // Landscape

			setContentView(R.layout.graph);
			
	        graphTitle = (TextView)findViewById(R.id.graphtitle);
	        Typeface futura = Typeface.createFromAsset(getAssets(), "fonts/Futura.ttc");
	        graphTitle.setTypeface(futura);
	        
	        toggleBtn = (ImageView) findViewById(R.id.graph_toggle_btn);
	        toggleBtn.setOnClickListener(this);
	        
	        graphParent = (GraphView)findViewById(R.id.graphview);
			
	    	// Built from the current static series before any request returns, so the view has
	    	// something to show while loading.
	    	carbChart = createChart(CARB_CHART);
	    	weightChart = createChart(WEIGHT_CHART);

	        graphRadio = (RadioGroup)findViewById(R.id.graphToggleGroup);

	        graphWeekBtn = (RadioButton)findViewById(R.id.graph_week_btn);
	        graphMonthBtn = (RadioButton)findViewById(R.id.graph_month_btn);

	        graphRadio.setOnCheckedChangeListener(this);    
	        
	        // Get current data for initial graph
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String startDate = getDateTime();
			
			// Two independent tasks, one per history, each sending today's date and a limit of 30,
			// with userID 0 and an empty token when none are stored; they may finish in either
			// order, which the counter in processData allows.
			new graphData("DailyCarbHistory", prefs.getInt("userID", 0), prefs.getString("token", ""), startDate, 30)
				.execute((Void)null);
			new graphData("DailyWeightHistory", prefs.getInt("userID", 0), prefs.getString("token", ""), startDate, 30)
				.execute((Void)null);
	
	    	// Set initial chart
			setChart(CARB_CHART);

		}
		
    }
    
    // Function for getting reference to the Application
    private TorveviaApp getApp() {
        return (TorveviaApp) super.getApplication();
    }
    
    // Track this screen
    @Override  
    protected void onStart() { 
        super.onStart();
		TorveviaApp app = getApp();
		// Runs on every start, not only on creation, so the event is sent each time the screen
		// becomes visible again.
		app.googleTrackEvent("View progress graphs", "view", "", 0L);
    } 
    
    // Create dateTime for Entry
    private String getDateTime() {
        
        // Two-digit month and day with a four-digit year, in the device's default time zone; sent
        // to the server as startDate.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        Date date = new Date();
        return dateFormat.format(date);
        
    }
    
    /**
     * Swaps the displayed chart and restyles the toggle image, radio backgrounds and title in that
     * chart's colors, then reapplies the week or month span, because each chart keeps its own axis
     * range.
     */
    private void setChart(String t) {
    	
    	currentChart = t;
    	
    	if(currentChart == CARB_CHART) { 
    		toggleBtn.setImageResource(R.drawable.graph_toggle_blue_style);
    		graphWeekBtn.setBackgroundResource(R.drawable.left_toggle_button_orange);
    		graphMonthBtn.setBackgroundResource(R.drawable.right_toggle_button_orange);
    		graphTitle.setText("Carbs");
    		graphTitle.setTextColor(getResources().getColor(R.color.text_orange));
    		graphParent.setChart(carbChart);
    		
    	} else {
    		toggleBtn.setImageResource(R.drawable.graph_toggle_orange_style);
    		graphWeekBtn.setBackgroundResource(R.drawable.left_toggle_button);
    		graphMonthBtn.setBackgroundResource(R.drawable.right_toggle_button);
    		graphTitle.setText("Weight");
    		graphTitle.setTextColor(getResources().getColor(R.color.blue));
    		graphParent.setChart(weightChart);
    		
    	}
    	
    	// setDomainView works on graphParent's current chart, so it must follow the setChart call
    	// above; with no radio button checked the id is -1 and the month span is used.
    	int radioButtonID = graphRadio.getCheckedRadioButtonId();
        if(radioButtonID == graphWeekBtn.getId()) {
	    	setDomainView("week");	
        } else { 
	    	setDomainView("month");	
        }    	

        graphParent.setMaximumDrawWidth(2000);
    }
    
    /**
     * Example for week: from now minus 6 days to now plus 1 day, a 7-day span with a tick every
     * day. Otherwise the span runs from now minus 15 days to now plus 15 days, with a tick every 3
     * days.
     */
    private void setDomainView(String type) {
    	
	    AFreeChart curChart = graphParent.getChart();
	    XYPlot thePlot = curChart.getXYPlot();
	    DateAxis domainAxis = (DateAxis) thePlot.getDomainAxis();
	    Calendar calendar = Calendar.getInstance();
	    Date startDate;
	    Date endDate;
	    Date myDate = new Date(); // current date/time
	    calendar.setTime(myDate);
	
	    if(type == "week") {
	    	calendar.add(Calendar.DAY_OF_YEAR, -6);
	    	startDate = calendar.getTime();
		    calendar.add(Calendar.DAY_OF_YEAR, 7);
		    endDate = calendar.getTime();
		    domainAxis.setTickUnit(new DateTickUnit(DateTickUnitType.DAY, 1));
	    } else {
	    	calendar.add(Calendar.DAY_OF_YEAR, -15);
	    	startDate = calendar.getTime();
		    calendar.add(Calendar.DAY_OF_YEAR, 30);
		    endDate = calendar.getTime();
		    domainAxis.setTickUnit(new DateTickUnit(DateTickUnitType.DAY, 3));
	    }
	    
	    thePlot.setRangePannable(false);
	    domainAxis.setRange(startDate, endDate);
    	
    }
    
    /**
     * Builds a new chart from the static series as they are at call time and touches no instance
     * state, so onCreate and processData can both call it; "carbs" picks the carb styling and any
     * other type the weight styling.
     */
    private static AFreeChart createChart(String type) {
    	
    	/*
    	 * COLORS
    	 */
        PaintType purpleBG = new SolidColor(0xB0D7C5);
        PaintType orangeLine = new SolidColor(0xFFF9AE40);
        PaintType grayText = new SolidColor(TorveviaApp.getContext().getResources().getColor(R.color.text_dark_grey));
        PaintType gBlueLine = new SolidColor(0xFF0060AB);
        PaintType whiteText = new SolidColor(0xFFFFFFFF);
        
        Font pFont = new Font("Tahoma", Typeface.NORMAL, 28);
        Font sbFont = new Font("Tahoma", Typeface.NORMAL, 18); 
        Font lbFont = new Font("Tahoma", Typeface.BOLD, 28); 
		
        Shape dot = new OvalShape(-6, -6, 12, 12);

    	PaintType graphLinePaint;
    	if(type == "carbs") {
    		graphLinePaint = orangeLine;
    	} else {
    		graphLinePaint = gBlueLine;
    	}
    	
        // X-axis
        DateAxis domainAxis = new DateAxis("");
        domainAxis.setTickMarkPosition(DateTickMarkPosition.START);
        DateFormat df = new SimpleDateFormat("M/dd");
        domainAxis.setDateFormatOverride(df);
        domainAxis.setTickLabelPaintType(grayText);
        domainAxis.setTickLabelFont(sbFont);
	    Calendar calendar = Calendar.getInstance();
	    Date start;
	    Date end;
	    Date myDate = new Date(); // current date/time
	    calendar.setTime(myDate);

	    // Initial span is four days back to three days ahead of now; setChart replaces it with the
	    // week or month span right after.
	    calendar.add(Calendar.DAY_OF_YEAR, -4);
    	start = calendar.getTime();
	    calendar.add(Calendar.DAY_OF_YEAR, 7);
	    end = calendar.getTime();
        
	    domainAxis.setRange(start, end);
        
        // Y-axis
        ValueAxis rangeAxis = new NumberAxis("");
        rangeAxis.setTickLabelFont(pFont);
        rangeAxis.setTickLabelPaintType(grayText);
                
        // Null until a load has produced a collection for this type.
        IntervalXYDataset theData = null;
        
    	if(type == "carbs") {
    		theData = carbSeries;
    	} else {
    		theData = weightSeries;
    	}
    	
        final XYLineAndShapeRenderer thisRenderer = new XYLineAndShapeRenderer();
        
        // Series 0 is the only series each collection holds: a 3-wide line with filled 12-pixel
        // dots centered on each point, since the oval runs from -6 to 6.
        thisRenderer.setBaseShapesVisible(true);
        thisRenderer.setBaseShapesFilled(true);
        thisRenderer.setDrawSeriesLineAsPath(true);
        thisRenderer.setSeriesStroke(0, 3.0f);
        thisRenderer.setSeriesShape(0, dot);
        thisRenderer.setSeriesPaintType(0, graphLinePaint);
        
        XYPlot plot = new XYPlot(theData, domainAxis, rangeAxis, thisRenderer);
        plot.setBackgroundPaintType(new SolidColor(0xFFFFFFFF));
        plot.setRangeGridlinePaintType(grayText);
        plot.setDomainGridlinePaintType(new SolidColor(0xFFFFFFFF));
        plot.setDomainCrosshairVisible(false);
        
        plot.setRangeCrosshairVisible(true);
        
        // Override to use secondary axis
        plot.mapDatasetToRangeAxis(2, 1);
        plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
 
        // Setup Orientation
        plot.setOrientation(PlotOrientation.VERTICAL);
        
        double markerValue;
        Marker goalMarker;
        
        // Carbs get a filled band from 20 to 30 labeled TARGET on an axis from -10 to 150; weight
        // gets a 5-wide line at 130 labeled GOAL on an axis from 75 to 550. The fixed ranges cut
        // off values outside them.
        if(type == "carbs") {
        	markerValue = 20;
            final double upper = markerValue + 10;
            final double lower = markerValue;
            goalMarker = new IntervalMarker(lower, upper);
            goalMarker.setLabel("TARGET");
            goalMarker.setPaintType(orangeLine);
            goalMarker.setLabelPaintType(whiteText);
            goalMarker.setLabelOffset(new RectangleInsets(0, 0, 0, 100));
            rangeAxis.setRange(-10.0, 150.0); // Limit Y axis scale
            
            
        } else {
        	markerValue = 130;
            goalMarker = new ValueMarker(markerValue);
            goalMarker.setStroke(5.0f);
            goalMarker.setLabel("GOAL");
            goalMarker.setPaintType(gBlueLine);
            goalMarker.setLabelPaintType(gBlueLine);
            goalMarker.setLabelOffset(new RectangleInsets(25, 0, 0, 100));
            rangeAxis.setRange(75.0, 550.0); // Limit Y axis scale
        }
        
        goalMarker.setLabelFont(lbFont);
        goalMarker.setLabelAnchor(RectangleAnchor.RIGHT);
        goalMarker.setLabelOffsetType(LengthAdjustmentType.EXPAND);

        // Drawn in the background layer, so the data line stays on top of the marker.
        plot.addRangeMarker(goalMarker, Layer.BACKGROUND);

        // CREATE CHART
        AFreeChart chart = new AFreeChart("", AFreeChart.DEFAULT_TITLE_FONT, plot, false);

        StandardChartTheme theme = new StandardChartTheme("mytheme");
                
        chart.setBackgroundPaintType(new SolidColor(0xFFFFFFFF));

        chart.setBorderVisible(false);
        
        return chart;
        
    }
    
    private static IntervalXYDataset createCarbDataset() {
        
    	TimeSeries series = new TimeSeries("Series 1");
    	
        for (int i = 1; i <= 10; i++) {
            series.add(new Day(i, 10, 2011), Math.random() * 20.0 + 11.0);
        }
    	
        return new TimeSeriesCollection(series);
    	
    }
    
    private static IntervalXYDataset createWeightDataset() {
        
    	TimeSeries series = new TimeSeries("Series 1");
    	
        for (int i = 1; i <= 10; i++) {
            series.add(new Day(i, 10, 2011), Math.random() * 100.0 + 110.0);
        }
    	
        return new TimeSeriesCollection(series);
    	
    }

	/**
	 * Only the toggle image is handled; it flips between the two charts, and setChart keeps the
	 * checked week or month span.
	 */
	public void onClick(View v) {
	
		if(v == toggleBtn) {
			if(currentChart == CARB_CHART) {
	    		setChart(WEIGHT_CHART);
			} else {
	    		setChart(CARB_CHART);		
			}
		}
		
	}

	/**
	 * Each task calls this from onPreExecute; the first creates the indeterminate dialog and the
	 * second shows the same one again, so one dialog covers both loads.
	 */
	private void showProcessing() {

		if(processDialog == null) {
			processDialog = ProgressDialog.show(ProgressParent.self, "", "Loading. Please wait...", true);
		} else {
			processDialog.show();
		}
		
	}

	/**
	 * Relies on the dialog existing, which each task's onPreExecute ensures before its result
	 * arrives.
	 */
	private void hideProcessing() {
		processDialog.hide();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hiding keeps the dialog's window; it is released here.
		if(processDialog != null) {
			processDialog.dismiss();
		}
	}

	/**
	 * One POST per instance on a background thread; the reply string, or null after an I/O error,
	 * is handled on the UI thread in onPostExecute. Being an inner class lets it use API_URL, the
	 * dialog and processData.
	 */
	public class graphData extends AsyncTask<Void, Void, String> {
		private String action;
		private int uid;
		private String token;
		private String startDate;
		private int pastLimit;

		public graphData(String action, int us, String to, String start, int past) {
			this.action = action;
			this.uid = us;
			this.token = to;
			this.startDate = start;
			this.pastLimit = past;
		}

		@Override
		protected void onPreExecute() {
			showProcessing();
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);

			// The request failed; there is nothing to parse, but it is still counted, so the other
			// chart is rebuilt and the dialog hidden. The same holds below for success false or a
			// reply that can't be parsed.
			if(result == null) {
				processData(new JSONArray(), "");
				return;
			}
			
			try {
				JSONObject jObject = new JSONObject(result);
				boolean success = jObject.getBoolean("success"); 
				
				if(success) {
					JSONObject dataArray = jObject.getJSONObject("data");
					// A success reply must look like {"success": true, "data": {"Table": [rows]}};
					// a missing key throws and lands in the catch below.
					JSONArray table = dataArray.getJSONArray("Table");
					processData(table, action);
				} else {
					processData(new JSONArray(), "");
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				processData(new JSONArray(), "");
			}
			
		}

		/**
		 * Sends action, userID, token, startDate and pastLimit as a URL-encoded form body and
		 * returns the whole reply as one string.
		 */
		@Override
		protected String doInBackground(Void... params) {

			// initialize string to return using the first http request
			String responseStr = "";
			
			HttpClient httpclient = new DefaultHttpClient();
			InputStream inputStream = null;
			
	        try {
		         HttpPost httppost = new HttpPost(API_URL);
		         
		         // Add your data
		         List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
		         nameValuePairs.add(new BasicNameValuePair("action", action)); 
		         nameValuePairs.add(new BasicNameValuePair("userID", Integer.toString(uid))); 
		         nameValuePairs.add(new BasicNameValuePair("token", token));
		         nameValuePairs.add(new BasicNameValuePair("startDate", startDate));
		         nameValuePairs.add(new BasicNameValuePair("pastLimit", Integer.toString(pastLimit)));
		         
		         httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		         // Execute HTTP Post Request
		         HttpResponse response = httpclient.execute(httppost);
		         
		         /* Checking response */	         
		         HttpEntity entity = response.getEntity();
		         inputStream = entity.getContent();
		         BufferedReader BR = new BufferedReader(new InputStreamReader(inputStream));
		         
		         String s;
		         // Lines are joined without separators, which does not matter for JSON parsing.
		         while((s = BR.readLine()) != null){
		                responseStr += s;
		         }

		         return responseStr;

	        } catch (IOException e) {
	        	Log.e("GraphActivity", "%%%%%%%%%% IOException", e);
	        } finally {
	             // Runs on both the success and the error path, releasing the client's
	             // connections.
	             httpclient.getConnectionManager().shutdown();
	        }
	        
			// Reached only after an IOException; null tells onPostExecute that the request failed.
			return null;
		}
	}
	
	/**
	 * Turns table rows into one point per day for the history named by type. An empty or unknown
	 * type builds a series that is dropped, which leaves the static collection as it was, but the
	 * call still counts toward the two results.
	 */
	private void processData(JSONArray dataArray, String type) {
		
		final TimeSeries series = new TimeSeries(type);
		
		for (int i=0; i<dataArray.length(); i++) {
			 
			try {
				JSONObject row = dataArray.getJSONObject(i);
				// Each row needs StartDate in this pattern and a numeric string under NetCarbs or
				// Weight; a row failing either check is logged and skipped while the others are
				// kept, and Day keeps only the calendar day.
				SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				
				if(type.equals("DailyCarbHistory")) {
					series.add(new Day(df.parse(row.getString("StartDate"))), Double.parseDouble(row.getString("NetCarbs")));
				} else if(type.equals("DailyWeightHistory")) {
					series.add(new Day(df.parse(row.getString("StartDate"))), Double.parseDouble(row.getString("Weight")));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		if(type.equals("DailyCarbHistory")) {
			// Replaced only for a recognized type, so the createChart calls below pick up the new
			// data.
			carbSeries = new TimeSeriesCollection(series);
		} else if(type.equals("DailyWeightHistory")) {
			weightSeries = new TimeSeriesCollection(series);
		}

		dataProcessed++;
		// Exactly 2, so only the first pair of loads triggers the rebuild. The view then returns
		// to the carb chart, and the shared dialog is hidden once both have reported.
		if(dataProcessed == 2) {
			hideProcessing();
	    	carbChart = createChart(CARB_CHART);
	    	weightChart = createChart(WEIGHT_CHART);
			setChart(CARB_CHART);
		}
		
	}

	/**
	 * Changes only the chart on screen; the other one gets the span when setChart next shows it.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
        if(checkedId == graphWeekBtn.getId()) {
	    	setDomainView("week");	
        } else { 
	    	setDomainView("month");		
        }

	}

}
