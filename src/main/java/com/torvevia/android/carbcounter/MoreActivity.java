/*
 * Empty activity with no layout, fields or behavior of its own.
 */
package com.torvevia.android.carbcounter;

import android.app.Activity;

public class MoreActivity extends Activity {
}
