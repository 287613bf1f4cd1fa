package com.solmetro.fit.topon.native_ad

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Layout of a self-rendered native ad from Dart's settings map: one entry per element ("parent",
 * "appIcon", "mainImage", "title", "desc", "adLogo", "cta", "dislike"), each a map with x, y,
 * width and height in dp, backgroundColor and textColor (as Color.parseColor reads them) and
 * textSize in sp. Positions and sizes are kept in px; the elements are placed inside the parent.
 */
class ViewInfo {
    var rootView: INFO? = null
    var IconView: INFO? = null
    var imgMainView: INFO? = null
    var titleView: INFO? = null
    var descView: INFO? = null
    var adLogoView: INFO? = null
    var ctaView: INFO? = null
    var dislikeView: INFO? = null

    class INFO(val name: String) {
        var x = 0
        var y = 0
        var mWidth = 0
        var mHeight = 0
        var bgcolor: String? = null
        var textcolor: String? = null
        var textSize = 0f
    }

    /**
     * A missing width or height keeps the given default (px); a missing map gives only the defaults.
     */
    fun parseINFO(context: Context, map: Map<String, Any>?, name: String, width: Int, height: Int): INFO {
        val info = INFO(name)
        info.mWidth = width
        info.mHeight = height
        map ?: return info
        val density = context.resources.displayMetrics.density
        fun px(key: String): Int? = (map[key] as? Number)?.let { (it.toDouble() * density + 0.5).toInt() }
        info.x = px("x") ?: 0
        info.y = px("y") ?: 0
        info.mWidth = px("width") ?: width
        info.mHeight = px("height") ?: height
        info.bgcolor = map["backgroundColor"] as String?
        info.textcolor = map["textColor"] as String?
        info.textSize = (map["textSize"] as? Number)?.toFloat() ?: 0f
        return info
    }

    companion object {

        /**
         * The layout used when Dart sends no settings: a screen-wide card with the icon, title and
         * description on top, the main image (ad logo in its corner) below and the call to action
         * at the bottom, the close mark top right.
         */
        fun createDefualtView(context: Context): ViewInfo {
            val dm = context.resources.displayMetrics
            val w = dm.widthPixels / dm.density
            val info = ViewInfo()
            fun part(name: String, x: Number, y: Number, width: Number, height: Number, extra: Map<String, Any> = emptyMap()) =
                    info.parseINFO(context, mapOf("x" to x, "y" to y, "width" to width, "height" to height) + extra, name, 0, 0)
            info.rootView = part("parent", 0, 0, w, 320, mapOf("backgroundColor" to "#FFFFFF"))
            info.IconView = part("appIcon", 10, 10, 40, 40)
            info.titleView = part("title", 60, 10, w - 100, 20, mapOf("textSize" to 15, "textColor" to "#000000"))
            info.descView = part("desc", 60, 32, w - 70, 20, mapOf("textSize" to 12, "textColor" to "#666666"))
            info.dislikeView = part("dislike", w - 30, 6, 24, 24, mapOf("textSize" to 14))
            info.imgMainView = part("mainImage", 10, 60, w - 20, 200)
            info.adLogoView = part("adLogo", w - 30, 60, 20, 20)
            info.ctaView = part("cta", 10, 270, w - 20, 40,
                    mapOf("textSize" to 14, "textColor" to "#FFFFFF", "backgroundColor" to "#2196F3"))
            return info
        }

        /**
         * Puts the ad view into the activity's content at the parent's position and size, taking
         * it from any earlier parent; index is addView's (-1: on top).
         */
        fun addNativeAdView2Activity(activity: Activity?, viewInfo: ViewInfo?, view: View?, index: Int) {
            activity ?: return
            view ?: return
            val root = viewInfo?.rootView
            val params = FrameLayout.LayoutParams(root?.mWidth ?: ViewGroup.LayoutParams.MATCH_PARENT,
                    root?.mHeight ?: ViewGroup.LayoutParams.WRAP_CONTENT)
            params.leftMargin = root?.x ?: 0
            params.topMargin = root?.y ?: 0
            (view.parent as? ViewGroup)?.removeView(view)
            activity.findViewById<ViewGroup>(android.R.id.content)?.addView(view, index, params)
        }
    }
}
