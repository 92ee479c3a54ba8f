/*
 * Shows restaurant pins on a map and hands a tapped one to a detail screen. onCreate loads the
 * restaurant ids from the asset XML first, because every places request sends them, then searches
 * around the last known device fix. The ZIP dialog and ModMapView's requeryLocations start further
 * searches. Each PlacesCall posts on a worker thread; back on the UI thread, showPlaces turns the
 * JSON reply into overlay items and keeps the raw reply. A tap stores the search start, terms,
 * reply and carb range in the default SharedPreferences before the detail intent goes to
 * DiningOutParent.
 */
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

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
import org.xml.sax.XMLReader;

/**
 * Root of the Dining Out tab: a map of the restaurants of RestaurantList.xml near the device's
 * location or a ZIP code. Tapping a pin opens MapDetailActivity in DiningOutParent's stack.
 */
public class DiningOutActivity extends MapActivity implements View.OnClickListener {

	private static final String TAG = DiningOutActivity.class.getSimpleName();
	/** Places service: the restaurants of the given ids near lat/lng or in a zip, nearest first. */
	private static final String PLACES_URL = System.getProperty("torvevia.places.url", "http://api.v3.factual.com/t/restaurants-us");
	/** Net carbs range of the menu items MapDetailActivity lists. */
	private static final int MIN_CARBS = 0;
	private static final int MAX_CARBS = 20;

	/**
	 * Set to the latest instance in onCreate; other classes reach the activity through it, so it
	 * is null until the first onCreate.
	 */
	public static DiningOutActivity self;

	private ModMapView mapView;
	private PlacesOverlay placesOverlay;
	private RestaurantListDataHandler dataHandler;
	/** The places reply shown, {"data":[...]}; saved as map_locations for MapDetailActivity. */
	private String locations;
	/** Where the search started: the device's location, or the first place found in a ZIP code. */
	private GeoPoint searchPoint;
	/**
	 * Shown in the no-results toast and saved for the detail screen: "Current Location" or the
	 * trimmed ZIP entry. A pan-triggered requery keeps the previous value.
	 */
	private String searchTerms = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		setContentView(R.layout.diningout);

		getApp().setTitleStyle((TextView) findViewById(R.id.sectiontitle));

		mapView = (ModMapView) findViewById(R.id.theMapView);
		mapView.getController().setZoom(12);
		// One overlay is created and kept; later searches only swap its items, so pins from an old
		// search never pile up.
		placesOverlay = new PlacesOverlay(getResources().getDrawable(R.drawable.map_pin));
		mapView.getOverlays().add(placesOverlay);

		findViewById(R.id.btn_zip).setOnClickListener(this);

