/*
 * Runs as a foreground service that shows a permanent notification and passes screen-on, unlock,
 * home-gesture and connectivity broadcasts to NotifyStrategyHelper, at most once per second.
 * onCreate, every start command, every bind, a day/night change and a local START_FOREGROUND_OPEN
 * broadcast all call startNotification. That method promotes the service to foreground with
 * notification 101, or just posts the notification when the setting is off or promotion fails. A
 * local START_FOREGROUND_SHUT_UP broadcast cancels the notification and leaves foreground.
 * Receivers registered in onCreate are kept in fields so onDestroy can unregister them.
 */
package com.solmetro.fit.notifications

import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.solmetro.fit.tools.DS_PERSISTENT_NOTIFICATION
import com.solmetro.fit.tools.readBooleanDS
import com.solmetro.fit.util.NotifyConstant
import com.solmetro.fit.util.NotifyPermanentHelper
import com.solmetro.fit.util.NotifyStrategyHelper

class NotificationService : Service() {
    companion object {
        val TAG = NotificationService::class.java.simpleName
        /**
         * Shared by all instances. It is set from the bind intent's extra and cleared on unbind
         * and on destroy.
         */
        var isBindStart = false

        val PERMANENT_NOTIFICATION = 101

        val APP_NOTIFICATION_CHANNEL_ID = "health_notification_total_id"

        val APP_BP_BS_HR_CHANNEL_ID = "bp_bs_hr_channel_id"

        val APP_FULL_SCREEN_CHANNEL_ID = "full_s_channel_id"

        val NOTIFICATION_BP_ID_INT = 102
        val NOTIFICATION_BS_ID_INT = 103
        val NOTIFICATION_HR_ID_INT = 104

        val NOTIFICATION_WATER_ID_INT = 105
        val NOTIFICATION_MENTAL_ID_INT = 106

        val NOTIFICATION_NEWS_ID_INT = 107
        val NOTIFICATION_QUIZ_ID_INT = 108

        val NOTIFICATION_MAX_COUNT = 50

        /**
         * Thirty minutes in milliseconds, held as a Double: 30 * 60 * 1000.0 = 1,800,000.0.
         */
        val NOTIFICATION_NORMAL_INTERVAL = 30 * 60 * 1000.0 // 30 min

        val BIND_STARTED_KEY = "bind_started_key"
        val BOOLEAN_START_FOREGROUND = "start_foreground"

        val TEST_BROADCAST_RECEIVE = "START_FOREGROUND_OPEN"
        val TEST_BROADCAST_RECEIVE_TWO = "START_FOREGROUND_SHUT_UP"

        /**
         * Maps a NotifyConstant type code to a short label. Any code other than the five listed
         * gives an empty string.
         */
        fun getLogTypeStr(typeCode: Int): String {
            return when (typeCode) {
                NotifyConstant.BP -> {
                    "pressure"
                }

                NotifyConstant.BS -> {
                    "sugar"
                }

                NotifyConstant.HR -> {
                    "heart"
                }

                NotifyConstant.WATER -> {
                    "water"
                }

                NotifyConstant.MENTAL -> {
                    "mental"
                }

                else -> {
                    ""
                }
            }
        }

        /**
         * Masks uiMode down to its night bits, so other mode flags do not affect the comparison.
         */
        fun isDarkMode(context: Context): Boolean {
            return (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }

        /**
         * Looks through the notifications this app currently shows for the id, and returns false
         * when none are active.
         */
        fun isNotificationActive(context: Context, notificationId: Int): Boolean {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val activeNotifications = notificationManager.activeNotifications

            for (notification in activeNotifications) {
                if (notification.id == notificationId) {
                    return true
                }
            }
            return false
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // 检查模式并处理
        val nightMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Both branches rebuild the notification after a day/night switch. UI_MODE_NIGHT_UNDEFINED
        // matches neither branch and does nothing.
        when (nightMode) {
            Configuration.UI_MODE_NIGHT_NO -> {
                updateNotifications()
            }

            Configuration.UI_MODE_NIGHT_YES -> {
                updateNotifications()
            }
        }
    }

    private fun updateNotifications() {
        startNotification()
    }

    override fun onBind(intent: Intent?): IBinder? {
        if (intent != null) {
            // A null intent leaves the flag unchanged, and a missing extra sets it to false.
            isBindStart = intent.getBooleanExtra(BIND_STARTED_KEY, false)
        }
        startNotification()
        // Returning null gives binders no interface. Binding only creates the service and
        // refreshes the notification.
        return null
    }

    override fun onCreate() {
        super.onCreate()
        startNotification()
        val filter: IntentFilter = IntentFilter()
        filter.addAction("android.intent.action.SCREEN_OFF")
        filter.addAction("android.intent.action.SCREEN_ON")
        filter.addAction("android.intent.action.USER_PRESENT")
        filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS")
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        // Priority matters only for ordered broadcasts, where a high value makes this receiver run
        // early.
        filter.priority = 1000
        // Exported so that system broadcasts reach it. The same screenState instance is
        // unregistered in onDestroy.
        registerReceiver(screenState, filter, Context.RECEIVER_EXPORTED)

        // Each anonymous receiver is added to localReceivers through also before it is registered,
        // so onDestroy can remove every one.
        LocalBroadcastManager.getInstance(this).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                startNotification()
            }
        }.also { localReceivers += it }, IntentFilter(TEST_BROADCAST_RECEIVE))

