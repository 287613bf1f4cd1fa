/*
 * Shows a native ad inside a Flutter screen: the creation arguments give a unit id, a helper
 * renders an ad view for it, and getView returns that view or an empty placeholder.
 */
package com.solmetro.fit.topon.native_ad

import android.content.Context
import android.view.View
import com.anythink.nativead.api.ATNativeAdView
import com.solmetro.fit.topon.UnderNativeAdHelper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView

class ATAndroidNativeView(val context: Context?, messenger: BinaryMessenger?, viewID: Int, args: Map<String, Any?>?) : PlatformView{
    var anyThinkNativeAdView: ATNativeAdView?=null

    init {
        try {
            // A null args map throws here, the catch logs it, and the ad view stays null.
            val unitId = args!!["unitId"] as String?
            val extraMap = args["extraMap"] as Map<String, Any?>?
            if (unitId != null) {
                anyThinkNativeAdView = UnderNativeAdHelper.getRightNativeManager(context, unitId)?.renderNativeView(context, extraMap, true, true)
            }
        }catch (t : Throwable){
            t.printStackTrace()
        }
    }
    override fun getView(): View? {
        // While no ad view was rendered, each call returns a new empty View.
        return anyThinkNativeAdView ?:View(context)
    }

    override fun dispose() {
    }
}
