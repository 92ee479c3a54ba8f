// Stand-in for the old Facebook Android SDK (com.facebook.android): local sign-in and share that
// answer through the listener as a signed-in user would. Nothing is sent anywhere.
package com.facebook.android;

import java.util.UUID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/** Lifetime of a session made by authorize, in seconds (60 days). */
	private static final long SESSION_SECONDS = 60L * 24 * 60 * 60;

	private final String appId;
	private String accessToken;
	/** Expiry time in ms since the epoch; 0 means the token does not expire. */
	private long accessExpires;
	private int postCount;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void setAccessToken(String token) {
		this.accessToken = token;
	}

	public void setAccessExpires(long time) {
		this.accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null
				&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * Signs in at once with a made-up local token, then reports access_token and expires_in
	 * (seconds, as text) to the listener.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = "local-" + appId + "-" + UUID.randomUUID();
		accessExpires = System.currentTimeMillis() + SESSION_SECONDS * 1000;

		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(SESSION_SECONDS));
		listener.onComplete(values);
	}

	/** authorize finishes at once, so no sign-in is ever waiting for an activity result. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Opens no dialog; reports the post as made, with a local post_id. "feed" is the only action
	 * the app uses.
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		postCount++;
		Bundle values = new Bundle();
		values.putString("post_id", "local_" + postCount);
		// Every call ends in onComplete, here as in authorize. The real SDK's dialogs can also end
		// in onCancel, onError or onFacebookError when the user backs out or the request fails.
		listener.onComplete(values);
	}
}