        LocalBroadcastManager.getInstance(this).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val notificationManager =
                    getSystemService(NotificationManager::class.java)
                notificationManager.cancel(PERMANENT_NOTIFICATION)
                // stopForeground(true) removes the notification only when it is attached to
                // foreground. The cancel before it also covers a notification that was merely
                // posted.
                stopForeground(true)
            }
        }.also { localReceivers += it }, IntentFilter(TEST_BROADCAST_RECEIVE_TWO))
    }

    private var screenState = ScreenState()
    private val localReceivers = mutableListOf<BroadcastReceiver>()

    override fun onDestroy() {
        isBindStart = false
        // unregisterReceiver throws if the receiver is not registered. The exception is swallowed
        // so that the local receivers are still unregistered and super.onDestroy still runs.
        try {
            unregisterReceiver(screenState)
        } catch (_: Exception) {
        }
        localReceivers.forEach { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
        super.onDestroy()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        startNotification()
        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent, which this method accepts.
        return START_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        isBindStart = false
        return super.onUnbind(intent)
    }

    inner class ScreenState : BroadcastReceiver() {
        /**
         * Only these CLOSE_SYSTEM_DIALOGS reason values trigger the helper. Any other reason is
         * ignored.
         */
        private val reason = arrayOf("homekey", "fs_gesture")

        private var lastShowTimeMillis = 0L

        /**
         * One rate limit shared by all four actions. It returns false when at most one second has
         * passed since the previous call, so events at 0 ms and 800 ms allow only the first. The
         * timestamp also updates on a refused call, so a burst every 900 ms is refused until a gap
         * of more than a second.
         */
        private fun checkTimeAllow(): Boolean {
            val currentTimeMillis = System.currentTimeMillis()
            if (currentTimeMillis - lastShowTimeMillis <= 1000L) {
                lastShowTimeMillis = currentTimeMillis
                return false
            }
            lastShowTimeMillis = currentTimeMillis
            return true
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            if (Intent.ACTION_SCREEN_ON == intent?.action) {
                if (!checkTimeAllow()) {
                    return
                }
                NotifyStrategyHelper.startNotifyAcrossFloatingOrNotify()
            } else if (Intent.ACTION_USER_PRESENT == intent?.action) {
                if (!checkTimeAllow()) {
                    return
                }
                NotifyStrategyHelper.startNotifyAcrossFloatingOrNotify()
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS == intent?.action) {
                // The rate check runs before the reason is tested, so an ignored reason still uses
                // up the one-second window.
                val reason = intent.getStringExtra("reason")
                if (!checkTimeAllow()) {
                    return
                }
                if (this.reason.contains(reason)) {
                    NotifyStrategyHelper.startNotifyAcrossFloatingOrNotify()
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION == intent?.action) {
                if (!checkTimeAllow()) {
                    return
                }
                NotifyStrategyHelper.startNotifyAcrossFloatingOrNotify()
            }
        }
    }

    fun startNotification() {
        // Defaults to true when the setting was never stored.
        val persistentNotificationEnabled = readBooleanDS(this, DS_PERSISTENT_NOTIFICATION, true)
        if (persistentNotificationEnabled) {
            // startForeground can throw, for example when a foreground start is not permitted at
            // that moment. Any failure falls back to posting the same notification.
            val catching = runCatching {
                // From API 34 the foreground service type must be passed, and special use is the
                // type given here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(
                        PERMANENT_NOTIFICATION,
                        NotifyPermanentHelper.buildNotification(this@NotificationService),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    )
                } else {
                    startForeground(
                        PERMANENT_NOTIFICATION,
                        NotifyPermanentHelper.buildNotification(this@NotificationService)
                    )
                }
            }
            if (catching.isFailure) {
                val notificationManager = getSystemService(NotificationManager::class.java)
                runCatching {
                    notificationManager.notify(
                        PERMANENT_NOTIFICATION,
                        NotifyPermanentHelper.buildNotification(this@NotificationService)
                    )
                }
            }
        } else {
            // With the setting off, the notification is still posted, but the service is not
            // promoted to foreground.
            val notificationManager = getSystemService(NotificationManager::class.java)
            runCatching {
                notificationManager.notify(
                    PERMANENT_NOTIFICATION,
                    NotifyPermanentHelper.buildNotification(this@NotificationService)
                )
            }
        }
    }
}
