/*
 * Notification keys in parallel groups. There are string type names, int ids from 1000, entry-mode
 * names, and zero-based indices.
 */
package com.solmetro.fit.util

object NotifyConstant {
    const val TYPE_BP = "bp"
    const val TYPE_BS = "bs"
    const val TYPE_HR = "hr"
    const val TYPE_WATER = "water"
    const val TYPE_MENTAL = "mental"
    const val TYPE_QUIZ = "quiz"
    const val TYPE_NEWS = "news"
    const val TYPE_CLOCK = "clock"

    /**
     * Only six types have an int id; news and clock have none.
     */
    const val TYPE_INT_BP = 1000
    const val TYPE_INT_BS = 1001
    const val TYPE_INT_HR = 1002
    const val TYPE_INT_WATER = 1003
    const val TYPE_INT_MENTAL = 1004
    const val TYPE_INT_QUIZ = 1005

    const val TYPE_ENTER_NORMAL = "normal"
    const val TYPE_ENTER_FLOAT = "float"
    const val TYPE_ENTER_PERMANENT = "permanent"

    /**
     * Indices follow the string order; clock has no index.
     */
    const val BP: Int = 0
    const val BS: Int = 1
    const val HR: Int = 2
    const val WATER: Int = 3
    const val MENTAL: Int = 4
    const val QUIZ: Int = 5
    const val NEWS: Int = 6
}
