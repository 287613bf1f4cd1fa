/*
 * Passes the Adjust attribution network on to Firebase Analytics and to the ATSDK custom map, but
 * only when the network differs from the last one passed on. init sets up Adjust for production
 * and registers a listener that reports each attribution change. checkChannel reads the current
 * attribution on demand. Both go through initCustom, which compares the network with
 * NORMAL_CHANNEL and then updates it. adjustEvent sends a tracked event for a given token.
 */
package com.solmetro.fit.adjust

import android.content.Context
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.anythink.core.api.ATSDK
import com.solmetro.fit.util.ReleaseAndDebug
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.HashMap

object AdjustProfile {

    /**
     * Holds the last network that was passed on. It starts empty, so the first non-empty network
     * is always reported.
     */
    var NORMAL_CHANNEL: String = ""

    fun init(context: Context) {
        val adjustConfig =
            AdjustConfig(context, ReleaseAndDebug.getAdjustToken(context), AdjustConfig.ENVIRONMENT_PRODUCTION)
        adjustConfig.setOnAttributionChangedListener { attrib ->
            initCustom(context, attrib, "init_adjust_stem")
        }
        Adjust.onCreate(adjustConfig)
    }

    /**
     * Check user attribute
     */
    fun checkChannel(context: Context, unitId:String) {
        val attrib: AdjustAttribution? = Adjust.getAttribution()
        initCustom(context, attrib, unitId)
    }

    private fun initCustom(context: Context, attrib: AdjustAttribution?, stem:String) {
        attrib?:return
        // Spaces are removed before the comparison and logging, so "Google Ads" becomes
        // "GoogleAds".
        val network = attrib.network.toString().replace(" ", "")
        // The comparison ignores case, so "organic" after "Organic" is treated as the same network
        // and logged again nowhere.
        if (network.isNotEmpty() && !network.equals(NORMAL_CHANNEL, true)) {
            val bundle = Bundle()
            bundle.putString("stem", stem)
            bundle.putString("pipe", network)
            FirebaseAnalytics.getInstance(context).logEvent("inquiry",bundle)
            val customData: MutableMap<String, Any> = HashMap()
            customData["channel"] = network
            ATSDK.initCustomMap(customData)
            NORMAL_CHANNEL = network
        }
    }

    /**
     * Adjust event stats
     */
    fun adjustEvent(adjustToken: String?) {
        if(adjustToken != null) {
            Adjust.trackEvent(AdjustEvent(adjustToken))
        }
    }

}
