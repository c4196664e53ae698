package jp.co.alvelor.booklog.app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;

import java.util.ArrayList;
import java.util.List;

import jp.adlantis.android.AdlantisView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 27: the ad host asks the mediation plug-in for a banner and places the view it receives. */
@RunWith(RobolectricTestRunner.class)
public class AdlantisEventBannerTest {

    @Test
    @Config(qualifiers = "hdpi")
    public void hostReceivesFullWidth50dpAdlantisView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout slot = new LinearLayout(activity);
        activity.setContentView(slot);
        List<View> received = new ArrayList<>();

        // The host's part: it asks the plug-in for a banner and adds the view it gets to its slot.
        CustomEventBanner banner = new AdlantisEventBanner();
        banner.requestBannerAd(view -> {
            received.add(view);
            slot.addView(view);
        }, activity, "Adlantis", "", new AdSize(), new MediationAdRequest(), null);
        banner.destroy();

        assertEquals(1, received.size());
        assertTrue(received.get(0) instanceof AdlantisView);
        ViewGroup.LayoutParams params = slot.getChildAt(0).getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(75, params.height); // 50dp at hdpi (density 1.5)
    }
}
