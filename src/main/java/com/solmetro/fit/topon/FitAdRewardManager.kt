/*
 * Loads and shows a rewarded video through the AnyThink ATRewardVideoAd for one unit, reporting
 * each stage to FitAdExecutor.callbackEvent and analytics to FitAdOtherEvent. Both preload and
 * requestAndShow go through loadAd, which builds the ad and its listener on first use.
 * requestAndShow shows at once when an ad is cached; otherwise it sets requestAndShow and
 * requestContext, and the load listener shows the fill when it arrives unless mIsTimeOut is set.
 * The listener and the load and show paths share fillTime, loadStartTime and showTime to compute
 * the durations sent with each event.
 */
package com.solmetro.fit.topon

import android.app.Activity
import android.content.Context

import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.rewardvideo.api.ATRewardVideoAd
import com.anythink.rewardvideo.api.ATRewardVideoListener
import com.solmetro.fit.adjust.AdjustProfile
import com.solmetro.fit.util.FitBaseUtil

class FitAdRewardManager : FitAdBaseManager() {

    private var TAG = "fit_ad_reward"

    /**
     * Null until the first loadAd calls init, so isReady reports false before any load.
     */
    private var rewardAd: ATRewardVideoAd? = null

    /**
     * Set on each fill; onRewardedVideoAdPlayStart reports the fill-to-show time from it.
     */
    private var fillTime = 0L
    private var loadStartTime = 0L
    /**
     * Set at play start; close, click and reward events report their delay from it.
     */
    private var showTime = 0L
    /**
     * Set by requestAndShow when nothing is cached, and cleared by show, fill and failure so that
     * one fill is shown at most once per request.
     */
    private var requestAndShow = false
    // The context of the pending requestAndShow, kept until its load ends; the fill shows on it.
    private var requestContext: Context? = null

    /**
     * The listener captures the context of the first load; it is the fallback for a pending show
     * and the context for RewardTopAdHelper.preload.
     */
    private fun init(context: Context) {
        val rewardListener = object : ATRewardVideoListener {
            override fun onRewardedVideoAdLoaded() {
                removeLoadingTimeOut()
                fillTime = System.currentTimeMillis()
                // Measured before the events below, so it covers only the load itself, e.g. start
                // at 1000 and fill at 3500 gives 2500.
                val duration = (System.currentTimeMillis() - loadStartTime)
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.SUCCESS)
                // The flag is cleared before showing, so a later fill from preload does not show
                // again.
                if (requestAndShow) {
                    requestAndShow = false
                    // When the show timeout has already fired, the fill is reported and stays
                    // cached but is not shown.
                    if (!mIsTimeOut) {
                        FitAdOtherEvent.eventAdShouldShow(mRealUnit_id, ErrorCodes.CODE_SUCCESS, mScenarioId)
                        removeTimeOut()
                        // Readiness is checked again; a fill that is not ready reports FAILED
                        // instead of showing.
                        if (isReady()) {
                            toShowByRequest(requestContext ?: context)
                        } else {
                            FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.FAILED)
                        }
                    }
                }
                // Cleared on every fill, including plain preloads, so no Activity is kept after
                // the load ends.
                requestContext = null
                FitAdOtherEvent.eventAdResponse(
                    rewardAd?.checkAdStatus()?.aTTopAdInfo,
                    uuId,
                    mUnit_id,
                    duration,
                    "200",
                    "fill"
                )
                // Runs after all events, with true on fill and false on failure.
                loadResultCallback?.invoke(true)
            }

