// Stand-in for Google Analytics v2: a tracker that accepts events and sends nothing.
package com.google.analytics.tracking.android;

public class Tracker {

	private final String trackingId;
	private double sampleRate = 100;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/** Percentage of users to sample, 0 to 100. */
	public void setSampleRate(double sampleRate) {
		this.sampleRate = sampleRate;
	}

	/** Accepts the event; nothing is sent. */
	public void trackEvent(String category, String action, String label, Long value) {
	}
}
