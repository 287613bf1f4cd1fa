package com.solmetro.fit.tools

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object FuncTools {

    /**
     * Logs the event with its values as string params param1, param2, ... in the order given.
     * Example: logEvent(ctx, "push_click", "12", "normal") logs push_click with param1="12" and
     * param2="normal".
     */
    fun logEvent(context: Context, name: String, vararg values: String) {
        val bundle = Bundle()
        values.forEachIndexed { index, value ->
            bundle.putString("param${index + 1}", value)
        }
        FirebaseAnalytics.getInstance(context).logEvent(name, bundle)
    }

    /**
     * Opens this app's page in the store app, or on the store's web site when no store app is
     * there. NEW_TASK because the context may not be an activity.
     */
    fun goToGooglePlayForRating(context: Context) {
        val page = "details?id=${context.packageName}"
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://$page")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: ActivityNotFoundException) {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/$page"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
