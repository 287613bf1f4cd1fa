/*
 * A ServiceConnection whose connect and disconnect callbacks ignore their arguments and keep no
 * reference to the binder.
 */
package com.solmetro.fit.util

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

class NotificationServiceConnection : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
    }
    override fun onServiceDisconnected(name: ComponentName?) {
    }
}
