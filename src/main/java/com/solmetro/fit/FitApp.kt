/*
 * Application entry point that does process-wide setup in onCreate and keeps a binding to
 * HelperService. onCreate publishes the instance in app and registers the activity lifecycle
 * counter before any activity can start. It then sets up the receiver, Firebase, Adjust and the ad
 * SDK config, starts the work service, binds HelperService, and preloads ads last. One
 * HelperServiceConnection instance is reused for every bind, so each disconnect or dead binding
 * unbinds it and binds again.
 */
package com.solmetro.fit

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.solmetro.fit.adjust.AdjustProfile
import com.solmetro.fit.firebase.FirebaseConfig
import com.solmetro.fit.notifications.HelperService
import com.solmetro.fit.topon.FitTopOneConfig
import com.solmetro.fit.topon.RewardTopAdHelper
import com.solmetro.fit.topon.TopInterPoolHelper
import com.solmetro.fit.topon.UnderAdInterHelper
import com.solmetro.fit.topon.UnderNativeAdHelper
import com.solmetro.fit.util.ServiceUtils
import com.solmetro.fit.util.SomeReceiverHelper

class FitApp : Application() {
    /**
     * The same instance is passed to bindService and unbindService, because a new object would not
     * match the registered binding.
     */
    var helperServiceConnection = HelperServiceConnection()

    companion object {
        val TAG = "FitApp"
        var app : Application? = null
        var isBindPush = false
    }
    override fun onCreate() {
        super.onCreate()
        app = this
        FitActivityLifecycleExecutor.initLifecycleObserver(this)
        SomeReceiverHelper.registerSomeReceiver(this)
        FirebaseConfig.checkAndRefreshToken()
        FirebaseConfig.init()
        AdjustProfile.init(this)
        FitTopOneConfig.init(this)
        ServiceUtils.startWorkService(this, "application")
        bindHelperService()
        preloadAd()
    }
    inner class HelperServiceConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            try {
                // unbindService throws IllegalArgumentException if the connection is not
                // registered; that exception is ignored so the rebind still runs.
                unbindService(this)
            } catch (e: Exception) {
            }
            bindHelperService()
        }

        /**
         * After onBindingDied this binding gets no more callbacks, so it is released and a fresh
         * bindService is needed to reconnect.
         */
        override fun onBindingDied(name: ComponentName?) {
            super.onBindingDied(name)
            try {
                unbindService(this)
            } catch (e: Exception) {
            }
            bindHelperService()
        }
    }
    private fun bindHelperService() {
        val intent = Intent(this, HelperService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not already running, so a rebind also
        // brings it back up.
        bindService(intent, helperServiceConnection, Context.BIND_AUTO_CREATE)
    }
    private fun preloadAd() {
        TopInterPoolHelper.preload(this)
        RewardTopAdHelper.preload(this)
        UnderAdInterHelper.preload(this)
        UnderNativeAdHelper.preload(this)
    }
}
