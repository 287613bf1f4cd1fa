// Stand-in for the ad SDK's ATNativePrepareExInfo: the prepare info the app builds for self-rendering.
package com.anythink.nativead.api;

public class ATNativePrepareExInfo extends ATNativePrepareInfo {
}
