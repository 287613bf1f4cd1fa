/*
 * Sends ad events to Firebase Analytics and decides whether an ad request or display may go ahead.
 * The gate methods check the global ad switch, the per-unit switch, app liveness, network, load
 * timeout and readiness in a fixed order. The first failed check is passed to eventAdShouldShow
 * with an ErrorCodes value; it logs "hle_shall_show" and enters the scenario on the AnyThink
 * format matching the unit's ad type. The other methods each fill a Bundle from FitAdExecutor
 * settings and, when present, the SDK's ATAdInfo, then log one named event. Every logging path
 * needs FitApp.app and silently does nothing while it is null.
 */
package com.solmetro.fit.topon

import android.content.Context
import android.os.Bundle
import android.text.TextUtils

import com.anythink.core.api.ATAdInfo
import com.anythink.interstitial.api.ATInterstitial
import com.anythink.nativead.api.ATNative
import com.anythink.rewardvideo.api.ATRewardVideoAd
import com.anythink.splashad.api.ATSplashAd
import com.solmetro.fit.FitActivityLifecycleExecutor
import com.solmetro.fit.FitApp
import com.solmetro.fit.util.FitBaseUtil
import com.google.firebase.analytics.FirebaseAnalytics

object FitAdOtherEvent {

    private var TAG = "fit_ad_o_event"

    /**
     * Reports the reason a native ad is not displayed. A non-null code is logged exactly as given,
     * and no checks run. With a null code, only the first failing switch or network check is
     * logged, and nothing is logged when all three pass. No result is returned.
     */
    fun eventNativeADPV(context: Context, unitId: String, scenarioId: String?, code: Int?) {
        if (TextUtils.isEmpty(unitId)) {
            return
        }
        // All three states are read before branching, so the network query also runs when a
        // caller-supplied code makes it unneeded.
        val isAdEnable = FitAdExecutor.isAdEnable
        val isAdEnableByUnitId = FitAdExecutor.isAdEnableByUnitId(unitId)
        val isNetworkAvailable = FitBaseUtil.isNetworkAvailable(context)
        if (code != null) {
            eventAdShouldShow(unitId, code, scenarioId)
        } else {
            //广告SDK总开关
            if (!isAdEnable) {
                eventAdShouldShow(unitId, ErrorCodes.AD_SWITCH_OFF, scenarioId)
                return
            }

            //单个广告位置开关
            if (!isAdEnableByUnitId) {
                eventAdShouldShow(unitId, ErrorCodes.POSITION_AD_SWITCH_OFF, scenarioId)
                return
            }

            //是否有网络
            if (!isNetworkAvailable) {
                eventAdShouldShow(unitId, ErrorCodes.NO_NETWORK, scenarioId)
                return
            }
        }

    }

    /**
     *
     * @param context
     * @param unitId
     * @param scenarioId
     * @return true yes false no
     */
    fun eventRequestBefore(context: Context, unitId: String, scenarioId: String?): Boolean {
        // An empty unitId returns false without logging anything. After that the checks run in
        // order, so with the ads switch off and no network only AD_SWITCH_OFF is reported.
        if (TextUtils.isEmpty(unitId)) {
            return false
        }

        val isAdEnable = FitAdExecutor.isAdEnable
        val isAdEnableByUnitId = FitAdExecutor.isAdEnableByUnitId(unitId)
        val isNetworkAvailable = FitBaseUtil.isNetworkAvailable(context)
        //广告SDK总开关
        if (!isAdEnable) {
            eventAdShouldShow(unitId, ErrorCodes.AD_SWITCH_OFF, scenarioId)
            return false
        }

        //单个广告位置开关
        if (!isAdEnableByUnitId) {
            eventAdShouldShow(unitId, ErrorCodes.POSITION_AD_SWITCH_OFF, scenarioId)
            return false
        }

        //是否有网络
        if (!isNetworkAvailable) {
            //网络问题
            eventAdShouldShow(unitId, ErrorCodes.NO_NETWORK, scenarioId)
            return false
        }
        // True means only that both switches are on and a network exists. App liveness, timeout
        // and readiness are checked later by eventRequestAfter or eventAndAllow.
        return true
    }

