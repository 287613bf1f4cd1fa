/*
 * Turns a reminder alarm broadcast into a notification. It reads the id, type and body extras
 * written by HealthReminderClockManager and ignores the broadcast if any of them is missing. It
 * then chooses the full-screen or the normal channel depending on NotifyFullScreenHelper and
 * creates that channel. It builds a notification with custom layouts whose tap opens MainActivity
 * carrying the same reminder data, and adds a full-screen intent when full-screen use is allowed.
 * If notification permission is granted, it logs a show event and posts the notification under the
 * clockId.
 */
package com.solmetro.fit.clock

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.RemoteViews
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.solmetro.fit.MainActivity
import com.solmetro.fit.R
import com.solmetro.fit.tools.FuncTools
import com.solmetro.fit.util.NotifyFullScreenHelper

class HealthReminderClockReceiver : BroadcastReceiver() {

    /**
     * The two channel ids keep full-screen and normal reminders in separate user-visible channels.
     * Once a channel exists, Android does not let the app change its importance, so changing these
     * ids is the only way to apply new channel settings.
     */
    companion object {
        private const val TAG = "fit_channel"
        private const val CHANNEL_ID = "reminder_me_channel"
        private const val SCREEN_CHANNEL_ID = "s_reminder_me_channel"
        private const val CHANNEL_NAME = "Reminder Channel"
        private const val SCREEN_CHANNEL_NAME = "Reminder Full"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        dealWithAction(context, intent)
    }

    data class ActionInfo(var context: Context?, var intent: Intent?)

    /**
     * Copies the reminder data into the activity intent and tags it with notifyFrom = "clock", so
     * the opened screen can tell where it was launched from.
     */
    private fun createIntent(context: Context, clockId: Int, clockType: Int, body: String): Intent {
        val contentIntent = Intent(context, MainActivity::class.java)
        contentIntent.putExtra("clockId", clockId)
        contentIntent.putExtra("clockType", clockType)
        contentIntent.putExtra("clockBody", body)
        contentIntent.putExtra("notifyFrom", "clock")
        return contentIntent
    }

    fun dealWithAction(context: Context?, intent: Intent?) {
        intent?:return
        // -100 is the marker for a missing extra. A broadcast lacking the id, the type or a
        // non-empty body is dropped at the check below.
        val clockId = intent.getIntExtra("clockId", -100)
        val clockType = intent.getIntExtra("clockType", -100)
        val clockBody = intent.getStringExtra("clockBody")
        if(clockId == -100 || clockType == -100 || clockBody.isNullOrEmpty()) return
        // Negative clock ids are also rejected, so only ids of 0 and above produce a notification.
        if (clockId < 0) return
        val isEnableFullNotify = NotifyFullScreenHelper.canUseFullScreen()
        val channelId: String
        val channelName: String
        if(isEnableFullNotify) {
            channelId = SCREEN_CHANNEL_ID
            channelName = SCREEN_CHANNEL_NAME
        } else {
            channelId = CHANNEL_ID
            channelName = CHANNEL_NAME
        }
        // step 1
        context?:return
        // Creating a channel that already exists does not change its importance. High importance
        // is what allows heads-up display.
        val builder = NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_HIGH)
            .setName(channelName)
            .setVibrationEnabled(true)
        NotificationManagerCompat.from(context).createNotificationChannel(builder.build())
        // step 2
        val contentViewSmall = RemoteViews(context.packageName, R.layout.reminder_me_small_notification_layout)
        val contentViewBig = RemoteViews(context.packageName, R.layout.reminder_me_big_notification_layout)
        // The request code keeps the low 31 bits of the current time, which makes it non-negative.
        // Each posted notification therefore gets its own activity PendingIntent, and a later
        // reminder does not overwrite the extras of an earlier one.
        val pendingIntent = PendingIntent.getActivity(
            context,
            (System.currentTimeMillis() and 0x7fffffff).toInt(),
            createIntent(context, clockId, clockType, clockBody),
            PendingIntent.FLAG_IMMUTABLE
        )
        contentViewSmall.setTextViewText(R.id.note_details, clockBody)
        contentViewBig.setTextViewText(R.id.note_details, clockBody)
        // The small layout is used for the collapsed and heads-up views, and the big layout for
        // the expanded view. Both show the reminder body.
        val notBuilder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_clock_icon)
            .setContent(contentViewSmall)
            .setContentIntent(pendingIntent)
            .setCustomHeadsUpContentView(contentViewSmall)
            .setCustomBigContentView(contentViewBig)
            .setCustomContentView(contentViewSmall)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
        var actionType = "normal"
        if (isEnableFullNotify) {
            // The fixed request code 50001 with FLAG_UPDATE_CURRENT means every full-screen
            // reminder shares one broadcast PendingIntent. setPackage restricts that broadcast to
            // this app.
            val itemIntent = lazy {
                val act = Intent("intent.alarm_show.action").also {
                    it.setPackage(context.packageName)
                }
                return@lazy PendingIntent.getBroadcast(context, 50001, act, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }
            notBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            notBuilder.setFullScreenIntent(itemIntent.value, true)
            actionType = "fullScreen"
        }
        val notManager = NotificationManagerCompat.from(context)
        // Without POST_NOTIFICATIONS the method returns before logging or posting. The channel has
        // already been created by this point.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        // Maps the reminder type to an event label: 1 becomes pressure, 2 becomes sugar, 3 becomes
        // heart, and any other value becomes an empty string.
        val fromStr = when(clockType) {
            1-> "pressure"
            2-> "sugar"
            3-> "heart"
            else-> ""
        }
        FuncTools.logEvent(context, "app_notify_show", "alarm", fromStr, actionType)
        // The clockId is used as the notification id, so a repeat of the same reminder replaces
        // its earlier notification. Any exception thrown by notify is swallowed here.
        runCatching {
            notManager.notify(clockId, notBuilder.build())
        }

    }

}
