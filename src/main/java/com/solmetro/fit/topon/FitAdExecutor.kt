/*
 * Routes ad requests from Flutter to per-format managers and picks the format from substrings of
 * the unit id. Each public entry point (show, request-and-show, preload, readiness) classifies the
 * id with getAdType. The private paths then try the shared helpers first (TopInterPoolHelper,
 * RewardTopAdHelper, UnderAdInterHelper) and fall back to a manager cached in one of the four
 * maps. Splash, interstitial and reward managers are cached under a placement id read from remote
 * config, while native managers are cached under the unit id itself. Status codes go back through
 * callbackEvent, and non-native events reach Flutter only after setEventChannel.
 */
package com.solmetro.fit.topon

import android.content.Context
import android.text.TextUtils
import com.solmetro.fit.firebase.FirebaseConfig
import com.solmetro.fit.notify.NotifyToFlutter
import io.flutter.plugin.common.EventChannel
import java.util.HashMap

// Class which acts like executor for the particular business process
object FitAdExecutor {

    /**
     * Sink for non-native status events. It is null until setEventChannel and again after clear,
     * and events sent while it is null are dropped.
     */
    private var mChannelEvents: EventChannel.EventSink? = null

    /**
     * Status codes sent as the "status" entry by callbackEvent.
     */
    const val SUCCESS = 1
    const val FAILED = 2
    const val FAIL_TO_PRESENT = 3
    const val DID_DISMISS = 4
    const val RECORD_CLICK = 5
    const val WILL_PRESENT = 6
    const val WILL_DISMISS = 7
    const val DID_EARN_REWARD = 8
    const val RECORD_IMPRESSION = 9
    const val TIME_OUT = 10

    /**
     * Format codes returned by getAdType. None of the entry points branch on AD_BANNER or
     * AD_NATIVE_INTER, so ids of those formats do nothing there.
     */
    const val AD_SPLASH = 1
    const val AD_INTER = 2
    const val AD_REWARD = 3
    const val AD_NATIVE = 4
    const val AD_BANNER = 5
    const val AD_REWARD_INTER = 6
    const val AD_NATIVE_INTER = 7

    /**
     * Managers are created on first lookup, and no code here removes them. Several unit ids that
     * resolve to the same placement id share one manager.
     */
    private val splashMap: HashMap<String, FitAdSplashManager> = HashMap() // key=> placementId
    private val interMap: HashMap<String, FitAdInterManager> = HashMap() // key=> placementId
    private val rewardMap: HashMap<String, FitAdRewardManager> = HashMap() // key=> placementId
    private val nativeMap: HashMap<String, FitAdNativeManager> = HashMap() // key=> unitId

    private var TAG = "fit_ad_exe"

    /**
     * Setup {@link EventChannel}
     *
     */
    fun setEventChannel(channel: EventChannel.EventSink?) {
        mChannelEvents = channel
    }

    /**
     * Start to show the ad by the unit id
     *
     * @param context The context of application or activity
     * @param unitId The id of mediation unit
     * @param scenarioId Use case of the business process
     */
    fun showAd(context: Context, unitId: String, scenarioId: String?) {
        // Interstitial kinds are shown with requestAndShow false, so a manager that is not ready
        // is not asked to load first. The reward call passes requestAndShow true and an empty
        // rewInterId, so the pooled-interstitial step is skipped. Native ids fall through with no
        // action.
        when (getAdType(unitId)) {
            AD_SPLASH -> showSplashAd(context, unitId, scenarioId)
            AD_INTER -> showInterAd(context, unitId, false, scenarioId)
            AD_REWARD -> showRewardAd(context, unitId, "", "", true, scenarioId, false)
            AD_REWARD_INTER -> showInterAd(context, unitId, false, scenarioId)
        }
    }