    /**
     * Display gate that adds an app-liveness check between the per-unit switch and the network
     * check. Its result depends on network alone once the first three checks pass, not on isReady.
     */
    fun eventAndAllow(context: Context, unitId: String, scenarioId: String?, isReady: Boolean): Boolean {
        if (TextUtils.isEmpty(unitId)) {
            return false
        }

        val isAdEnable = FitAdExecutor.isAdEnable
        val isAdEnableByUnitId = FitAdExecutor.isAdEnableByUnitId(unitId)
        val isNetworkAvailable = FitBaseUtil.isNetworkAvailable(context)
        //广告SDK总开关
        if (!isAdEnable) {
            eventAdShouldShow(unitId, ErrorCodes.AD_SWITCH_OFF, scenarioId)
            return false
        }

        //单个广告位置开关
        if (!isAdEnableByUnitId) {
            eventAdShouldShow(unitId, ErrorCodes.POSITION_AD_SWITCH_OFF, scenarioId)
            return false
        }

        //应用程序是否被销毁
        if (!FitActivityLifecycleExecutor.isAppAlive) {
            eventAdShouldShow(unitId, ErrorCodes.APP_IN_BACKGROUND, scenarioId)
            return false
        }

        //是否有网络
        if (!isNetworkAvailable) {
            //网络问题
            eventAdShouldShow(unitId, -20013, scenarioId)
        } else {
            // Example: network present, isReady false: AD_NOT_READY is logged and the method still
            // returns true, so callers must check readiness themselves before displaying.
            if (!isReady) {
                //广告状态错误
                eventAdShouldShow(unitId, ErrorCodes.AD_NOT_READY, scenarioId)
            }
            return true
        }

        // Reached only on the no-network path.
        return false

    }

    /**
     *
     * @param unitId
     * @param scenarioId
     * @param isReady
     * @param isTimeOut
     * @return true yes false no
     */
    fun eventRequestAfter(unitId: String, scenarioId: String?, isReady: Boolean, isTimeOut: Boolean): Boolean {
        // Judges a finished load, with no switch or network checks. Order: app liveness, then
        // timeout, then readiness. Example: isTimeOut true and isReady true logs AD_LOAD_TIMEOUT
        // and returns false. isTimeOut false and isReady false logs AD_NOT_READY but returns true.
        if (TextUtils.isEmpty(unitId)) {
            return false
        }

        //应用程序是否被销毁
        if (!FitActivityLifecycleExecutor.isAppAlive) {
            eventAdShouldShow(unitId, ErrorCodes.APP_IN_BACKGROUND, scenarioId)
            return false
        }

        //广告请求超时
        if (isTimeOut) {
            eventAdShouldShow(unitId, ErrorCodes.AD_LOAD_TIMEOUT, scenarioId)
            return false
        }

        if (!isReady) {
            //广告状态错误
            eventAdShouldShow(unitId, ErrorCodes.AD_NOT_READY, scenarioId)
        }
        return true
    }

