/*
 * Loads one native ad through an ATNative object and renders it into an ATNativeAdView, reporting
 * load, impression, click, close and revenue results to FitAdExecutor and FitAdOtherEvent. preload
 * creates the ATNative on first use, tags the request with a new uuId, starts a timeout and
 * requests an ad sized to the screen width and 60dp; the network listener built in init clears
 * that timeout and reports fill or failure. renderNativeView is meant to run after a load: it
 * takes the loaded NativeAd, builds a layout from the settings map, attaches the event listeners,
 * then renders either express or self-rendered content before preparing and sizing the root view.
 * The timestamps loadStartTime, fillTime and showTime carry across these steps so each event can
 * report elapsed milliseconds.
 */
package com.solmetro.fit.topon

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.nativead.api.ATNative
import com.anythink.nativead.api.ATNativeAdView
import com.anythink.nativead.api.ATNativeDislikeListener
import com.anythink.nativead.api.ATNativeEventExListener
import com.anythink.nativead.api.ATNativeNetworkListener
import com.anythink.nativead.api.ATNativePrepareExInfo
import com.anythink.nativead.api.ATNativePrepareInfo
import com.anythink.nativead.api.NativeAd
import com.solmetro.fit.FitFlutterToAndroid
import com.solmetro.fit.topon.native_ad.SelfRenderViewUtil
import com.solmetro.fit.topon.native_ad.ViewInfo
import com.solmetro.fit.util.FitBaseUtil

class FitAdNativeManager : FitAdBaseManager() {
    private var TAG = "fit_ad_native"
    private var mAtNativeAd: ATNative? = null
    private var atNativeAdView: ATNativeAdView? = null
    private var pViewInfo: ViewInfo? = null
    private var mNativePrepareInfo: ATNativePrepareInfo? = null
    private var mNativeAd: NativeAd? = null
    /**
     * Millisecond timestamps shared between callbacks: a load start feeds the fill or fail
     * duration, a fill feeds the impression delay, and an impression feeds the click and close
     * durations.
     */
    private var showTime: Long = 0L
    private var fillTime: Long = 0L
    private var loadStartTime: Long = 0L