    /**
     * Start to request & show the ad by the unit id
     *
     * @param context The context of application or activity
     * @param unitId The id of mediation unit
     * @param scenarioId Use case of the business process
     */
    fun requestAndShowAd(context: Context, unitId: String, scenarioId: String?) {
        // Differs from showAd only for interstitial kinds. There, a manager that is not ready is
        // asked to requestAndShow instead of falling back to UnderAdInterHelper. Splash and reward
        // calls are identical to showAd.
        when (getAdType(unitId)) {
            AD_SPLASH -> showSplashAd(context, unitId, scenarioId)
            AD_INTER -> showInterAd(context, unitId, true, scenarioId)
            AD_REWARD -> showRewardAd(context, unitId, "", "", true, scenarioId, false)
            AD_REWARD_INTER -> showInterAd(context, unitId, true, scenarioId)
        }
    }

    /**
     * Load the ad in advance according to the unit id
     *
     * @param context The context of application or activity
     * @param unitId The id of mediation unit
     */
    fun preloadAd(context: Context, unitId: String) {
        // Every preload path first checks allowPreload, so both remote flags must equal 1 before
        // anything loads.
        when (getAdType(unitId)) {
            AD_SPLASH -> preloadSplash(context, unitId)
            AD_INTER -> preloadInter(context, unitId)
            AD_REWARD -> preloadReward(context, unitId)
            AD_NATIVE -> preloadNative(context, unitId)
            AD_REWARD_INTER -> preloadInter(context, unitId)
        }
    }

    /**
     * Determine the current ad is ready or not, true will be returned only the ad is loaded successfully
     *
     * @param context The context of application or activity
     * @param unitId The id of mediation unit
     *
     * @return True or false
     */
    fun isReady(context: Context, unitId: String): Boolean {
        // Reward readiness also counts an ad held by RewardTopAdHelper. The other formats ask only
        // their own manager, and the lookup creates that manager if it is missing, so calling this
        // fills the maps.
        return when (getAdType(unitId)) {
            AD_SPLASH -> isReadySplashAd(context, unitId)
            AD_INTER -> isReadyInterAd(context, unitId)
            AD_REWARD -> isReadyRewardAd(context, unitId)
            AD_NATIVE -> isReadyNativeAd(context, unitId)
            AD_REWARD_INTER -> isReadyInterAd(context, unitId)
            else -> false
        }
    }

    // Executor #########################################################################################################

    /**
     * Detach the Flutter event sink
     *
     */
    fun clear() {
        // The manager maps are left as they are; only event delivery stops.
        mChannelEvents = null
    }

    /**
     * Empty ids are dropped before any map is built. For example, ("hwy_inter_1", SUCCESS) sends
     * {unitId=hwy_inter_1, status=1} to the sink.
     */
    fun callbackEvent(unitId: String, status: Int) {
        if (TextUtils.isEmpty(unitId)) return
        val map: MutableMap<String, Any> = HashMap()
        map["unitId"] = unitId
        map["status"] = status
        // This check is case-sensitive, unlike getAdType. An id such as "X_NATIVE" is typed as
        // native there but is routed to the sink here.
        if (unitId.contains("native")) {
            NotifyToFlutter.changeStateNativeAd(map)
        } else {
            if (null != mChannelEvents) {
                mChannelEvents!!.success(map)
            }
        }
    }

    /**
     * Splash ids are served first by an interstitial from the shared pool, then by the underlying
     * helper, and only then by a splash manager. Each hit tags the borrowed ad with the requesting
     * unit id and returns.
     */
    private fun showSplashAd(context: Context, unitId: String, scenario: String?) {
        TopInterPoolHelper.obtainManager(context, unitId)?.let {
            it.putRealUnitId(unitId)
            TopInterPoolHelper.toShow(context, it)
            return
        }

        UnderAdInterHelper.obtainManager(context)?.let {
            it.putRealUnitId(unitId)
            UnderAdInterHelper.toShow(context)
            return
        }

        val splashManager = getSplashManager(unitId, scenario)
        splashManager?.showAd(context)
    }

