// Stand-in for the ad SDK's ATNativeMaterial: a native ad's texts and image addresses. This
// stand-in's house ad has texts naming its placement and no images (no image server here), so its
// image addresses are empty.
package com.anythink.nativead.api;

public class ATNativeMaterial {
    private final String placementId;

    public ATNativeMaterial(String placementId) {
        this.placementId = placementId;
    }

    public String getTitle() {
        return "House ad";
    }

    public String getDescriptionText() {
        return "House ad of placement " + placementId;
    }

    public String getCallToActionText() {
        return "Open";
    }

    public String getIconImageUrl() {
        return "";
    }

    public String getMainImageUrl() {
        return "";
    }

    public String getAdChoiceIconUrl() {
        return "";
    }
}
