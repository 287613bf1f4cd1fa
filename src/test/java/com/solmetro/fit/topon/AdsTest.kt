/*
 * Robolectric tests for the ad layer. They drive it through the harness's Dart method channel and
 * through direct calls on FitAdExecutor, FitAdEvent, FitAdOtherEvent and the managers. They then
 * check three things: the statuses sent on fit_event_to_flutter, the analytics events logged, and
 * each unit's ready state. Each test activates its own remote values through remote, which moves
 * the clock so a new fetch can run. Several tests end with remote(), which activates an empty set.
 * Private fields and methods are reached by reflection where a test must plant an ad object or
 * make one fill.
 */
package com.solmetro.fit.topon

import android.app.Activity
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.View
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.StandInAd
import com.anythink.nativead.api.ATNative
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.solmetro.fit.FitActivityLifecycleExecutor
import com.solmetro.fit.FitHarness
import com.solmetro.fit.firebase.FirebaseConfig
import com.solmetro.fit.tools.FIT_CACHE_EARN
import com.solmetro.fit.tools.FIT_ONE_DAY_EARN
import com.solmetro.fit.tools.saveDouble2DS
import io.flutter.embedding.engine.dart.DartExecutor
import java.io.File
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * A getter, so each use reads the application Robolectric built for the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Activates these remote values: past the last fetch's 600 s interval, whatever ran before. */
    private fun remote(vararg values: Pair<String, Any>) {
        // The values are handed over as a temporary JSON file whose path goes in the
        // fit.remoteConfigFile system property.
        val file = File.createTempFile("remote", ".json").apply { deleteOnExit() }
        // mapOf keeps the last of duplicate keys, so the last pair wins; calling remote with no
        // values writes {}.
        file.writeText(JSONObject(mapOf(*values)).toString())
        System.setProperty("fit.remoteConfigFile", file.path)
        // Reads the private time of the singleton's last fetch, whichever test made it.
        val last = FirebaseRemoteConfig::class.java.getDeclaredField("fetchedAt")
            .apply { isAccessible = true }.getLong(FirebaseRemoteConfig.getInstance())
        // For example, a fetch at 1 000 000 ms puts the clock at 1 600 000 ms.
        SystemClock.setCurrentTimeMillis(last + 600_000)
        var ok = false
        // The callback may arrive on posted work, so ok is only read after the idle below.
        FirebaseConfig.fetchRemoteConfig { ok = it }
        FitHarness.idle()
        // Fails if the fetch reported false or never called back.
        assertTrue(ok)
    }

    /**
     * Keeps the status of each event for that unit in arrival order; every event value must be a
     * map or the cast throws.
     */
    private fun statuses(stream: DartExecutor.EventStream, unitId: String) =
        stream.events.map { it.value as Map<*, *> }.filter { it["unitId"] == unitId }.map { it["status"] }

    /**
     * Clearing first means only hle_shall_show events logged by block are counted; the list holds
     * their result codes in order, and it is empty when none was logged.
     */
    private fun shallShow(block: () -> Unit): List<Int> {
        FirebaseAnalytics.clearLoggedEvents()
        block()
        return FirebaseAnalytics.getLoggedEvents().filter { it.name == "hle_shall_show" }.map { it.params.getInt("hle_result_code") }
    }

    /**
     * Fixed ad info for revenue tests: firm 2 gives precision "estimated", any other firm gives
     * "exact"; the defaults are firm 35, USD and no extra map.
     */
    private class Info(val rev: Double, val firm: Int = 35, val ext: Map<String, Any> = emptyMap(), val cur: String = "USD") :
        ATAdInfo("p_info", "Interstitial") {
        override fun getPublisherRevenue() = rev
        override fun getNetworkFirmId() = firm
        override fun getExtInfoMap() = ext
        override fun getCurrency() = cur
        override fun getEcpmPrecision() = if (firm == 2) "estimated" else "exact"
    }

    @Test
    fun requestAndShowAdSendsStatusesAndRevenue() {
        remote("top_on_enable" to 1, "job_inter_allow" to 1, "job_inter_t" to "p_job_inter")
        FitHarness.launch()
        // Listening starts right after launch so that the unit's statuses from the call below are
        // collected.
        val stream = FitHarness.dart.listen("fit_event_to_flutter", null)
        FitHarness.idle()
        // Dropped here so the single hle_revenue below can only come from this show.
        FirebaseAnalytics.clearLoggedEvents()
        FitHarness.call("requestAndShowAd", mapOf("unitId" to "job_inter", "scenarioId" to "s1"))
        // Status 1 is filtered out, leaving the expected order 6 then 4.
        assertEquals(listOf(6, 4), statuses(stream, "job_inter").filter { it != 1 })
        val revenue = FirebaseAnalytics.getLoggedEvents().single { it.name == "hle_revenue" }.params
        assertEquals("job_inter", revenue.getString("hle_scene_id"))
        assertEquals(0.002, revenue.getDouble("hle_earnings"), 1e-9)
        // Once its ad has been shown, the unit reports not ready.
        assertEquals(false, FitHarness.call("isAdReady", mapOf("unitId" to "job_inter")).result)
    }

    @Test
    fun nativeAdViewShowsTheAdTitle() {
        remote("top_on_enable" to 1, "job_native_allow" to 1, "job_native_t" to "p_job_native")
        val activity = FitHarness.launch().get()
        // preloadNativeAd is expected to reply 1 and to leave the unit ready before its view is
        // made.
        assertEquals(1, FitHarness.call("preloadNativeAd", mapOf("unitId" to "job_native")).result)
        assertEquals(true, FitHarness.call("isNativeAdReady", mapOf("unitId" to "job_native")).result)
        // Layout for the view: a white 320×120 parent and a black title box 200×20 placed at (10,
        // 10).
        val settings = mapOf(
            "parent" to mapOf("width" to 320, "height" to 120, "backgroundColor" to "#FFFFFF"),
            "title" to mapOf("x" to 10, "y" to 10, "width" to 200, "height" to 20, "textColor" to "#000000"))
        FitHarness.dart.createPlatformView("fit_native_ad_view", 7, mapOf("unitId" to "job_native", "extraMap" to settings))
        FitHarness.idle()
        val found = ArrayList<View>()
        // The title text must appear exactly once in the activity's window and be on screen.
        activity.window.decorView.findViewsWithText(found, "House ad", View.FIND_VIEWS_WITH_TEXT)
        assertTrue(found.single().isShown)
        val states = FitHarness.dart.received("fit_to_flutter").filter { it.method == "changeStateNativeAd" }.map { it.arguments }
        assertTrue(states.contains(mapOf("unitId" to "job_native", "status" to 6)))
    }

    @Test
    fun unitTypesAndPlacementSuffixes() {
        // Each id maps to its type; the cases include mixed case ("a_REW_INTER_1", "a_Native") and
        // an id without "inter" that still gives 2.
        mapOf("a_REW_INTER_1" to 6, "a_native_inter" to 7, "a_inter" to 2, "hwy_high_value_medium" to 2,
            "a_Native" to 4, "a_banner" to 5, "a_rew" to 3, "a_open" to 1)
            .forEach { (id, type) -> assertEquals(id, type, FitAdExecutor.getAdType(id)) }
        // One unit "u" has three placement keys, and the mediation type picks among them.
        val ids = arrayOf("u_m" to "pm", "u_a" to "pa", "u_t" to "pt")
        // applovin_max picks the _m key, admob picks _a, and with no mediation type set the _t key
        // is used.
        remote("request_mediation_type" to "applovin_max", *ids)
        assertEquals("pm", FitAdExecutor.getPlacementIdByUnitId("u"))
        remote("request_mediation_type" to "admob", *ids)
        assertEquals("pa", FitAdExecutor.getPlacementIdByUnitId("u"))
        remote(*ids)
        assertEquals("pt", FitAdExecutor.getPlacementIdByUnitId("u"))
    }

    @Test
    fun switchesAndGates() {
        FitHarness.launch()
        // With top_on_enable 2, preload is refused and a native show logs -20014, even though the
        // unit's own allow is 1.
        remote("top_on_enable" to 2, "on_native_allow" to 1)
        assertFalse(FitAdExecutor.allowPreload("on_native"))
        assertEquals(listOf(-20014), shallShow { FitAdOtherEvent.eventNativeADPV(app, "on_native", null, null) })
        // With top_on_enable 1, each unit's _allow value decides; off_native is 0.
        remote("top_on_enable" to 1, "on_native_allow" to 1, "off_native_allow" to 0)
        assertTrue(FitAdExecutor.allowPreload("on_native"))
        assertFalse(FitAdExecutor.allowPreload("off_native"))
        assertEquals(listOf(-20022), shallShow { assertFalse(FitAdOtherEvent.eventRequestBefore(app, "off_native", null)) })
        assertEquals(listOf(-20022), shallShow { assertFalse(FitAdOtherEvent.eventAndAllow(app, "off_native", null, true)) })
        // A code passed in explicitly is logged as given, here 123.
        assertEquals(listOf(123), shallShow { FitAdOtherEvent.eventNativeADPV(app, "off_native", null, 123) })
        // For an allowed unit with no code, nothing is logged.
        assertEquals(listOf<Int>(), shallShow { FitAdOtherEvent.eventNativeADPV(app, "on_native", null, null) })
        assertEquals(listOf(-20016), shallShow { assertTrue(FitAdOtherEvent.eventAndAllow(app, "on_native", null, false)) })
        assertEquals(listOf(-10004), shallShow { assertFalse(FitAdOtherEvent.eventRequestAfter("on_native", null, true, true)) })
        // Clearing the active network moves the codes to -10001 before a request and -20013 on
        // show.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(listOf(-10001), shallShow { assertFalse(FitAdOtherEvent.eventRequestBefore(app, "on_native", null)) })
        assertEquals(listOf(-20013), shallShow { assertFalse(FitAdOtherEvent.eventAndAllow(app, "on_native", null, true)) })
        FitActivityLifecycleExecutor.isAppAlive = false
        val gone = shallShow { FitAdOtherEvent.eventAndAllow(app, "on_native", null, true) }
        // The static flag is reset before asserting so that a failure does not leave it false for
        // later tests.
        FitActivityLifecycleExecutor.isAppAlive = true
        assertEquals(listOf(-20023), gone)
    }

    @Test
    fun revenuePoolsSubCentAndCrossesLtvLimits() {
        // Both stored totals start at zero so the sums below can be traced: 0.004 + 0.004 = 0.008
        // logs nothing.
        saveDouble2DS(app, FIT_CACHE_EARN, 0.0)
        saveDouble2DS(app, FIT_ONE_DAY_EARN, 0.0)
        // Logs one show with that revenue. It returns each Total_ or AdLTV event as "name value"
        // with three decimals, and Locale.ROOT keeps the decimal point a dot.
        fun shown(revenue: Double): List<String> {
            FirebaseAnalytics.clearLoggedEvents()
            FitAdEvent.eventAdShow(Info(revenue), 2)
            return FirebaseAnalytics.getLoggedEvents().filter { it.name.startsWith("Total_") || it.name.startsWith("AdLTV") }
                .map { "%s %.3f".format(Locale.ROOT, it.name, it.params.getDouble("value")) }
        }
        assertEquals(listOf<String>(), shown(0.004))
        assertEquals(listOf<String>(), shown(0.004))
        // Adding 0.003 brings the pool to 0.011, which is logged as a single Total_Ads_Revenue_001
        // of 0.011.
        assertEquals(listOf("Total_Ads_Revenue_001 0.011"), shown(0.003))
        // The day total is 0.011 + 0.2 = 0.211, which crosses the 0.06, 0.1 and 0.2 levels but not
        // 0.3.
        assertEquals(listOf("Total_Ads_Revenue_001 0.200", "AdLTV_OneDay_Top50Percent 0.060",
            "AdLTV_OneDay_Top40Percent 0.100", "AdLTV_OneDay_Top30Percent 0.200"), shown(0.2))
        // The day total is 0.411, which crosses 0.3 and 0.4; each AdLTV event carries the level it
        // crossed as its value.
        assertEquals(listOf("Total_Ads_Revenue_001 0.200", "AdLTV_OneDay_Top20Percent 0.300",
            "AdLTV_OneDay_Top10Percent 0.400"), shown(0.2))
        val impression = FirebaseAnalytics.getLoggedEvents().single { it.name == "ad_impression" }.params
        assertEquals("Interstitial", impression.getString("ad_format"))
        // From the extra map, 1500 micros become 0.0015, and its currency and precision override
        // the revenue of 0.5 and the currency USD.
        val micros = mapOf("value_micros" to 1500, "currency_code" to "EUR", "precision_type" to "estimated")
        assertEquals(Triple(0.0015, "EUR", "estimated"), FitAdEvent.getRevenueInfo(Info(0.5, 2, micros)))
        // With no extra map, an empty currency becomes "USD" and the precision "1", even though
        // firm 2 would say "estimated".
        assertEquals(Triple(0.5, "USD", "1"), FitAdEvent.getRevenueInfo(Info(0.5, 2, cur = "")))
    }

    @Test
    fun interPoolsGoTopHighMediumThenUnderInter() {
        // Three pool units plus the under-layer inter are allowed, each with its own placement.
        remote("top_on_enable" to 1, "pool_inter_allow" to 1,
            "hwy_high_value_top_allow" to 1, "hwy_high_value_top_t" to "p_a",
            "hwy_high_value_high_allow" to 1, "hwy_high_value_high_t" to "p_b",
            "hwy_high_value_medium_allow" to 1, "hwy_high_value_medium_t" to "p_c",
            "unit_under_inter_allow" to 1, "unit_under_inter_t" to "p_u")
        val activity = FitHarness.launch().get()
        val stream = FitHarness.dart.listen("fit_event_to_flutter", null)
        TopInterPoolHelper.preload(activity)
        UnderAdInterHelper.preload(activity)
        FitHarness.idle()
        // run gives access to the three pool managers in the order A, B, C.
        val pools = TopInterPoolHelper.run { listOf(interManagerA, interManagerB, interManagerC) }
        val ready = { pools.map { it.isReady() } }
        assertEquals(listOf(true, true, true), ready())
        // Statuses sent during preload are skipped by counting them first.
        val before = statuses(stream, "pool_inter").size
        // Each call uses the first ready manager in A, B, C order, as the ready lists show.
        FitAdExecutor.requestAndShowAd(activity, "pool_inter", null)
        assertEquals(listOf(false, true, true), ready())
        FitAdExecutor.requestAndShowAd(activity, "pool_inter", null)
        assertEquals(listOf(false, false, true), ready())
        FitAdExecutor.requestAndShowAd(activity, "pool_inter", null)
        assertEquals(listOf(false, false, false), ready())
        // With all three spent, the fourth call still shows; the test name places it on the
        // under-layer inter.
        FitAdExecutor.requestAndShowAd(activity, "pool_inter", null)
        FitHarness.idle()
        val shows = statuses(stream, "pool_inter").drop(before).filter { it != 1 }
        // Four shows, each sending 6 then 4.
        assertEquals(List(4) { listOf(6, 4) }.flatten(), shows)
        // After idle, all three pool managers are ready again.
        assertEquals(listOf(true, true, true), ready())
        remote()
    }

    @Test
    fun failedNativeFallsBackToUnderNative() {
        // lost_native has no _t placement, while the under-layer native has one.
        remote("top_on_enable" to 1, "lost_native_allow" to 1, "unit_under_native_allow" to 1, "unit_under_native_t" to "p_un")
        val activity = FitHarness.launch().get()
        UnderNativeAdHelper.preload(activity)
        FitHarness.idle()
        FitHarness.call("preloadNativeAd", mapOf("unitId" to "lost_native"))
        val states = FitHarness.dart.received("fit_to_flutter").filter { it.method == "changeStateNativeAd" }
            .map { it.arguments as Map<*, *> }.filter { it["unitId"] == "lost_native" }
        // The failed unit sends only status 1 to Dart.
        assertEquals(listOf(mapOf("unitId" to "lost_native", "status" to 1)), states)
        // The manager chosen for the lost unit is a different object from the executor's own, and
        // it is ready.
        val manager = UnderNativeAdHelper.getRightNativeManager(activity, "lost_native")!!
        assertNotSame(FitAdExecutor.getNativeManager("lost_native"), manager)
        assertTrue(manager.isReady())
        remote()
    }

    /** Lets a manager's stand-in ad fill from now on, as when the network has an ad again. */
    private fun fillsFrom(manager: FitAdBaseManager, adField: String, placementId: String) {
        // Reads the named private ad field; it must hold a StandInAd, or the set below throws.
        val ad = manager.javaClass.getDeclaredField(adField).apply { isAccessible = true }.get(manager)
        // Writing a placement id into the ad object makes the manager's later plain preload fill,
        // as the assertions on unit_under_inter and lost_rew below expect.
        StandInAd::class.java.getDeclaredField("placementId").apply { isAccessible = true }.set(ad, placementId)
    }

    @Test
    fun requestAndShowUsesTheRequestingActivityAndEndsWithItsLoad() {
        remote("top_on_enable" to 1, "late_inter_allow" to 1, "late_inter_t" to "p_li", "late_rew_allow" to 1,
            "late_rew_t" to "p_lr", "unit_under_inter_allow" to 1, "lost_rew_allow" to 1)
        val activity = FitHarness.launch().get()
        val stream = FitHarness.dart.listen("fit_event_to_flutter", null)
        // The first loads are made with the application context; the activity asks before they fill.
        val inter = FitAdInterManager().apply { putUnitId("late_inter"); putRealUnitId("late_inter") }
        val reward = FitAdRewardManager().apply { putUnitId("late_rew"); putRealUnitId("late_rew") }
        // Both preloads run before idle, so requestAndShow is called while their loads are still
        // pending.
        inter.preload(app)
        inter.requestAndShow(activity)
        reward.preload(app)
        reward.requestAndShow(activity)
        FitHarness.idle()
        // The inter sends 1, 6, 4 and the reward sends 1, 6, 7, 8, 4, all from that single load.
        assertEquals(listOf(1, 6, 4), statuses(stream, "late_inter"))
        assertEquals(listOf(1, 6, 7, 8, 4), statuses(stream, "late_rew"))
        // Requested loads that fail (the under-layer inter has no fallback); later plain loads fill.
        val lostInter = FitAdInterManager().apply { putUnitId("unit_under_inter"); putRealUnitId("unit_under_inter") }
        val lostReward = FitAdRewardManager().apply { putUnitId("lost_rew"); putRealUnitId("lost_rew") }
        // These are called with no preload, and neither unit has a _t placement.
        lostInter.requestAndShow(activity)
        lostReward.requestAndShow(activity)
        FitHarness.idle()
        // The placement is given only after the failed requests have settled.
        fillsFrom(lostInter, "interstitialAd", "p_lost")
        fillsFrom(lostReward, "rewardAd", "p_lost")
        lostInter.preload(activity)
        lostReward.preload(activity)
        FitHarness.idle()
        // Each failed request sends 2, then the later preload sends 1.
        assertEquals(listOf(2, 1), statuses(stream, "unit_under_inter"))
        assertEquals(listOf(2, 1), statuses(stream, "lost_rew"))
        remote()
    }

    @Test
    fun splashIsReadyOnceLoadedAndShowsInEachActivityItIsGiven() {
        remote("top_on_enable" to 1, "x_open_allow" to 1, "x_open_t" to "p_open")
        // The private factory is called with the unit id and null.
        val splash = FitAdExecutor::class.java.getDeclaredMethod("getSplashManager", String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(FitAdExecutor, "x_open", null) as FitAdSplashManager
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        splash.preload(first.get())
        FitHarness.idle()
        assertTrue(FitAdExecutor.isReady(first.get(), "x_open"))
        splash.showAd(first.get())
        // The second activity is created before the first is destroyed, so the manager has to move
        // from one live activity to another.
        val second = Robolectric.buildActivity(Activity::class.java).setup().get()
        first.pause().stop().destroy()
        splash.preload(second)
        FitHarness.idle()
        splash.showAd(second)
        // The container is rebuilt in the activity last given to showAd.
        assertSame(second, splash.mAdContainer!!.context)
        remote()
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun nativeRequestAsksForTheScreenWidthInPixels() {
        val extras = HashMap<String, Any>()
        val manager = FitAdNativeManager()
        // Records the local extras the manager sets, instead of passing them on.
        val ad = object : ATNative(app, "p_n", null) {
            override fun setLocalExtra(localExtra: MutableMap<String, Any>?) { extras.putAll(localExtra!!) }
        }
        // Plants the recording ad in the manager's private field before preload.
        FitAdNativeManager::class.java.getDeclaredField("mAtNativeAd").apply { isAccessible = true }.set(manager, ad)
        manager.preload(app)
        // The width is asked for in pixels (xhdpi here) and the height is a fixed 120.
        assertEquals(app.resources.displayMetrics.widthPixels, extras["key_width"])
        assertEquals(120, extras["key_height"])
    }
}
