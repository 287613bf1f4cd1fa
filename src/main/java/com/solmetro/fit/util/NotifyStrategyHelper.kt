/*
 * Decides whether a health reminder may be shown now and which of six types it should be, then
 * passes the choice to NotifyShowExecutor as a window overlay or a plain notification.
 * startNotifyAcrossFloatingOrNotify runs the gates in order: app alive or screen locked,
 * new-install cool-down, landscape, a daily cap with a minimum gap, then per-type cool-downs. All
 * state lives in keys read and written through readIntDS, readLongDS, saveInt2DS and saveLong2DS.
 * flagNotifyShow stores the daily count, last type and last time, and flagNotifyUse and
 * flagNotifyOpen stamp the per-type times that the per-type checks compare. The chosen type
 * rotates through a fixed cycle that starts after the last shown type.
 */
package com.solmetro.fit.util

import android.app.KeyguardManager
import android.content.Context
import android.content.res.Configuration
import android.provider.Settings
import android.text.format.DateUtils
import com.solmetro.fit.FitActivityLifecycleExecutor
import com.solmetro.fit.FitApp
import com.solmetro.fit.firebase.FirebaseConfig
import com.solmetro.fit.notifications.NotificationService
import com.solmetro.fit.tools.DS_HAS_LAST_SHOW_TIME
import com.solmetro.fit.tools.DS_HAS_NOTIFY_SHOW_TYPE
import com.solmetro.fit.tools.DS_NOTIFY_TOTAL_COUNT
import com.solmetro.fit.tools.readIntDS
import com.solmetro.fit.tools.readLongDS
import com.solmetro.fit.tools.saveInt2DS
import com.solmetro.fit.tools.saveLong2DS
import kotlin.math.abs

object NotifyStrategyHelper {

    /**
     * The suffix after each prefix is one of "bp", "bs", "hr", "quiz", "water" or "mental". The
     * per-type checks read exactly these keys, so writers must use the same suffixes.
     */
    const val NOTIFY_USE_TYPE_PREFIX = "notify_use_type_"
    const val NOTIFY_CLICK_TYPE_PREFIX = "notify_click_type_"
    val TAG = "notify_strategy"

    // 检查所有通知的总开关
    private fun checkAllNotifyAllow(): Boolean {
        val context = FitApp.app?.applicationContext ?: return false
        val cloudMaxCount =
            FirebaseConfig.getCloudValue("f_max_count", NotificationService.NOTIFICATION_MAX_COUNT)
        val cloudInitMin: Int =
            FirebaseConfig.getCloudValue("n_inter_min", 30)
        val totalCount = context.readIntDS(DS_NOTIFY_TOTAL_COUNT, 0)
        val lastShow = context.readLongDS(DS_HAS_LAST_SHOW_TIME, 0L)
        val isToday = DateUtils.isToday(lastShow)
        // If the last show was not today, the stored daily count is reset to 0 here, as a side
        // effect of the check. A state that was never shown (lastShow 0) also takes this branch.
        val finalCount = if (!isToday) {
            context.saveInt2DS(DS_NOTIFY_TOTAL_COUNT, 0)
            0
        } else {
            totalCount
        }
        // Passes only when enough minutes have passed since the last show and today's count is
        // under the cap. With the default gap of 30 minutes the threshold is 1,800,000 ms. With
        // lastShow 0 the gap is the whole current epoch time, so only the cap decides.
        return abs(System.currentTimeMillis() - lastShow) >= (60 * 1000L * cloudInitMin) &&
                finalCount < cloudMaxCount
    }

    /**
     * checkBs, checkHr, checkQuiz, checkWater and checkMental follow this pattern and differ only
     * in key suffix and cloud defaults. The open gap defaults to 60 minutes for every type. The
     * use gap is 360 for bp, bs and hr, 120 for quiz and water, and 600 for mental. Both stored
     * times default to -1 when never written.
     */
    private fun checkBp(context: Context): Boolean {
        val bpUseTime = context.readLongDS("${NOTIFY_USE_TYPE_PREFIX}bp", -1L)
        val bpClickTime = context.readLongDS("${NOTIFY_CLICK_TYPE_PREFIX}bp", -1L)
        val cloudOpenInterMin: Int = FirebaseConfig.getCloudValue("n_bp_open_inter_min", 60)
        val cloudUseInterMin: Int = FirebaseConfig.getCloudValue("n_bp_use_inter_min", 360)
        return checkOk(bpUseTime, bpClickTime, cloudUseInterMin, cloudOpenInterMin)
    }

