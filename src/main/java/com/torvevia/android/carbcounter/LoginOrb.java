/*
 * Fragment-based activity subclass with no behavior of its own.
 */
package com.torvevia.android.carbcounter;

import android.support.v4.app.FragmentActivity;

public class LoginOrb extends FragmentActivity {
	 
}
