// Stand-in for the ad SDK's ATAdStatusInfo (checkAdStatus): whether an ad is ready, and its info.
// The info is also the public field aTTopAdInfo: part of the code reads it in that form, which
// Kotlin 2 no longer takes for getATTopAdInfo().
package com.anythink.core.api;

public class ATAdStatusInfo {
    private final boolean ready;
    public final ATAdInfo aTTopAdInfo;

    public ATAdStatusInfo(boolean ready, ATAdInfo topAdInfo) {
        this.ready = ready;
        this.aTTopAdInfo = topAdInfo;
    }

    public boolean isReady() {
        return ready;
    }

    public ATAdInfo getATTopAdInfo() {
        return aTTopAdInfo;
    }
}
