/*
 * A compound view that inflates the favorite recipe layout into itself. It exposes setters for a
 * title and subtitle and stores a recipe ID. It also shows a phase badge and a featured image,
 * both chosen by phase name.
 */
package com.torvevia.android.carbcounter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FavoriteRecipe extends RelativeLayout {

	/**
	 * Stays 0 until setID is called, so getID returns "0" before then.
	 */
	private int recipeID;
	protected View view;
	private ImageView image;
	private TextView title;
	private TextView subTitle;
	private ImageView phaseImage;
	
	public FavoriteRecipe(Context context, AttributeSet attrs) {
		super(context, attrs);
		isInEditMode();
		LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root attaches the layout to this view and returns this view, so the
		// lookups below search the inflated children.
		view = inf.inflate(R.layout.favorite_recipe, this);	
		image = (ImageView) view.findViewById(R.id.featuredImage);
		title = (TextView) view.findViewById(R.id.favorite_title);
		subTitle = (TextView) view.findViewById(R.id.favorite_subtitle);
		
		phaseImage = (ImageView) view.findViewById(R.id.favorite_phase_image);
	}
	
	// does nothing
	public void setImage(String imageSource) {
		
	}
	
	/**
	 * Returns the phase badge view, not the featured image view.
	 */
	public ImageView getImageView() {
		return phaseImage;
	}
	
	public void setText(String t, String subT) {
		title.setText(t);
		subTitle.setText(subT);
	}
	
	public void setID(int i) {
		recipeID = i;
	}
	
	public String getID() {
		return Integer.toString(recipeID);
	}
	
	// sets the phase badge and the featured image for the given phase
	public void setImages(String phase) {
		// Any string other than "phase1" to "phase4" leaves both images unchanged, and a null
		// phase throws a NullPointerException from equals.
		if(phase.equals("phase1"))
		{
			phaseImage.setImageResource(R.drawable.phase1_on);
			image.setImageResource(R.drawable.featured_phase_1);
		} else if (phase.equals("phase2")) {
			phaseImage.setImageResource(R.drawable.phase2_on);
			image.setImageResource(R.drawable.featured_phase_2);
		} else if (phase.equals("phase3")) {
			phaseImage.setImageResource(R.drawable.phase3_on);
			image.setImageResource(R.drawable.featured_phase_3);
		} else if (phase.equals("phase4")) {
			phaseImage.setImageResource(R.drawable.phase4_on);
			image.setImageResource(R.drawable.featured_phase_4);
		}
	}
}
