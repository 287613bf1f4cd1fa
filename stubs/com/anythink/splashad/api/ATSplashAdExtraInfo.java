// Stand-in for the ad SDK's ATSplashAdExtraInfo: extra facts of a dismissed splash (none here).
package com.anythink.splashad.api;

public class ATSplashAdExtraInfo {
}
