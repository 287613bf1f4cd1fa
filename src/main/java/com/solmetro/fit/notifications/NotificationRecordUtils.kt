/*
 * Tracks whether notifications are allowed across the last two checks, so callers can detect a
 * change from off to on. checkHasNotificationGrant reads the current state and shifts it into a
 * two-slot history. isNotificationSatisfied is true only right after a check that saw disabled
 * turn into enabled.
 */
package com.solmetro.fit.notifications

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat

object NotificationRecordUtils {

    val TAG = "NotificationRecordUtils"

    var lastTimeNotificationEnable = false
    var currentTimeNotificationEnable = false

    /**
     * Each call moves the previous current value into last, so two calls with the same value make
     * isNotificationSatisfied false.
     */
    fun assignNotification(enable: Boolean){
        lastTimeNotificationEnable = currentTimeNotificationEnable
        currentTimeNotificationEnable = enable
    }

    fun checkHasNotificationGrant(context: Context){
        // From API 33 the runtime POST_NOTIFICATIONS grant decides. Earlier releases lack that
        // permission, so the app-level notification switch is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission =
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            assignNotification(hasPermission)
        } else {
            val enable = NotificationManagerCompat.from(context).areNotificationsEnabled()
            assignNotification(enable)
        }
    }

    /**
     * Example: both start false. A check that finds notifications enabled gives last false and
     * current true, so this returns true. The next enabled check gives true and true, so it
     * returns false.
     */
    fun isNotificationSatisfied(): Boolean{
        return !lastTimeNotificationEnable && currentTimeNotificationEnable
    }
}
