/*
 * Picks a rotating mental-notification type, remembers it, and maps any type value to its small
 * icon, big icon, and long or short text. getNextType reads the last stored type from data
 * storage, advances it one step through typeValues, and writes the new value back, so each call
 * moves the rotation forward. Callers pass the returned value to the getType* lookups. Those
 * lookups share one fallback: any value outside the five constants gets the depression icons or
 * the general mental notification content strings.
 */
package com.solmetro.fit.util

import android.content.Context
import com.solmetro.fit.R
import com.solmetro.fit.tools.DS_NOTIFY_MENTAL_TYPE
import com.solmetro.fit.tools.readIntDS
import com.solmetro.fit.tools.saveInt2DS

object NotifyMentalHelper {
    val MENTAL_TYPE_DEPRESSION = 0
    val MENTAL_TYPE_INSOMNIA = 1
    val MENTAL_TYPE_ANXIETY = 2
    val MENTAL_TYPE_FORGETFUL = 4
    val MENTAL_TYPE_FATIGUE = 8

    /**
     * Fixes the rotation order used by getNextType. Reordering or adding entries changes which
     * type follows which, and a stored value that is no longer listed here restarts the cycle at
     * the first entry.
     */
    private val typeValues =
        listOf(
            MENTAL_TYPE_DEPRESSION,
            MENTAL_TYPE_INSOMNIA,
            MENTAL_TYPE_ANXIETY,
            MENTAL_TYPE_FORGETFUL,
            MENTAL_TYPE_FATIGUE
        )

    fun getNextType(context: Context): Int {
        val currentType =
            readIntDS(
                context,
                DS_NOTIFY_MENTAL_TYPE,
                -1
            )
        // The cycle restarts at the first entry in two cases: -1, which is passed to readIntDS as
        // the default, and any stored value not in typeValues. For example, stored 2 is at index
        // 2, so 4 is returned; stored 8 is last, so it wraps to 0; stored 3 is not listed, so it
        // gives 0.
        val nextType = if (currentType != -1) {
            if (currentType in typeValues) {
                // 获取 currentType 在列表中的索引
                val currentIndex = typeValues.indexOf(currentType)
                // 如果索引是最后一个元素，则返回列表中的第一个元素，否则返回下一个索引的值
                if (currentIndex == typeValues.size - 1) typeValues[0] else typeValues[currentIndex + 1]
            } else {
                typeValues[0]
            }
        } else {
            typeValues[0]
        }
        // The chosen type is saved before returning, so a call made only to peek still advances
        // the rotation.
        saveInt2DS(
            context,
            DS_NOTIFY_MENTAL_TYPE,
            nextType
        )
        return nextType
    }

    fun getTypeSmallIcon(type: Int): Int {
        return when (type) {
            MENTAL_TYPE_DEPRESSION -> R.drawable.ic_small_mental_depression
            MENTAL_TYPE_INSOMNIA -> R.drawable.ic_small_mental_insomnia
            MENTAL_TYPE_ANXIETY -> R.drawable.ic_small_mental_anxiety
            MENTAL_TYPE_FORGETFUL -> R.drawable.ic_small_mental_forgetful
            MENTAL_TYPE_FATIGUE -> R.drawable.ic_small_mental_fatigue
            else -> R.drawable.ic_small_mental_depression
        }
    }

    fun getTypeBigIcon(type: Int): Int {
        return when (type) {
            MENTAL_TYPE_DEPRESSION -> R.drawable.ic_big_mental_depression
            MENTAL_TYPE_INSOMNIA -> R.drawable.ic_big_mental_insomnia
            MENTAL_TYPE_ANXIETY -> R.drawable.ic_big_mental_anxiety
            MENTAL_TYPE_FORGETFUL -> R.drawable.ic_big_mental_forgetful
            MENTAL_TYPE_FATIGUE -> R.drawable.ic_big_mental_fatigue
            else -> R.drawable.ic_big_mental_depression
        }
    }

    fun getTypeDesc(context: Context, type: Int): String {
        return when (type) {
            MENTAL_TYPE_DEPRESSION -> context.getString(R.string.mental_notify_depression)
            MENTAL_TYPE_INSOMNIA -> context.getString(R.string.mental_notify_insomnia)
            MENTAL_TYPE_ANXIETY -> context.getString(R.string.mental_notify_anxiety)
            MENTAL_TYPE_FORGETFUL -> context.getString(R.string.mental_notify_forgetful)
            MENTAL_TYPE_FATIGUE -> context.getString(R.string.mental_notify_fatigue)
            else -> context.getString(R.string.mental_big_notify_content)
        }
    }

    fun getTypeDescSmall(context: Context, type: Int): String {
        return when (type) {
            MENTAL_TYPE_DEPRESSION -> context.getString(R.string.mental_notify_s_depression)
            MENTAL_TYPE_INSOMNIA -> context.getString(R.string.mental_notify_s_insomnia)
            MENTAL_TYPE_ANXIETY -> context.getString(R.string.mental_notify_s_anxiety)
            MENTAL_TYPE_FORGETFUL -> context.getString(R.string.mental_notify_s_forgetful)
            MENTAL_TYPE_FATIGUE -> context.getString(R.string.mental_notify_s_fatigue)
            else -> context.getString(R.string.mental_small_notify_content)
        }
    }
}
