/*
 * Turns the extras of an Intent into one Flutter call plus an analytics event. A non-empty
 * notifyFrom is dispatched by its value to NotifyToFlutter.openAlarm, and most of those branches
 * then report the open to NotifyStrategyHelper. Otherwise, a non-empty jumpTo goes to
 * NotifyToFlutter.openPush. In each branch, the event is logged through FuncTools.logEvent before
 * the Flutter call is made.
 */
package com.solmetro.fit.notify

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.solmetro.fit.tools.FuncTools
import com.solmetro.fit.util.NotifyConstant
import com.solmetro.fit.util.NotifyMentalHelper
import com.solmetro.fit.util.NotifyStrategyHelper

object PushAndNotifyHelper {

    val TAG = PushAndNotifyHelper.javaClass.simpleName

    fun intentToPage(context: Context, intent: Intent?) {
        // If the intent is null, nothing is logged or sent.
        intent ?: return

        // orEmpty turns missing string extras into empty strings, so the checks below only need to
        // test for emptiness.
        val pushId = intent.getStringExtra("push_id").orEmpty()
        val showType = intent.getStringExtra("show_type").orEmpty()

        val notifyFrom = intent.getStringExtra("notifyFrom").orEmpty()
        val jumpTo = intent.getStringExtra("jumpTo").orEmpty()
        val notifyEntrance = intent.getStringExtra("notifyEntrance").orEmpty()
        // If the intent carries no notifyMentalType, the mental branch sends
        // NotifyMentalHelper.MENTAL_TYPE_DEPRESSION.
        val mentalType = intent.getIntExtra("notifyMentalType", NotifyMentalHelper.MENTAL_TYPE_DEPRESSION)

        if (!TextUtils.isEmpty(notifyFrom)) { //来自于通知栏
            // A notifyFrom value outside the six listed below falls through with no log and no
            // Flutter call. jumpTo is not tried either, because the push branch is an else.
            when (notifyFrom) {
                "clock" -> {
                    // This is -1 when the extra is absent. The raw number, not the label, is what
                    // reaches Flutter.
                    val clockType = intent.getIntExtra("clockType", -1)
                    var clockTypeStr = ""
                    // Only 1, 2 and 3 get a label. For example, clockType 4 or a missing extra
                    // logs the event with an empty label but still opens the alarm with that
                    // number.
                    when (clockType) {
                        1 -> {
                            clockTypeStr = "pressure"
                        }
                        2 -> {
                            clockTypeStr = "sugar"
                        }
                        3 -> {
                            clockTypeStr = "heart"
                        }
                        else -> {}
                    }
                    // Unlike the other branches, this event is logged even when notifyEntrance is
                    // empty, and flagNotifyOpen is not called afterwards.
                    FuncTools.logEvent(
                        context,
                        "app_notify_click",
                        "alarm",
                        clockTypeStr
                    )
                    NotifyToFlutter.openAlarm(clockType, notifyFrom, -1, notifyEntrance)
                }
                "bp" -> {
                    // The remaining branches follow one pattern: log only when an entrance is
                    // known, open the alarm with a fixed NotifyConstant type, then record the open
                    // under the notifyFrom value.
                    if (!TextUtils.isEmpty(notifyEntrance)) {
                        FuncTools.logEvent(
                            context,
                            "app_notify_click",
                            notifyEntrance,
                            "pressure"
                        )
                    }
                    // The mental type is sent as -1 here. Only the mental branch forwards the
                    // value read from the intent.
                    NotifyToFlutter.openAlarm(
                        NotifyConstant.TYPE_INT_BP,
                        notifyFrom,
                        -1,
                        notifyEntrance
                    )
                    NotifyStrategyHelper.flagNotifyOpen(notifyFrom)
                }
                "bs" -> {
                    if (!TextUtils.isEmpty(notifyEntrance)) {
                        FuncTools.logEvent(context, "app_notify_click", notifyEntrance, "sugar")
                    }
                    NotifyToFlutter.openAlarm(
                        NotifyConstant.TYPE_INT_BS,
                        notifyFrom,
                        -1,
                        notifyEntrance
                    )
                    NotifyStrategyHelper.flagNotifyOpen(notifyFrom)
                }
                "hr" -> {
                    if (!TextUtils.isEmpty(notifyEntrance)) {
                        FuncTools.logEvent(context, "app_notify_click", notifyEntrance, "heart")
                    }
                    NotifyToFlutter.openAlarm(
                        NotifyConstant.TYPE_INT_HR,
                        notifyFrom,
                        -1,
                        notifyEntrance
                    )
                    NotifyStrategyHelper.flagNotifyOpen(notifyFrom)
                }
                "water" -> {
                    if (!TextUtils.isEmpty(notifyEntrance)) {
                        FuncTools.logEvent(context, "app_notify_click", notifyEntrance, "water")
                    }
                    NotifyToFlutter.openAlarm(
                        NotifyConstant.TYPE_INT_WATER,
                        notifyFrom,
                        -1,
                        notifyEntrance
                    )
                    NotifyStrategyHelper.flagNotifyOpen(notifyFrom)
                }
                "mental" -> {
                    if (!TextUtils.isEmpty(notifyEntrance)) {
                        FuncTools.logEvent(context, "app_notify_click", notifyEntrance, "mental")
                    }
                    // mentalType is passed through here, either as read from the intent or as the
                    // default when it was missing.
                    NotifyToFlutter.openAlarm(
                        NotifyConstant.TYPE_INT_MENTAL,
                        notifyFrom,
                        mentalType,
                        notifyEntrance
                    )
                    NotifyStrategyHelper.flagNotifyOpen(notifyFrom)
                }
                "quiz" -> {
                    if (!TextUtils.isEmpty(notifyEntrance)) {
                        FuncTools.logEvent(context, "app_notify_click", notifyEntrance, "quiz")
                    }
                    NotifyToFlutter.openAlarm(
                        NotifyConstant.TYPE_INT_QUIZ,
                        notifyFrom,
                        -1,
                        notifyEntrance
                    )
                    NotifyStrategyHelper.flagNotifyOpen(notifyFrom)
                }
            }
        } else if (jumpTo.isNotEmpty()) { //来自PUSH
            // The push is opened even without a push_id; only the click event needs one.
            if (pushId.isNotEmpty()) {
                FuncTools.logEvent(context, "push_click", pushId, showType)
            }
            NotifyToFlutter.openPush(jumpTo)
        }
    }
}
