/*
 * Holds one fallback native manager for the underlying native unit and lends it to other native
 * placements. When a normal native ad fails, checkWhenNormalNativeFail records the failing unit id
 * on the ready fallback through putRealUnitId. getRightNativeManager then returns the fallback
 * only for that same unit id, and otherwise returns the regular manager from FitAdExecutor. The
 * init block registers a show callback that preloads again through the application context.
 */
package com.solmetro.fit.topon

import android.content.Context
import com.solmetro.fit.FitApp

/**
 * 存放底层原生广告的 manager
 */
object UnderNativeAdHelper {
    private var TAG = "fit_ad_under_native"
    private var nativeManager = FitAdNativeManager()

    fun checkWhenNormalNativeFail(
        context: Context,
        scrUnitId: String,
    ): Boolean {
        // An empty id or the fallback's own id returns false without touching the manager.
        if (AdUnitId.UNIT_ID_UNIT_UNDER_NATIVE == scrUnitId || scrUnitId.isEmpty()) {
            return false
        }
        val underManager = obtainManager(context)
        if (underManager != null) {
            // Tags the fallback with the failing unit id, which getRightNativeManager later
            // matches against.
            underManager.putRealUnitId(scrUnitId)
            return true
        }
        return false
    }


    /**
     * 底层原生已就绪且对应该 unitId 时返回它，否则走普通原生 manager
     */
    fun getRightNativeManager(
        context: Context?,
        unitId: String,
    ): FitAdNativeManager? {
        // Without a context the fallback can be neither checked nor preloaded, so the regular
        // manager is used.
        context ?: return FitAdExecutor.getNativeManager(unitId)
        val underManager = obtainManager(context)
        return if (underManager == null || underManager.getRealUnitId() != unitId) {
            FitAdExecutor.getNativeManager(unitId)
        } else {
            underManager
        }
    }

    fun obtainManager(context: Context): FitAdNativeManager? {
        val readyManager = if (nativeManager.isReady()) nativeManager else null
        readyManager ?: preload(context)
        return readyManager
    }

    fun preload(context: Context) {
        // 全局配置是否预加载
        if (!FitAdExecutor.allowPreload(AdUnitId.UNIT_ID_UNIT_UNDER_NATIVE)) {
            return
        }

        nativeManager.putUnitId(AdUnitId.UNIT_ID_UNIT_UNDER_NATIVE) //广告unitID
        nativeManager.putScenarioId(AdUnitId.S_ID_UNIT_UNDER_NATIVE) //场景id

        // The ids are assigned before this check, so they are set even when loading is skipped.
        if (nativeManager.isReady()) {
            return
        }
        nativeManager.preload(context)
    }

    fun toShow(
        context: Context,
        unitId: String,
        scenarioId: String?,
    ) {
    }

    init {
        // 展示后重新预加载
        nativeManager.registerShowCallback {
            // If FitApp.app is null, no preload happens after the show.
            FitApp.app?.let { preload(it.applicationContext) }
        }
    }
}
