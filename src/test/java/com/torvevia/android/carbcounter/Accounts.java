/*
 * Talks to the backend test server directly over HTTP, as the app's requests do, so tests can set
 * up and check server state without the UI. post form-encodes its arguments and parses the JSON
 * reply; logIn uses it to sign in and then passes the reply's token and profile row to
 * TorveviaApp.loginSuccess, leaving the app signed in.
 */
package com.torvevia.android.carbcounter;

import com.torvevia.host.Host;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/** Test helper: signs a seeded user in, through the stand-in's Login and the app's loginSuccess. */
final class Accounts {

	static final String USER = "jane";
	static final String PASSWORD = "secret1";

	private Accounts() {
	}

	/** Posts one backend action to the stand-in server, as the app does, and returns its reply. */
	static JSONObject post(String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			// Arguments alternate name and value: ("action","Login","username","a b") becomes
			// action=Login&username=a+b. Only values are encoded, and an odd count throws.
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		// The server address comes from the torvevia.api.url system property.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("torvevia.api.url")).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// getInputStream throws on an HTTP error status, so a failed request surfaces as an
		// exception.
		try (InputStream in = c.getInputStream()) {
			in.transferTo(reply);
		}
		return new JSONObject(reply.toString("UTF-8"));
	}

	/** Logs the seeded user in; call after Host.launch, which starts the stand-in server afresh. */
	static void logIn() throws Exception {
		// The password is hashed with the app's md5 before sending, as the server expects.
		JSONObject reply = post("action", "Login", "username", USER, "password", TorveviaApp.md5(PASSWORD));
		// The first row of data.Table holds the profile fields read below.
		JSONObject row = reply.getJSONObject("data").getJSONArray("Table").getJSONObject(0);
		((TorveviaApp) Host.app()).loginSuccess(reply.getString("token"), row.getInt("UserID"), row.getString("UserName"),
				row.getString("FName"), row.getString("LName"), row.getString("Email"), row.getInt("CurrentPhase"),
				row.getInt("NetCarbsLevelLUTCode"), row.getString("CurrentWeight"), row.getString("StartWeight"),
				row.getString("GoalWeight"));
	}
}
