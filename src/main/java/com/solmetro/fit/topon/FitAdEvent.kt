/*
 * Reports each ad impression's revenue to Adjust and Firebase Analytics and fires milestone events
 * from it. eventAdShow is the entry point: getRevenueInfo derives revenue, currency and precision,
 * then an Adjust ad-revenue record is tracked and a Firebase ad_impression event is logged.
 * otherEvent then updates two stored running totals, and the first-day and second-day top-price
 * checks run last. Booleans persisted through saveBoolean2DS make the first-top, second-top and
 * second-day-open events fire at most once each. eventSecondDayOpen is called on its own and does
 * nothing while FitApp.app is null.
 */
package com.solmetro.fit.topon

import android.content.Context
import android.os.Bundle

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustEvent
import com.anythink.core.api.ATAdInfo
import com.solmetro.fit.FitApp
import com.solmetro.fit.firebase.FirebaseConfig
import com.solmetro.fit.tools.FIT_ADJUST_FIRST_TOP
import com.solmetro.fit.tools.FIT_ADJUST_SECOND_DAY_OPEN
import com.solmetro.fit.tools.FIT_ADJUST_SECOND_TOP
import com.solmetro.fit.tools.FIT_CACHE_EARN
import com.solmetro.fit.tools.FIT_ONE_DAY_EARN
import com.solmetro.fit.tools.readBooleanDS
import com.solmetro.fit.tools.readDoubleDS
import com.solmetro.fit.tools.saveBoolean2DS
import com.solmetro.fit.tools.saveDouble2DS
import com.solmetro.fit.util.FitBaseUtil
import com.google.firebase.analytics.FirebaseAnalytics

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.HashMap

object FitAdEvent {

    private var TAG: String = "fit_ad_event"

    /**
     * The thresholds rise in ltvLimit order. eventOneDayEarn picks the event name by list index,
     * so the list order must match its when branches.
     */
    private const val top50Limit = 0.06
    private const val top40Limit = 0.1
    private const val top30Limit = 0.2
    private const val top20Limit = 0.3
    private const val top10Limit = 0.4

    private val ltvLimit = listOf(top50Limit, top40Limit, top30Limit, top20Limit, top10Limit)

    private const val ADJUST_ALL_INTER = "fy897e"

    private const val ADJUST_SECOND_OPEN = "8wiq6e"

    private const val ADJUST_FIRST_TOP = "ogs1qo"

    private const val ADJUST_SECOND_TOP = "bijpxx"

    private const val ADJUST_EVERY_DAY = "i9686q"

    /**
     * Maps ATAdInfo.networkFirmId to a display name. An id not listed here falls back to the
     * number as a string in eventAdShow and getRevenueInfo.
     */
    val networkMap: Map<Int, String>

    init {
        val map = HashMap<Int, String>()
        map[1] = "Facebook(Meta)"
        map[2] = "Admob"
        map[3] = "Inmobi"
        map[4] = "Flurry"
        map[5] = "Applovin"
        map[6] = "Mintegral"
        map[7] = "Mopub"
        map[8] = "GDT"
        map[9] = "Chartboost"
        map[10] = "Tapjoy"
        map[11] = "Ironsource"
        map[12] = "UnityAds"
        map[13] = "Vungle"
        map[14] = "Adcolony"
        map[15] = "CSJ"
        map[17] = "Oneway"
        map[21] = "Appnext"
        map[23] = "Nend"
        map[24] = "Maio"
        map[25] = "Start.io"
        map[26] = "SuperAwesome"
        map[29] = "Sigmob"
        map[32] = "myTarget"
        map[33] = "Google Ad Manager"
        map[34] = "Yandex"
        map[35] = "MyOffer"
        map[36] = "Ogury"
        map[37] = "Fyber"
        map[39] = "Huawei"
        map[40] = "Helium"
        map[45] = "Kidoz"
        map[50] = "Pangle"
        map[51] = "Klevin"
        map[58] = "PubNative"
        map[59] = "Bigo"
        map[66] = "TopOn Adx"
        map[69] = "TapTap"
        map[75] = "Amazon"
        networkMap = map
    }

    private fun eventEarn(context: Context, revenue: Double, currency: String) {
        val bundle = Bundle()
        bundle.putDouble("value", revenue) //填入数值
        bundle.putString("currency", currency)
        FirebaseAnalytics.getInstance(context)
            .logEvent("Total_Ads_Revenue_001", bundle) //ecpm 大于 0.01 后上报
    }

