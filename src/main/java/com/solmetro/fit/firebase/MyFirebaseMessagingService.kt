/*
 * Receives FCM callbacks: each data message passes the payload value under one key to
 * PushNotificationUtil.showNotification. A new token triggers FirebaseConfig's token check so the
 * push server can be updated.
 */
package com.solmetro.fit.firebase

import android.content.Intent
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun handleIntent(intent: Intent?) {
        super.handleIntent(intent)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val remoteData = message.data
        try {
            PushNotificationUtil.showNotification(applicationContext, remoteData["m-zkp"])
        } catch (e: Exception) {
            // An exception while building the notification is only counted as an Analytics event,
            // so a bad payload does not crash the service.
            e.fillInStackTrace()
            FirebaseAnalytics.getInstance(baseContext).logEvent("message_received_error", null)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        FirebaseAnalytics.getInstance(baseContext).logEvent("push_update_token", null)
        FirebaseConfig.checkAndRefreshStrongToken()
    }

}