		// Order matters: parseXml must fill dataHandler before showCurrentLocation starts a
		// PlacesCall, whose worker thread reads its ids.
		parseXml();
		showCurrentLocation();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this answer; no route is drawn on this map.
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back goes to the group's own view stack instead of finishing this embedded activity.
		DiningOutParent.self.popView();
	}

	private TorveviaApp getApp() {
		return (TorveviaApp) super.getApplication();
	}

	public void onClick(View v) {
		// The only view registered with this listener is the ZIP button.
		showSearchDialog();
	}

	private void parseXml() {
		dataHandler = new RestaurantListDataHandler();
		try {
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			xr.setContentHandler(dataHandler);
			// A parse failure is only logged; dataHandler then holds whatever was read before the
			// error, and searches still go out with it.
			xr.parse(new InputSource(getAssets().open("RestaurantList.xml")));
		} catch (Exception e) {
			Log.e("SAX XML", "sax parse error", e);
		}
	}

	private void showCurrentLocation() {
		LocationManager lm = (LocationManager) getApp().getSystemService(Context.LOCATION_SERVICE);
		// GPS is tried first, then the network fix. Both are cached fixes, so no update is
		// requested, and a device with neither never starts a search here.
		Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location == null) {
			Toast.makeText(this, "Your current location is not available.", Toast.LENGTH_LONG).show();
			return;
		}
		searchTerms = "Current Location";
		// Degrees become the integer microdegrees GeoPoint takes; the cast truncates toward zero,
		// so 45.5231234 becomes 45523123.
		searchPoint = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		mapView.getController().setCenter(searchPoint);
		// The map was just centred on the fix, so the request goes out for that point.
		requeryLocations();
	}

	private void showSearchDialog() {
		// An embedded activity has no window token of its own, so the dialog belongs to the group.
		final Dialog searchDialog = new Dialog(getParent(), R.style.MapSearchDialog);
		searchDialog.setContentView(R.layout.map_search_dialog);
		EditText zipText = (EditText) searchDialog.findViewById(R.id.editText_zip);
		zipText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				searchDialog.dismiss();
				// Any editor action starts a search, not only Done; an empty entry is still sent,
				// as an empty zip.
				searchTerms = v.getText().toString().trim();
				// A null point makes PlacesCall post the zip instead of coordinates.
				new PlacesCall(null, searchTerms).execute();
				return true;
			}
		});
		searchDialog.show();
	}

	/** Asks again for the places around the map's centre (ModMapView calls this after a long pan). */
	public void requeryLocations() {
		// Uses the current centre, not searchPoint, and leaves searchPoint and searchTerms as they
		// were.
		new PlacesCall(mapView.getMapCenter(), null).execute();
	}

	private void showPlaces(String result) throws JSONException {
		// A missing key throws JSONException before locations or the overlay change, so a bad
		// reply leaves the previous pins and saved reply in place.
		JSONArray data = new JSONObject(result).getJSONArray("data");
		ArrayList<CustomOverlayItem> items = new ArrayList<CustomOverlayItem>();
		for (int i = 0; i < data.length(); i++) {
			JSONObject place = data.getJSONObject(i);
			// Same microdegree conversion as the device fix.
			GeoPoint point = new GeoPoint((int) (place.getDouble("latitude") * 1E6), (int) (place.getDouble("longitude") * 1E6));
			CustomOverlayItem item = new CustomOverlayItem(point, place.getString("name"), place.getString("address"));
			// The whole place object rides on the item as text, so a tap can pass it on without
			// reparsing the reply.
			item.setData(place.toString());
			items.add(item);
		}
		// Items keep the order of data, so overlay index i is also index i of the saved reply.
		locations = result;
		placesOverlay.setItems(items);
		if (items.isEmpty()) {
			Toast.makeText(this, "No restaurants found near " + searchTerms + ".", Toast.LENGTH_LONG).show();
		}
	}

	/** Saves what MapDetailActivity reads from the default prefs, then opens place index. */
	private void showLocation(int index) {
		// Before any search has set searchPoint (no fix and no ZIP result yet), the map centre is
		// used instead.
		GeoPoint start = searchPoint != null ? searchPoint : mapView.getMapCenter();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Stored back in degrees as floats: 45523123 microdegrees becomes 45.523123.
		editor.putFloat("startLat", (float) (start.getLatitudeE6() / 1E6));
		editor.putFloat("startLng", (float) (start.getLongitudeE6() / 1E6));
		editor.putString("map_search_terms", searchTerms);
		editor.putString("map_locations", locations);
		editor.putInt("minCarbs", MIN_CARBS);
		editor.putInt("maxCarbs", MAX_CARBS);
		// commit writes synchronously, so the values are stored before MapDetailActivity can read
		// them.
		editor.commit();

		Intent intent = new Intent(this, MapDetailActivity.class);
		// locationIndex points into map_locations; locationData is the same place on its own.
		intent.putExtra("locationIndex", index);
		intent.putExtra("locationData", placesOverlay.getItem(index).getData());
		// The detail screen opens inside the tab's group rather than being started from here.
		DiningOutParent.self.showDetail(intent);
	}

	private class PlacesOverlay extends ItemizedOverlay<CustomOverlayItem> {
		/**
		 * Replaced, never changed in place, by setItems.
		 */
		private ArrayList<CustomOverlayItem> items = new ArrayList<CustomOverlayItem>();

		public PlacesOverlay(Drawable marker) {
			super(marker);
			// populate reads size() and createItem for every index, so it runs here on the empty
			// list and again after every swap.
			populate();
		}

		public void setItems(ArrayList<CustomOverlayItem> newItems) {
			items = newItems;
			populate();
			// Forces a redraw, so new pins show without waiting for a map move.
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
			// index is the item's position in items, which showLocation uses both for the overlay
			// and for the saved reply.
			showLocation(index);
			return true;
		}
	}

	/** Posts point (lat, lng) or zip, with the ids of RestaurantList.xml, to the places service. */
	private class PlacesCall extends AsyncTask<Void, Void, String> {
		/**
		 * Exactly one of point and zip is non-null at the two call sites; point wins if both were
		 * set.
		 */
		private GeoPoint point;
		private String zip;

		public PlacesCall(GeoPoint point, String zip) {
			this.point = point;
			this.zip = zip;
		}

		@Override
		protected String doInBackground(Void... unused) {
			String responseStr = "";
			HttpClient client = new DefaultHttpClient();
			try {
				HttpPost httppost = new HttpPost(PLACES_URL);

				// Capacity three covers the largest form: lat, lng and ids.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				if (point != null) {
					nameValuePairs.add(new BasicNameValuePair("lat", Double.toString(point.getLatitudeE6() / 1E6)));
					nameValuePairs.add(new BasicNameValuePair("lng", Double.toString(point.getLongitudeE6() / 1E6)));
				} else {
					nameValuePairs.add(new BasicNameValuePair("zip", zip));
				}
				nameValuePairs.add(new BasicNameValuePair("ids", dataHandler.getAllIds()));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Runs on the AsyncTask worker thread; the UI is only touched in onPostExecute.
				HttpResponse response = client.execute(httppost);
				InputStream content = response.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
				String s = "";
				// Line breaks are dropped; in JSON they can only be whitespace between tokens, so
				// the parse is unchanged.
				while ((s = buffer.readLine()) != null) {
					responseStr += s;
				}
				// The body is fully read here, before finally shuts the connection manager down.
				return responseStr;
			} catch (IOException ex) {
				Log.e(TAG, "%%%%%%%%%% IOException", ex);
			} finally {
				client.getConnectionManager().shutdown();
			}
			// Only an IOException reaches here; null tells onPostExecute to show nothing.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				// A failed request leaves the map and pins as they were, with no message.
				return;
			}
			try {
				showPlaces(result);
				// A ZIP has no point of its own: the search starts at the nearest place found.
				if (zip != null && placesOverlay.size() > 0) {
					searchPoint = placesOverlay.getItem(0).getPoint();
					mapView.getController().animateTo(searchPoint);
				}
			} catch (JSONException e) {
				// A malformed reply is only printed; the map keeps its previous pins.
				e.printStackTrace();
			}
		}
	}
}
