// Stand-in for the ad SDK's ATNetworkConfirmInfo: a network's download-confirm details (this
// stand-in's ads never ask for a download confirm).
package com.anythink.core.api;

public class ATNetworkConfirmInfo {
}
