// Stand-in for the ad SDK's ATInterstitial (see StandInAd): load fills on the main looper; show
// hands the filled ad to onInterstitialAdShow, the revenue listener and onInterstitialAdClose, in
// that order, and does nothing when no ad is ready.
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.api.StandInAd;

public class ATInterstitial extends StandInAd {
    private ATInterstitialExListener listener;

    public ATInterstitial(Context context, String placementId) {
        super(context, placementId, "Interstitial");
    }

    public static void entryAdScenario(String placementId, String scenarioId) {
        enter(placementId, scenarioId);
    }

    public void setAdListener(ATInterstitialExListener listener) {
        this.listener = listener;
    }

    public void load() {
        request();
    }

    public void show(Activity activity) {
        show(activity, null);
    }

    public void show(Activity activity, String scenarioId) {
        ATAdInfo info = take();
        if (info == null || listener == null) return;
        listener.onInterstitialAdShow(info);
        paid(info);
        listener.onInterstitialAdClose(info);
    }

    @Override
    protected void onFilled() {
        if (listener != null) listener.onInterstitialAdLoaded();
    }

    @Override
    protected void onFailed(AdError error) {
        if (listener != null) listener.onInterstitialAdLoadFail(error);
    }
}
