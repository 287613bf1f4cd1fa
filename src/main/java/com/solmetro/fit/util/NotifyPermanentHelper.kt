/*
 * Builds the ongoing status-bar notification from a custom layout with three tappable items, each
 * opening MainActivity with a different notifyFrom extra. buildNotification tints the item labels
 * for dark or light mode and attaches one PendingIntent per item. It then makes sure the app
 * notification channel exists and may log a show event before returning the built Notification.
 * The only state kept between calls is lastBuildTimeMillis, which throttles that logging.
 */
package com.solmetro.fit.util

import android.app.ActivityOptions
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationManagerCompat
import com.solmetro.fit.MainActivity
import com.solmetro.fit.R
import com.solmetro.fit.notifications.NotificationService
import com.solmetro.fit.tools.FuncTools
import kotlin.math.abs

object NotifyPermanentHelper {

    /**
     * Time of the previous buildNotification call. It is zero before the first call, so the first
     * build passes the throttle check.
     */
    private var lastBuildTimeMillis: Long = 0L

    fun buildNotification(context: Context): Notification {
        val permanentNotifyView = RemoteViews(context.packageName, R.layout.permanent_notification)
        permanentNotifyView.setTextColor(
            R.id.bp_tv,
            if (NotificationService.isDarkMode(context)) Color.WHITE else Color.parseColor("#242B36")
        )

        permanentNotifyView.setTextColor(
            R.id.bs_tv,
            if (NotificationService.isDarkMode(context)) Color.WHITE else Color.parseColor("#242B36")
        )

        permanentNotifyView.setTextColor(
            R.id.hr_tv,
            if (NotificationService.isDarkMode(context)) Color.WHITE else Color.parseColor("#242B36")
        )

        val bpIntent = Intent(context, MainActivity::class.java).apply {
            putExtra("notifyFrom", "bp")
            putExtra("notifyEntrance", "permanent")
        }
        // Masking to the lower 31 bits keeps the starting code non-negative, and the next two
        // items get code+1 and code+2. The codes must differ because extras are not part of
        // PendingIntent matching. Three intents that differ only in extras would otherwise resolve
        // to one PendingIntent carrying the first set of extras.
        var uniquePendingIntentRequestCode = (System.currentTimeMillis() and 0x7FFFFFFFL).toInt()
        // On Android 14 and later, this lets the PendingIntents start the activity from the
        // background; older versions get plain options.
        val options = ActivityOptions.makeBasic().apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                pendingIntentBackgroundActivityStartMode =
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
            }
        }
        permanentNotifyView.setOnClickPendingIntent(
            R.id.bp_iv,
            PendingIntent.getActivity(
                context,
                uniquePendingIntentRequestCode,
                bpIntent,
                PendingIntent.FLAG_IMMUTABLE,
                options.toBundle()
            )
        )

        val bsIntent = Intent(context, MainActivity::class.java).apply {
            putExtra("notifyFrom", "bs")
            putExtra("notifyEntrance", "permanent")
        }
        permanentNotifyView.setOnClickPendingIntent(
            R.id.bs_iv,
            PendingIntent.getActivity(
                context,
                ++uniquePendingIntentRequestCode,
                bsIntent,
                PendingIntent.FLAG_IMMUTABLE,
                options.toBundle()
            )
        )

        val hrIntent = Intent(context, MainActivity::class.java).apply {
            putExtra("notifyFrom", "hr")
            putExtra("notifyEntrance", "permanent")
        }
        permanentNotifyView.setOnClickPendingIntent(
            R.id.hr_iv,
            PendingIntent.getActivity(
                context,
                ++uniquePendingIntentRequestCode,
                hrIntent,
                PendingIntent.FLAG_IMMUTABLE,
                options.toBundle()
            )
        )
        // This runs on every build; re-creating a channel with an existing ID does not reset an
        // importance the user has changed.
        val channel = NotificationChannel(
            NotificationService.APP_NOTIFICATION_CHANNEL_ID,
            "Channel Name",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.description = "Service notification channel description"
        context.getSystemService(
            NotificationManager::class.java
        ).createNotificationChannel(channel)
        // The timestamp is updated on every call, so a run of builds each within 500 ms of the
        // previous one logs only once. abs also covers the clock moving backwards. For example,
        // builds at 1000 and 1300 ms log once, and a third at 2000 ms, 700 ms later, logs again.
        // Nothing is logged while notifications are disabled.
        if (abs(System.currentTimeMillis() - lastBuildTimeMillis) > 500L) {
            val managerCompat =
                NotificationManagerCompat.from(
                    context
                )
            if (managerCompat.areNotificationsEnabled()) {
                FuncTools.logEvent(
                    context, "app_notify_show", "permanent", NotificationService.getLogTypeStr(
                        -1
                    )
                )
            }
        }
        lastBuildTimeMillis = System.currentTimeMillis()
        return Notification.Builder(context, NotificationService.APP_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_app_icon)
            .setCustomContentView(permanentNotifyView)
            .setAutoCancel(false)
            .setOngoing(true)
            .build()
    }
}
