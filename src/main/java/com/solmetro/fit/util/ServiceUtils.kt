/*
 * Manages how NotificationService runs. startWorkService first drops any binding held in the
 * shared notificationServiceConnection. It then starts the service in the foreground or binds to
 * it, depending on a stored preference. The connection lives in a companion-level var, so the next
 * call can unbind it. Other helpers check notification permission, look for a running service
 * class and cancel the permanent notification.
 */
package com.solmetro.fit.util

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.solmetro.fit.notifications.NotificationService
import com.solmetro.fit.tools.readBooleanDS
import com.solmetro.fit.tools.DS_PERSISTENT_NOTIFICATION

class ServiceUtils {
    companion object {
        val TAG = "ServiceUtils"
        var notificationServiceConnection: NotificationServiceConnection? = null

        /**
         * Creates a connection when the companion first loads, so the first startWorkService call
         * tries to unbind a connection that was never bound. The resulting exception is caught
         * there.
         */
        init {
            notificationServiceConnection = NotificationServiceConnection()
        }

        private fun bindNotificationService(intent: Intent, context: Context) {
            // Each bind replaces the stored connection with a new one, and the intent carries
            // BIND_STARTED_KEY set to true.
            notificationServiceConnection = NotificationServiceConnection()
            notificationServiceConnection?.let {
                intent.putExtra(NotificationService.BIND_STARTED_KEY, true)
                context.bindService(intent, it, Context.BIND_AUTO_CREATE)
            }
        }

        fun hasNotificationPermission(context: Context): Boolean {
            // Both branches end in areNotificationsEnabled; from API 33 up the call goes through
            // NotificationManagerCompat.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                NotificationManagerCompat.from(context).areNotificationsEnabled()
            } else {
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.areNotificationsEnabled()
            }
        }

        fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Matches on the fully qualified class name of each running service reported by
            // ActivityManager.
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.name == service.service.className) {
                    return true
                }
            }
            return false
        }

        fun startWorkService(context: Context, from: String) {
            try {
                // If unbindService throws, the two assignments below are skipped, and the stored
                // connection and isBindStart keep their old values.
                notificationServiceConnection?.let { context.unbindService(it) }
                notificationServiceConnection = null
                NotificationService.isBindStart = false
            } catch (e: Exception) {
                // the connection may not be bound; ignore
            }
            var serviceIntent = Intent(context, NotificationService::class.java)
            try {
                // The persistent-notification preference defaults to true, so with no stored value
                // the service is started in the foreground. If starting throws, the catch falls
                // back to binding.
                if (
                    readBooleanDS(
                        context,
                        DS_PERSISTENT_NOTIFICATION,
                        true
                    )
                ) {
                    context.startForegroundService(serviceIntent)
                } else {
                    bindNotificationService(serviceIntent, context)
                }
            } catch (e: Exception) {
                bindNotificationService(serviceIntent, context)
            }
        }

        fun stopForegroundNotification(context: Context) {
            val notificationManager =
                context.getSystemService(
                    NotificationManager::class.java
                )
            // Only cancels the notification with id PERMANENT_NOTIFICATION; the service itself is
            // not stopped here.
            notificationManager.cancel(NotificationService.PERMANENT_NOTIFICATION)
        }
    }
}