    /**
     * The order is: a global reward ad, then this id's reward manager if it is loaded, then a
     * pooled interstitial under rewInterId, then the manager. rewUnitId must be non-null, and
     * rewInterId must be non-null whenever no earlier step returns.
     */
    fun showRewardAd(
        context: Context,
        rewUnitId: String?,
        rewInterId: String?,
        rewInterScenarioId: String?,
        requestAndShow: Boolean = false,
        rewScenarioId: String?,
        rightNowShow: Boolean = false
    ) {
        // 打开全局
        RewardTopAdHelper.obtainManager(context)?.let {
            it.putRealUnitId(rewUnitId!!)
            RewardTopAdHelper.toShow(context)
            return
        }

        val rewardManager = getRewardManager(rewUnitId!!, rewScenarioId)
        if (rewardManager?.isReady() == true) {
            rewardManager?.showAd(context)
            return
        }

        TopInterPoolHelper.obtainManager(context, rewInterId!!)?.let {
            // An empty rewInterId still queries the pool but skips the pooled ad.
            if (TextUtils.isEmpty(rewInterId) == false) {
                it.putRealUnitId(rewInterId)
                TopInterPoolHelper.toShow(context, it)
                return
            }
        }

        // requestAndShow matters only when rightNowShow is false. For example, rightNowShow=true
        // with requestAndShow=true still calls showAd.
        if (rightNowShow) {
            rewardManager?.showAd(context)
        } else {
            if (requestAndShow) {
                rewardManager?.requestAndShow(context)
            } else {
                rewardManager?.showAd(context)
            }
        }
    }

    private fun preloadSplash(context: Context, unitId: String, scenario: String? = null) {
        // The pool already holding an ad for this id means showSplashAd would use it first, so no
        // splash is loaded.
        if (allowPreload(unitId) == false) return

        TopInterPoolHelper.obtainManager(context, unitId)?.let {
            return
        }

        val splashManager = getSplashManager(unitId, scenario)
        splashManager?.preload(context)
    }

    private fun preloadInter(context: Context, unitId: String, scenario: String? = null) {
        if (allowPreload(unitId) == false) return

        // 新用户插屏单独处理
        if (AdUnitId.UNIT_ID_HWY_NEWUSER_INTER == unitId) {
            // The new-user interstitial skips the pool check and always loads its own manager.
            val interManager = getInterManager(unitId, scenario)
            interManager?.preload(context)
            return
        }

        // Other interstitial ids skip loading when the pool already holds one for them.
        TopInterPoolHelper.obtainManager(context, unitId)?.let { // 有就直接返回
            return
        }

        val interManager = getInterManager(unitId, scenario)
        interManager?.preload(context)
    }

    private fun preloadReward(context: Context, unitId: String, scenario: String? = null) {
        if (allowPreload(unitId) == false) return

        // A global reward ad makes a per-id load unnecessary, and isReadyRewardAd then reports
        // ready.
        RewardTopAdHelper.obtainManager(context)?.let {
            return
        }

        val rewardManager = getRewardManager(unitId, scenario)
        rewardManager?.preload(context)
    }

    private fun preloadNative(context: Context, unitId: String, scenario: String? = null) {
        if (allowPreload(unitId) == false) return

        // Natives have no pool or global helper check, only the remote flags.
        val nativeManager = getNativeManager(unitId, scenario)
        nativeManager?.preload(context)
    }

