// Stand-in for the old Facebook Android SDK: the background request runner. The app only
// creates one, so it just holds its Facebook.
package com.facebook.android;

public class AsyncFacebookRunner {

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}
}