    /**
     * 应该展示广告事件
     */
    fun eventAdShouldShow(unitId: String, code: Int, scenarioId: String?) {
        // When the application is not yet set, neither the analytics event nor the SDK scenario
        // entry happens.
        val application = FitApp.app ?: return
        val bundle = Bundle()
        val adType = FitAdExecutor.getAdType(unitId)
        val placementIdByUnitId = FitAdExecutor.getPlacementIdByUnitId(unitId)
        bundle.putString("hle_scene_id", unitId)
        bundle.putInt("hle_ad_type", adType)
        bundle.putInt("hle_result_code", code)
        // hle_result_fill is always sent as an empty string from this method.
        bundle.putString("hle_result_fill", "")
        FirebaseAnalytics.getInstance(application).logEvent("hle_shall_show", bundle)


        // 1: splash, 2/6: interstitial, 3: reward video, 4: native
        when (adType) {
            // The placement id looked up for unitId and a possibly null scenarioId are passed to
            // the matching SDK format. AD_INTER and AD_REWARD_INTER both go to ATInterstitial. Any
            // other type gets only the analytics event above.
            FitAdExecutor.AD_SPLASH -> {
                ATSplashAd.entryAdScenario(placementIdByUnitId, scenarioId)
            }
            FitAdExecutor.AD_INTER,
            FitAdExecutor.AD_REWARD_INTER
            -> {
                ATInterstitial.entryAdScenario(placementIdByUnitId, scenarioId)
            }
            FitAdExecutor.AD_REWARD -> {
                ATRewardVideoAd.entryAdScenario(placementIdByUnitId, scenarioId)
            }
            FitAdExecutor.AD_NATIVE -> {
                ATNative.entryAdScenario(placementIdByUnitId, scenarioId)
            }
            else -> {

            }
        }
    }

    fun eventInitResult(allTime: Long) {
        // hle_result is always "success". allTime is sent unchanged as hle_time.
        val application = FitApp.app ?: return
        val bundle = Bundle()
        bundle.putString("hle_meditation", FitAdExecutor.meditation)
        bundle.putLong("hle_time", allTime)
        bundle.putString("hle_result", "success")
        FirebaseAnalytics.getInstance(application).logEvent("hle_successful_initialization", bundle)
    }

    /**
     * 广告展示结果上报
     */
    fun eventAdShow(atAdInfo: ATAdInfo?, uuid: String, unitId: String, realUnitId: String, intervalTime: Long, errorCode: Int, errorFill: String) {
        // unitId drives the ad-type and fallback placement lookups, while realUnitId is what gets
        // reported as hle_scene_id.
        val application = FitApp.app ?: return
        val bundle = Bundle()
        val meditation = FitAdExecutor.meditation
        val adType = FitAdExecutor.getAdType(unitId)
        bundle.putString("hle_trigger", uuid)
        bundle.putString("hle_scene_id", realUnitId)
        bundle.putInt("hle_ad_type", adType)
        bundle.putInt("hle_error_code", errorCode)
        bundle.putString("hle_error_fill", errorFill)
        bundle.putString("hle_meditation", meditation)
        bundle.putLong("hle_time", intervalTime)



        // Network fields come only from the SDK's ad info. The name falls back to the numeric firm
        // id as a string: firm id 8 with no entry in networkMap is sent as "8".
        atAdInfo?.run {
            val networkNameByID = FitAdEvent.networkMap[networkFirmId] ?: networkFirmId.toString()
            bundle.putString("hle_network_placement_id", networkPlacementId)
            bundle.putInt("hle_networkId", networkFirmId)
            bundle.putString("hle_networkName", networkNameByID)
            bundle.putString("hle_ad_id", placementId)
        }

        // Without ad info, hle_ad_id comes from the configured placement for unitId, so the event
        // still carries an ad id.
        if (atAdInfo == null) {
            val placementIdByUnitId = FitAdExecutor.getPlacementIdByUnitId(unitId)
            bundle.putString("hle_ad_id", placementIdByUnitId)
        }

        FirebaseAnalytics.getInstance(application).logEvent("hle_show", bundle)
    }