    private fun checkBs(context: Context): Boolean {
        val bsUseTime = context.readLongDS("${NOTIFY_USE_TYPE_PREFIX}bs", -1L)
        val bsClickTime = context.readLongDS("${NOTIFY_CLICK_TYPE_PREFIX}bs", -1L)
        val cloudOpenInterMin: Int = FirebaseConfig.getCloudValue("n_bs_open_inter_min", 60)
        val cloudUseInterMin: Int = FirebaseConfig.getCloudValue("n_bs_use_inter_min", 360)
        return checkOk(bsUseTime, bsClickTime, cloudUseInterMin, cloudOpenInterMin)
    }


    private fun checkHr(context: Context): Boolean {
        val hrUseTime = context.readLongDS("${NOTIFY_USE_TYPE_PREFIX}hr", -1L)
        val hrClickTime = context.readLongDS("${NOTIFY_CLICK_TYPE_PREFIX}hr", -1L)
        val cloudOpenInterMin: Int = FirebaseConfig.getCloudValue("n_hr_open_inter_min", 60)
        val cloudUseInterMin: Int = FirebaseConfig.getCloudValue("n_hr_use_inter_min", 360)
        return checkOk(hrUseTime, hrClickTime, cloudUseInterMin, cloudOpenInterMin)
    }

    private fun checkQuiz(context: Context): Boolean {
        val quizUseTime = context.readLongDS("${NOTIFY_USE_TYPE_PREFIX}quiz", -1L)
        val quizClickTime = context.readLongDS("${NOTIFY_CLICK_TYPE_PREFIX}quiz", -1L)
        val cloudOpenInterMin: Int =
            FirebaseConfig.getCloudValue("n_quiz_open_inter_min", 60)
        val cloudUseInterMin: Int =
            FirebaseConfig.getCloudValue("n_quiz_use_inter_min", 120)
        return checkOk(quizUseTime, quizClickTime, cloudUseInterMin, cloudOpenInterMin)
    }

    private fun checkWater(context: Context): Boolean {
        val waterUseTime = context.readLongDS("${NOTIFY_USE_TYPE_PREFIX}water", -1L)
        val waterClickTime = context.readLongDS("${NOTIFY_CLICK_TYPE_PREFIX}water", -1L)
        val cloudOpenInterMin: Int =
            FirebaseConfig.getCloudValue("n_water_open_inter_min", 60)
        val cloudUseInterMin: Int =
            FirebaseConfig.getCloudValue("n_water_use_inter_min", 120)
        return checkOk(waterUseTime, waterClickTime, cloudUseInterMin, cloudOpenInterMin)
    }

    private fun checkMental(context: Context): Boolean {
        val mentalUseTime = context.readLongDS("${NOTIFY_USE_TYPE_PREFIX}mental", -1L)
        val mentalClickTime = context.readLongDS("${NOTIFY_CLICK_TYPE_PREFIX}mental", -1L)
        val cloudOpenInterMin: Int =
            FirebaseConfig.getCloudValue("n_mental_open_inter_min", 60)
        val cloudUseInterMin: Int =
            FirebaseConfig.getCloudValue("n_mental_use_inter_min", 600)
        return checkOk(mentalUseTime, mentalClickTime, cloudUseInterMin, cloudOpenInterMin)
    }

    /**
     * Picks which gap applies by which timestamp is newer. Opened after last use means the open
     * gap is measured from the open time; otherwise the use gap is measured from the use time.
     * With both at -1 the else branch runs and the interval is now + 1 ms, so a type never
     * recorded always passes. Example: use at 10:00, open at 10:05, open gap 60 gives false at
     * 11:04 and true at 11:06.
     */
    private fun checkOk(
        useTime: Long,
        openTime: Long,
        cloudUseMinute: Int,
        cloudOpenMinute: Int
    ): Boolean {
        val now = System.currentTimeMillis()
        val useTimeInterval = abs(now - useTime)
        val clickTimeInterval = abs(now - openTime)
        return if (openTime > useTime) { // 最近打开过
            clickTimeInterval > 60 * 1000L * cloudOpenMinute
        } else { // 最近一次只是展示,没有被打开过
            useTimeInterval > 60 * 1000L * cloudUseMinute
        }
    }

