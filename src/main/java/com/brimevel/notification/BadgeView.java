/*
 * Shows a count badge on a RelativeLayout. The badge is an image background with a centred
 * TextView count on top, placed by top and left margins that are worked out from the measured
 * width of a target view. The instance builds one TextView and, on the first non-zero count, one
 * background ImageView, and it reuses both from then on, so it manages at most one count badge. A
 * count of zero detaches both views. The next non-zero call places them again and replays the
 * shake animation. createBadge adds separate icon views that nothing here tracks or removes.
 */
package com.brimevel.notification;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.dynseolibrary.R;

public class BadgeView {

	/**
	 * Receives every badge view. When it is null, the count badge method only logs and returns.
	 */
	private RelativeLayout parentRelativeLayout;
	private TextView textViewNotification;
	/**
	 * The constructor casts its context to Activity, so passing a non-Activity context throws
	 * ClassCastException when the object is built.
	 */
	private Activity mActivity;
	/**
	 * Stays null until the first non-zero count, then is kept across removals so later calls reuse
	 * the same view.
	 */
	private ImageView badgeBackground;
	private Resources resources;

	public BadgeView(Context context, RelativeLayout parentRelativeLayout) {
		mActivity = (Activity) context;
		resources = context.getResources();
		textViewNotification = new TextView(context);
		textViewNotification.setGravity(Gravity.CENTER);
		textViewNotification.setTextColor(ContextCompat.getColor(context,R.color.white));
		this.parentRelativeLayout = parentRelativeLayout;
	}

	/**
	 * Create the badge (number) and apply it on parentRelativeLayout, using background and textColor
	 * @param badgeNumber number to display, 0 removes the badge
	 * @param container view the badge is positioned against
	 * @param smallBadge boolean
	 */
	public void createOrUpdateNumberBadgeOnView(int badgeNumber, View container, boolean smallBadge, int forceXOffset, int forceYOffset){

		// Leaves any badge already shown untouched.
		if(parentRelativeLayout==null || container==null) {
			Log.d("BadgeView", "parentRelativeLayout or viewToBadge null");
			return;
		}
		// The views are only detached, not discarded, so a later non-zero count reuses them.
		// Negative counts fall through and are displayed like any other number.
		if(badgeNumber==0) { //delete
			parentRelativeLayout.removeView(badgeBackground);
			parentRelativeLayout.removeView(textViewNotification);
			return;
		}

		// While both views are shown, later non-zero calls only change the text and keep the
		// first position, size and offsets.
		if(textViewNotification.getParent()!=null && badgeBackground!=null) { //update badge number

			// Formatting an int with %s gives its plain decimal text; for example, 12 becomes
			// "12".
			textViewNotification.setText(String.format("%s", badgeNumber));
			return;
		}
		if(badgeBackground==null)
			badgeBackground = new ImageView(mActivity);

		// Set background
		badgeBackground.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.notification_background));
		//create the new badge
		DisplayMetrics displaymetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screen_width= displaymetrics.widthPixels;
		int screen_height = displaymetrics.heightPixels;
		// Measures the target with the screen's pixel size so that getMeasuredWidth below reads a
		// width from this pass.
		container.measure(screen_width,screen_height);
		// smallBadge picks the small or regular set for all three dimensions: square size, margin
		// and text size.
		float square_size = resources.getDimension(smallBadge?R.dimen.notification_square_size_small:R.dimen.notification_square_size);
		float marginBadge = resources.getDimension(smallBadge?R.dimen.notification_margin_small:R.dimen.notification_margin);
		float marginBadgeBackgroundLeft = marginBadge;
		float textSize =resources.getDimension(smallBadge?R.dimen.notification_text_size_small:R.dimen.notification_text_size);

		String deviceFormat = resources.getString(R.string.device_format);
		textViewNotification.setText(String.format("%s", badgeNumber));
		// getDimension already returns pixels, so the size is applied in PX units to avoid scaling
		// it a second time.
		textViewNotification.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		int roundedsquare_size = Math.round(square_size);

		// Both views get the same square, so the centred text sits over the background.
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(roundedsquare_size, roundedsquare_size);
		float measuredWidth = container.getMeasuredWidth();
		Log.d("BadgeView","measured width : "+measuredWidth);
		
		// Example with a measured width of 200 and a margin of 8: when device_format is "S" the
		// left margin is 8+50=58 and forceXOffset is ignored. Otherwise it is 8+100+forceXOffset.
		// The top margin is always 8+forceYOffset.
		if(deviceFormat.equals("S")){
			marginBadgeBackgroundLeft+=measuredWidth/4;
		}
		else{
			marginBadgeBackgroundLeft+=measuredWidth/2;
			marginBadgeBackgroundLeft+=forceXOffset;
		}


		lparams.setMargins(Math.round(marginBadgeBackgroundLeft), Math.round(marginBadge+forceYOffset), 0, 0);
		// addView throws IllegalStateException for a view that already has a parent, so both views
		// are detached first.
		if(badgeBackground.getParent()!=null){
			((ViewGroup)badgeBackground.getParent()).removeView(badgeBackground);
		}
		if (textViewNotification.getParent() != null) {
			((ViewGroup) textViewNotification.getParent()).removeView(textViewNotification);
		}

		// The background is added before the text so the text draws above it; bringToFront keeps
		// it on top of later siblings too.
		parentRelativeLayout.addView(badgeBackground);
		parentRelativeLayout.addView(textViewNotification);

		badgeBackground.setLayoutParams(lparams);
		textViewNotification.setLayoutParams(lparams);
		textViewNotification.bringToFront();

		// Runs only on this full build path, not on the text-only update path above.
		animateBadge();
	}


	/**
	 * Adds a new icon ImageView on every call, sized to the regular square with 5px margins on all
	 * sides. When alignRight is set it is pinned to the parent's right edge.
	 */
	public void createBadge(int  iconRes, boolean alignRight){

		//create the new badge
		ImageView badgeInstance = new ImageView(mActivity);

		badgeInstance.setImageDrawable(ContextCompat.getDrawable(mActivity, iconRes));

		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(Math.round(resources.getDimension(R.dimen.notification_square_size)), Math.round(resources.getDimension(R.dimen.notification_square_size)));

		lparams.setMargins( 5, 5, 5,  5);
		if(alignRight)
			lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		badgeInstance.setLayoutParams(lparams);
		if(badgeInstance.getParent()!=null){
			((ViewGroup)badgeInstance.getParent()).removeView(badgeInstance);
		}
		parentRelativeLayout.addView(badgeInstance);
	}

	/**
	 * Attaches one shared shake animation to both views so they move together. It does nothing
	 * until the background view exists.
	 */
	public void animateBadge() {

		Log.d("BadgeView", "animateBadge");

		if(badgeBackground!=null && textViewNotification!=null){
			Animation shake = AnimationUtils.loadAnimation(mActivity, R.anim.shaking);
			badgeBackground.setAnimation(shake);
			textViewNotification.setAnimation(shake);
		}
	}

}