    /**
     * Tracks the first-top Adjust event for the first single impression whose revenue reaches the
     * remote value ad_first_top_price (0.08 by default). Lower impressions do not set the stored
     * flag, so later impressions are still checked.
     */
    private fun eventFirstRevenue008(context: Context, revenue: Double, currency: String) {

        val monitorValue = FirebaseConfig.getCloudValue("ad_first_top_price", 0.08)
        if (readBooleanDS(context, FIT_ADJUST_FIRST_TOP, false)) {
            return
        }
        if (revenue >= monitorValue) {
            val eventFirstRevenue = AdjustEvent(ADJUST_FIRST_TOP)
            eventFirstRevenue.setRevenue(revenue, currency)
            Adjust.trackEvent(eventFirstRevenue)
            saveBoolean2DS(context, FIT_ADJUST_FIRST_TOP, true)
        }

    }

    /**
     * 当日累计收入跨过某个 LTV 阈值时上报对应事件
     */
    private fun eventOneDayEarn(
        context: Context,
        prevEarn: Double,
        oneDayEarn: Double,
        currency: String
    ) {
        // Logs one event for every threshold that this update crosses. For example, a previous
        // total of 0.05 and a new total of 0.25 crosses 0.06, 0.1 and 0.2, which logs the Top50,
        // Top40 and Top30 events. Each event carries the threshold as its value, not the total.
        ltvLimit.forEachIndexed { index, limit ->
            if (!(prevEarn < limit && oneDayEarn >= limit)) return@forEachIndexed
            val bundle: Bundle = Bundle()
            bundle.putDouble("value", limit) //填入数值
            bundle.putString("currency", currency)
            val key = when (index) {
                1 -> "AdLTV_OneDay_Top40Percent"
                2 -> "AdLTV_OneDay_Top30Percent"
                3 -> "AdLTV_OneDay_Top20Percent"
                4 -> "AdLTV_OneDay_Top10Percent"
                else -> "AdLTV_OneDay_Top50Percent"
            }
            if (key.isNotEmpty()) {
                FirebaseAnalytics.getInstance(context).logEvent(key, bundle)
            }
        }
    }

    /**
     * Works like eventFirstRevenue008 but uses ad_second_top_price, and it only runs while
     * FitBaseUtil.isSecondDayOpen is true.
     */
    private fun eventSecondRevenue008(context: Context, revenue: Double, currency: String) {
        val monitorValue = FirebaseConfig.getCloudValue("ad_second_top_price", 0.08)
        val secondTopSaved = readBooleanDS(context, FIT_ADJUST_SECOND_TOP, false)
        if (!FitBaseUtil.isSecondDayOpen(context) || secondTopSaved) {
            return
        }
        if (revenue >= monitorValue) {
            val eventSecondRevenue = AdjustEvent(ADJUST_SECOND_TOP)
            eventSecondRevenue.setRevenue(revenue, currency)
            Adjust.trackEvent(eventSecondRevenue)
            saveBoolean2DS(context, FIT_ADJUST_SECOND_TOP, true)
        }
    }

    private fun otherEvent(
        context: Context,
        revenue: Double,
        currency: String,
        adNetwork: String,
        adType: String
    ) {

        val bundle = Bundle()
        bundle.putDouble("value", revenue) //填入数值
        bundle.putString("currency", currency)
        bundle.putString("adNetwork", adNetwork)
        bundle.putString("adFormat", adType)
        FirebaseAnalytics.getInstance(context)
            .logEvent("Ad_Impression_Revenue", bundle)

        //cacheEarn
        val cacheAmount = readDoubleDS(context, FIT_CACHE_EARN, 0.0) + revenue
        // Small revenues build up in the stored cache until it reaches 0.01. The whole amount is
        // then reported and the cache is reset. For example, 0.004 stored plus 0.007 gives an
        // event of 0.011 and a stored 0.0. Instead, 0.004 plus 0.003 simply stores 0.007.
        if (cacheAmount >= 0.01) { //大于0.01 上报
            eventEarn(context, cacheAmount, currency)
            //reset cache earn
            saveDouble2DS(context, FIT_CACHE_EARN, 0.0)
        } else {
            saveDouble2DS(context, FIT_CACHE_EARN, cacheAmount)
        }

        //one day earn
        val oneDayEarn = readDoubleDS(context, FIT_ONE_DAY_EARN, 0.0)
        // The total is saved before the check. Both the old and the new total are passed, so only
        // thresholds crossed by this impression fire.
        val afterOneDayEarn = oneDayEarn + revenue
        saveDouble2DS(context, FIT_ONE_DAY_EARN, afterOneDayEarn)

        //eventOneDayEarn
        eventOneDayEarn(context, oneDayEarn, afterOneDayEarn, currency)

    }

