/*
 * Wraps one AnyThink interstitial for a unit. The ad object is built lazily on the first load, and
 * its listener turns SDK callbacks into executor callbacks and analytics events. A requestAndShow
 * on an unready ad saves its context, sets a flag and starts a load with the extra timeout armed.
 * The load callbacks then show the fill, hand off to UnderAdInterHelper on failure, or report
 * FAILED. The timestamp fields pass load, fill and show times between callbacks so events can
 * report elapsed durations.
 */
package com.solmetro.fit.topon

import android.app.Activity
import android.content.Context
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATNetworkConfirmInfo
import com.anythink.core.api.AdError
import com.anythink.interstitial.api.ATInterstitial
import com.anythink.interstitial.api.ATInterstitialExListener
import com.solmetro.fit.adjust.AdjustProfile
import com.solmetro.fit.util.FitBaseUtil

class FitAdInterManager : FitAdBaseManager() {
    private var TAG = "fit_ad_inter"
    private var interstitialAd: ATInterstitial? = null
    /**
     * Set when a load starts; load response events report the time elapsed since it.
     */
    private var loadStartTime = 0L
    /**
     * Set in each show callback; click and close events report the time since it.
     */
    private var showTime = 0L
    /**
     * Set when a fill arrives; the show event reports the fill-to-show delay from it.
     */
    private var fillTime = 0L
    /**
     * True only while a requestAndShow load is pending. Either load callback or a direct show
     * clears it, so a fill is shown automatically only for the request that asked.
     */
    private var requestAndShow = false
    // The context of the pending requestAndShow, kept until its load ends; the fill shows on it.
    private var requestContext: Context? = null

    /**
     * Sends the after-request event with true as its last argument, unlike the load-failure path,
     * which passes false for both flags.
     */
    override fun onAdLoadTimeOut() {
        FitAdOtherEvent.eventRequestAfter(mRealUnit_id, mScenarioId, false, true)
    }

    /**
     * Creates the interstitial for the placement mapped from mUnit_id and attaches the event and
     * revenue listeners. The listeners capture this context, which they fall back to when
     * requestContext is null. loadAd calls it only while interstitialAd is null.
     */
    private fun init(context: Context) {
        val placementId = FitAdExecutor.getPlacementIdByUnitId(mUnit_id)
        val ad = ATInterstitial(context, placementId)
        ad.setAdListener(object : ATInterstitialExListener {
            override fun onInterstitialAdClicked(atAdInfo: ATAdInfo?) {
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.RECORD_CLICK)
                FitAdOtherEvent.eventAdClick(
                    atAdInfo,
                    uuId,
                    mUnit_id,
                    mRealUnit_id,
                    System.currentTimeMillis() - showTime
                )
            }

            // showTime is stamped before any event, so later click and close durations measure
            // from this show.
            override fun onInterstitialAdShow(atAdInfo: ATAdInfo?) {
                showTime = System.currentTimeMillis()
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.WILL_PRESENT)
                FitAdEvent.eventAdShow(atAdInfo, FitAdExecutor.AD_INTER)
                FitAdOtherEvent.eventAdShouldShow(mRealUnit_id, ErrorCodes.CODE_SUCCESS, mScenarioId)
                FitAdOtherEvent.eventAdShow(
                    atAdInfo,
                    uuId,
                    mUnit_id,
                    mRealUnit_id,
                    System.currentTimeMillis() - fillTime,
                    ErrorCodes.CODE_SUCCESS,
                    "fill"
                )
                showResultCallback?.invoke()
            }

            override fun onInterstitialAdClose(atAdInfo: ATAdInfo?) {
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.DID_DISMISS)
                FitAdOtherEvent.eventAdClose(
                    atAdInfo,
                    uuId,
                    mUnit_id,
                    mRealUnit_id,
                    System.currentTimeMillis() - showTime
                )
            }

