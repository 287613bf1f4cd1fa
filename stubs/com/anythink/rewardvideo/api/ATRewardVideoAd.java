// Stand-in for the ad SDK's ATRewardVideoAd (see StandInAd): load fills on the main looper; show
// hands the filled ad to onRewardedVideoAdPlayStart, onRewardedVideoAdPlayEnd, onReward, the
// revenue listener and onRewardedVideoAdClosed, in that order, and does nothing when no ad is ready.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.api.StandInAd;

public class ATRewardVideoAd extends StandInAd {
    private ATRewardVideoListener listener;

    public ATRewardVideoAd(Context context, String placementId) {
        super(context, placementId, "RewardedVideo");
    }

    public static void entryAdScenario(String placementId, String scenarioId) {
        enter(placementId, scenarioId);
    }

    public void setAdListener(ATRewardVideoListener listener) {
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
        listener.onRewardedVideoAdPlayStart(info);
        listener.onRewardedVideoAdPlayEnd(info);
        listener.onReward(info);
        paid(info);
        listener.onRewardedVideoAdClosed(info);
    }

    @Override
    protected void onFilled() {
        if (listener != null) listener.onRewardedVideoAdLoaded();
    }

    @Override
    protected void onFailed(AdError error) {
        if (listener != null) listener.onRewardedVideoAdFailed(error);
    }
}
