/*
 * Builds a dialog from the login layout whose three buttons start the login form, account creation
 * or tutorial activity through the context passed in.
 */
package com.torvevia.android.carbcounter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class LoginDialog extends Dialog {
	private Context mContext;

	public LoginDialog(Context context, int theme) {
		super(context, theme);
		// Kept for the click handlers, which start activities from it; none of the handlers
		// dismiss the dialog.
		mContext = context;

		setContentView(R.layout.login_dialog);
		
		Button btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(mContext, LoginFormActivity.class);
				mContext.startActivity(i);
			}
		});
		
		Button btnCreate = (Button) findViewById(R.id.btn_create_account);
		btnCreate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(mContext, CreateAccountActivity.class);
				mContext.startActivity(i);
			}
		});
		
		Button btnOverview = (Button) findViewById(R.id.btn_app_overview);
		btnOverview.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// set tutorialFromSettings to true
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(mContext);
				// commit writes synchronously, so the flag is stored before the tutorial activity
				// is launched.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("tutorialFromSettings", true);
				editor.commit();
				
				// Go to the tutorial
				Intent i = new Intent(mContext, TutorialActivity.class);
				mContext.startActivity(i);
			}
		});
		
	}
}
