/*
 * Declares an activity with a single button field and no methods.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;
import android.widget.Button;

public class LoginActivityBAK extends Activity {

	private Button btnCancel;
 
}
