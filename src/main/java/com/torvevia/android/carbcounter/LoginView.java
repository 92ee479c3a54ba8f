/*
 * Plain view subclass that only passes the context to View.
 */
package com.torvevia.android.carbcounter;

import android.content.Context;
import android.view.View;

public class LoginView extends View {
	
	 public LoginView(Context context) {
		 super(context);        
	 }
}
