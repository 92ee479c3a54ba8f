/*
 * Popup window subclass whose constructor ignores the given context entirely.
 */
package com.torvevia.android.carbcounter;

import android.content.Context;
import android.widget.PopupWindow;

public class LoginPopupWindow extends PopupWindow{

	 public LoginPopupWindow(Context context) {
	    }
}