    private fun screenW(context: Context): Int {
        val resources = context.resources
        val dm = resources.displayMetrics;
        return dm.widthPixels
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 60dp at density 2.625
     * gives 157.5 + 0.5 = 158.
     */
    private fun dip2px(context: Context, dipValue: Double): Int {
        val scale = context.resources.displayMetrics.density
        return (dipValue * scale + 0.5).toInt()
    }

    /**
     * The placement ID is resolved from mUnit_id, while results to FitAdExecutor go to
     * mRealUnit_id.
     */
    private fun init(context: Context) {
        val placementID = FitAdExecutor.getPlacementIdByUnitId(mUnit_id)
        mAtNativeAd = ATNative(context, placementID, object : ATNativeNetworkListener {
            // Records fillTime, which the impression event later measures against, and reports the
            // load duration with code "200".
            override fun onNativeAdLoaded() {
                removeLoadingTimeOut()
                fillTime = System.currentTimeMillis()
                val timeDiff: Long = System.currentTimeMillis() - loadStartTime
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.SUCCESS)
                FitAdOtherEvent.eventAdResponse(mAtNativeAd?.checkAdStatus()
                        ?.atTopAdInfo, uuId, mUnit_id, timeDiff, "200", "fill")
            }

            // Reports the SDK error code and description, or "-1" and an empty string when the
            // error is null.
            override fun onNativeAdLoadFail(adError: AdError?) {
                removeLoadingTimeOut()
                FitAdOtherEvent.eventAdResponse(mAtNativeAd?.checkAdStatus()
                        ?.atTopAdInfo, uuId, mUnit_id, System.currentTimeMillis() - loadStartTime, adError?.code
                        ?: "-1",
                        adError?.desc ?: "")
                // When UnderNativeAdHelper.checkWhenNormalNativeFail returns true, the caller is
                // told SUCCESS even though this load failed.
                if (UnderNativeAdHelper.checkWhenNormalNativeFail(context, mUnit_id))
                    FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.SUCCESS)
                else
                    FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.FAILED)
            }
        })
    }

    /**
     * Attaches revenue, event and dislike listeners to whatever mNativeAd currently holds, so it
     * must run after renderNativeView assigns the ad.
     */
    private fun setListener() {
        mNativeAd?.setAdRevenueListener { atAdInfo ->
            FitAdOtherEvent.eventAdRevenue(atAdInfo,
                    uuId, mUnit_id, mRealUnit_id)
        }

        mNativeAd?.setNativeEventListener(object : ATNativeEventExListener {
            override fun onAdClicked(view: ATNativeAdView, atAdInfo: ATAdInfo) {
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.RECORD_CLICK)
                val keepTime: Long = System.currentTimeMillis() - showTime
                FitAdOtherEvent.eventAdClick(atAdInfo, uuId, mUnit_id, mRealUnit_id, keepTime)
            }

            // Sets showTime before any click or close can read it, sends the show events, and
            // invokes showResultCallback last.
            override fun onAdImpressed(view: ATNativeAdView, atAdInfo: ATAdInfo) {
                showTime = System.currentTimeMillis()
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.WILL_PRESENT)
                FitAdEvent.eventAdShow(atAdInfo, FitAdExecutor.AD_NATIVE)
                FitAdOtherEvent.eventAdShouldShow(mRealUnit_id, ErrorCodes.CODE_SUCCESS, mScenarioId)
                FitAdOtherEvent.eventAdShow(atAdInfo, uuId, mUnit_id, mRealUnit_id,
                        System.currentTimeMillis() - fillTime, ErrorCodes.CODE_SUCCESS, "fill")
                showResultCallback?.invoke()
            }

            // Video and deeplink callbacks have no handling.
            override fun onAdVideoStart(view: ATNativeAdView) {
            }

            override fun onAdVideoEnd(view: ATNativeAdView) {
            }

            override fun onAdVideoProgress(view: ATNativeAdView, progress: Int) {
            }

            override fun onDeeplinkCallback(atNativeAdView: ATNativeAdView, atAdInfo: ATAdInfo, isSuccess: Boolean) {
            }
        })
        // Reports only the time since impression; nothing here removes the view.
        mNativeAd?.setDislikeCallbackListener(object : ATNativeDislikeListener {
            override fun onAdCloseButtonClick(view: ATNativeAdView, atAdInfo: ATAdInfo) {
                val closeTime: Long = System.currentTimeMillis() - showTime
                FitAdOtherEvent.eventAdClose(atAdInfo, uuId, mUnit_id, mRealUnit_id,
                        closeTime)
            }
        })
    }

    fun isReady(): Boolean {
        // Returns false while no ATNative exists yet, which is before the first preload.
        return mAtNativeAd?.checkAdStatus()?.isReady ?: false
    }

    fun preload(context: Context) {
        // Skips the request when an ad is already ready or a load is in flight, so repeated calls
        // do not stack requests.
        if (!isReady() && !mAdLoading) {
            if (mAtNativeAd == null) {
                init(context)
            }
            // Each request gets a fresh uuId, so all events from this load and its display share
            // one id.
            putUuId(FitBaseUtil.obtainUUID())
            val loadWidth = screenW(context)
            // Height is in dp and is converted to pixels below; the width is already in pixels.
            val loadHeight = 60

            loadStartTime = System.currentTimeMillis()
            startLoadingTimeOut()

            mAtNativeAd?.let {
                val localExtra = HashMap<String, Any>()

                val keyWidth = loadWidth
                val keyHeight = dip2px(context, loadHeight.toDouble())

                localExtra["key_width"] = keyWidth
                localExtra["key_height"] = keyHeight

                // These extra values are passed to the SDK as given.
                localExtra["tt_image_height"] = 0
                localExtra["gdtad_height"] = -2
                it.setLocalExtra(localExtra)

                it.makeAdRequest()
            }
        }
    }

    /**
     * Null settings yield ViewInfo.createDefualtView; otherwise it starts from an empty ViewInfo
     * and fills only the keys present, leaving absent parts unset. A present value that is not a
     * map throws ClassCastException at its cast.
     */
    private fun parseViewInfo(context: Context, settings: Map<String, Any?>?): ViewInfo? {
        pViewInfo = ViewInfo()
        if (settings == null) {
            pViewInfo = ViewInfo.createDefualtView(context)

            return pViewInfo
        }
        if (settings.containsKey("parent")) {
            pViewInfo?.rootView = pViewInfo?.parseINFO(context, settings["parent"] as Map<String, Any>?, "parent", 0, 0)
        }
        if (settings.containsKey("appIcon")) {
            pViewInfo?.IconView = pViewInfo?.parseINFO(context, settings["appIcon"] as Map<String, Any>?, "appIcon", 0, 0)
        }
        if (settings.containsKey("mainImage")) {
            pViewInfo?.imgMainView = pViewInfo?.parseINFO(context, settings["mainImage"] as Map<String, Any>?, "mainImage", 0, 0)
        }
        if (settings.containsKey("title")) {
            pViewInfo?.titleView = pViewInfo?.parseINFO(context, settings["title"] as Map<String, Any>?, "title", 0, 0)
        }
        if (settings.containsKey("desc")) {
            pViewInfo?.descView = pViewInfo?.parseINFO(context, settings["desc"] as Map<String, Any>?, "desc", 0, 0)
        }
        if (settings.containsKey("adLogo")) {
            pViewInfo?.adLogoView = pViewInfo?.parseINFO(context, settings["adLogo"] as Map<String, Any>?, "adLogo", 0, 0)
        }
        if (settings.containsKey("cta")) {
            pViewInfo?.ctaView = pViewInfo?.parseINFO(context, settings["cta"] as Map<String, Any>?, "cta", 0, 0)
        }
        if (settings.containsKey("dislike")) {
            pViewInfo?.dislikeView = pViewInfo?.parseINFO(context, settings["dislike"] as Map<String, Any>?, "dislike", 0, 0)
        }

        return pViewInfo
    }

    /**
     * Returns null when no ATNative exists or the context is null; otherwise it returns the root
     * view even when rendering threw.
     */
    fun renderNativeView(context: Context?, settings: Map<String, Any?>?, isAdaptiveHeight:Boolean,fromPlatformView: Boolean): ATNativeAdView? {
        val nativeAd = mAtNativeAd
        if (nativeAd == null) {
            return null
        }
        if (context == null) {
            return null
        }
        FitAdExecutor.getPlacementIdByUnitId(mUnit_id)
        // Takes the ad the SDK has loaded for this placement; this can be null, which the express
        // check below handles.
        val resultAd = nativeAd.nativeAd
        val rootView: ATNativeAdView?
        if (fromPlatformView) {
            rootView = ATNativeAdView(context)
        } else {
            if (atNativeAdView == null) {
                atNativeAdView = ATNativeAdView(context)
            }
            rootView = atNativeAdView
        }
        pViewInfo = parseViewInfo(context, settings)
        mNativeAd = resultAd
        setListener()
        // Runs after parsing so WRAP_CONTENT overrides any height that came from the settings.
        if(isAdaptiveHeight){
            pViewInfo?.rootView?.mHeight = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // Cleared so the express path passes null prepare info to prepare below.
        mNativePrepareInfo = null


        val expressRendering: Boolean
        try {
            // express ad: rendered by the ad network itself
            expressRendering = resultAd != null && resultAd.isNativeExpress
            if (expressRendering) {
                resultAd?.renderAdContainer(rootView, null)
            } else {
                val activity = FitFlutterToAndroid.appActivity

                // rendering by self custom nativeAd
                // render ad and record ad event by itself

                val selfRenderViewUtil = SelfRenderViewUtil(activity,
                        pViewInfo, mNativeAd?.adInfo?.networkFirmId?: 1)

                mNativePrepareInfo = ATNativePrepareExInfo()
                val assets = mNativeAd?.adMaterial

                // Without ad material it reports FAIL_TO_PRESENT and returns before prepare, so
                // the ad is never prepared on this path.
                if (assets == null) {
                    FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.FAIL_TO_PRESENT)

                    return null
                }

                // Binds the material into the configured views, fills mNativePrepareInfo, and
                // returns the logo view handed to renderAdContainer.
                val logoView = selfRenderViewUtil.bindSelfRenderView(assets,
                        mNativePrepareInfo, pViewInfo)

                // here is: render ad and record ad event by api

                mNativeAd?.renderAdContainer(rootView, logoView)
            }
        } catch (e: Throwable) {
            // Errors are only printed; execution still goes on to prepare and size the view.
            e.printStackTrace()
        }
        // Registers the root view and prepare info with the ad, with null info for express ads.
        mNativeAd?.prepare(rootView, mNativePrepareInfo)
        var rootInfo = pViewInfo?.rootView

        if(rootInfo != null){
            // a failure on the layout params also skips the background color
            try {

                // Sizes come from the parsed root ViewInfo, in the units ViewInfo produced.
                rootView?.layoutParams = FrameLayout.LayoutParams(
                        rootInfo.mWidth,
                        rootInfo.mHeight)

                // Color.parseColor throws IllegalArgumentException on an unparseable string, which
                // the catch absorbs.
                rootView?.setBackgroundColor(
                        Color.parseColor(pViewInfo?.rootView?.bgcolor))
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        // Only non-platform renders are attached to the app activity here; platform-view callers
        // place the returned view themselves.
        if(!fromPlatformView){
            ViewInfo.addNativeAdView2Activity(FitFlutterToAndroid.appActivity,
                    pViewInfo,rootView,
                    -1)
        }
        return rootView
    }
}
