/*
 * Stand-in for the Adlantis ad network's banner view (an ad service, not rebuilt here): a plain
 * View that shows no ad.
 */
package jp.adlantis.android;

import android.content.Context;
import android.view.View;

public class AdlantisView extends View {

	public AdlantisView(Context context) {
		super(context);
	}
}
