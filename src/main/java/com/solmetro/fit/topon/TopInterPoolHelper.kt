/*
 * Holds a priority pool of three interstitial managers: A (top), B (high) and C (medium). Each
 * manager is bound to its unit and scenario id when the object initializes. preload calls loadAd
 * for each tier the global switch allows. loadAd guards each tier with its own loading flag, keyed
 * by unit id, and retries failures up to three times. obtainManager returns the first ready
 * manager in A, B, C order, or null after starting a preload. toShow reloads the shown manager's
 * tier once its show callback fires.
 */
package com.solmetro.fit.topon

import android.content.Context

/**
 * 存放三级池插屏广告 (A / B / C)
 */
object TopInterPoolHelper {
    private var TAG = "fit_ad_top_inter"
    var interManagerA = FitAdInterManager()
    var interManagerB = FitAdInterManager()
    var interManagerC = FitAdInterManager()

    init {
        interManagerA.putUnitId(AdUnitId.UNIT_ID_HWY_HIGH_VALUE_TOP) //广告unitID
        interManagerA.putScenarioId(AdUnitId.S_ID_HWY_HIGH_VALUE_TOP) //场景id

        interManagerB.putUnitId(AdUnitId.UNIT_ID_HWY_HIGH_VALUE_HIGH) //广告unitID
        interManagerB.putScenarioId(AdUnitId.S_ID_HWY_HIGH_VALUE_HIGH) //场景id

        interManagerC.putUnitId(AdUnitId.UNIT_ID_HWY_HIGH_VALUE_MEDIUM) //广告unitID
        interManagerC.putScenarioId(AdUnitId.S_ID_UNIT_ID_HWY_HIGH_VALUE_MEDIUM) //场景id
    }

    /**
     * Any unit id other than the top or high id reads flag C.
     */
    private fun getLoading(whoUnitId: String): Boolean {
        return when (whoUnitId) {
            AdUnitId.UNIT_ID_HWY_HIGH_VALUE_TOP -> {
                isLoadingA
            }
            AdUnitId.UNIT_ID_HWY_HIGH_VALUE_HIGH -> {
                isLoadingB
            }
            else -> {
                isLoadingC
            }
        }
    }

    private var isLoadingA = false
    private var isLoadingB = false
    private var isLoadingC = false


    /**
     * Returns early when the tier is already loading or already ready, so repeated calls do not
     * stack loads.
     */
    fun loadAd(context: Context, scrUnitId: String, adManager: FitAdInterManager) {
        val isLoad = getLoading(scrUnitId)
        val isReady = adManager.isReady()
        if (isLoad) {
            return
        }
        if (isReady) {
            return
        }
        setLoading(scrUnitId, true)
        var tryTimes = 0
        // Three failures in a row issue preloads at tryTimes 1, 2 and 3; the third failure
        // callback clears the tier's flag.
        fun loadAgain() {
            if (tryTimes >= 3) { //最多重试 3
                setLoading(scrUnitId, false)
                return
            }
            tryTimes++
            adManager.preload(context)
        }
        adManager.registerLoadCallback {
            if (it) {
                setLoading(scrUnitId, false)
            } else {
                loadAgain()
            }
        }
        loadAgain()
    }

    /**
     * Unlike getLoading, an unknown unit id changes no flag here.
     */
    fun setLoading(whoUnitId: String, value: Boolean) {
        when (whoUnitId) {
            AdUnitId.UNIT_ID_HWY_HIGH_VALUE_TOP -> {
                isLoadingA = value
            }
            AdUnitId.UNIT_ID_HWY_HIGH_VALUE_HIGH -> {
                isLoadingB = value
            }
            AdUnitId.UNIT_ID_HWY_HIGH_VALUE_MEDIUM -> {
                isLoadingC = value
            }
        }
    }

    fun obtainManager(context: Context, whoUnitId: String): FitAdInterManager? {
        val isReadyA = interManagerA.isReady()
        val isReadyB = interManagerB.isReady()
        val isReadyC = interManagerC.isReady()
        //优先A 尝试取出一个ready的
        val readyManager = if (isReadyA) interManagerA
        else if (isReadyB) interManagerB else if (isReadyC) interManagerC else null
        readyManager ?: preload(context)
        return readyManager
    }

    fun preload(context: Context) {
        // 全局配置是否预加载
        val isPreA = FitAdExecutor.allowPreload(AdUnitId.UNIT_ID_HWY_HIGH_VALUE_TOP)
        val isPreB = FitAdExecutor.allowPreload(AdUnitId.UNIT_ID_HWY_HIGH_VALUE_HIGH)
        val isPreC = FitAdExecutor.allowPreload(AdUnitId.UNIT_ID_HWY_HIGH_VALUE_MEDIUM)
        // 哪种已经准备好 就不需要走缓存了
        if (isPreA) {
            loadAd(context, AdUnitId.UNIT_ID_HWY_HIGH_VALUE_TOP, interManagerA)
        }
        if (isPreB) {
            loadAd(context, AdUnitId.UNIT_ID_HWY_HIGH_VALUE_HIGH, interManagerB)
        }
        if (isPreC) {
            loadAd(context, AdUnitId.UNIT_ID_HWY_HIGH_VALUE_MEDIUM, interManagerC)
        }
    }

    fun toShow(context: Context, adManager: FitAdInterManager) {
        adManager.registerShowCallback {
            interManagerA.isReady()
            interManagerB.isReady()
            interManagerC.isReady()
            // Reloads using the shown manager's own unitId, so only that tier is refilled.
            loadAd(context, adManager.unitId, adManager)
        }
        adManager.showAd(context)
    }
}
