// Stand-in for the ad SDK's ATSplashAd (see StandInAd): loadAd fills on the main looper, well
// within the fetch timeout, so onAdLoadTimeout never comes; show hands the filled ad to onAdShow,
// the revenue listener and onAdDismiss, in that order, and does nothing when no ad is ready.
package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.api.StandInAd;

public class ATSplashAd extends StandInAd {
    private final ATSplashExListener listener;

    public ATSplashAd(Context context, String placementId, ATSplashExListener listener, int fetchAdTimeout) {
        super(context, placementId, "Splash");
        this.listener = listener;
    }

    public static void entryAdScenario(String placementId, String scenarioId) {
        enter(placementId, scenarioId);
    }

    public void loadAd() {
        request();
    }

    public void show(Activity activity, ViewGroup container) {
        show(activity, container, null);
    }

    public void show(Activity activity, ViewGroup container, String scenarioId) {
        ATAdInfo info = take();
        if (info == null || listener == null) return;
        listener.onAdShow(info);
        paid(info);
        listener.onAdDismiss(info, new ATSplashAdExtraInfo());
    }

    @Override
    protected void onFilled() {
        if (listener != null) listener.onAdLoaded(false);
    }

    @Override
    protected void onFailed(AdError error) {
        if (listener != null) listener.onNoAdError(error);
    }
}
