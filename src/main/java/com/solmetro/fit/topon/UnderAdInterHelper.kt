/*
 * Holds a single fallback interstitial manager for the underlying unit, used when a normal
 * interstitial fails. preload checks the global switch, assigns the unit and scenario ids and
 * calls loadAd. loadAd retries failed loads up to three times behind isLoading. obtainManager
 * returns the manager only when it is ready and otherwise starts a preload. toShow reloads after
 * each show.
 */
package com.solmetro.fit.topon

import android.content.Context

/**
 * 存放非三级池的底层插屏广告
 */
object UnderAdInterHelper {
    private var TAG = "fit_ad_under_inter"
    private var interManager = FitAdInterManager()

    var isLoading = false

    fun loadAd(context: Context) {
        if (isLoading) {
            return
        }
        if (interManager.isReady()) {
            return
        }
        isLoading = true
        var tryTimes = 0
        // One loadAd issues at most three preload calls, and isLoading is cleared after a success
        // or after the third failure.
        fun loadAgain() {
            //最多重试 3
            if (tryTimes >= 3) {
                isLoading = false
                return
            }
            tryTimes++
            interManager.preload(context)
        }
        interManager.registerLoadCallback {
            if (it) {
                isLoading = false
            } else {
                loadAgain()
            }
        }
        loadAgain()
    }

    /**
     * scrUnitId 为空或本身就是底层插屏时返回 null
     */
    fun checkWhenNormalInterFail(context: Context, scrUnitId: String): FitAdInterManager? {
        // Returning null for the fallback's own unit id keeps a failing fallback from falling back
        // to itself.
        if (AdUnitId.UNIT_ID_UNIT_UNDER_INTER == scrUnitId || scrUnitId.isEmpty()) {
            return null
        }
        return obtainManager(context)
    }


    fun obtainManager(context: Context): FitAdInterManager? {
        // When the manager is not ready, the caller gets null now and preload fills the manager
        // for a later call.
        val readyManager = if (interManager.isReady()) interManager else null
        readyManager ?: preload(context)
        return readyManager
    }

    fun preload(context: Context) {
        // 全局配置是否预加载
        if (!FitAdExecutor.allowPreload(AdUnitId.UNIT_ID_UNIT_UNDER_INTER)) {
            return
        }

        interManager.putUnitId(AdUnitId.UNIT_ID_UNIT_UNDER_INTER) //广告unitID
        interManager.putScenarioId(AdUnitId.S_ID_UNIT_UNDER_INTER) //场景id
        loadAd(context)
    }

    fun toShow(context: Context) {
        interManager.registerShowCallback {
            loadAd(context)
        }
        interManager.showAd(context)
    }
}
