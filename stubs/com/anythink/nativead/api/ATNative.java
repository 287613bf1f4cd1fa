// Stand-in for the ad SDK's ATNative (see StandInAd): makeAdRequest fills on the main looper with a
// self-rendered ad; getNativeAd takes it (null when none is ready), so it is ready no more.
package com.anythink.nativead.api;

import android.content.Context;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.api.StandInAd;
import java.util.Map;

public class ATNative extends StandInAd {
    private final ATNativeNetworkListener listener;

    public ATNative(Context context, String placementId, ATNativeNetworkListener listener) {
        super(context, placementId, "Native");
        this.listener = listener;
    }

    public static void entryAdScenario(String placementId, String scenarioId) {
        enter(placementId, scenarioId);
    }

    /** Size hints for the networks' creatives; this stand-in's material has none to size. */
    public void setLocalExtra(Map<String, Object> localExtra) {
    }

    public void makeAdRequest() {
        request();
    }

    public NativeAd getNativeAd() {
        ATAdInfo info = take();
        return info == null ? null : new NativeAd(info, new ATNativeMaterial(info.getPlacementId()));
    }

    @Override
    protected void onFilled() {
        if (listener != null) listener.onNativeAdLoaded();
    }

    @Override
    protected void onFailed(AdError error) {
        if (listener != null) listener.onNativeAdLoadFail(error);
    }
}
