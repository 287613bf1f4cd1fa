/*
 * On every broadcast, whatever its intent, calls FirebaseConfig.checkAndRefreshStrongToken.
 */
package com.solmetro.fit.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.solmetro.fit.firebase.FirebaseConfig

class NetworkStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        FirebaseConfig.checkAndRefreshStrongToken()
    }
}
