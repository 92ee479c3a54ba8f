/*
 * Posts the user's id and token to the server in the background to ask whether the quick start kit
 * has been ordered, then gives the server's "HasFreeKit" integer to the listener on the UI thread.
 * doInBackground returns the raw response body, or null on an I/O failure, and onPostExecute
 * parses it. The listener is called only when the body parses as JSON and "success" is true.
 */
package com.torvevia.android.carbcounter;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Make an Async call to the server and see if the current user has ordered the quick start kit.
 * An event will be sent on completion:
 * 
 * {@code CheckUserHasOrderedQuickStartKitListener.onCheckedUserHasOrderedQuickStartKit} 
 *
 */
public class CheckUserHasOrderedQuickStartKitAsyncTask extends
		AsyncTask<Void, Void, String> {
	private static final String TAG = CheckUserHasOrderedQuickStartKitAsyncTask.class.getSimpleName();
	private CheckUserHasOrderedQuickStartKitListener listener;
	private String URL;
	private String uid;
	private String utoken;

	public CheckUserHasOrderedQuickStartKitAsyncTask(CheckUserHasOrderedQuickStartKitListener listener, String userid, String token, String URL) {
		this.listener = listener;
		this.uid = userid;
		this.utoken = token;
		this.URL = URL;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// the request failed
		if (result == null) {
			return;
		}

		try {
			JSONObject jObject = new JSONObject(result);

			// A missing "success" or "HasFreeKit" key throws JSONException, which is only printed,
			// so the listener is skipped.
			if (jObject.getBoolean("success")) {
				listener.onCheckedUserHasOrderedQuickStartKit(jObject.getInt("HasFreeKit"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected String doInBackground(Void... params) {
		String responseStr = "";
		HttpClient client = new DefaultHttpClient();

		try {
			HttpPost httppost = new HttpPost(URL); 
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("action", "HasOrderedQuickStartKit"));
			nameValuePairs.add(new BasicNameValuePair("userId", uid));
			nameValuePairs.add(new BasicNameValuePair("token", utoken));
			// The offer code is a fixed literal; only userId and token vary from one task to the
			// next.
			nameValuePairs.add(new BasicNameValuePair("offercode", "freekit2013"));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = client.execute(httppost);

			InputStream content = response.getEntity().getContent();
			BufferedReader buffer = new BufferedReader(new 
					InputStreamReader(content));

			String s = "";
			// readLine strips line endings and the lines are joined with no separator, so a
			// multi-line body becomes one string.
			while ((s=buffer.readLine()) != null) {
				responseStr += s;
			}
			return responseStr;
		} catch (IOException ex) {
			Log.e(TAG, "%%%%%%%%%% IOException", ex);
		} finally {
			// The finally block shuts down the client's connections on every path, before either
			// value is returned.
			client.getConnectionManager().shutdown();
		}
		return null;

	}

}
