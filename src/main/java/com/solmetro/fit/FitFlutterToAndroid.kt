/*
 * Connects a Flutter app to native Android code through a method channel named "fit_to_flutter"
 * and an event channel named "fit_event_to_flutter". onAttachedToEngine creates both channels,
 * hands the method channel to NotifyToFlutter and hands the event sink to FitAdExecutor whenever
 * Dart listens. The activity callbacks keep the current host activity in a field and in a
 * companion copy, and register this object for activity results. onMethodCall routes each method
 * name to ads, analytics, alarms, notification settings, remote config or system settings screens.
 * The measurement and overlay-permission calls store their Result in a field and answer it later
 * from onActivityResult or from a polling runnable on the main thread.
 */
package com.solmetro.fit

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.solmetro.fit.adjust.AdjustProfile
import com.solmetro.fit.clock.HealthReminderClockManager
import com.solmetro.fit.firebase.FirebaseConfig
import com.solmetro.fit.measure.MeasureActivity
import com.solmetro.fit.notifications.NotificationRecordUtils
import com.solmetro.fit.notifications.NotificationService
import com.solmetro.fit.notify.NotifyToFlutter
import com.solmetro.fit.tools.DS_FULL_SCREEN_STATE
import com.solmetro.fit.tools.DS_PERSISTENT_NOTIFICATION
import com.solmetro.fit.tools.readBooleanDS
import com.solmetro.fit.tools.saveBoolean2DS
import com.solmetro.fit.tools.FuncTools
import com.solmetro.fit.topon.FitAdEvent
import com.solmetro.fit.topon.FitAdExecutor
import com.solmetro.fit.topon.FitAdOtherEvent
import com.solmetro.fit.topon.native_ad.base.ATPlatformViewManager
import com.solmetro.fit.util.FileUtils
import com.solmetro.fit.util.FitBaseUtil
import com.solmetro.fit.util.NotifyStrategyHelper
import com.solmetro.fit.util.ServiceUtils
import com.google.firebase.analytics.FirebaseAnalytics

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

