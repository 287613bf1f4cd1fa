/*
 * Loads and shows a splash ad through the AnyThink ATSplashAd, reporting stages to FitAdExecutor
 * and analytics to FitAdOtherEvent. preload builds the ad on first use with its timeout and starts
 * a load; showAd later attaches a full-size container to the Activity content view and shows the
 * ad into it. The dismiss callback removes that container again, so mDecorView and mAdContainer
 * are shared between showAd and the listener. The timestamps give the load, fill-to-show and
 * show-to-click or close durations.
 */
package com.solmetro.fit.topon

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATNetworkConfirmInfo
import com.anythink.core.api.AdError
import com.anythink.splashad.api.ATSplashAd
import com.anythink.splashad.api.ATSplashAdExtraInfo
import com.anythink.splashad.api.ATSplashExListener
import com.solmetro.fit.adjust.AdjustProfile
import com.solmetro.fit.util.FitBaseUtil

class FitAdSplashManager : FitAdBaseManager() {

    /**
     * Set by showAd and read by onAdDismiss to detach the container.
     */
    var mDecorView: ViewGroup? = null
    var mAdContainer: ViewGroup? = null

    private var TAG = "fit_ad_splash"

    private var splashAd: ATSplashAd? = null

    private var fillTime = 0L
    private var loadStartTime = 0L
    private var showTime = 0L

    /**
     * time is the preload timeOut; since init runs only while splashAd is null, later preloads
     * with another timeOut keep the first value.
     */
    private fun init(context: Context, time: Int) {
        val splashListener = object : ATSplashExListener {
            override fun onDeeplinkCallback(atAdInfo: ATAdInfo?, isSuccess: Boolean) {
            }

            override fun onDownloadConfirm(
                context: Context?,
                atAdInfo: ATAdInfo?,
                atNetworkConfirmInfo: ATNetworkConfirmInfo?
            ) {
            }

            // The isTimeOut argument is not read; every load reports SUCCESS and a fill response.
            override fun onAdLoaded(isTimeOut: Boolean) {
                removeLoadingTimeOut()
                fillTime = System.currentTimeMillis()
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.SUCCESS)
                FitAdOtherEvent.eventAdResponse(
                    splashAd?.checkAdStatus()?.aTTopAdInfo,
                    uuId,
                    mUnit_id,
                    (System.currentTimeMillis() - loadStartTime),
                    "200",
                    "fill"
                )
            }

            override fun onNoAdError(adError: AdError?) {
                removeLoadingTimeOut()
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.FAILED)
                FitAdOtherEvent.eventAdResponse(
                    splashAd?.checkAdStatus()?.aTTopAdInfo,
                    uuId,
                    mUnit_id,
                    (System.currentTimeMillis() - loadStartTime),
                    adError?.code ?: "-1",
                    adError?.desc ?: ""
                )
            }

            override fun onAdShow(atAdInfo: ATAdInfo?) {
                showTime = System.currentTimeMillis()
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.WILL_PRESENT)
                FitAdEvent.eventAdShow(atAdInfo, FitAdExecutor.AD_SPLASH)
                // Here the should-show event is sent when the ad appears, not when it loads.
                FitAdOtherEvent.eventAdShouldShow(mRealUnit_id, ErrorCodes.CODE_SUCCESS, mScenarioId)

                FitAdOtherEvent.eventAdShow(
                    atAdInfo,
                    uuId,
                    mUnit_id,
                    mRealUnit_id,
                    (System.currentTimeMillis() - fillTime),
                    ErrorCodes.CODE_SUCCESS,
                    "fill"
                )

            }

            override fun onAdClick(atAdInfo: ATAdInfo?) {
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.RECORD_CLICK)
                FitAdOtherEvent.eventAdClick(
                    atAdInfo,
                    uuId,
                    mUnit_id,
                    mRealUnit_id,
                    (System.currentTimeMillis() - showTime)
                )
            }

            override fun onAdDismiss(atAdInfo: ATAdInfo?, adSplashAdExtraInfo: ATSplashAdExtraInfo?) {
                // Clearing and detaching the container leaves the content view as it was before
                // the show.
                mAdContainer?.removeAllViews()
                mDecorView?.removeView(mAdContainer)
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.DID_DISMISS)

                FitAdOtherEvent.eventAdClose(
                    atAdInfo,
                    uuId,
                    mUnit_id,
                    mRealUnit_id,
                    (System.currentTimeMillis() - showTime)
                )
            }

            // An SDK timeout reports FAILED but sends no eventAdResponse.
            override fun onAdLoadTimeout() {
                removeLoadingTimeOut()
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.FAILED)
            }

        }
        splashAd =
            ATSplashAd(context, FitAdExecutor.getPlacementIdByUnitId(mUnit_id), splashListener, time)
                .apply {
                    setAdRevenueListener { aTAdInfo ->
                        FitAdOtherEvent.eventAdRevenue(aTAdInfo, uuId, mUnit_id, mRealUnit_id)
                    }
                }
    }

    /**
     * timeOut defaults to 15000 and only takes effect on the call that builds the ad.
     */
    fun preload(context: Context, timeOut: Int = 15000) {
        // A cached ad or a running load ends the call, so no parallel loads start.
        if (isReady() || mAdLoading) {
            return
        }
        if (splashAd == null) {
            init(context, timeOut)
        }
        loadStartTime = System.currentTimeMillis()
        AdjustProfile.checkChannel(context, mUnit_id)

        putUuId(FitBaseUtil.obtainUUID())

        // Only the loading timeout runs; this class has no show timeout.
        startLoadingTimeOut()
        splashAd?.loadAd()
    }

    fun isReady(): Boolean {
        return splashAd?.isAdReady ?: false
    }

    fun showAd(context: Context) {
        val isReady = isReady()
        // The eventAndAllow check runs first, even when no ad is cached.
        if (!FitAdOtherEvent.eventAndAllow(context, mRealUnit_id, mScenarioId, isReady)) {
            FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.FAILED)
            return
        }
        // The ad needs an Activity for its content view and for show.
        if (context !is Activity) {
            FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.FAILED)
            return
        }
        if (isReady) {
            try {
                mDecorView = context.findViewById<ViewGroup>(android.R.id.content)
                // A full-size FrameLayout is created for each new Activity and reused for its shows.
                if (mAdContainer?.context != context) {
                    mAdContainer = FrameLayout(context).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    }
                }
                mAdContainer?.removeAllViews()
                mDecorView?.apply {
                    // Removing first lets a reused container be added again without it already
                    // having a parent.
                    removeView(mAdContainer)
                    addView(mAdContainer)
                }

                if (mScenarioId?.isNotEmpty() == true) {
                    splashAd?.show(context, mAdContainer, mScenarioId)
                } else {
                    splashAd?.show(context, mAdContainer)
                }

            } catch (ex: Exception) {
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.FAILED)
            }
        } else {
            FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.FAILED)
        }
    }
}
