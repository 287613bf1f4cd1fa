/*
 * Schedules and cancels daily repeating alarms that broadcast to HealthReminderClockReceiver, with
 * each reminder keyed by its clockId. Setting a reminder puts its id, type and body into the
 * broadcast extras and moves the first trigger to the next time that hour:minute occurs. Closing a
 * reminder rebuilds a PendingIntent with the same request code and receiver class and cancels it
 * in AlarmManager.
 */
package com.solmetro.fit.clock

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

object HealthReminderClockManager {
    private val TAG = "fit_channel"


    fun setHealthRepeatingRemindAlarm(context: Context, clockId: Int, clockType: Int, hour: Int, minute: Int, body: String) {
        val intent = Intent(context, HealthReminderClockReceiver::class.java)
        intent.putExtra("clockId", clockId)
        intent.putExtra("clockType", clockType)
        intent.putExtra("clockBody", body)
        // From Android S onward a PendingIntent must declare its mutability. FLAG_UPDATE_CURRENT
        // keeps the existing PendingIntent but refreshes its extras, while on older versions
        // FLAG_CANCEL_CURRENT replaces the PendingIntent entirely.
        val flags = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else { PendingIntent.FLAG_CANCEL_CURRENT }
        // clockId is the request code, so each reminder has its own PendingIntent. Extras are not
        // part of PendingIntent matching, so cancelling needs only the same clockId and receiver;
        // setting a clockId again replaces the extras of its PendingIntent.
        val pendIntent = PendingIntent.getBroadcast(context, clockId,intent,flags)
        val now = System.currentTimeMillis()
        // Builds today's date at the requested hour and minute, with seconds and milliseconds
        // cleared.
        val calendar = Calendar.getInstance().also {
            it.timeInMillis = System.currentTimeMillis()
            it[Calendar.HOUR_OF_DAY] = hour
            it[Calendar.MINUTE] = minute
            it[Calendar.SECOND] = 0
            it[Calendar.MILLISECOND] = 0
        }
        var aligned = calendar.timeInMillis
        // If today's slot has already passed, the first alarm moves to the next day. For example,
        // a call at 21:30 for 08:00 first fires at 08:00 tomorrow.
        if(now > aligned) {
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            aligned = calendar.timeInMillis
        }
        (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.setRepeating(
            AlarmManager.RTC_WAKEUP,
            aligned,
            AlarmManager.INTERVAL_DAY,
            pendIntent
        )
    }


    fun closeHealthRepeatingRemindAlarm(context: Context, clockId: Int) {
        val intent = Intent(context, HealthReminderClockReceiver::class.java)
        intent.putExtra("clockId", clockId)
        // Flags only need to produce a PendingIntent that matches the scheduled one; the extras do
        // not matter for matching.
        val flags = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { PendingIntent.FLAG_IMMUTABLE
        } else { PendingIntent.FLAG_CANCEL_CURRENT }
        val pendIntent = PendingIntent.getBroadcast(context, clockId, intent, flags)
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        am?.cancel(pendIntent)
    }

}
