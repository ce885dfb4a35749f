// Stand-in for the old ad SDK's AdView (com.google.ads), which can't be had here: an ad service is
// not rebuilt. It is a view that the layouts place, and loadAd shows a plain placeholder in the
// ad's place instead of fetching an ad.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	/**
	 * Layout ad attributes such as the ad size and unit id are not read, unlike the SDK view.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The request argument is ignored, and nothing is loaded.
	 */
	public void loadAd(AdRequest request) {
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
		setText("Ad");
	}
}
