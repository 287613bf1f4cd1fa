/*
 * Registers two runtime listeners that both call FirebaseConfig.checkAndRefreshStrongToken: a
 * default-network callback that fires when a network becomes available, and a ScreenOnReceiver for
 * screen-on broadcasts. Neither is kept in a reference, so each call adds new registrations that
 * this object cannot remove.
 */
package com.solmetro.fit.util

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import com.solmetro.fit.firebase.FirebaseConfig

object SomeReceiverHelper {

    val TAG = "some_receiver"

    fun registerSomeReceiver(context: Context) {
        val cManager = context.getSystemService(ConnectivityManager::class.java)
        cManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                FirebaseConfig.checkAndRefreshStrongToken()
            }
        })

        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_SCREEN_ON)
        context.registerReceiver(
            ScreenOnReceiver(),
            intentFilter
        )
    }
}