    // 新用户冷启动保护期间不显示
    private fun checkNewUserProtectTime(): Boolean {
        val context = FitApp.app?.applicationContext ?: return true // 找不到对象就禁止
        val userTime = FitBaseUtil.obtainPackageInstallTimeInfo(context)
        val coldMin: Int = FirebaseConfig.getCloudValue("n_new_u_cold_min", 30)
        val now = System.currentTimeMillis()
        // Returns true, meaning blocked, while now is within coldMin minutes (default 30) of the
        // pair's first value, compared as milliseconds. Because of abs, a value in the future is
        // also measured by distance.
        return abs(now - userTime.first) <= 60 * 1000L * coldMin
    }

    // 选择本次要显示的类型
    private fun checkShowType(): Int {
        val context = FitApp.app?.applicationContext ?: return -1
        // Collects every type whose own cool-down has passed. The order of these additions does
        // not affect the result, which the rotation below decides.
        val canShowList = arrayListOf<Int>()
        if (checkBp(context)) { //血压
            canShowList.add(NotifyConstant.BP)
        }
        if (checkBs(context)) { //血糖
            canShowList.add(NotifyConstant.BS)
        }
        if (checkHr(context)) { //心率
            canShowList.add(NotifyConstant.HR)
        }
        if (checkQuiz(context)) { //健康问答
            canShowList.add(NotifyConstant.QUIZ)
        }
        if (checkWater(context)) { //喝水
            canShowList.add(NotifyConstant.WATER)
        }
        if (checkMental(context)) { //心绪
            canShowList.add(NotifyConstant.MENTAL)
        }
        val lastShownType: Int = context.readIntDS(DS_HAS_NOTIFY_SHOW_TYPE, -1)
        var resultType = -1
        if (canShowList.isNotEmpty()) {
            // nextType is the rotation successor of the last shown type, or HR when no valid type
            // was stored. The loop body runs once and takes the successor exactly when canShowList
            // contains it.
            var nextType = checkNeedShowType(lastShownType)
            while (true) {
                if (canShowList.contains(NotifyConstant.HR) && nextType == NotifyConstant.HR) {
                    resultType = NotifyConstant.HR
                    break
                }
                if (canShowList.contains(NotifyConstant.QUIZ) && nextType == NotifyConstant.QUIZ) {
                    resultType = NotifyConstant.QUIZ
                    break
                }
                if (canShowList.contains(NotifyConstant.BP) && nextType == NotifyConstant.BP) {
                    resultType = NotifyConstant.BP
                    break
                }
                if (canShowList.contains(NotifyConstant.BS) && nextType == NotifyConstant.BS) {
                    resultType = NotifyConstant.BS
                    break
                }
                if (canShowList.contains(NotifyConstant.WATER) && nextType == NotifyConstant.WATER) {
                    resultType = NotifyConstant.WATER
                    break
                }
                if (canShowList.contains(NotifyConstant.MENTAL) && nextType == NotifyConstant.MENTAL) {
                    resultType = NotifyConstant.MENTAL
                    break
                }
                break
            }
            // 最后再确定下类型,如果没有找到,就在剩下几个中查找
            if (resultType == -1) {
                // Example: last shown BP gives successor BS. If only WATER and HR are allowed, the
                // fallback walks from BS to WATER and returns WATER.
                resultType = findWithOutRightType(lastShownType, canShowList)
            }
        }
        return resultType
    }

    // 返回一个合理的类型
    private fun findWithOutRightType(lastShownType: Int, list: List<Int>): Int {
        // Walks the same cycle starting after lastShownType and returns the first listed type. The
        // cycle covers all six types and checkShowType passes a non-empty list of them, so the
        // result is always listed. It can be lastShownType itself when that is the only allowed
        // type, found through the equality break.
        var currentType = lastShownType
        // 检查下一个,如果不在列表中就继续轮询下一个,直到回到起点
        var nextType = checkNeedShowType(currentType)
        while (true) {
            if (list.contains(nextType)) {
                currentType = nextType
                break
            }
            nextType = checkNeedShowType(nextType)
            if (nextType == currentType) { // 没找到合适的,结束
                break
            }
        }
        return nextType
    }

    /**
     * The cycle is BP → BS → WATER → MENTAL → HR → QUIZ → BP. Any other value, including the -1
     * default, yields HR, so a fresh rotation starts there.
     */
    private fun checkNeedShowType(lastShownType: Int): Int {  // 前一次显示过什么,就轮回选择下一个
        val type: Int =
            when (lastShownType) {
                NotifyConstant.BP -> NotifyConstant.BS
                NotifyConstant.BS -> NotifyConstant.WATER
                NotifyConstant.HR -> NotifyConstant.QUIZ
                NotifyConstant.WATER -> NotifyConstant.MENTAL
                NotifyConstant.MENTAL -> NotifyConstant.HR
                NotifyConstant.QUIZ -> NotifyConstant.BP
                else -> -1
            }
        return if (type != -1) type else NotifyConstant.HR
    }

