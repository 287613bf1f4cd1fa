/*
 * Connects the app to Firebase: init sets Remote Config defaults and a fetch interval and starts a
 * first fetch, after which getCloudValue reads the activated values by key. Push registration
 * starts in checkAndRefreshToken, which gets the FCM token. handleToken then compares it with the
 * token, version and time saved in the data store, and only on a change does bindPush post the
 * token and device fields to PUSH_SERVICE_URL. FitApp.isBindPush is shared state that stops a
 * second bind request while one is in flight. updateToService saves the compared values only after
 * the server answers with code 1.
 */
package com.solmetro.fit.firebase

import android.content.Context
import android.os.Bundle
import com.solmetro.fit.FitApp
import com.solmetro.fit.R
import com.solmetro.fit.tools.MSG_TOKEN_PARCK
import com.solmetro.fit.tools.MSG_TOKEN_TIME
import com.solmetro.fit.tools.MSG_TOKEN_VALUE
import com.solmetro.fit.tools.readLongDS
import com.solmetro.fit.tools.readStringDS
import com.solmetro.fit.tools.saveLong2DS
import com.solmetro.fit.tools.saveString2DS
import com.solmetro.fit.util.FitBaseUtil
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.gson.Gson
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Firebase 配置
 */
object FirebaseConfig {

    val TAG = "firebase_c"

    /**
     * Read on every access, so a fit.pushServiceUrl system property set at runtime replaces the
     * built-in URL.
     */
    val PUSH_SERVICE_URL: String get() = System.getProperty("fit.pushServiceUrl", "https://push.example/v1/reg")

    fun init() {

        val remoteConfig = Firebase.remoteConfig

        val configSettings = remoteConfigSettings {
            // Remote Config contacts the server at most once per 600 seconds; fetches inside that
            // window are served from cached values.
            minimumFetchIntervalInSeconds = 600
        }

        // 设置云端参数的初始值
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        // 设置拉取参数的间隔时长
        remoteConfig.setConfigSettingsAsync(configSettings)

        // The result is ignored; until a fetch activates, getters return the XML defaults set
        // above.
        remoteConfig.fetchAndActivate().addOnCompleteListener { }

    }

