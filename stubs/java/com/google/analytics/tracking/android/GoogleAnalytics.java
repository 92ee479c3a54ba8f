// Stand-in for Google Analytics v2 (com.google.analytics.tracking.android): keeps trackers by
// tracking id and a default tracker. Nothing is sent.
package com.google.analytics.tracking.android;

import java.util.HashMap;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final HashMap<String, Tracker> trackers = new HashMap<String, Tracker>();
	private Tracker defaultTracker;

	private GoogleAnalytics() {
	}

	/**
	 * The context is ignored here, whereas the real library keeps it so that it can reach the
	 * device and send hits.
	 */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** One tracker per tracking id; the first one made becomes the default. */
	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = trackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(trackingId);
			trackers.put(trackingId, tracker);
		}
		if (defaultTracker == null) {
			defaultTracker = tracker;
		}
		return tracker;
	}

	public synchronized void setDefaultTracker(Tracker tracker) {
		defaultTracker = tracker;
	}

	/** The default tracker; before any is set, a tracker with no tracking id. */
	public synchronized Tracker getDefaultTracker() {
		if (defaultTracker == null) {
			defaultTracker = new Tracker(null);
		}
		return defaultTracker;
	}
}
