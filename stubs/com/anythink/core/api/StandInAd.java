// Stand-in for what the ad SDK's ad objects share (no ad network here): a request with a placement
// id fills on the main looper with one ATAdInfo of that placement; one with an empty placement id
// fails there with an AdError. isAdReady holds from a fill until the ad is taken for its show.
// entryAdScenario records each placement's scenario in ENTERED_SCENARIOS.
package com.anythink.core.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class StandInAd {
    /** Scenario id last entered per placement id. */
    public static final Map<String, String> ENTERED_SCENARIOS = Collections.synchronizedMap(new HashMap<>());

    protected final Context context;
    protected final String placementId;
    private final String format;
    private ATAdInfo filled;
    private ATAdRevenueListener revenueListener;

    protected StandInAd(Context context, String placementId, String format) {
        this.context = context;
        this.placementId = placementId;
        this.format = format;
    }

    protected abstract void onFilled();

    protected abstract void onFailed(AdError error);

    public void setAdRevenueListener(ATAdRevenueListener listener) {
        revenueListener = listener;
    }

    public boolean isAdReady() {
        return filled != null;
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(filled != null, filled);
    }

    protected void request() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (placementId == null || placementId.isEmpty()) {
                onFailed(new AdError("3001", "placement id is empty"));
            } else {
                filled = new ATAdInfo(placementId, format);
                onFilled();
            }
        });
    }

    /** The filled ad, taken for its show; null when none is ready. */
    protected ATAdInfo take() {
        ATAdInfo info = filled;
        filled = null;
        return info;
    }

    protected void paid(ATAdInfo info) {
        if (revenueListener != null) revenueListener.onAdRevenuePaid(info);
    }

    protected static void enter(String placementId, String scenarioId) {
        ENTERED_SCENARIOS.put(placementId, scenarioId);
    }
}
