// Stand-in for the old Facebook Android SDK: the error a Facebook dialog reports.
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message, Throwable cause) {
		super(message, cause);
	}
}
