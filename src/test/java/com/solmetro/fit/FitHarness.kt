package com.solmetro.fit

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as Android does (Robolectric has created FitApp) and talks to it as Dart does. */
object FitHarness {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Launches MainActivity (a phone always has an ANDROID_ID; Robolectric leaves it unset). */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return controller
    }

    val dart: DartExecutor get() = FlutterEngine.current()!!.dartExecutor

    /** Dart's call on fit_to_flutter; the reply is in the returned Reply once the looper ran. */
    fun call(method: String, args: Any? = null): DartExecutor.Reply {
        val reply = dart.invokeMethod("fit_to_flutter", method, args)
        idle()
        return reply
    }
}