    /**
     * 广告点击数据上报
     */
    fun eventAdClick(atAdInfo: ATAdInfo?, uuid: String, unitId: String, realUnitId: String, intervalTime: Long) {
        // Same shape as eventAdShow, minus the error fields, logged as "hle_tap".
        val application = FitApp.app ?: return
        val bundle = Bundle()
        val meditation = FitAdExecutor.meditation
        val adType = FitAdExecutor.getAdType(unitId)
        bundle.putString("hle_trigger", uuid)
        bundle.putString("hle_scene_id", realUnitId)
        bundle.putInt("hle_ad_type", adType)
        bundle.putLong("hle_time", intervalTime)
        bundle.putString("hle_meditation", meditation)


        atAdInfo?.run {
            val networkNameByID = FitAdEvent.networkMap[networkFirmId] ?: networkFirmId.toString()
            bundle.putInt("hle_networkId", networkFirmId)
            bundle.putString("hle_network_placement_id", networkPlacementId)
            bundle.putString("hle_networkName", networkNameByID)
            bundle.putString("hle_ad_id", placementId)
        }
        if (atAdInfo == null) {
            val placementIdByUnitId = FitAdExecutor.getPlacementIdByUnitId(unitId)
            bundle.putString("hle_ad_id", placementIdByUnitId)
        }
        FirebaseAnalytics.getInstance(application).logEvent("hle_tap", bundle)
    }

    /**
     * 响应事件
     */
    fun eventAdResponse(atAdInfo: ATAdInfo?, uuid: String, unitId: String, intervalTime: Long, errorCode: String, errorFill: String) {
        // Unlike the show and click events, hle_scene_id here is unitId and hle_error_code is a
        // String. The network name key is lowercase "hle_networkname", while show, click and
        // revenue use "hle_networkName". Firebase treats these as separate parameters, so renaming
        // either one changes the reports.
        val application = FitApp.app ?: return
        val bundle = Bundle()
        val meditation = FitAdExecutor.meditation
        val adType = FitAdExecutor.getAdType(unitId)
        bundle.putString("hle_trigger", uuid)
        bundle.putString("hle_scene_id", unitId)
        bundle.putInt("hle_ad_type", adType)
        bundle.putString("hle_meditation", meditation)
        bundle.putLong("hle_time", intervalTime)
        bundle.putString("hle_error_code", errorCode)
        bundle.putString("hle_error_fill", errorFill)


        atAdInfo?.run {
            val networkNameByID = FitAdEvent.networkMap[networkFirmId] ?: networkFirmId.toString()
            bundle.putString("hle_ad_id", placementId)
            bundle.putString("hle_network_placement_id", networkPlacementId)
            bundle.putInt("hle_networkId", networkFirmId)
            bundle.putString("hle_networkname", networkNameByID)
        }

        if (atAdInfo == null) {
            val placementIdByUnitId = FitAdExecutor.getPlacementIdByUnitId(unitId)
            bundle.putString("hle_ad_id", placementIdByUnitId)
        }


        FirebaseAnalytics.getInstance(application).logEvent("hle_respond", bundle)
    }

    /**
     * 奖励
     */
    fun eventAdReward(atAdInfo: ATAdInfo?, uuid: String, unitId: String, realUnitId: String, intervalTime: Long) {
        // Also records unitId as hle_loading_position and sends the interval as hle_interval_time,
        // not hle_time.
        val application = FitApp.app ?: return
        val bundle = Bundle()
        val meditation = FitAdExecutor.meditation
        val adType = FitAdExecutor.getAdType(unitId)
        bundle.putString("hle_trigger", uuid)
        bundle.putString("hle_loading_position", unitId)
        bundle.putString("hle_scene_id", realUnitId)
        bundle.putInt("hle_ad_type", adType)
        bundle.putLong("hle_interval_time", intervalTime)
        bundle.putString("hle_meditation", meditation)


        atAdInfo?.run {
            // getRevenueInfo returns a triple: the first value goes to the Double hle_earnings,
            // the second to hle_currency and the third to hle_income.
            val revenueInfo = FitAdEvent.getRevenueInfo(this)
            val earning = revenueInfo.first
            val currency = revenueInfo.second
            val income = revenueInfo.third
            val networkNameByID = FitAdEvent.networkMap[networkFirmId] ?: networkFirmId.toString()
            bundle.putString("hle_ad_id", placementId)
            bundle.putString("hle_networkname", networkNameByID)
            // In this event hle_network_id holds the network placement id, not the firm id. No
            // hle_networkId is sent.
            bundle.putString("hle_network_id", networkPlacementId)

            bundle.putDouble("hle_earnings", earning)
            bundle.putString("hle_currency", currency)
            bundle.putString("hle_income", income)
        }

        if (atAdInfo == null) {
            val placementIdByUnitId = FitAdExecutor.getPlacementIdByUnitId(unitId)
            bundle.putString("hle_ad_id", placementIdByUnitId)
        }

        FirebaseAnalytics.getInstance(application).logEvent("hle_stimulate", bundle)
    }

