/*
 * Calls FirebaseConfig.checkAndRefreshStrongToken on each broadcast; SomeReceiverHelper registers
 * it for screen-on events.
 */
package com.solmetro.fit.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.solmetro.fit.firebase.FirebaseConfig

class ScreenOnReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        FirebaseConfig.checkAndRefreshStrongToken()
    }
}