    /**
     * 刷新并获取云端参数, Boolean 是否获取成功
     */
    fun fetchRemoteConfig(onComplete: (Boolean) -> Unit) {
        val remoteConfig = Firebase.remoteConfig
        // Runs under the fetch interval set in init, so a call soon after an earlier fetch is
        // answered from cache.
        remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            onComplete(task.isSuccessful)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <P> getCloudValue(key: String, defaultValue: P): P {
        // The runtime type of defaultValue picks the getter, and defaultValue itself is returned
        // only when it is none of the six handled types. For example,
        // getCloudValue(CloudKey.NOTIFY_MAX_COUNT, 3) reads getLong and narrows it to Int, giving
        // 0 rather than 3 if the key is unknown.
        var value = defaultValue
        if (value is Long) {
            value = FirebaseRemoteConfig.getInstance().getLong(key) as P
        } else if (value is String) {
            value = FirebaseRemoteConfig.getInstance().getString(key) as P
        } else if (value is Int) {
            // toInt keeps the low 32 bits of the stored Long.
            value = FirebaseRemoteConfig.getInstance().getLong(key).toInt() as P
        } else if (value is Boolean) {
            value = FirebaseRemoteConfig.getInstance().getBoolean(key) as P
        } else if (value is Float) {
            value = FirebaseRemoteConfig.getInstance().getDouble(key).toFloat() as P
        } else if (value is Double) {
            value = FirebaseRemoteConfig.getInstance().getDouble(key) as P
        }
        return value
    }

    /**
     * 检查是否更新 Token
     */
    fun checkAndRefreshStrongToken() {
        // Skips the check until the application instance exists, since handleToken and bindPush
        // both use it as their Context.
        if (FitApp.app == null) return
        checkAndRefreshToken()
    }

    /**
     * 检查是否更新 Token
     */
    fun checkAndRefreshToken() {
        // The token arrives asynchronously; a failed lookup is dropped, and the next call tries
        // again.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@addOnCompleteListener
            }

            val token = task.result
            val bindToken = handleToken(token)
            if (bindToken) bindPush(token)
        }

    }

    /**
     * 返回true：需要更新重新绑定
     * 返回false：不需要更新
     */
    private fun handleToken(token: String): Boolean {
        // A rebind is needed on any of three changes: a different token, more than 7 days since
        // the last saved bind, or a new version code. On first run nothing is saved yet, so the
        // token check and a read time of 0 both force a bind.
        val context = FitApp.app ?: return false
        val savedToken = readStringDS(context, MSG_TOKEN_VALUE)
        val updateToken = savedToken != token

        val time = System.currentTimeMillis()
        val readTime = readLongDS(context, MSG_TOKEN_TIME, 0L)
        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which is computed as Int and stays below
        // Int.MAX_VALUE.
        val updateTime = time - readTime > 7 * 24 * 60 * 60 * 1000

        val versionCode = FitBaseUtil.obtainVersionCodeAndName(context).first
        val savedVersionCode = readStringDS(context, MSG_TOKEN_PARCK, "")
        // Compared with the version stored by updateToService, so an app update forces a rebind
        // even when the token is unchanged.
        val versionChanged = savedVersionCode != versionCode

        return updateToken || updateTime || versionChanged
    }

    /**
     * Saves the three values handleToken compares against. bindPush calls it only after a
     * successful bind, so a failed bind keeps the old values and the next check retries.
     */
    internal fun updateToService(context: Context, token: String) {

        saveString2DS(context, MSG_TOKEN_VALUE, token)
        saveString2DS(context, MSG_TOKEN_PARCK, FitBaseUtil.obtainVersionCodeAndName(context).first)
        saveLong2DS(context, MSG_TOKEN_TIME, System.currentTimeMillis())
    }

    private fun bindPush(token: String) {
        val context = FitApp.app ?: return
        // The flag is set before the request and cleared in both callbacks, so later token
        // callbacks start no second request while one is pending.
        if (FitApp.isBindPush) return
        FitApp.isBindPush = true
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                val client = OkHttpClient()

                // Device, install, version, locale and time-zone fields are nested as one map
                // inside the outer payload.
                val inner = mapOf(
                    "lcfja-uFk" to FitBaseUtil.obtainClientId(context),
                    "tyknujU-fbj" to FitBaseUtil.obtainPackageInstallTimeInfo(context).second,
                    "ifwvuFavuncc-Ufbj" to FitBaseUtil.obtainPackageInstallTimeInfo(context).first,
                    "y-fk" to 38650,
                    "sjwvfza-Lzkj" to FitBaseUtil.obtainVersionCodeAndName(context).first,
                    "nak-wzfkFk" to FitBaseUtil.obtainAndroidId(context),
                    "lgnaajc-Fk" to "",
                    "s-jwvfzaAnbj" to FitBaseUtil.obtainVersionCodeAndName(context).second,
                    "cz-lncj" to "${FitBaseUtil.obtainLocalLanguage(context)}_${Locale.getDefault().country}",
                    "yn-ldnhjAnbj" to context.packageName,
                    "l-lzkj" to java.util.Locale.getDefault().country,
                    "czlncO-zaj" to FitBaseUtil.getTimeZone(context),
                    "ajrLcfja-uFk" to FitBaseUtil.obtainClientId(context),
                    "czlncU-fbj" to FitBaseUtil.getLocalTime()
                )

                // The outer payload carries the FCM token beside the nested map; Gson serialises
                // both maps into one JSON object.
                val param: MutableMap<String, Any> = mutableMapOf()
                param["vy"] = "fcm"
                param["j-qu"] = inner
                param["nyy-Fk"] = 100388
                param["wjhfvuwnufza-Fk"] = token

                val headerMap = HashMap<String, String>()
                // The Token header is derived from the package name through FitBaseUtil.toMd5.
                headerMap["Token"] = FitBaseUtil.toMd5(context.packageName)
                headerMap["Tag"] = "da"

                // The JSON is Base64-encoded and then URL-encoded, so the body is a text string.
                // For example, {"a":1} becomes eyJhIjoxfQ%3D%3D.
                val body = java.net.URLEncoder.encode(
                    java.util.Base64.getEncoder()
                        .encodeToString(Gson().toJson(param).toByteArray()), "UTF-8"
                )

                val request = body.toRequestBody("application/json; charset=utf-8".toMediaType())

                val builder = Request.Builder()
                    .url(PUSH_SERVICE_URL)
                    .post(request)

                for (item in headerMap) {
                    builder.addHeader(item.key, item.value)
                }

                // enqueue runs the call on OkHttp's own threads, so the IO coroutine ends at once
                // and the callbacks run later off the main thread.
                client.newCall(builder.build()).enqueue(object : Callback {

                    override fun onFailure(call: Call, e: IOException) {
                        // Clearing the flag lets the next token check try again; the failure is
                        // logged with Code -1.
                        FitApp.isBindPush = false
                        val bundle = Bundle().apply {
                            putString("Code", "-1")
                        }
                        FirebaseAnalytics.getInstance(context).logEvent("bind_push", bundle)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // The flag is cleared on every response, error statuses included, before
                        // the body is read.
                        FitApp.isBindPush = false
                        val bodyText = response.body?.string() ?: ""

                        // A body that is not JSON, such as a gateway's error page, reads as no code.
                        val resultObj = runCatching { JSONObject(bodyText) }.getOrDefault(JSONObject())
                        // Only an HTTP 2xx with a JSON code of 1 counts as bound, and optInt gives
                        // 0 when code is absent. Any other answer saves nothing, so handleToken
                        // still reports a change next time.
                        if (response.isSuccessful && resultObj.optInt("code") == 1) {
                            updateToService(context, token)

                            val bundle = Bundle().apply {
                                putString("Code", "${resultObj.optInt("code")}")
                            }
                            FirebaseAnalytics.getInstance(context).logEvent("bind_push", bundle)
                        }
                    }
                })

            }
        }

    }

}
