package com.torvevia.android.carbcounter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Root of the Dining Out tab: a map of the restaurants of RestaurantList.xml near the device's
 * location or in a ZIP code. Tapping a pin opens MapDetailActivity in DiningOutParent's stack.
 */
public class DiningOutActivity extends MapActivity implements View.OnClickListener,
		ModMapView.PanChangeListener, ModMapView.ZoomChangeListener {

	private static final String TAG = DiningOutActivity.class.getSimpleName();
	/** Places service asked for the restaurants near a point or in a ZIP code (Factual v3 read API). */
	private static final String PLACES_URL = "http://api.v3.factual.com/t/restaurants-us";
	private static final int DEFAULT_ZOOM = 13;
	private static final int PLACES_LIMIT = 50;
	private static final String ALL_RESTAURANTS = "All Restaurants";
	/** Highest net carbs per phase 1..4, the upper end of the menu's carb range. */
	private static final int[] PHASE_MAX_CARBS = {20, 50, 80, 100};

	public static DiningOutActivity self;

	private ModMapView mapView;
	private PlacesOverlay placesOverlay;
	private RestaurantListDataHandler dataHandler;
	private PlacesCall placesCall;
	/** The places shown, in pin order; saved as map_locations for MapDetailActivity. */
	private JSONArray places = new JSONArray();
	/** Where the search started (device location, or the first place of a ZIP search). */
	private GeoPoint searchPoint;
	private String searchTerms = "";
	/** Restaurant name picked in the search dialog, or null for all. */
	private String restaurantFilter;
	private TextView titleString;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		setContentView(R.layout.diningout);

		titleString = (TextView) findViewById(R.id.sectiontitle);
		getApp().setTitleStyle(titleString);
		getApp().googleTrackEvent("Dining Out", "view", "View Map", 0L);

		mapView = (ModMapView) findViewById(R.id.theMapView);
		mapView.setOnPanChangeListener(this);
		mapView.setOnZoomChangeListener(this);
		mapView.getController().setZoom(DEFAULT_ZOOM);
		placesOverlay = new PlacesOverlay(getResources().getDrawable(R.drawable.map_pin));
		mapView.getOverlays().add(placesOverlay);

		findViewById(R.id.btn_zip).setOnClickListener(this);
		findViewById(R.id.btn_local).setOnClickListener(this);

		parseXml();
		showCurrentLocation();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker easyTracker = EasyTracker.getInstance();
		easyTracker.activityStart(this);

		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker easyTracker = EasyTracker.getInstance();
		easyTracker.activityStop(this);

		FlurryAgent.onEndSession(this);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onBackPressed() {
		DiningOutParent.self.popView();
	}

	private TorveviaApp getApp() {
		return (TorveviaApp) super.getApplication();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_zip) {
			showSearchDialog();
		} else if (v.getId() == R.id.btn_local) {
			showCurrentLocation();
		}
	}

	private void parseXml() {
		dataHandler = new RestaurantListDataHandler();
		try {
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			xr.setContentHandler(dataHandler);
			InputStream inputStream = getAssets().open("RestaurantList.xml");
			xr.parse(new InputSource(inputStream));
		} catch (Exception e) {
			Log.e("SAX XML", "sax parse error", e);
		}
	}

	/** Last known fix, GPS first, then network; null when there is none. */
	private Location lastKnownLocation() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
		for (String provider : providers) {
			try {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			} catch (SecurityException e) {
				Log.w(TAG, "no permission for " + provider, e);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "no provider " + provider, e);
			}
		}
		return null;
	}

	private void showCurrentLocation() {
		Location location = lastKnownLocation();
		if (location == null) {
			Toast.makeText(this, "Your current location is not available.", Toast.LENGTH_LONG).show();
			return;
		}
		searchTerms = "Current Location";
		searchPoint = new GeoPoint((int) Math.round(location.getLatitude() * 1E6),
				(int) Math.round(location.getLongitude() * 1E6));
		mapView.getController().setCenter(searchPoint);
		requeryLocations();
	}

	private void showSearchDialog() {
		// An embedded activity has no window token of its own, so the dialog belongs to the group.
		Context context = getParent() != null ? getParent() : this;
		final Dialog searchDialog = new Dialog(context, R.style.MapSearchDialog);
		searchDialog.setContentView(R.layout.map_search_dialog);

		final ArrayList<String> names = new ArrayList<String>();
		names.add(ALL_RESTAURANTS);
		names.addAll(Arrays.asList(dataHandler.getRestaurantList()));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.map_search_spinner_item, names);
		adapter.setDropDownViewResource(R.layout.map_search_dropdown_item);
		final Spinner spinner = (Spinner) searchDialog.findViewById(R.id.spin_resturant);
		spinner.setAdapter(adapter);

		EditText zipText = (EditText) searchDialog.findViewById(R.id.editText_zip);
		zipText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String zip = v.getText().toString().trim();
				if (zip.length() > 0) {
					int pos = spinner.getSelectedItemPosition();
					restaurantFilter = pos > 0 ? names.get(pos) : null;
					searchDialog.dismiss();
					searchTerms = zip;
					searchPoint = null;
					startSearch(null, zip);
				}
				return true;
			}
		});
		searchDialog.show();
	}

	/** Asks again for the places around the map's centre (ModMapView calls this after a long pan). */
	public void requeryLocations() {
		startSearch(mapView.getMapCenter(), null);
	}

	private void startSearch(GeoPoint point, String zip) {
		if (!getApp().isNetworkAvailable()) {
			Toast.makeText(this, R.string.error_no_network_message, Toast.LENGTH_LONG).show();
			return;
		}
		if (placesCall != null) {
			placesCall.cancel(true);
		}
		placesCall = new PlacesCall(point, zip, searchMeters());
		placesCall.execute();
	}

	/** Search radius: 5 km at the default zoom, doubling for each level zoomed out (50 km at most). */
	private int searchMeters() {
		return (int) Math.min(50000, 5000 * Math.pow(2, DEFAULT_ZOOM - mapView.getZoomLevel()));
	}

	public void onPanning() {
		// Pins move with the map; ModMapView itself asks for a requery once a pan goes past 3 km.
	}

	public void onPanned(GeoPoint oldCenter, GeoPoint newCenter) {
	}

	public void onZoom(int oldZoom, int newZoom) {
		// Zooming out shows more ground than was searched (-1 is the first draw, not a change).
		if (oldZoom != -1 && newZoom < oldZoom) {
			requeryLocations();
		}
	}

	private boolean matchesFilter(String name) {
		if (restaurantFilter == null) {
			return true;
		}
		// same loose match as MapDetailActivity: word characters only, any case, either way round
		String a = name.replaceAll("\\W", "").toLowerCase(Locale.US);
		String b = restaurantFilter.replaceAll("\\W", "").toLowerCase(Locale.US);
		return a.length() > 0 && (a.indexOf(b) != -1 || b.indexOf(a) != -1);
	}

	private void showPlaces(JSONArray data) {
		places = new JSONArray();
		ArrayList<CustomOverlayItem> items = new ArrayList<CustomOverlayItem>();
		for (int i = 0; i < data.length(); i++) {
			try {
				JSONObject place = data.getJSONObject(i);
				if (!matchesFilter(place.optString("name"))) {
					continue;
				}
				GeoPoint point = new GeoPoint((int) Math.round(place.getDouble("latitude") * 1E6),
						(int) Math.round(place.getDouble("longitude") * 1E6));
				// RestaurantItemizedOverlay is, despite its name, a CustomOverlayItem with nothing added.
				CustomOverlayItem item = new RestaurantItemizedOverlay<CustomOverlayItem>(point,
						place.getString("name"), place.optString("address"));
				item.setData(place.toString());
				items.add(item);
				places.put(place);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		placesOverlay.setItems(items);
		if (items.isEmpty()) {
			Toast.makeText(this, "No restaurants found near " + searchTerms + ".", Toast.LENGTH_LONG).show();
		}
	}

	/** Saves what MapDetailActivity reads from the default prefs, then opens place index. */
	private void showLocation(int index) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		GeoPoint start = searchPoint != null ? searchPoint : mapView.getMapCenter();
		int phase = prefs.getInt("phase", TorveviaApp.PHASE1) - TorveviaApp.PHASE1;
		if (phase < 0 || phase >= PHASE_MAX_CARBS.length) {
			phase = 0;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat("startLat", (float) (start.getLatitudeE6() / 1E6));
		editor.putFloat("startLng", (float) (start.getLongitudeE6() / 1E6));
		editor.putString("map_search_terms", searchTerms);
		editor.putString("map_locations", "{\"data\":" + places.toString() + "}");
		editor.putInt("minCarbs", 0);
		editor.putInt("maxCarbs", PHASE_MAX_CARBS[phase]);
		editor.commit();

		Intent intent = new Intent(this, MapDetailActivity.class);
		intent.putExtra("locationIndex", index);
		intent.putExtra("locationData", placesOverlay.getItem(index).getData());
		DiningOutParent.self.showDetail(intent);
	}

	private class PlacesOverlay extends ItemizedOverlay<CustomOverlayItem> {
		private ArrayList<CustomOverlayItem> items = new ArrayList<CustomOverlayItem>();

		public PlacesOverlay(Drawable marker) {
			super(marker);
			populate();
		}

		public void setItems(ArrayList<CustomOverlayItem> newItems) {
			items = newItems;
			populate();
			mapView.invalidate();
		}

		@Override
		protected CustomOverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}

		@Override
		protected boolean onTap(int index) {
			showLocation(index);
			return true;
		}
	}

	/**
	 * GET PLACES_URL with Factual-style parameters: filters (factual_id $in the ids of
	 * RestaurantList.xml, plus postcode for a ZIP search), geo ($circle around the point) and limit.
	 * The reply's {"data":[...]} (or Factual's {"response":{"data":[...]}}) becomes the pins.
	 */
	private class PlacesCall extends AsyncTask<Void, Void, String> {
		private final GeoPoint point;
		private final String zip;
		private final int meters;

		public PlacesCall(GeoPoint point, String zip, int meters) {
			this.point = point;
			this.zip = zip;
			this.meters = meters;
		}

		@Override
		protected String doInBackground(Void... unused) {
			String responseStr = "";
			HttpClient client = new DefaultHttpClient();
			try {
				JSONObject filters = new JSONObject().put("factual_id",
						new JSONObject().put("$in", new JSONArray(dataHandler.getAllIds())));
				if (zip != null) {
					filters = new JSONObject().put("$and",
							new JSONArray().put(new JSONObject().put("postcode", zip)).put(filters));
				}
				List<NameValuePair> params = new ArrayList<NameValuePair>(3);
				params.add(new BasicNameValuePair("filters", filters.toString()));
				if (point != null) {
					JSONArray centre = new JSONArray().put(point.getLatitudeE6() / 1E6).put(point.getLongitudeE6() / 1E6);
					JSONObject circle = new JSONObject().put("$center", centre).put("$meters", meters);
					params.add(new BasicNameValuePair("geo", new JSONObject().put("$circle", circle).toString()));
				}
				params.add(new BasicNameValuePair("limit", Integer.toString(PLACES_LIMIT)));

				HttpGet httpget = new HttpGet(PLACES_URL + "?" + URLEncodedUtils.format(params, "UTF-8"));
				HttpResponse response = client.execute(httpget);
				InputStream content = response.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
				String s = "";
				while ((s = buffer.readLine()) != null) {
					responseStr += s;
				}
				return responseStr;
			} catch (IOException ex) {
				Log.e(TAG, "%%%%%%%%%% IOException", ex);
			} catch (JSONException ex) {
				Log.e(TAG, "bad places query", ex);
			} finally {
				client.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				Toast.makeText(DiningOutActivity.this, R.string.global_network_failure_message, Toast.LENGTH_LONG).show();
				return;
			}
			try {
				JSONObject reply = new JSONObject(result);
				if (reply.has("response")) {
					reply = reply.getJSONObject("response");
				}
				showPlaces(reply.getJSONArray("data"));
				// A ZIP search has no point of its own: centre on the nearest place found.
				if (zip != null && placesOverlay.size() > 0) {
					searchPoint = placesOverlay.getItem(0).getPoint();
					mapView.getController().animateTo(searchPoint);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
