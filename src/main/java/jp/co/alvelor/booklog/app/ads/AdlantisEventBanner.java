/*
 * Mediation custom-event banner that creates an Adlantis view sized to full width by 50dp and
 * hands it straight to the mediation listener. The label, parameter, size and request arguments
 * are not read, and destroy has an empty body.
 */
package jp.co.alvelor.booklog.app.ads;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import jp.adlantis.android.AdlantisView;

public class AdlantisEventBanner implements CustomEventBanner {	
	@Override
	public void requestBannerAd(final CustomEventBannerListener listener,
			final Activity activity, final String label,
			final String parameter, final AdSize adSize,
			final MediationAdRequest mediationAdRequest,
			final Object customEventExtra) {

		AdlantisView adview = new AdlantisView(activity);
		
		// 幅いっぱい、高さ50dp
		LinearLayout.LayoutParams params = 
			new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 
			        (int) (50 * activity.getResources().getDisplayMetrics().density));

		adview.setLayoutParams(params);
	
		// The view is reported as received at once, before any ad content has loaded into it.
		listener.onReceivedAd(adview);
	}

	@Override
	public void destroy() {
	}	
}
