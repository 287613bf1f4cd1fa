/*
 * Stateless device, package, locale and time helpers for one app. The only state touched is the
 * client id, kept through readStringDS and saveString2DS under FIT_CL_ID. isSecondDayOpen chains
 * obtainPackageInstallTimeInfo into isNextDayUsingCalendar.
 */
package com.solmetro.fit.util

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.TypedValue
import com.solmetro.fit.tools.FIT_CL_ID
import com.solmetro.fit.tools.readStringDS
import com.solmetro.fit.tools.saveString2DS
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

object FitBaseUtil {

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // With no default network, activeNetworkInfo is null and the result is false.
        return activeNetwork != null && activeNetwork.isConnected
    }

    fun obtainPackageInstallTimeInfo(context: Context): Pair<Long, Long> {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // first is firstInstallTime and second is lastUpdateTime, both epoch milliseconds.
        return Pair(packageInfo.firstInstallTime, packageInfo.lastUpdateTime)
    }

    fun obtainUUID(): String {
        return UUID.randomUUID().toString()
    }

    fun toMd5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits, so the 16-byte digest gives 32 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }


    fun isSecondDayOpen(context: Context): Boolean {
        val installTimes = obtainPackageInstallTimeInfo(context)
        // Uses the first install time, so later updates never move this window.
        return isNextDayUsingCalendar(installTimes.first, System.currentTimeMillis())
    }

    fun isNextDayUsingCalendar(installTimeMillis: Long, currentTimeMillis: Long): Boolean {
        val installCalendar = Calendar.getInstance()
        val currentCalendar = Calendar.getInstance()

        installCalendar.timeInMillis = installTimeMillis
        currentCalendar.timeInMillis = currentTimeMillis

        // True only when the current day is the day after the install day, in the default time zone.
        installCalendar.add(Calendar.DAY_OF_YEAR, 1)
        // Adding through DAY_OF_YEAR carries into YEAR, so the last day of a year is followed by
        // day 1 of the next year; comparing both fields stops a matching day number in another
        // year.
        return currentCalendar.get(Calendar.YEAR) == installCalendar.get(Calendar.YEAR) &&
                currentCalendar.get(Calendar.DAY_OF_YEAR) == installCalendar.get(Calendar.DAY_OF_YEAR)
    }

    @SuppressLint("ServiceCast")
    fun obtainCountryCode(context: Context): String {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Reads the SIM's country, not the network's or the locale's.
        return telephonyManager.simCountryIso
    }

    fun obtainTimeZone(context: Context): String {
        val calendar = Calendar.getInstance()
        val timeZone = calendar.timeZone
        // Offset now, daylight saving included, in minutes; for example, UTC+8 gives "480".
        val offset = timeZone.getOffset(calendar.timeInMillis) / 60000
        return offset.toString()
    }

    fun getTimeZone(context: Context): String {
        // rawOffset leaves out daylight saving, so during summer time this is 60 less than
        // obtainTimeZone.
        return (TimeZone.getDefault().rawOffset / (60 * 1000)).toString()
    }

    fun getLocalTime(): String {
        val sdf = SimpleDateFormat("yyyMMddHHmmss", Locale.getDefault())
        val date = Date()
        return sdf.format(date)
    }

    fun obtainLocalLanguage(context: Context): String {
        val lang = context.resources.configuration.locales
        // Uses the first locale of the configuration list, in forms such as "en_US".
        return lang[0].toString()
    }

    fun dpToPx(context: Context, dpValue: Int): Int {
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dpValue.toFloat(),
            context.resources.displayMetrics
        )
        // Truncates: 3 dp at density 1.5 is 4.5 px and returns 4.
        return px.toInt()
    }

    fun obtainVersionCodeAndName(context: Context): Pair<String, String> {
        val pm = context.packageManager
        val packageInfo = pm.getPackageInfo(context.packageName, 0)
        var appVersionCode = "0"
        var appVersionName = ""
        try {
            // longVersionCode, from API 28, also holds versionCodeMajor in its high 32 bits; older
            // releases read the int versionCode.
            appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toString()
            } else {
                packageInfo.versionCode.toString()
            }
            appVersionName = packageInfo.versionName
        } catch (ex: Exception) {
            // The version code keeps whatever was assigned before the exception, or "0".
            appVersionName = ""
        }
        return Pair(appVersionCode, appVersionName)
    }

    @SuppressLint("HardwareIds")
    fun obtainAndroidId(context: Context?): String {
        if (context == null) return ""

        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }

    fun obtainClientId(context: Context?): String {
        // Without a context, each call returns a fresh id that is never stored.
        if (context == null) return obtainUUID()

        // An empty stored value counts as missing, so the first call with a context creates and
        // saves the id, and later calls return that id.
        var clientId = readStringDS(context, FIT_CL_ID, "")
        if (clientId.isEmpty()) {
            clientId = obtainUUID()
            saveString2DS(context, FIT_CL_ID, clientId)
        }
        return clientId
    }
}