            override fun onInterstitialAdLoadFail(adError: AdError?) {
                removeLoadingTimeOut()
                // After the timeout has fired, the caller has already been answered, so only the
                // flag reset, the response event and the load callback below still run.
                if (!mIsTimeOut) {
                    removeTimeOut()
                    // A non-null helper result means a substitute ad is available. If the caller
                    // wanted an immediate show, the substitute takes this unit id and is shown on
                    // the request's context; otherwise the unit is reported SUCCESS. A null result
                    // reports FAILED.
                    UnderAdInterHelper.checkWhenNormalInterFail(context, mRealUnit_id)
                        ?.let {
                            if (requestAndShow) {
                                requestAndShow = false
                                it.putRealUnitId(mRealUnit_id)
                                UnderAdInterHelper.toShow(requestContext ?: context)
                            } else {
                                //平替成功后没显示所以认定为成功
                                FitAdExecutor.callbackEvent(
                                    mRealUnit_id, FitAdExecutor.SUCCESS
                                )
                            }
                        } ?: run { FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.FAILED) }
                    //无论如何都算父广告请求失败了
                    FitAdOtherEvent.eventRequestAfter(mRealUnit_id, mScenarioId, false, false)
                }
                // A failed load ends any pending requestAndShow, so a later fill is not shown.
                requestAndShow = false
                requestContext = null
                FitAdOtherEvent.eventAdResponse(
                    interstitialAd?.checkAdStatus()?.aTTopAdInfo,
                    uuId,
                    mUnit_id,
                    System.currentTimeMillis() - loadStartTime,
                    adError?.code ?: "-1",
                    adError?.desc ?: ""
                )
                // Listeners get false only after the flag and context are reset, including after a
                // timeout.
                loadResultCallback?.invoke(false)
            }

            override fun onInterstitialAdLoaded() {
                removeLoadingTimeOut()
                fillTime = System.currentTimeMillis()
                val cost = System.currentTimeMillis() - loadStartTime
                // SUCCESS is sent for every fill, before the show attempt, so a pending request
                // that then cannot show gets FAILED after it.
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.SUCCESS)
                if (requestAndShow) {
                    requestAndShow = false
                    // After a timeout the caller has already been answered, so the fill is not
                    // shown now.
                    if (!mIsTimeOut) {
                        removeTimeOut()
                        // Example: flag set, no timeout, ad ready gives toShowByRequest on the
                        // saved context; flag set but not ready gives FAILED.
                        if (isReady())
                            toShowByRequest(requestContext ?: context)
                        else
                            FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.FAILED)
                    }
                }
                requestContext = null
                FitAdOtherEvent.eventAdResponse(
                    interstitialAd?.checkAdStatus()?.aTTopAdInfo,
                    uuId,
                    mUnit_id,
                    cost,
                    "200",
                    "fill"
                )
                loadResultCallback?.invoke(true)
            }

            override fun onInterstitialAdVideoStart(atAdInfo: ATAdInfo?) {

            }

            override fun onInterstitialAdVideoEnd(atAdInfo: ATAdInfo?) {

            }

            // A playback error is reported both as a failed show event and as FAILED to the
            // executor.
            override fun onInterstitialAdVideoError(adError: AdError?) {
                FitAdOtherEvent.eventAdShouldShow(mRealUnit_id, ErrorCodes.AD_FAILED_TO_SHOW, mScenarioId)
                FitAdExecutor.callbackEvent(
                    mRealUnit_id, FitAdExecutor.FAILED
                )
            }

            override fun onDeeplinkCallback(atAdInfo: ATAdInfo?, deeplinkOrJumpResult: Boolean) {

            }

            override fun onDownloadConfirm(
                confirmContext: Context?,
                atAdInfo: ATAdInfo?,
                atNetworkConfirmInfo: ATNetworkConfirmInfo?
            ) {

            }
        })
        // Revenue is reported with the UUID of the current load.
        ad.setAdRevenueListener {
            FitAdOtherEvent.eventAdRevenue(
                it,
                uuId,
                mUnit_id,
                mRealUnit_id
            )
        }
        interstitialAd = ad
    }

    /**
     * Nothing happens while a fill is ready or a load is in flight, so repeated calls never start
     * parallel loads. If requestAndShow arrives during a preload, it still sets its flag, so that
     * preload's fill gets shown. Each load gets a fresh UUID for the following events, and only
     * requestAndShow arms the extra timeout.
     */
    private fun loadAd(context: Context, needStartTimeOut: Boolean = false) {
        if (!isReady() && !mAdLoading) {
            if (interstitialAd == null)
                init(context)
            loadStartTime = System.currentTimeMillis()
            AdjustProfile.checkChannel(context, mUnit_id)
            putUuId(FitBaseUtil.obtainUUID())
            if (needStartTimeOut) startTimeOut()
            startLoadingTimeOut()
            interstitialAd?.load()
        }
    }

    /**
     * Synchronized so that concurrent preload calls run the readiness check and load start one at
     * a time.
     */
    @Synchronized
    fun preload(context: Context) {
        loadAd(context)
    }

    /**
     * Returns false until the ad has been created.
     */
    fun isReady(): Boolean {
        return interstitialAd?.isAdReady ?: false
    }

    /**
     * Called only from the loaded callback. The boolean from the after-request event gates the
     * show, and false reports FAILED. The context is cast to Activity, so it must be one.
     */
    private fun toShowByRequest(context: Context) {
        if (FitAdOtherEvent.eventRequestAfter(mRealUnit_id, mScenarioId, true, false)) {
            if (mScenarioId.isNullOrEmpty())
                interstitialAd?.show(context as Activity)
            else
                interstitialAd?.show(context as Activity, mScenarioId)
        } else {
            FitAdExecutor.callbackEvent(
                mRealUnit_id, FitAdExecutor.FAILED
            )
        }
    }

    /**
     * A ready ad is shown at once if eventAndAllow permits it. Otherwise, if eventRequestBefore
     * permits, the context is saved and a timed load starts whose callbacks finish the request. In
     * every other case the result is FAILED.
     */
    fun requestAndShow(context: Context) {
        val ready = isReady()
        if (ready) {
            if (!FitAdOtherEvent.eventAndAllow(
                    context, mRealUnit_id, mScenarioId, ready
                )
            ) {
                FitAdExecutor.callbackEvent(
                    mRealUnit_id, FitAdExecutor.FAILED
                )
                return
            }
            // Clears any stale pending flag so that a later fill is not shown a second time.
            requestAndShow = false
            if (mScenarioId.isNullOrEmpty())
                interstitialAd?.show(context as Activity)
            else
                interstitialAd?.show(context as Activity, mScenarioId)
        } else if (FitAdOtherEvent.eventRequestBefore(context, mRealUnit_id, mScenarioId)) {
            requestAndShow = true
            requestContext = context
            loadAd(context, true)
        } else {
            FitAdExecutor.callbackEvent(
                mRealUnit_id, FitAdExecutor.FAILED
            )
        }
    }


    //同步显示
    fun showAd(context: Context) {
        // Unlike requestAndShow, this asks eventAndAllow before branching and passes it the
        // readiness result. It never starts a load, so an unready ad reports FAILED.
        val ready = isReady()
        if (!FitAdOtherEvent.eventAndAllow(
                context, mRealUnit_id, mScenarioId, ready
            )
        ) {
            FitAdExecutor.callbackEvent(
                mRealUnit_id, FitAdExecutor.FAILED
            )
            return
        }
        if (ready) {
            // A direct show also cancels any pending requestAndShow, so the in-flight fill is not
            // shown on top of it.
            requestAndShow = false
            if (mScenarioId.isNullOrEmpty())
                interstitialAd?.show(context as Activity)
            else
                interstitialAd?.show(context as Activity, mScenarioId)
        } else {
            FitAdExecutor.callbackEvent(
                mRealUnit_id, FitAdExecutor.FAILED
            )
        }
    }
}
