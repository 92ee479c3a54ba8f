/*
 * Tests the Dining Out map, opened through the More menu. It checks the pins near the device's
 * last known GPS location or near a zip code, the new search after a long pan, that a pan is
 * reported once the map has stopped, and a pin's detail screen with its menu, directions and food
 * detail. openMap sets the location before the section opens, because the map uses it as it opens.
 * pins reads the map view's first overlay, and titles lists the pin titles in overlay order.
 */
package com.torvevia.android.carbcounter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.torvevia.host.Host;
import com.torvevia.host.HostRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class DiningOutTest {

	/** Starts the app with the device at lat/lng and opens Dining Out through the More menu. */
	static DiningOutActivity openMap(double lat, double lng) {
		// The same GPS provider names both the Location and the provider given to
		// setLastKnownLocation.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		return openMap(here);
	}

	/**
	 * Called with null, no location is set; the second test uses this for the missing-location
	 * toast.
	 */
	static DiningOutActivity openMap(Location here) {
		TorveviaCarbCounterActivity main = Host.launch(false).get();
		shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		MoreMenuTest.openSection(main, R.id.image3);
		return (DiningOutActivity) DiningOutParent.self.getCurrentActivity();
	}

	static ItemizedOverlay<?> pins(DiningOutActivity map) {
		// Overlay 0 holds the pins; the cast is unchecked.
		return (ItemizedOverlay<?>) ((ModMapView) map.findViewById(R.id.theMapView)).getOverlays().get(0);
	}

	static List<String> titles(DiningOutActivity map) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < pins(map).size(); i++) {
			titles.add(pins(map).getItem(i).getTitle());
		}
		return titles;
	}

	static void searchZip(DiningOutActivity map, String code) {
		map.findViewById(R.id.btn_zip).performClick();
		EditText zip = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText_zip);
		zip.setText(code);
		// The search runs through the keyboard's search action, since the zip dialog is not
		// confirmed by a button here.
		zip.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.settle();
	}

	static void touch(ModMapView view, int action, float x, float y) {
		// Down time, event time and meta state are all 0, and the event is never recycled.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void mapMarksTheRestaurantsNearTheDeviceThenNearAZipCode() {
		DiningOutActivity map = openMap(39.96, -83.0);
		assertEquals(List.of("Burger Barn", "Taco Town"), titles(map));

		searchZip(map, "45402");
		assertEquals(List.of("Pasta Place"), titles(map));
		// GeoPoint holds microdegrees, so 39757000 is 39.757 degrees.
		assertEquals(new GeoPoint(39757000, -84192000), ((ModMapView) map.findViewById(R.id.theMapView)).getMapCenter());
	}

	@Test
	public void withoutALocationOrAKnownZipCodeTheMapMarksNothingAndSaysSo() {
		DiningOutActivity map = openMap(null);
		assertEquals("Your current location is not available.", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), titles(map));

		searchZip(map, "99999");
		assertEquals("No restaurants found near 99999.", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), titles(map));
	}

	@Test
	public void panningMoreThanThreeKilometresAsksAgain() {
		DiningOutActivity map = openMap(39.96, -83.0);
		ModMapView view = (ModMapView) map.findViewById(R.id.theMapView);
		// 200 px down at zoom 12 moves the centre about 5.9 km north, past Taco Town
		touch(view, MotionEvent.ACTION_DOWN, 100, 0);
		touch(view, MotionEvent.ACTION_MOVE, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 100, 200);
		touch(view, MotionEvent.ACTION_UP, 100, 200);
		Host.settle();
		// The pins come back in a new order, which shows that a new search ran from the moved
		// centre.
		assertEquals(List.of("Taco Town", "Burger Barn"), titles(map));
	}

	@Test
	public void aPanIsReportedOnceTheMapHasStoppedMoving() throws Exception {
		DiningOutActivity map = openMap(39.96, -83.0);
		ModMapView view = (ModMapView) map.findViewById(R.id.theMapView);
		List<GeoPoint> panned = new ArrayList<GeoPoint>();
		view.setOnPanChangeListener(new ModMapView.PanChangeListener() {
			public void onPanning() {
			}

			public void onPanned(GeoPoint oldCenter, GeoPoint newCenter) {
				panned.add(newCenter);
			}
		});
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 100, 120);
		touch(view, MotionEvent.ACTION_UP, 100, 120);
		// the map glides on for a while after the release
		GeoPoint released = view.getMapCenter();
		// Moves the centre 100 microdegrees north 20 times, 10 ms apart, and runs the looper each
		// time, so the map keeps moving well after the release.
		for (int i = 1; i <= 20; i++) {
			view.getController().setCenter(new GeoPoint(released.getLatitudeE6() + 100 * i, released.getLongitudeE6()));
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		Host.settle();
		// Exactly one pan is reported, and it carries the final centre, not any centre passed on
		// the way.
		assertEquals(List.of(view.getMapCenter()), panned);
	}

	@Test
	public void aPinOpensTheRestaurantWithItsMenuAndDirections() {
		DiningOutActivity map = openMap(39.96, -83.0007);
		ModMapView view = (ModMapView) map.findViewById(R.id.theMapView);
		// Burger Barn's pin (24 x 32 px) stands 14 px above the map's centre, where the device is
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 2 - 25);
		touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2, view.getHeight() / 2 - 25);
		Host.settle();

		MapDetailActivity detail = (MapDetailActivity) DiningOutParent.self.getCurrentActivity();
		assertEquals("Burger Barn", ((TextView) detail.findViewById(R.id.local_name)).getText().toString());
		assertEquals("88 N High St, Columbus, OH 43215", ((TextView) detail.findViewById(R.id.local_address)).getText().toString());
		assertEquals("Current Location", ((TextView) detail.findViewById(R.id.the_terms)).getText().toString());

		// Burger Barn's items within the 0-20 g range, without the 38 g Classic Burger with Bun
		ListView menu = (ListView) detail.findViewById(R.id.foodItemList);
		List<String> items = new ArrayList<String>();
		// Reads the adapter's data rows directly; subtitle holds each item's carbs.
		for (HashMap<String, String> row : ((FoodListAdapter) menu.getAdapter()).data) {
			items.add(row.get("title") + " " + row.get("subtitle"));
		}
		assertEquals(List.of("Bunless Cheeseburger 3", "Grilled Chicken Salad 7", "Side Garden Salad 4"), items);

		detail.findViewById(R.id.btn_directions).performClick();
		Intent directions = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// Directions run from the device's coordinates to the restaurant's coordinates.
		assertEquals("http://maps.google.com/maps?saddr=39.96,-83.0007&daddr=39.9636,-83.0007", directions.getDataString());

		// Position 1 is the second menu item, which opens its food detail with the restaurant's
		// name.
		menu.performItemClick(menu.getChildAt(1), 1, 0);
		Host.settle();
		PhasesDetail food = (PhasesDetail) DiningOutParent.self.getCurrentActivity();
		assertEquals("Grilled Chicken Salad", ((TextView) food.findViewById(R.id.phasestitle)).getText().toString());
		assertEquals("Burger Barn", ((TextView) food.findViewById(R.id.restauranttitle)).getText().toString());
	}
}