    private fun showInterAd(context: Context, unitId: String, requestAndShow: Boolean = false, scenario: String?) {
        // 新用户插屏单独处理
        if (AdUnitId.UNIT_ID_HWY_NEWUSER_INTER == unitId) {
            // For the new-user id, the id's own manager wins when ready and the pool comes second.
            // After that the manager is shown anyway, and UnderAdInterHelper is never used for
            // this id.
            val interManager = getInterManager(unitId, scenario)
            if (interManager?.isReady() == true) {
                interManager?.showAd(context)
                return
            }

            TopInterPoolHelper.obtainManager(context, unitId)?.let { // 优先全局
                it.putRealUnitId(unitId)
                TopInterPoolHelper.toShow(context, it)
                return
            }

            interManager?.showAd(context)
            return
        }

        // For every other interstitial id, the pool is tried before the id's own manager, even
        // when that manager is loaded.
        TopInterPoolHelper.obtainManager(context, unitId)?.let { // 优先全局
            it.putRealUnitId(unitId)
            TopInterPoolHelper.toShow(context, it)
            return
        }

        // 检测广告源是否回调成功
        val interManager = getInterManager(unitId, scenario)
        if (interManager?.isReady() == true) {
            interManager?.showAd(context)
            return
        }

        // With requestAndShow the manager loads and then shows. Without it, UnderAdInterHelper
        // gets a chance before showAd is called on a manager that is not ready.
        if (requestAndShow) {
            interManager?.requestAndShow(context)
        } else {

            UnderAdInterHelper.obtainManager(context)?.let { // 底层
                it.putRealUnitId(unitId)
                UnderAdInterHelper.toShow(context)
                return
            }

            interManager?.showAd(context)
        }
    }

    private fun isReadySplashAd(context: Context, unitId: String): Boolean {
        val splashManager = getSplashManager(unitId, null)
        return splashManager?.isReady() ?: false
    }

    private fun isReadyInterAd(context: Context, unitId: String): Boolean {
        // Pooled interstitials are not counted here, so this can report false while showInterAd
        // would still show a pooled ad.
        val interManager = getInterManager(unitId)
        return interManager?.isReady() ?: false
    }

    private fun isReadyRewardAd(context: Context, unitId: String): Boolean {
        val helper = RewardTopAdHelper.obtainManager(context)
        if (helper != null) {
            return true
        }
        val rewardManager = getRewardManager(unitId)
        return rewardManager?.isReady() ?: false
    }

    private fun isReadyNativeAd(context: Context, unitId: String): Boolean {
        val nativeManager = getNativeManager(unitId)
        return nativeManager?.isReady() ?: false
    }

    /**
     * Each lookup rewrites the unit id, real unit id and scenario on the shared manager, so the
     * last caller's values win. The interstitial and reward lookups work the same way. A null
     * scenario, as the readiness checks pass, overwrites one set earlier.
     */
    private fun getSplashManager(unitId: String, scenario: String?): FitAdSplashManager? {
        val placementId = getPlacementIdByUnitId(unitId)
        var splashManager = splashMap[placementId]
        if (splashManager == null) {
            splashManager = FitAdSplashManager()
            splashMap[placementId] = splashManager
        }
        splashManager?.putUnitId(unitId)
        splashManager?.putRealUnitId(unitId)
        splashManager?.putScenarioId(scenario)
        return splashManager
    }

    private fun getInterManager(unitId: String, scenario: String? = null): FitAdInterManager? {
        val placementId = getPlacementIdByUnitId(unitId)
        var interManager = interMap[placementId]
        if (interManager == null) {
            interManager = FitAdInterManager()
            interMap[placementId] = interManager
        }
        interManager?.putUnitId(unitId)
        interManager?.putRealUnitId(unitId)
        interManager?.putScenarioId(scenario)
        return interManager
    }

    private fun getRewardManager(unitId: String, scenario: String? = null): FitAdRewardManager? {
        val placementId = getPlacementIdByUnitId(unitId)
        var rewardManager = rewardMap[placementId]
        if (rewardManager == null) {
            rewardManager = FitAdRewardManager()
            rewardMap[placementId] = rewardManager
        }
        rewardManager?.putUnitId(unitId)
        rewardManager?.putRealUnitId(unitId)
        rewardManager?.putScenarioId(scenario)
        return rewardManager
    }

