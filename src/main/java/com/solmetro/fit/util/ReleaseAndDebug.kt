package com.solmetro.fit.util

import android.content.Context
import android.content.pm.ApplicationInfo

/**
 * Account values of the outside services, one set for release builds and one for debuggable
 * builds. Replace the placeholders with the real values before release.
 */
object ReleaseAndDebug {

    private fun isDebug(context: Context) =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    fun getAdjustToken(context: Context): String =
        if (isDebug(context)) "YOUR_ADJUST_APP_TOKEN_DEBUG" else "YOUR_ADJUST_APP_TOKEN"

    /**
     * first is the app id and second the app key.
     */
    fun getTopOneAppInfo(context: Context): Pair<String, String> =
        if (isDebug(context)) Pair("YOUR_TOPON_APP_ID_DEBUG", "YOUR_TOPON_APP_KEY_DEBUG")
        else Pair("YOUR_TOPON_APP_ID", "YOUR_TOPON_APP_KEY")
}
