/*
 * Stand-in for the ad SDK's banner view (an ad service, not rebuilt here): a plain View that
 * layouts can inflate; loadAd requests nothing and shows nothing.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