    fun eventAdClose(atAdInfo: ATAdInfo?, uuid: String, unitId: String, realUnitId: String, intervalTime: Long) {
        // Logged as "hle_stimulate_off". Its parameters match eventAdClick, except that the
        // network name uses the lowercase key.
        val application = FitApp.app ?: return
        val bundle = Bundle()
        val meditation = FitAdExecutor.meditation
        val adType = FitAdExecutor.getAdType(unitId)
        bundle.putString("hle_trigger", uuid)
        bundle.putString("hle_scene_id", realUnitId)
        bundle.putInt("hle_ad_type", adType)
        bundle.putLong("hle_time", intervalTime)
        bundle.putString("hle_meditation", meditation)

        atAdInfo?.run {
            val networkNameByID = FitAdEvent.networkMap[networkFirmId] ?: networkFirmId.toString()
            bundle.putString("hle_ad_id", placementId)
            bundle.putString("hle_network_placement_id", networkPlacementId)
            bundle.putInt("hle_networkId", networkFirmId)
            bundle.putString("hle_networkname", networkNameByID)
        }

        if (atAdInfo == null) {
            val placementIdByUnitId = FitAdExecutor.getPlacementIdByUnitId(unitId)
            bundle.putString("hle_ad_id", placementIdByUnitId)
        }

        FirebaseAnalytics.getInstance(application).logEvent("hle_stimulate_off", bundle)
    }

    /**
     * 广告收益事件
     */
    fun eventAdRevenue(atAdInfo: ATAdInfo?, uuid: String, unitId: String, realUnitId: String) {
        // Carries no interval time. Revenue fields are filled only when ad info is present, so a
        // null atAdInfo produces an event with ids but no earnings.
        val application = FitApp.app ?: return
        val bundle = Bundle()
        val meditation = FitAdExecutor.meditation
        val adType = FitAdExecutor.getAdType(unitId)
        bundle.putString("hle_trigger", uuid)
        bundle.putString("hle_scene_id", realUnitId)
        bundle.putInt("hle_ad_type", adType)
        bundle.putString("hle_meditation", meditation)

        atAdInfo?.run {
            val revenueInfo = FitAdEvent.getRevenueInfo(this)
            val currency = revenueInfo.second
            val revenue = revenueInfo.first
            val income = revenueInfo.third

            val networkNameByID = FitAdEvent.networkMap[networkFirmId] ?: networkFirmId.toString()
            bundle.putString("hle_network_placement_id", networkPlacementId)
            bundle.putInt("hle_networkId", networkFirmId)
            bundle.putString("hle_networkName", networkNameByID)
            bundle.putString("hle_ad_id", placementId)
            bundle.putDouble("hle_earnings", revenue)
            bundle.putString("hle_currency", currency)
            bundle.putString("hle_income", income)
        }

        if (atAdInfo == null) {
            val placementIdByUnitId = FitAdExecutor.getPlacementIdByUnitId(unitId)
            bundle.putString("hle_ad_id", placementIdByUnitId)
        }

        FirebaseAnalytics.getInstance(application).logEvent("hle_revenue", bundle)
    }

}