            override fun onRewardedVideoAdFailed(adError: AdError?) {
                removeLoadingTimeOut()
                // A failed load ends any pending requestAndShow, so a later fill is not shown.
                requestAndShow = false
                requestContext = null
                // The caller gets FAILED only while the show timeout has not fired;
                // onAdLoadTimeOut reports the same eventRequestAfter with its timeout argument set
                // to true.
                if (!mIsTimeOut) {
                    removeTimeOut()
                    FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.FAILED)
                    FitAdOtherEvent.eventAdShouldShow(mRealUnit_id, ErrorCodes.AD_FAILED_TO_SHOW, mScenarioId)
                    FitAdOtherEvent.eventRequestAfter(
                        mRealUnit_id,
                        mScenarioId,
                        false,
                        false
                    )
                }
                // Sent for every failure, with "-1" and an empty description when the SDK passes
                // no error.
                FitAdOtherEvent.eventAdResponse(
                    rewardAd?.checkAdStatus()?.aTTopAdInfo,
                    uuId,
                    mUnit_id,
                    (System.currentTimeMillis() - loadStartTime),
                    adError?.code ?: "-1",
                    adError?.desc ?: ""
                )
                loadResultCallback?.invoke(false)
            }

            override fun onRewardedVideoAdPlayStart(atAdInfo: ATAdInfo?) {
                showTime = System.currentTimeMillis()
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.WILL_PRESENT)
                FitAdEvent.eventAdShow(atAdInfo, FitAdExecutor.AD_REWARD)
                FitAdOtherEvent.eventAdShow(
                    atAdInfo,
                    uuId,
                    mUnit_id,
                    mRealUnit_id,
                    (System.currentTimeMillis() - fillTime),
                    ErrorCodes.CODE_SUCCESS,
                    "fill"
                )
                // Playback start triggers the RewardTopAdHelper preload, using the context
                // captured in init.
                RewardTopAdHelper.preload(context)
                showResultCallback?.invoke()
            }

            override fun onRewardedVideoAdPlayEnd(atAdInfo: ATAdInfo?) {
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.WILL_DISMISS)
            }

            override fun onRewardedVideoAdPlayFailed(
                adError: AdError?,
                atAdInfo: ATAdInfo?
            ) {
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.FAIL_TO_PRESENT)
            }

            override fun onRewardedVideoAdClosed(atAdInfo: ATAdInfo?) {
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.DID_DISMISS)
                FitAdOtherEvent.eventAdClose(
                    atAdInfo,
                    uuId,
                    mUnit_id,
                    mRealUnit_id,
                    (System.currentTimeMillis() - showTime)
                )
            }

            override fun onRewardedVideoAdPlayClicked(atAdInfo: ATAdInfo?) {
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.RECORD_CLICK)
                FitAdOtherEvent.eventAdClick(
                    atAdInfo,
                    uuId,
                    mUnit_id,
                    mRealUnit_id,
                    (System.currentTimeMillis() - showTime)
                )
            }

            override fun onReward(atAdInfo: ATAdInfo?) {
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.DID_EARN_REWARD)
                FitAdOtherEvent.eventAdReward(
                    atAdInfo,
                    uuId,
                    mUnit_id,
                    mRealUnit_id,
                    (System.currentTimeMillis() - showTime)
                )
            }

        }

        // The placement comes from mUnit_id; the listeners are attached once, when the ad is
        // built.
        rewardAd =
            ATRewardVideoAd(context, FitAdExecutor.getPlacementIdByUnitId(mUnit_id)).apply {
                setAdListener(rewardListener)
                setAdRevenueListener { aTAdInfo ->
                    FitAdOtherEvent.eventAdRevenue(aTAdInfo, uuId, mUnit_id, mRealUnit_id)
                }
            }
    }


    /**
     * Loads with no show timeout; only the loading timeout runs.
     */
    @Synchronized
    fun preload(context: Context) {
        loadAd(context, false)
    }

    private fun loadAd(context: Context, needStartTimeOut: Boolean = false) {
        // A cached ad or a load in progress ends the call, so repeated calls never start parallel
        // loads.
        if (isReady() == true || mAdLoading) {
            return
        }
        if (rewardAd == null) {
            init(context)
        }
        loadStartTime = System.currentTimeMillis()
        AdjustProfile.checkChannel(context, mUnit_id)
        // A fresh uuId per load ties the response, show, click and close events of that load
        // together.
        putUuId(FitBaseUtil.obtainUUID())
        // Only requestAndShow passes true, so only a waiting show is bounded by mIsTimeOut.
        if (needStartTimeOut) {
            startTimeOut()
        }
        startLoadingTimeOut()
        rewardAd?.load()
    }

    fun requestAndShow(context: Context) {
        val isReady = isReady()
        if (isReady) {
            // Even a cached ad is shown only if eventAndAllow permits it.
            if (!FitAdOtherEvent.eventAndAllow(context, mRealUnit_id, mScenarioId, isReady)) {
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.FAILED)
                return
            }
            requestAndShow = false
            // The scenario id is passed to show only when it is non-empty.
            if (mScenarioId?.isNotEmpty() == true) {
                rewardAd?.show(context as Activity, mScenarioId)
            } else {
                rewardAd?.show(context as Activity)
            }
        } else {
            if (!FitAdOtherEvent.eventRequestBefore(context, mRealUnit_id, mScenarioId)) {
                FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.FAILED)
                return
            }
            // Flag and context are set before loadAd; if a load is already running, loadAd returns
            // and that load's fill is the one shown.
            requestAndShow = true
            requestContext = context
            loadAd(context, true)
        }
    }

    /**
     * Never loads; if nothing is cached it reports FAILED after the eventAndAllow check.
     */
    fun showAd(context: Context) {
        val isReady = isReady()
        if (!FitAdOtherEvent.eventAndAllow(context, mRealUnit_id, mScenarioId, isReady)) {
            FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.FAILED)
            return
        }
        if (isReady) {
            requestAndShow = false
            if (mScenarioId?.isNotEmpty() == true) {
                rewardAd?.show(context as Activity, mScenarioId)
            } else {
                rewardAd?.show(context as Activity)
            }
        } else {
            FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.FAILED)
        }
    }

    private fun toShowByRequest(context: Context) {
        // eventRequestAfter is both reported and used as the gate for showing a requested fill.
        if (!FitAdOtherEvent.eventRequestAfter(mRealUnit_id, mScenarioId, true, false)) {
            FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.FAILED)
            return
        }
        if (mScenarioId?.isNotEmpty() == true) {
            rewardAd?.show(context as Activity, mScenarioId)
        } else {
            rewardAd?.show(context as Activity)
        }
    }

    fun isReady(): Boolean {
        return rewardAd?.isAdReady() ?: false
    }

    /**
     * Reports a request that ended by timeout, with the timeout argument set to true.
     */
    override fun onAdLoadTimeOut() {
        FitAdOtherEvent.eventRequestAfter(mRealUnit_id, mScenarioId, false, true)
    }

}