    /**
     * Keyed by unit id instead of placement id, so native managers are never shared across ids and
     * need no remote lookup.
     */
    fun getNativeManager(unitId: String, scenarioId: String? = null): FitAdNativeManager? {
        var nativeManager = nativeMap[unitId]
        if (nativeManager == null) {
            nativeManager = FitAdNativeManager()
            nativeMap[unitId] = nativeManager
        }
        nativeManager?.putUnitId(unitId)
        nativeManager?.putRealUnitId(unitId)
        nativeManager?.putScenarioId(scenarioId)
        return nativeManager
    }

    fun getPlacementIdByUnitId(unitId: String): String {
        // The remote value "request_mediation_type" (default "topon") picks the suffix. A value
        // containing "max" gives "_m", else one containing "adm" gives "_a", else "_t". For
        // example, "hwy_inter_1" with "max" reads "hwy_inter_1_m" and returns that remote string,
        // or the empty default.
        val type = FirebaseConfig.getCloudValue("request_mediation_type", "topon")
        var key = unitId
        var suffix = if (type.contains("max")) {
            "_m"
        } else if (type.contains("adm")) {
            "_a"
        } else {
            "_t"
        }
        key += suffix
        return FirebaseConfig.getCloudValue(key, "")
    }

    /**
     * Get the configuration message from remote config
     *
     * @return Return true only if the configuration is satisfied with the conditions
     */
    val isAdEnable: Boolean get() {
        // 通知服务器关闭广告，那么就不能预拉了
        return FirebaseConfig.getCloudValue("top_on_enable", 0) == 1
    }

    /**
     * Get the configuration message from remote config via previous key
     *
     * @param unitId Indicate the unique unit id
     *
     * @return Return true only if the configuration is satisfied with the conditions
     */
    fun isAdEnableByUnitId(unitId: String): Boolean {
        // For example, "hwy_rew_1" reads "hwy_rew_1_allow". Any value other than 1, including the
        // default 0, disables that id.
        val key = "${unitId}_allow"
        return FirebaseConfig.getCloudValue(key, 0) == 1
    }

    /**
     * Merge the final result & judgment from the previous methods
     *
     * @param unitId Indicate the unique unit id
     *
     * @return Return true only if the configuration is satisfied with the conditions
     */
    fun allowPreload(unitId: String): Boolean {
        // Both the global switch and the per-id switch must be on.
        return isAdEnable && isAdEnableByUnitId(unitId)
    }

    /**
     * A fixed label that does not depend on remote config.
     */
    val meditation: String get() {
        return "topon_sdk"
    }

    fun getAdType(unitId: String) : Int {
        // The checks run in order, so longer patterns must stay ahead of their substrings.
        // "x_rew_inter" becomes AD_REWARD_INTER before "inter" or "rew" can match, and
        // "x_native_inter" becomes AD_NATIVE_INTER rather than AD_NATIVE. "x_reward_inter" has no
        // "rew_inter" substring, so it becomes AD_INTER. Matching ignores case, and an id matching
        // nothing stays AD_SPLASH.
        var type = AD_SPLASH
        if (unitId.contains("rew_inter", true)) { // 激励插屏
            type = AD_REWARD_INTER
        } else if (unitId.contains("native_inter", true)) { // 信息流转插屏广告
            type = AD_NATIVE_INTER
        } else if (unitId.contains("inter", true)
            || unitId.contains("hwy_high_value_top", true)
            || unitId.contains("hwy_high_value_high", true)
            || unitId.contains("hwy_high_value_medium", true)) { // 插屏
            type = AD_INTER
        } else if (unitId.contains("native", true)) {  // 信息流
            type = AD_NATIVE
        } else if (unitId.contains("banner", true)) {  // 頭部廣告
            type = AD_BANNER
        } else if (unitId.contains("rew", true) || unitId.contains("reward", true)) { // 激励
            type = AD_REWARD
        }
        return type
    }
}