    /**
     * 广告展示回调
     * @param info 广告信息，如果为null则直接跳过
     * @param adType 广告类型，为 1、2、3、6 时额外上报全插收入
     */
    fun eventAdShow(info: ATAdInfo?, adType: Int?= null) {
        // A null info returns before anything is reported.
        info?:return
        val (revenue, currency, precision) = getRevenueInfo(info)
        var adNetwork = networkMap[info.networkFirmId] ?: info.networkFirmId.toString()
        var adFormat = info.topOnAdFormat
        var adUnit = info.placementId
        var publisher = FitAdExecutor.meditation
        var oid = info.showId

        //初始化
        val adjustAdRevenue = AdjustAdRevenue(publisher)

        adjustAdRevenue.setRevenue(revenue, currency)

        adjustAdRevenue.setAdRevenueNetwork(adNetwork)

        //广告展示位  top字段
        adjustAdRevenue.setAdRevenuePlacement(adUnit)

        //id
        adjustAdRevenue.setAdRevenueUnit(info.adsourceId)

        //订单id
        adjustAdRevenue.addPartnerParameter("hlshow", oid)

        //精准度
        adjustAdRevenue.addPartnerParameter("hlprecision", precision)

        Adjust.trackAdRevenue(adjustAdRevenue)

        // The Adjust ad revenue is already tracked by this point. When FitApp.app is null, the
        // Firebase and milestone events are skipped.
        val context = FitApp.app ?: return
        val bundle = Bundle()

        bundle.putString("ad_platform", publisher)
        bundle.putString("ad_source", adNetwork)
        bundle.putString("ad_format", adFormat)
        bundle.putString("ad_unit_name", adUnit)
        bundle.putDouble("value", revenue)
        bundle.putString("currency", currency)
        FirebaseAnalytics
            .getInstance(context)
            .logEvent("ad_impression", bundle)
        otherEvent(context, revenue, currency, adNetwork, adFormat)

        //Every Earn
        val adjustEvent = AdjustEvent(ADJUST_EVERY_DAY)
        adjustEvent.setRevenue(revenue, currency)
        Adjust.trackEvent(adjustEvent)

        //All Interstitial Earn
        //全插收入
        if (adType == FitAdExecutor.AD_INTER || adType == FitAdExecutor.AD_SPLASH || adType == FitAdExecutor.AD_REWARD || adType == FitAdExecutor.AD_REWARD_INTER) {
            val adjustEvent = AdjustEvent(ADJUST_ALL_INTER)
            adjustEvent.setRevenue(revenue, currency)
            Adjust.trackEvent(adjustEvent)
        }

        //第一单
        eventFirstRevenue008(context, revenue, currency)
        //第二单
        eventSecondRevenue008(context, revenue, currency)
    }

    /**
     * The stored flag is saved only when the event fires. Calls made on any other day do nothing
     * and leave the event ready for the second day.
     */
    fun eventSecondDayOpen() {
        val context = FitApp.app ?: return
        val secondDay = FitBaseUtil.isSecondDayOpen(context)
        val secondDayEventSaved = readBooleanDS(context, FIT_ADJUST_SECOND_DAY_OPEN, false)
        if (!secondDayEventSaved && secondDay) {
            val adjustEvent = AdjustEvent(ADJUST_SECOND_OPEN)
            Adjust.trackEvent(adjustEvent)
            saveBoolean2DS(context, FIT_ADJUST_SECOND_DAY_OPEN, true)
        }
    }

    /**
     * Starts from publisherRevenue and uses USD when the currency is empty. Precision is "3" when
     * ecpmPrecision is exact and "1" otherwise.
     */
    fun getRevenueInfo(info: ATAdInfo): Triple<Double, String, String> {
        var revenue = info.publisherRevenue
        var currency = info.currency
        if (currency.isEmpty()) {
            currency = "USD"
        }

        var precision = if (info.ecpmPrecision == "exact") "3" else "1"

        //Admob 特化处理
        val networkName = networkMap[info.networkFirmId] ?: info.networkFirmId.toString()
        // For Admob, value_micros is divided by 1,000,000 and rounded HALF_UP to 6 decimals, so
        // 1234567 becomes 1.234567. If the key is absent or not a number, toLong throws before any
        // assignment, and runCatching leaves the values above unchanged.
        if (networkName.equals("Admob", ignoreCase = true) || info.networkFirmId == 2) {
            runCatching {
                val valueMicros = info.extInfoMap["value_micros"].toString().toLong()
                revenue = BigDecimal(valueMicros).divide(
                    BigDecimal((1000 * 1000).toLong()),
                    6,
                    RoundingMode.HALF_UP
                ).toDouble()
                currency = info.extInfoMap["currency_code"].toString()
                precision = info.extInfoMap["precision_type"].toString()
            }
        }
        return Triple(revenue, currency, precision)
    }
}
