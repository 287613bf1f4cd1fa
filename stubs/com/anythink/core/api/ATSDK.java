// Stand-in for the ad SDK's ATSDK: keeps the app id and key it is started with and the custom
// values it is given.
package com.anythink.core.api;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public final class ATSDK {
    private static String appId;
    private static String appKey;
    private static final Map<String, Object> customMap = new HashMap<>();

    private ATSDK() {
    }

    public static void init(Context context, String appId, String appKey) {
        ATSDK.appId = appId;
        ATSDK.appKey = appKey;
    }

    public static synchronized void initCustomMap(Map<String, Object> map) {
        customMap.putAll(map);
    }
}
