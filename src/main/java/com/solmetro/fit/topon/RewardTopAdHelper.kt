/*
 * Keeps one FitAdRewardManager for the high-value rewarded unit and drives its loading. preload
 * checks the global preload switch, assigns the unit and scenario ids and calls loadAd. loadAd is
 * guarded by isLoading and retries failed loads. obtainManager hands out the manager only when it
 * is ready, and toShow starts a reload after each show.
 */
package com.solmetro.fit.topon

import android.content.Context

/**
 * 高价值激励视频广告
 */
object RewardTopAdHelper {

    private var TAG = "fit_ad_top_rew"
    var isLoading = false
    private var rewardManager = FitAdRewardManager()

    fun loadAd(context: Context) {
        if (isLoading) {
            return
        }
        if (rewardManager.isReady()) {
            return
        }
        isLoading = true
        // Example: the first preload raises tryTimes to 1 and each failure retries, up to 3; the
        // third failure finds tryTimes at 3 and clears isLoading.
        var tryTimes = 0
        fun loadAgain() {
            // 最多重试 3
            if (tryTimes >= 3) {
                isLoading = false
                return
            }
            tryTimes++
            rewardManager.preload(context)
        }
        rewardManager.registerLoadCallback {
            if (it) {
                isLoading = false
            } else {
                loadAgain()
            }
        }
        loadAgain()
    }

    fun obtainManager(context: Context): FitAdRewardManager? {
        val readyManager = if (rewardManager.isReady()) rewardManager else null
        // A null result starts a preload, so a later call can find the ad ready.
        readyManager ?: preload(context)
        return readyManager
    }

    fun preload(context: Context) {
        // 全局配置是否预加载
        if (!FitAdExecutor.allowPreload(AdUnitId.UNIT_ID_HWY_HIGH_VALUE_REW)) {
            return
        }

        rewardManager.putUnitId(AdUnitId.UNIT_ID_HWY_HIGH_VALUE_REW) //广告unitID
        rewardManager.putScenarioId(AdUnitId.S_ID_UNIT_ID_HWY_HIGH_VALUE_REW) //场景id
        // 加载广告
        loadAd(context)
    }


    fun toShow(context: Context) {
        rewardManager.registerShowCallback {
            loadAd(context)
        }
        rewardManager.showAd(context)
    }
}
