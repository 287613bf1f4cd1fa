/*
 * Guide screen that flips a switch on and off once a second and closes itself after about five
 * seconds, or on any touch. A main-thread Runnable reposts itself each time. onDestroy removes all
 * pending callbacks, and that is what stops the loop after finish().
 */
package com.solmetro.fit

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

class SysGuideActivity : AppCompatActivity() {
    private lateinit var switchCompat: SwitchCompat
    private val handler = Handler(Looper.getMainLooper())
    private var isSwitchOn = false
    var count = 0

    companion object {
        val TAG = "SysGuideActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window flags are set before super.onCreate and setContentView, so the layout starts
        // under a transparent status bar.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sys_guide)
        switchCompat = findViewById(R.id.switch_com)
        enableEdgeToEdge()
        handler.post(object : Runnable {
            override fun run() {
                count++
                if (count > 5) {
                    finish()
                }
                isSwitchOn = !isSwitchOn
                switchCompat.isChecked = isSwitchOn
                handler.postDelayed(this, 1000)
            }
        })
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Any touch event that reaches the activity closes the guide.
        finish()
        return super.onTouchEvent(event)
    }

}