    // 通用界面活着以及锁屏的情况下都不显示
    fun broadCastIntercept(context: Context): Boolean {
        // Returns true, meaning do not show, while FitActivityLifecycleExecutor.isAppAlive is set
        // or the keyguard is locked.
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return FitActivityLifecycleExecutor.isAppAlive || km.isKeyguardLocked
    }

    /**
     * type is used directly as the key suffix and must match one the per-type checks read;
     * otherwise it is stored under a key nothing here reads. Nothing is written when FitApp.app is
     * null.
     */
    fun flagNotifyOpen(type: String) {
        val context = FitApp.app
        context?.let {
            val now = System.currentTimeMillis()
            val key = "$NOTIFY_CLICK_TYPE_PREFIX$type"
            it.saveLong2DS(key, now)
        }
    }

    /**
     * The daily cap, the minimum gap and the rotation advance only through this method. It
     * increments today's count, stores the shown type that checkShowType starts the rotation from,
     * and stores the show time.
     */
    fun flagNotifyShow(toSaveType: Int) {
        val context = FitApp.app?.applicationContext ?: return

        val totalCount = context.readIntDS(DS_NOTIFY_TOTAL_COUNT, 0)
        context.saveInt2DS(DS_NOTIFY_TOTAL_COUNT, totalCount + 1)

        context.saveInt2DS(DS_HAS_NOTIFY_SHOW_TYPE, toSaveType)
        context.saveLong2DS(DS_HAS_LAST_SHOW_TIME, System.currentTimeMillis())
    }

    fun flagNotifyUse(fromType: Int) {
        val context = FitApp.app
        // Maps the TYPE_INT_ codes to key suffixes. Unrecognised codes hit the early return below
        // and record nothing.
        val type: String = when (fromType) {
            NotifyConstant.TYPE_INT_BP -> "bp"
            NotifyConstant.TYPE_INT_BS -> "bs"
            NotifyConstant.TYPE_INT_HR -> "hr"
            NotifyConstant.TYPE_INT_WATER -> "water"
            NotifyConstant.TYPE_INT_MENTAL -> "mental"
            NotifyConstant.TYPE_INT_QUIZ -> "quiz"
            else -> ""
        }

        if (type.isEmpty()) {
            return
        }
        context?.let {
            val now = System.currentTimeMillis()
            val key = "$NOTIFY_USE_TYPE_PREFIX$type"
            it.saveLong2DS(key, now)
        }
    }

    // 开始关怀
    fun startNotifyAcrossFloatingOrNotify() {
        // checkAllNotifyAllow runs after the other gates, so its daily count reset only happens
        // once they pass. This method does not itself call flagNotifyShow.
        val context = FitApp.app?.applicationContext ?: return

        // lock screen
        if (broadCastIntercept(context)) { // 拦截
            return
        }

        if (checkNewUserProtectTime()) {
            return
        }

        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return
        }

        if (!checkAllNotifyAllow()) {
            return
        }

        val finalShowType = checkShowType()
        if (finalShowType < 0) {
            return
        }
        // With overlay permission the reminder is drawn as a window overlay; otherwise it is
        // posted as a regular notification.
        val canShowFloating = Settings.canDrawOverlays(context)
        if (canShowFloating) {
            NotifyShowExecutor.startShowWindowOverlay(context, finalShowType)
        } else {
            NotifyShowExecutor.notifyFunctions(context, finalShowType)
        }
    }

    /**
     * Uses the same overlay-or-notification choice for a news item, but skips every gate above and
     * records no count, time or type.
     */
    fun toShowNewsInfo(
        newsId: Long,
        title: String,
        newsImageUrl: String
    ) {
        val context = FitApp.app?.applicationContext ?: return
        val canShowFloating = Settings.canDrawOverlays(context)
        if (canShowFloating) {
            NotifyShowExecutor.startShowWindowOverlayForNews(
                context,
                NotifyConstant.NEWS,
                newsId,
                title,
                newsImageUrl
            )
        } else {
            NotifyShowExecutor.notifyNewsFunction(context, NotifyConstant.NEWS, newsId, title, newsImageUrl)
        }
    }
}
