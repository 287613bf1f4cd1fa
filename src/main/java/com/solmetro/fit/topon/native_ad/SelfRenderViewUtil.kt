package com.solmetro.fit.topon.native_ad

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.anythink.nativead.api.ATNativeMaterial
import com.anythink.nativead.api.ATNativePrepareInfo
import com.bumptech.glide.Glide

/**
 * Renders a native ad's material by itself: each element the ViewInfo places gets its view (texts
 * for title, description and call to action, images loaded by Glide for icon, main image and ad
 * logo, a close mark for dislike) at its place in one container. networkFirmId is the network that
 * filled the ad.
 */
class SelfRenderViewUtil(val activity: Activity?, val viewInfo: ViewInfo?, val networkFirmId: Int) {

    /**
     * Registers the title, description, icon, main image and call to action as the prepare info's
     * click views and the dislike mark as its close view. Returns the container, which holds the
     * ad logo too and goes to renderAdContainer; null without an activity or a layout.
     */
    fun bindSelfRenderView(material: ATNativeMaterial, prepareInfo: ATNativePrepareInfo?, viewInfo: ViewInfo?): View? {
        val context = activity ?: return null
        val info = viewInfo ?: this.viewInfo ?: return null
        val container = FrameLayout(context)
        val clickViews = ArrayList<View>()
        info.IconView?.let { clickViews.add(addImage(container, it, material.iconImageUrl)) }
        info.titleView?.let { clickViews.add(addText(container, it, material.title)) }
        info.descView?.let { clickViews.add(addText(container, it, material.descriptionText)) }
        info.imgMainView?.let { clickViews.add(addImage(container, it, material.mainImageUrl)) }
        info.ctaView?.let { clickViews.add(addText(container, it, material.callToActionText)) }
        info.adLogoView?.let { addImage(container, it, material.adChoiceIconUrl) }
        info.dislikeView?.let { prepareInfo?.closeView = addText(container, it, "×") }
        prepareInfo?.clickViewList = clickViews
        return container
    }

    private fun addText(container: FrameLayout, info: ViewInfo.INFO, text: String?): View {
        val view = TextView(container.context)
        view.text = text
        view.gravity = if (info.name == "cta") Gravity.CENTER else Gravity.CENTER_VERTICAL
        info.textcolor?.let { view.setTextColor(Color.parseColor(it)) }
        if (info.textSize > 0) view.textSize = info.textSize
        return place(container, view, info)
    }

    private fun addImage(container: FrameLayout, info: ViewInfo.INFO, url: String?): View {
        val view = ImageView(container.context)
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        if (!url.isNullOrEmpty()) Glide.with(container.context.applicationContext).load(url).into(view)
        return place(container, view, info)
    }

    private fun place(container: FrameLayout, view: View, info: ViewInfo.INFO): View {
        info.bgcolor?.let { view.setBackgroundColor(Color.parseColor(it)) }
        val params = FrameLayout.LayoutParams(info.mWidth, info.mHeight)
        params.leftMargin = info.x
        params.topMargin = info.y
        container.addView(view, params)
        return view
    }
}
