/*
 * Flutter host activity that registers the FitFlutterToAndroid plugin and draws under a
 * transparent status bar. It passes both its launch intent and any later intents to
 * PushAndNotifyHelper for page routing. On every resume it checks the notification grant and may
 * start the work service.
 */
package com.solmetro.fit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.solmetro.fit.notifications.NotificationRecordUtils
import com.solmetro.fit.notifications.NotificationService
import com.solmetro.fit.notify.PushAndNotifyHelper
import com.solmetro.fit.util.ServiceUtils
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity: FlutterActivity() {
    companion object {
        val TAG = "MainActivity"
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        try {
            flutterEngine.plugins.add(FitFlutterToAndroid())
        }catch (e: Exception){
            // 已经注册再次添加可抛异常
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val decorView = window.decorView
        // Content is laid out behind the status bar, and the status bar icons are drawn dark to
        // suit a light background.
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        PushAndNotifyHelper.intentToPage(this, intent)
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handles an intent delivered to an instance that is already running, which onCreate never
        // sees.
        PushAndNotifyHelper.intentToPage(this, intent)
    }

    override fun onResume() {
        super.onResume()
        NotificationRecordUtils.checkHasNotificationGrant(this)
        startWorkServiceWithCondition(this)
    }
    fun startWorkServiceWithCondition(context: Context) {
        // Starts the service when it is not running, when isBindStart is true, or when
        // isNotificationSatisfied() is true. For example, a running service with both flags false
        // skips the call.
        if (!ServiceUtils.isServiceRunning(context, NotificationService::class.java) || NotificationService.isBindStart || NotificationRecordUtils.isNotificationSatisfied()) {
            ServiceUtils.startWorkService(context, TAG)
        }
    }
}
