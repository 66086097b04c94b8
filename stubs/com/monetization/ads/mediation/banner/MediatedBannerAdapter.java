// Stand-in for the host ad SDK's banner adapter.
package com.monetization.ads.mediation.banner;

import android.content.Context;
import android.view.View;
import com.monetization.ads.mediation.base.MediatedAdRequestError;
import com.monetization.ads.mediation.base.MediatedAdapterInfo;
import java.util.Map;

public abstract class MediatedBannerAdapter {
    public interface MediatedBannerAdapterListener {
        void onAdLoaded(View view);
        void onAdFailedToLoad(MediatedAdRequestError error);
        void onAdClicked();
        void onAdLeftApplication();
        void onAdImpression();
    }

    public abstract MediatedAdapterInfo getAdapterInfo();
    public abstract void loadBanner(Context context, MediatedBannerAdapterListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras);
    public abstract void onInvalidate();
    public boolean shouldTrackImpressionAutomatically() { return true; }
}
