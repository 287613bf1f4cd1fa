/*
 * Builds a high-priority custom-view notification that opens an activity when tapped, and returns
 * it for the caller to post. canUseFullScreen picks the channel. When it holds, the notification
 * uses a separate full-screen channel, shows on the lock screen, and carries a broadcast
 * full-screen intent. The channel is registered again on every call.
 */
package com.solmetro.fit.util

import android.app.ActivityOptions
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.solmetro.fit.FitApp
import com.solmetro.fit.R
import com.solmetro.fit.notifications.NotificationService
import com.solmetro.fit.tools.DS_FULL_SCREEN_STATE
import com.solmetro.fit.tools.readBooleanDS

object NotifyFullScreenHelper {

    fun canUseFullScreen(): Boolean{
        // Before the application instance exists, full screen is off.
        val context = FitApp.app?: return false
        // 是否使能
        var enableFullScreen = readBooleanDS(context, DS_FULL_SCREEN_STATE, false)
        if (!enableFullScreen) return false

        // 是否有权限
        if (!NotificationManagerCompat.from(context).canUseFullScreenIntent()) return false
        return true
    }

    fun createNotification(
        context: Context,
        intent: Intent,
        requestCode: Int,
        remoteViews: RemoteViews,
        remoteViewsBig: RemoteViews?,
        title: String?,
        desc: String?,
    ): Notification {
        //创建渠道
        var channelId = NotificationService.APP_BP_BS_HR_CHANNEL_ID
        var appChannelName = "FuncName"
        val isEnableFullScreen = canUseFullScreen()
        if (isEnableFullScreen) {
            channelId = NotificationService.APP_FULL_SCREEN_CHANNEL_ID
            appChannelName = "FullScreen"
        }
        val appNotificationChannel = NotificationChannelCompat
            .Builder(channelId, NotificationManagerCompat.IMPORTANCE_HIGH).setName(appChannelName)
            .setVibrationEnabled(true)
            .build()
        // Re-creating an existing channel id keeps its first importance and vibration; later calls
        // can change only things such as the name.
        NotificationManagerCompat.from(context).createNotificationChannel(appNotificationChannel)
        val options: ActivityOptions = ActivityOptions.makeBasic()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34 and later, lets the tap's activity start even when the sender is in the
            // background.
            options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
        }
        // A pending intent with the same request code and an equal intent is reused with its
        // extras replaced, so distinct request codes keep notification taps apart; IMMUTABLE is
        // required from API 31.
        val contentIntent = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            options.toBundle()
        )
        // The same small view is set both by setContent and by setCustomContentView; a null big
        // view leaves only the small one.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_app_icon)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setContent(remoteViews)
            .setContentIntent(contentIntent)
            .setCustomContentView(remoteViews)
            .setCustomBigContentView(remoteViewsBig)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        if (isEnableFullScreen){
            // Evaluated at setFullScreenIntent. Because the request code 50000 is fixed, every
            // full-screen notification shares one broadcast pending intent to this package.
            val fullScreenIntent by lazy {
                val intent = Intent("intent.info_show.action").apply { setPackage(context.packageName) }

                PendingIntent.getBroadcast(
                    context,
                    50000,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }

            // 锁屏下也显示通知
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setFullScreenIntent(fullScreenIntent, true)
        }
        // Title and text are set only on API 34 and later, with null mapped to ""; below that,
        // only the remote views carry text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            builder.setContentTitle(title ?: "")
            builder.setContentText(desc ?: "")
        }
        return builder.build()
    }
}