import java.io.File
import java.io.IOException
import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FitFlutterToAndroid: FlutterPlugin, MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener {

    /**
     * Application context from the engine binding; it outlives activity detach, so branches that
     * use it still work while no activity is attached.
     */
    private var mCtx: Context? = null
    /**
     * Null between a detach callback and the next attach, and activity-bound branches in
     * onMethodCall return early while it is null.
     */
    private var mActivity: Activity? = null
    private var mChannel: MethodChannel? = null
    /**
     * Set only while Dart listens on the event channel; onDetachedFromEngine ends the stream
     * before dropping it.
     */
    private var mChannelEvents: EventSink? = null

    /**
     * Pending reply for startMeasureActivity; onActivityResult answers it for request code 1 and
     * then clears it.
     */
    private var measureResult: Result? = null
    /**
     * Pending reply for an overlay permission request; onActivityResult (code 2) and the polling
     * runnable each answer it and set it to null, so whichever runs second finds nothing to
     * answer.
     */
    var permissionResult:Result? = null

    /**
     * Kept so the current polling loop can be removed from mainHandler by a new request, by the
     * settings result or by getRequestOverlayPermission.
     */
    private var overlayPermissionCheckRunnable: Runnable? = null
    /**
     * Bound to the main looper, so the polling runnable and the startActivity call inside it run
     * on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        val TAG = "FitFlutterToAndroid"
        // Static copy of the attached activity for code outside this plugin; it is set and cleared
        // together with mActivity.
        var appActivity:Activity? = null
    }

    /**
     * Reports false when no activity is attached.
     */
    private fun hasWindowFocus():Boolean{
        return mActivity?.hasWindowFocus()?:false
    }

    /**
     * Keeps reposting itself every 500 ms on the main thread while the overlay permission is
     * missing, until the settings result or getRequestOverlayPermission stops it. The user may
     * leave the settings screen by a path that returns no activity result.
     */
    private fun startOverlayPermissionCheck(activity: Activity) {

        // Cancels any earlier loop so at most one polling runnable is queued at a time.
        overlayPermissionCheckRunnable?.let {
            mainHandler.removeCallbacks(it) 
        }

        overlayPermissionCheckRunnable = object : Runnable {
            override fun run() {
                if (Settings.canDrawOverlays(activity)) {
                    permissionResult?.success(true)
                    permissionResult = null

                    // Relaunching the activity's own class with CLEAR_TOP and SINGLE_TOP brings
                    // the existing instance back in front of the settings screen instead of
                    // creating a second one. The runnable does not repost on this path, so polling
                    // ends once the permission is granted.
                    val intent = Intent(activity, activity.javaClass)
                    intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                    activity.startActivity(intent)

                } else {
                    // Still not allowed, so it checks again 500 ms later; the loop has no limit of
                    // its own.
                    mainHandler.postDelayed(this, 500)
                }
            }
        }
        // 启动第一次检查
        mainHandler.postDelayed(overlayPermissionCheckRunnable!!, 500)
    }


    /**
     * Logs one Firebase Analytics event named by the "name" entry, and every other entry becomes a
     * string parameter. For example, {"name":"show_main","action":"main"} logs show_main with
     * action="main". A null value is stored as the text "null" by toString.
     */
    private fun trackEvent(context: Context, paramsMap: Map<String, Any?>) {
        // An empty map logs nothing.
        if(paramsMap.isEmpty()){ return }
        val event = paramsMap["name"] as? String
        // A missing, non-string or empty name also logs nothing.
        if(event.isNullOrEmpty()){ return }
        val bundle = Bundle()
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        for(p in paramsMap){
            if(p.key != "name"){
                bundle.putString(p.key, p.value.toString())
            }
        }

        firebaseAnalytics.logEvent(event, bundle)
    }

    /**
     * Handles request code 1 (measurement) and code 2 (overlay settings). Any other code returns
     * false so other listeners can take it, including code 3 used by setFullScreenIntent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == 1) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // The heart value goes back as a string and defaults to 0 when the extra is
                    // missing. With no data intent, the nullable Int becomes the text "null".
                    measureResult?.success(data?.getIntExtra("measure_heart_bit_key", 0).toString())
                }
                Activity.RESULT_CANCELED -> {
                    // A cancelled measurement answers an empty string. Other result codes answer
                    // nothing, but the pending Result is still cleared below.
                    measureResult?.success("")
                }
            }

            measureResult = null
            return true
        }else if (requestCode == 2) {
            // Answers with the current permission state rather than the result code, so leaving
            // settings in any way reports the truth.
            val canDraw = Settings.canDrawOverlays(mActivity)
            permissionResult?.success(canDraw)
            permissionResult = null
            // The reply has been sent, so the polling loop is stopped to keep it from relaunching
            // the activity later.
            overlayPermissionCheckRunnable?.let { mainHandler.removeCallbacks(it) }
            return true
        }
        return false
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        mActivity = binding.activity
        appActivity = binding.activity
        // Needed so onActivityResult receives the results of screens started with
        // startActivityForResult from this activity.
        binding.addActivityResultListener(this)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {

        ATPlatformViewManager.getInstance().init(binding)

        mCtx = binding.getApplicationContext()
        // The channel names must match the names used on the Dart side.
        val channel = MethodChannel(binding.binaryMessenger, "fit_to_flutter")
        channel.setMethodCallHandler(this)
        mChannel = channel
        val channel_ad = EventChannel(binding.binaryMessenger, "fit_event_to_flutter")
        channel_ad.setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, eventSink: EventSink?) {
                mChannelEvents = eventSink
                // FitAdExecutor uses this sink to push ad callbacks to Dart while a listener
                // exists.
                FitAdExecutor.setEventChannel(eventSink)
            }

            override fun onCancel(arguments: Any?) {
                mChannelEvents = null
                // Dart stopped listening, so the ad executor drops its sink as well.
                FitAdExecutor.clear()
            }

        })

        // Lets other native code call into Dart over the same method channel.
        NotifyToFlutter.setChannel(mChannel)
    }

    override fun onDetachedFromActivity() {
        mActivity = null
        appActivity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // A configuration change clears the activity like a full detach;
        // onReattachedToActivityForConfigChanges restores it and registers the result listener
        // again.
        mActivity = null
        appActivity = null
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // Unregisters the handler so no calls reach this object after the engine is gone.
        mChannel?.let {
            it.setMethodCallHandler(null)
            mChannel = null
        }
        NotifyToFlutter.clear()
        // Signals the end of the stream to any Dart listener before the sink is released.
        mChannelEvents?.endOfStream()
        mChannelEvents = null
        FitAdExecutor.clear()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        mActivity = binding.activity
        appActivity = binding.activity
        binding.addActivityResultListener(this)
    }

    @Throws(IOException::class, InterruptedException::class)
    override fun onMethodCall(call: MethodCall, result: Result) {

        when(call.method){

            "isAdReady" -> {
                // Ad calls need an activity context, so they return early when none is attached.
                val ctx = mActivity ?: return
                val unitId = call.argument<String>("unitId")
                if(unitId.isNullOrEmpty()){
                    result.success(false)
                    return
                }
                result.success(FitAdExecutor.isReady(ctx, unitId))
            }

            "preloadAd" -> {
                val ctx = mActivity ?: return
                val unitId = call.argument<String>("unitId")
                if(unitId.isNullOrEmpty()){
                    // Preload replies use 1 for started and 2 for a missing unit id.
                    result.success(2)
                    return
                }
                FitAdExecutor.preloadAd(ctx, unitId)
                result.success(1)
            }

            "requestAndShowAd" -> {
                val ctx = mActivity ?: return
                val unitId = call.argument<String>("unitId")
                val scenarioId = call.argument<String>("scenarioId")
                if(unitId.isNullOrEmpty()){
                    result.success(2)
                    return
                }
                FitAdExecutor.requestAndShowAd(ctx, unitId, scenarioId)
            }

            "showAd" -> {
                val ctx = mActivity ?: return
                val unitId = call.argument<String>("unitId")
                val scenarioId = call.argument<String>("scenarioId")
                if(unitId.isNullOrEmpty()){
                    result.success(2)
                    return
                }
                FitAdExecutor.showAd(ctx, unitId, scenarioId)
            }

            "requestAndShowAdReward" -> {
                val ctx = mActivity ?: return
                val rewUnitId = call.argument<String>("rewUnitId")
                val rewInterId = call.argument<String>("rewInterId")
                val rewScenarioId = call.argument<String>("rewScenarioId")  //激励视频业务id

                val rewInterScenarioId = call.argument<String>("rewInterScenarioId")  //激励插屏视频业务id

                val rightNowShow = call.argument<Boolean>("rightNowShow")

                // Both reward unit ids are required; either one missing answers 2.
                if(rewUnitId.isNullOrEmpty() || rewInterId.isNullOrEmpty()){
                    result.success(2)
                    return
                }
                // The reward ad is shown only when rightNowShow was sent.
                if(rightNowShow != null)
                FitAdExecutor.showRewardAd(ctx, rewUnitId, rewInterId, rewInterScenarioId, true, rewScenarioId, rightNowShow)
            }

            "isNativeAdReady" -> {
                val ctx = mActivity ?: return
                val unitId = call.argument<String>("unitId")
                if(unitId.isNullOrEmpty()){
                    result.success(false)
                    return
                }
                // Native ads use the same readiness check as the other ad formats.
                result.success(FitAdExecutor.isReady(ctx, unitId))
            }

            "preloadNativeAd" -> {
                val ctx = mActivity ?: return
                val unitId = call.argument<String>("unitId")
                if(unitId.isNullOrEmpty()){
                    result.success(2)
                    return
                }
                FitAdExecutor.preloadAd(ctx, unitId)
                result.success(1)
            }

            "eventNativeAdpv" -> {
                val ctx = mActivity ?: return
                val unitId = call.argument<String>("unitId")
                val scenarioId = call.argument<String>("scenarioId")
                // Optional code passed through unchanged; it may be null.
                val code = call.argument<Int>("code")
                if(unitId.isNullOrEmpty()){
                    result.success(false)
                    return
                }
                FitAdOtherEvent.eventNativeADPV(ctx, unitId, scenarioId, code)
                result.success("")
            }

            "startMeasureActivity" -> {
                // Stored before the activity check, then answered in onActivityResult under
                // request code 1, which reads the heart value extra.
                measureResult = result
                val ctx = mActivity ?: return

                val from = call.argument<String>("from")

                MeasureActivity.startMeasureActivity(ctx, measureResult, from)
            }

            "getOSVersion" -> {
                // Returns the integer API level, not a release name.
                result.success(Build.VERSION.SDK_INT)
            }

            "adjustSecondDay"->{
                FitAdEvent.eventSecondDayOpen()
            }

            "obtainAndroidId" ->{
                result.success(FitBaseUtil.obtainAndroidId(mCtx))
            }

            "obtainClientId" ->{
                result.success(FitBaseUtil.obtainClientId(mCtx))
            }

            "baseInfo" -> {
                val ctx = mCtx

                val map = HashMap<String, Any>()
                // With no context, Dart still gets a map, but it is empty.
                if (ctx == null) {
                    result.success(map)
                    return
                }

                // The pair holds the version code first and the version name second.
                val version = FitBaseUtil.obtainVersionCodeAndName(ctx)
                map["packageName"] = ctx.packageName
                map["locale"] = FitBaseUtil.obtainLocalLanguage(ctx)
                map["localZone"] = FitBaseUtil.obtainTimeZone(ctx)
                map["versionCode"] = version.first
                map["versionName"] = version.second
                map["androidId"] = FitBaseUtil.obtainAndroidId(ctx)
                map["clientId"] = FitBaseUtil.obtainClientId(ctx)
                map["deviceModel"] = Build.MODEL
                map["sigHash"] = ""
                result.success(map)
            }

            "getVersionInfo" -> {
                val ctx = mCtx
                val map = HashMap<String, Any>()
                if (ctx == null) {
                    result.success(map)
                    return
                }

                val version = FitBaseUtil.obtainVersionCodeAndName(ctx)
                map["versionCode"] = version.first
                map["versionName"] = version.second

                result.success(map)
            }

            "entryHomePage"->{
                val ctx = mCtx ?: return

                val paramsMap: MutableMap<String, Any> = java.util.HashMap()

                // Home page entry is logged as the fixed event show_main with action "main".
                paramsMap["name"] = "show_main"
                paramsMap["action"] = "main"
                trackEvent(ctx, paramsMap)
                result.success("")
            }

            "compressImageFile" -> {
                val sourcePath = call.argument<String>("sourcePath")
                if (sourcePath != null) {
                    val file = File(sourcePath)
                    // Whatever compressImageToBelow5MB returns is sent to Dart as is.
                    val compressedFile = FileUtils.compressImageToBelow5MB(file)
                    result.success(compressedFile)
                }
            }

            "requestOverlayPermission" -> {
                // A true forcedOpenSetting makes canDraw false, so the settings screen opens even
                // when the permission is already held.
                val withSetting = call.argument<Boolean>("forcedOpenSetting")?:false
                val canDraw = Settings.canDrawOverlays(mActivity) && !withSetting
                if(!canDraw) {
                    // Stored before the settings screen opens so the later answer from
                    // onActivityResult or the polling loop has a Result to reply to.
                    permissionResult = result
                    requestOverlayPermission()
                }else{
                    result.success(true)
                }
            }

            "getRequestOverlayPermission" -> {

                // Answers with the live state and stops polling, but leaves permissionResult as it
                // is.
                val canDraw = Settings.canDrawOverlays(mActivity)
                result.success(canDraw)

                overlayPermissionCheckRunnable?.let {
                    mainHandler.removeCallbacks(it)
                }

            }

            "setPersistentNotification"->{
                val ctx = FitApp.app ?: return
                // A missing flag counts as allowed.
                val newValue = call.argument<Boolean>("allowPersistentNotification") ?: true

                saveBoolean2DS(ctx, DS_PERSISTENT_NOTIFICATION, newValue)

                // A running NotificationService is told by local broadcast which of its two
                // actions to take, picked by the new value. When it is not running, only the
                // stored flag changes.
                if(ServiceUtils.isServiceRunning(ctx, NotificationService::class.java)) {
                    //广播
                    val broadcastIntent = Intent(if(newValue){NotificationService.TEST_BROADCAST_RECEIVE}else{NotificationService.TEST_BROADCAST_RECEIVE_TWO})
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(broadcastIntent)
                }
                result.success(null)
            }

            "getPersistentNotification"->{
                val ctx = FitApp.app ?: return
                // Defaults to true when the flag was never saved.
                result.success(readBooleanDS(ctx, DS_PERSISTENT_NOTIFICATION,true))
            }

            //open app store
            "openAppStore" -> {
                mCtx?.let {
                    FuncTools.goToGooglePlayForRating(it)
                }
                result.success(true)
            }

            "fetchRemoteConfig" ->{
                // The reply is sent later from the fetch callback, not within this call.
                FirebaseConfig.fetchRemoteConfig{
                    result.success(it)
                }
            }


            "getValueFromFirebase" -> {
                val key = call.argument<String>("key")
                val defaultValue = call.argument<Any>("defaultValue")

                // A null or empty key returns the caller's default without asking Firebase.
                val value = if(key.isNullOrEmpty()){
                    defaultValue
                }else{
                    FirebaseConfig.getCloudValue(key, defaultValue)
                }

                result.success(value)
            }

            "recordRequestNotification" ->{
                    val isGranted = call.argument<Boolean>("isGranted")
                    // A missing isGranted records nothing but still answers.
                    isGranted?.let {
                        NotificationRecordUtils.assignNotification(it)
                    }
                    result.success("")
                }

            "startNotify" -> {
                val ctx = FitApp.app ?: return
                ServiceUtils.startWorkService(ctx,"flutter bridge")
            }

            "addAlarm" -> {
                val ctx = mActivity ?: return
                val clockTimeForMillis = call.argument<Int>("clockTimeForMillis")
                val clockId = call.argument<Int>("clockId")
                val clockType = call.argument<Int>("clockType")
                val title = call.argument<String>("title")
                val body = call.argument<String>("body")

                // clockTimeForMillis is split into hour and minute of the day. For example,
                // 27,000,000 ms / 3,600,000 gives hour 7; the remainder 1,800,000 / 60,000 gives
                // minute 30.
                val hour = if(clockTimeForMillis != null) 
                    (clockTimeForMillis / (60 * 60 * 1000)) 
                else null
                val minute = if(clockTimeForMillis != null) 
                    ((clockTimeForMillis % (60 * 60 * 1000)) / (60 * 1000))
                else null

                // The alarm is set only when id, type, time and body are all present; title is
                // read but not passed.
                if(clockId != null && clockType != null && hour != null && minute != null && body != null)
                HealthReminderClockManager.setHealthRepeatingRemindAlarm(ctx, clockId, clockType, hour, minute, body)
            }

            "removeAlarm" -> {
                val ctx = mActivity ?: return
                val clockId = call.argument<Int>("clockId")

                // Removal needs only the clock id and is skipped when it is missing.
                if(clockId != null) HealthReminderClockManager.closeHealthRepeatingRemindAlarm(ctx, clockId)
            }

            /// Notification State
            "setFullScreenIntent" -> {
                val ctx = FitApp.app ?: return
                val enable = call.argument<Boolean>("allowFullScreen") ?: true

                saveBoolean2DS(ctx, DS_FULL_SCREEN_STATE, enable)
                //处理全屏 通知优先级
                val canUse = NotificationManagerCompat.from(ctx).canUseFullScreenIntent()
                // Opens the full-screen intent settings only on API 30 and above, when enabling
                // and not yet allowed. runCatching swallows any exception from starting that
                // screen, and the stored flag is saved either way.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && enable && !canUse){
                    runCatching{
                        mActivity?.let { mActivity ->
                            mActivity.startActivityForResult(
                                Intent(
                                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                    Uri.parse("package:"+mActivity.packageName)
                                ), 3)
                        }
                    }
                }
                result.success(null)
            }

            "getFullScreenIntent" -> {
                val ctx = FitApp.app ?: return
                // Defaults to false when the flag was never saved.
                result.success(readBooleanDS(ctx, DS_FULL_SCREEN_STATE, false))
            }

            "sendNewsToAndroid" -> {
                // Dart sends an id that fits in 32 bits as an Int, a larger one as a Long.
                val id = call.argument<Number>("id")?.toLong()
                val icon = call.argument<String>("imgUrl")
                val title = call.argument<String>("title")

                // The news notification needs an id, a non-empty image URL and a non-empty title.
                if(id != null && !icon.isNullOrEmpty() && !title.isNullOrEmpty()){
                    NotifyStrategyHelper.toShowNewsInfo(id, title, icon)
                }

            }

            "trackShowEvent"->{
                val ctx = mCtx ?: return
                // The whole argument map becomes the event, with "name" as the event name and the
                // other entries as parameters.
                val paramsMap = (call.arguments as Map<String, Any?>?) ?: return

                trackEvent(ctx, paramsMap)

                result.success("")
            }

            "trackClickEvent"->{
                val ctx = mCtx ?: return
                val paramsMap = (call.arguments as Map<String, Any?>?) ?: return
                trackEvent(ctx, paramsMap)

                result.success("")
            }

            "trackOperationEvent"->{
                val ctx = mCtx ?: return
                val paramsMap = (call.arguments as Map<String, Any?>?) ?: return
                trackEvent(ctx, paramsMap)
                result.success("")
            }

            "getPackageName" -> {
                result.success(mCtx?.packageName ?: "")
            }

            "hasAndroidFocus" -> {
                result.success(hasWindowFocus())
            }

            "requestScheduleExactAlarm" -> {
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Builds a package URI so the exact-alarm settings page opens for this app; on
                    // older versions nothing happens.
                    val uri = Uri.parse("package:" + this.mActivity?.packageName)
                    val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, uri)
                    mActivity?.startActivity(intent)
                }
                
            }

            "statusEnablingPermissionAccuratelyScheduleAlarms" -> {
                // Below API 31 exact alarms need no permission, so the answer stays true. On 31
                // and above it stays true with no activity, or becomes null if the alarm service
                // is missing.
                var canScheduleExactAlarms: Boolean? = true
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    mActivity?.let {
                        val alarmManager:AlarmManager?  = it.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                        canScheduleExactAlarms = alarmManager?.canScheduleExactAlarms()

                    }
                }
                result.success(canScheduleExactAlarms)
            }

            "adjustEvent" ->{
                val eventName = call.argument<String>("token")
                // Forwards the token as given, even when it is null.
                AdjustProfile.adjustEvent(eventName)
            }
            
            "flagNotifyUse" ->{
                val type = call.argument<Int>("fromType")
                // The notification source type is recorded only when it was sent.
                type?.let { NotifyStrategyHelper.flagNotifyUse(it) }
            }

            "isAppAlive" -> {
                result.success(FitActivityLifecycleExecutor.isAppAlive)
            }
        }
    }

    /**
     * Opens the system overlay settings for this package under request code 2. If the permission
     * is still missing, it also shows the guide screen on top and starts the 500 ms polling loop.
     * Nothing happens when no activity is attached.
     */
    fun requestOverlayPermission() {

        mActivity?.let {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${it.packageName}")
            )
            it.startActivityForResult(intent, 2)
        }

        mActivity?.also { 
            if(!Settings.canDrawOverlays(it)){
                startSettingsGuideActivity(it, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                //定时任务，500ms 查一次，不知道用户有没有点击 右上角返回退出去了。
                startOverlayPermissionCheck(it)
            }
        }
    }

    fun startSettingsGuideActivity(activity: Activity, permission:String) {
        // Waits 500 ms off the main thread, then starts the guide on the main thread so it appears
        // after the settings screen has been launched.
        GlobalScope.launch(Dispatchers.IO) {
            delay(500)
            withContext(Dispatchers.Main) {
                startSettingGuide(activity, permission)
            }
        }
    }

    /**
     * Starts SysGuideActivity with the given settings action as its "type" extra. It does not
     * suspend despite the modifier.
     */
    suspend fun startSettingGuide(
        activity: Activity,
        type: String,
    ) {
        val intent = Intent(activity.applicationContext, SysGuideActivity::class.java)
        intent.putExtra("type", type)
        activity.startActivity(intent)
    }
}
