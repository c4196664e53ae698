/*
 * Stand-in for the ad SDK's custom-event listener (an ad service, not rebuilt here): the ad host
 * receives the plug-in's banner view through it.
 */
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {

	void onReceivedAd(View view);
}
