// Stand-in for the ad SDK's ATAdInfo: what one filled ad reports. Every ad of this stand-in is a
// house ad (network firm 35) paying a fixed REVENUE of 0.002 USD, exact precision, per show; it
// has no extra network info.
package com.anythink.core.api;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public class ATAdInfo {
    public static final double REVENUE = 0.002;
    public static final int NETWORK_FIRM_ID = 35;

    private final String placementId;
    private final String format;
    private final String showId = UUID.randomUUID().toString();

    public ATAdInfo(String placementId, String format) {
        this.placementId = placementId;
        this.format = format;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getTopOnAdFormat() {
        return format;
    }

    public String getShowId() {
        return showId;
    }

    public int getNetworkFirmId() {
        return NETWORK_FIRM_ID;
    }

    public String getNetworkPlacementId() {
        return "house_" + placementId;
    }

    public String getAdsourceId() {
        return "house_" + placementId;
    }

    public double getPublisherRevenue() {
        return REVENUE;
    }

    public String getCurrency() {
        return "USD";
    }

    public String getEcpmPrecision() {
        return "exact";
    }

    public Map<String, Object> getExtInfoMap() {
        return Collections.emptyMap();
    }
}
