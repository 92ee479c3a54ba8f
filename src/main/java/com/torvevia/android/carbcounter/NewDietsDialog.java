/*
 * Dialog that shows the new_diets_dialog layout with two image buttons. Close cancels the dialog.
 * Learn more builds an ACTION_VIEW intent for the how-it-works URL, taken from string resources,
 * and starts it through the context given to the constructor.
 */
package com.torvevia.android.carbcounter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

public class NewDietsDialog extends Dialog {
	
	private Context mContext;
	
	
	public NewDietsDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		setContentView(R.layout.new_diets_dialog);
		
		
		ImageView btnClose = (ImageView)findViewById(R.id.btn_close);
		final Dialog dialog = this;
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		ImageView btnLearnMore = (ImageView)findViewById(R.id.btn_learn_more);
		btnLearnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The URL is looked up when the button is clicked, using the stored context's
				// resources, and that context also starts the viewer.
				String url = mContext.getResources().getString(R.string.url_how_it_works);
				Intent i = new Intent(Intent.ACTION_VIEW);
		  	i.setData(Uri.parse(url));
		  	mContext.startActivity(i);
			}
		});
	}
	
	
	
	
	
	
	

}
