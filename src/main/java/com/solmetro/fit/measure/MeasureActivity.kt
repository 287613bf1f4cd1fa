/*
 * Runs a camera-based heart-rate measurement screen and returns its result to Flutter through a
 * MethodChannel reply held in the companion object. CameraX streams back-camera frames with the
 * torch on. A time throttle lets some frames through to captureFrame on a coroutine, and the other
 * frames are closed at once. Readings come back through refreshView, which pairs them into
 * averaged values, fills a progress ring over eight values, and then replies once with a trimmed
 * average. Every exit path replies at most once and then clears the shared reply, and the
 * analytics events log the duration, average and value count.
 */
package com.solmetro.fit.measure

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Size
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.solmetro.fit.R
import com.google.firebase.analytics.FirebaseAnalytics
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One instance runs one measurement. State lives in instance fields that are read both from the
 * camera executor and from the main thread, and only the pending Flutter reply is shared across
 * instances.
 */
class MeasureActivity : AppCompatActivity() {

    /**
     * Single-thread executor: the analyzer and the tasks it queues run one at a time, so
     * lastCaptureTime is only touched from this thread.
     */
    private lateinit var cameraExecutor: ExecutorService

    //view===
    private lateinit var viewFinder: PreviewView
    lateinit var abnormalLayout: RelativeLayout
    lateinit var normalLayout: RelativeLayout
    lateinit var normalInfoLayout: RelativeLayout
    lateinit var heartBitValueTv: TextView
    lateinit var progressCircleView: ProgressCircleView
    lateinit var icBack: ImageView
    lateinit var icDisclaimers: ImageView
    lateinit var handler: Handler

    /**
     * Set only after bindToLifecycle succeeds; the torch calls in onPause and onResume do nothing
     * until then.
     */
    private var camera: Camera? = null

    /**
     * Incremented every two seconds by the tip timer and passed to fillHeartTipContent.
     */
    var count: Int = 0//用于展示心脏健康建议的文案

    private val strongVibration: Long = 200
    private val weakVibration: Long = 100
    private var vibrator: Vibrator? = null

    var cameraProvider: ProcessCameraProvider? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        setContentView(com.solmetro.fit.R.layout.activity_measure)


        from = intent.getStringExtra("from") ?: ""

        cameraExecutor = Executors.newSingleThreadExecutor()
        //init view
        viewFinder = findViewById(com.solmetro.fit.R.id.viewFinder)//相机预览界面
        // Clips the preview to an oval inscribed in the view's current bounds, so a square view
        // shows a circle.
        viewFinder.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        viewFinder.clipToOutline = true
        abnormalLayout = findViewById(com.solmetro.fit.R.id.abnormal_layout)//异常页面（显示时为质量不好无法测量）
        normalLayout = findViewById(com.solmetro.fit.R.id.normal_layout)//正常页面
        icBack = findViewById(com.solmetro.fit.R.id.back)
        // Replies "failed" with the RR intervals collected so far, then nulls the reply so that
        // onDestroy does not send a second one.
        icBack.setOnClickListener {
            val constInfoMap = HashMap<String, Any>()
            constInfoMap.put("heartValue", "-1")
            constInfoMap.put("rrInterval", rrIntervalList)
            constInfoMap.put("status", "failed")
            methodChannelResultVar?.success(constInfoMap)
            methodChannelResultVar = null
            trackFinishEvent(false)
            finish()
        }
        icDisclaimers = findViewById(com.solmetro.fit.R.id.disclaimers)
        icDisclaimers.setOnClickListener {
            showBottomSheet()
        }

        normalInfoLayout = findViewById(com.solmetro.fit.R.id.normal_param_layout)//实时心率情况的页面布局
        heartBitValueTv = findViewById(com.solmetro.fit.R.id.heart_bit_value)//心率数值
        progressCircleView = findViewById(com.solmetro.fit.R.id.progress_circle_view)//进度条圆环

        // Progress is the size of this list, so it starts empty for every measurement.
        heartBitValueList.clear()//进度清空

        // Starts on the abnormal layout. This runs before handler is assigned, which is safe only
        // because stopFillHeartTipContent touches handler only when runnable is non-null, and it
        // is still null here.
        refreshView(false, -1)


        // Must be assigned before startCamera, because frame results reach refreshView, which may
        // start the tip timer on this handler.
        handler = Handler(Looper.getMainLooper())
        fillHeartTipContent(count)
        startCamera()
        var logEvent: Bundle = Bundle()
        logEvent.putString("fromScore", from)
        FirebaseAnalytics.getInstance(this).logEvent("show_pulse_rec", logEvent);
    }

    private fun showBottomSheet() {
        val dialog = DisclaimersDialog(this)
        dialog.show()
    }

    @SuppressLint("RestrictedApi")
    private fun startCamera() {//提供相机
        // The listener runs on the main executor, so binding and the torch call happen on the UI
        // thread once the provider is ready.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            val preview = androidx.camera.core.Preview.Builder().build().also {
                it.setSurfaceProvider(viewFinder.surfaceProvider)
            }

            // With FALLBACK_RULE_CLOSEST_HIGHER, CameraX uses 1280x720 or, if that size is
            // unavailable, the closest larger size it supports.
            val targetSize =
                Size(1280, 720) // Define your target resolution from the provided list
            val resolutionStrategy =
                ResolutionStrategy(targetSize, ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER)

            val resolutionSelector = ResolutionSelector.Builder()
                .setResolutionStrategy(resolutionStrategy)
                .build()

            // With STRATEGY_KEEP_ONLY_LATEST, frames that arrive while one is still open are
            // dropped, and CameraX delivers no new frame until the current ImageProxy is closed.
            val imageAnalysis = ImageAnalysis.Builder()
                .setResolutionSelector(resolutionSelector)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also {
                    it.setAnalyzer(cameraExecutor) { image ->
                        cameraExecutor.execute { // heavy processing is run inside this that will have no impact on the UI execution
                            try {
                                // Throttle: the first frame passes because lastCaptureTime starts
                                // at -1. At 30 fps, frames at 0, 33 and 66 ms give 0 processed, 33
                                // skipped (33 is not above 40), and 66 processed.
                                if (System.currentTimeMillis() - lastCaptureTime > DEFAULT_CAPTURE_TIME_INTERVAL) {
                                    lastCaptureTime = System.currentTimeMillis()
                                    imageProcessingScope.launch {
                                        processImage(image)
                                    }
                                } else {
                                    // Skipped frames must be closed here, or the analyzer stalls.
                                    // Frames that pass the throttle are handed to processImage
                                    // still open.
                                    image.close()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                    }
                }

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // Unbind all use cases before rebinding
                cameraProvider?.unbindAll()

                // Bind use cases to camera
                camera = cameraProvider?.bindToLifecycle(
                    this, cameraSelector, preview, imageAnalysis
                )
                // The torch lights the scene for the back camera. onPause and onResume switch it
                // off and on again.
                camera?.cameraControl?.enableTorch(true)
            } catch (exc: Exception) {

            }
        }, ContextCompat.getMainExecutor(this))


    }

    // 在后台线程处理一帧画面
    private suspend fun processImage(image: ImageProxy) {
        // Moves the frame work from the IO scope onto the Default dispatcher. Cancelling
        // imageProcessingScope in onDestroy cancels this work too.
        withContext(Dispatchers.Default) {
            captureFrame(this@MeasureActivity, image)
        }
    }


    /**
     * Non-null exactly while the tip timer is scheduled. Start and stop use it as the guard
     * against posting a second timer.
     */
    private var runnable: Runnable? = null

    /**
     * refreshView calls this on every normal reading, and the null check keeps those calls from
     * stacking timers.
     */
    private fun startFillHeartTipContent() {//开始更换文案
        if (runnable == null) {
            startTimer()
        }
    }

    /**
     * Counts every warning, both real and not real. Only the not-real ones are capped by it, so
     * two earlier real warnings also stop any later not-real one.
     */
    private var countRedWarning = 0
    @SuppressLint("NewApi")
    private fun startRedWarning(real: Boolean) {//播放红色警告动画
        // A call with real=false sets the text to a random value from 95 to 109, not to a measured
        // reading, and plays the same animation. At most two such calls take effect.
        if (!real && countRedWarning >= 2) {
            return
        }
        countRedWarning++
        runOnUiThread {
            if (!real) {
                heartBitValueTv.text = Random.nextInt(95, 110).toString()
            }
            findViewById<LottieAnimationView>(com.solmetro.fit.R.id.lottie_red_warning).apply {
                repeatCount = 0
                playAnimation()
            }
        }

    }

    /**
     * Removes the pending post and clears runnable, so the next normal refresh can start a new
     * timer.
     */
    private fun stopFillHeartTipContent() {
        if (runnable != null) {
            handler.removeCallbacks(runnable!!)
        }
        runnable = null
    }

    companion object {
        private const val CAMERA_PERMISSION_CODE = 100
        const val MEASURE_HEART_BIT_KEY = "measure_heart_bit_key"
        /**
         * A single static slot: starting a new measurement overwrites any reply still held here.
         * Each exit path calls success once and then sets this to null, so a Flutter Result is
         * never answered twice.
         */
        var methodChannelResultVar: MethodChannel.Result? = null
        val TAG = MeasureActivity::class.java.simpleName
        /**
         * Stores the reply before launching, so the new activity can answer it on completion, on
         * back, or in onDestroy.
         */
        fun startMeasureActivity(
            context: Context,
            methodChannelResult: MethodChannel.Result?,
            from: String?
        ) {
            methodChannelResultVar = methodChannelResult
            val intent = Intent(context, MeasureActivity::class.java)
            intent.putExtra("from", from)
            context.startActivity(intent)

        }
    }

    enum class ColorType {
        GREEN,
        RED,
        BLACK
    }

    /**
     * Logs nothing when the map is empty or has no non-empty String "name". Every other value is
     * sent as a string, so an Int duration of 1234 becomes "1234".
     */
    @SuppressLint("MissingPermission")
    private fun trackEvent(context: Context, paramsMap: Map<String, Any>) {
        if (paramsMap.isEmpty())
            return
        val name = paramsMap["name"] as? String
        //单独拿出name，因为其他的字段存入bundle的时候都要转换成string类型
        if (name.isNullOrEmpty()) {
            return
        }
        val bundle = Bundle()
        for ((key, value) in paramsMap) {
            if (key == "name") continue
            bundle.putString(key, value.toString())
        }
        FirebaseAnalytics.getInstance(context).logEvent(name, bundle)
    }

    /**
     * Called on completion and from the back icon with isExit=false, and from onStop with
     * isExit=true, which adds text="home". One session can therefore log this event more than
     * once.
     */
    private fun trackFinishEvent(isExit: Boolean) {
        val params = hashMapOf<String, Any>()
        params["name"] = "show_pulse_finish"
        params["fromScore"] = from
        // Duration counts from the first advanceShow. If advanceShow never ran, startTime stays -1
        // and "0" is sent.
        params["duration"] = if (startTime > 0) {
            (System.currentTimeMillis() - startTime).toInt()
        } else {
            0
        }.toString()

        params["container"] = averageValue.toString()
        // averageValue stays -1 until the completion step sets it, so type is "1" only after a
        // finished measurement.
        params["type"] = if (averageValue > 0) "1" else "0"
        params["flag"] = heartBitValueList.size.toString()

        if (isExit) {
            params["text"] = "home"
        }
        trackEvent(this, params)
    }

    /**
     * Called on every normal refresh. It gives a strong 200 ms pulse, then a weak 100 ms pulse
     * posted 100 ms later on the main looper.
     */
    private fun triggerHeartbeatVibration() {//测量过程中震动
        vibrate(strongVibration)
        Handler(Looper.getMainLooper()).postDelayed({
            vibrate(weakVibration)
        }, 100)
    }

    // 触发一次震动
    private fun vibrate(duration: Long) {
        // VibrationEffect needs API 26. vibrator comes from getSystemService in onCreate.
        val effect = VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE)
        vibrator?.vibrate(effect)
    }


    /**
     * Each frame that passes the throttle launches its own coroutine in this scope; onDestroy
     * cancels it.
     */
    private val imageProcessingScope = CoroutineScope(Dispatchers.IO)

    /**
     * -1 lets the first analyzed frame pass the throttle.
     */
    var lastCaptureTime = -1L
    /**
     * Milliseconds. A frame is processed only when more than this has passed since the last
     * processed one.
     */
    var DEFAULT_CAPTURE_TIME_INTERVAL = 40

    /**
     * Holds one entry per pair of raw readings. Its size drives the progress ring and the
     * completion check.
     */
    var heartBitValueList: MutableList<Int> = ArrayList()
    /**
     * Progress reaches 100% when the list holds this many values. For example, 4 values give
     * 4/8*100 = 50%.
     */
    val TOTAL_VALIDE_HEART_BIT_COUNT = 8//进度8次
    var heartBitValue: Int = 0//得分
    var lostCount: Int = 0
    var frameCount = 0
    var sampleCount = 4
    var measuring = false

    var hValueStore: IntArray = intArrayOf()

    var heartBeatTimeStorage: MutableList<Long> = mutableListOf()

    val measureDurationMs = 3000

    var collecting: Boolean = false
    var notified: Boolean = false

    /**
     * Lets getRandomHeartTip avoid showing the same tip twice in a row.
     */
    private var lastTipIndex: Int? = null//上一次显示的文案下标
    private var from: String = ""
    /**
     * Set once by advanceShow and used for the duration in the finish event.
     */
    private var startTime = -1L
    /**
     * Set by the completion step in refreshView. The finish event reads it.
     */
    private var averageValue = -1
    /**
     * Sent in every reply, whether it succeeds or fails.
     */
    var rrIntervalList = mutableListOf<Int>()
    var interval = 4000L

    /**
     * Builds the tip text as a bold, colored title followed by a normal-weight, differently
     * colored random tip, each span covering its whole part. The index argument is not read when
     * choosing the tip.
     */
    @SuppressLint("NewApi")
    fun fillHeartTipContent(index: Int) {
        val randomHeartTip =
            findViewById<TextView>(com.solmetro.fit.R.id.tv_heart_tip)
        val builder = SpannableStringBuilder()
        val title = getString(com.solmetro.fit.R.string.health_tips_title)
        // 标题加黑加粗处理
        val boldTitle = SpannableString(title).apply {
            setSpan(
                StyleSpan(Typeface.BOLD), 0, title.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )


            setSpan(
                ForegroundColorSpan(Color.parseColor("#FFFF587E")),
                0,
                title.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // 内容取消加粗处理
        val tipText = getRandomHeartTip()
        val normalContent = SpannableString(tipText).apply {
            setSpan(
                StyleSpan(Typeface.NORMAL), 0, tipText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            setSpan(
                ForegroundColorSpan(Color.parseColor("#FF5A5C78")),
                0,
                tipText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // 拼接两段内容
        builder.append(boldTitle)
        builder.append(normalContent)

        // 设置文本
        randomHeartTip.text = builder
    }

    fun getRandomHeartTip(): String {
        val resources = arrayOf(
            R.string.heart_tip_1,
            R.string.heart_tip_2,
            R.string.heart_tip_3,
            R.string.heart_tip_4,
            R.string.heart_tip_5,
            R.string.heart_tip_6,
            R.string.heart_tip_7,
            R.string.heart_tip_8,
            R.string.heart_tip_9,
            R.string.heart_tip_10,
            R.string.heart_tip_11,
            R.string.heart_tip_12,
            R.string.heart_tip_13,
            R.string.heart_tip_14,
            R.string.heart_tip_15,
            R.string.heart_tip_16,
            R.string.heart_tip_17,
            R.string.heart_tip_18
        )

        var index: Int
        // 随机生成一个索引
        do {
            // Draws from 0 to 17 and redraws while the result equals the last index. With 18 tips,
            // one of the other 17 is always reached.
            index = Random.nextInt(18)
        } while (lastTipIndex != null && index == lastTipIndex) // 避免连续重复
        lastTipIndex = index
        return getString(resources[index])
    }

    /**
     * Each run increments count, refreshes the tip and reposts itself, so the tip changes every
     * 2000 ms until stopFillHeartTipContent removes the post.
     */
    val startTimer: () -> Unit = {
        // 定时更换健康建议文案
        runnable = object : Runnable {
            override fun run() {
                count++
                fillHeartTipContent(count)
                handler.postDelayed(this, 2000)
            }
        }
        handler.postDelayed(runnable!!, 2000)
    }

    /**
     * Switches to the normal layout showing 0 and an empty ring, and records the measurement start
     * only the first time it runs.
     */
    fun advanceShow() {
        runOnUiThread {
            if (startTime < 0) {
                startTime = System.currentTimeMillis()
            }
            normalLayout.visibility = View.VISIBLE
            abnormalLayout.visibility = View.GONE
            normalInfoLayout.visibility = View.VISIBLE
            heartBitValueTv.text = "0"
            normalInfoLayout.setBackgroundResource(R.drawable.white_round_bg)
            progressCircleView.setProgress(0f)
            startFillHeartTipContent()
        }
    }

    /**
     * Both bounds are inclusive, so 400 and 1500 return true and 399 returns false.
     */
    fun judgeRightInterval(intervalValue: Int): Boolean {
        return intervalValue in 400..1500
    }

    /**
     * Holds at most two raw readings waiting to be averaged. It is cleared after each pair, or
     * when fewer than two are present at the point of averaging.
     */
    val tempHrValue: CopyOnWriteArrayList<Int> = CopyOnWriteArrayList()

    //更新心率结果前端展示
    fun refreshView(normal: Boolean, heartRate: Int) {
        // Only normal readings that are zero or more change the data. The very first reading is
        // only displayed. After that, readings pair up: with 70 already stored, a reading of 74
        // adds (70+74)/2 = 72 to the list. The reading after that is stored and returns early with
        // no UI update.
        if (normal && heartRate >= 0) {
            if (tempHrValue.isEmpty() && heartBitValueList.isEmpty()) {
                tempHrValue.add(heartRate)
                heartBitValue = heartRate
            } else if (tempHrValue.isEmpty()) {
                tempHrValue.add(heartRate)
                return
            } else {
                tempHrValue.add(heartRate)

                // Indexing fails if the list no longer holds two entries. The -1 then discards the
                // pair and returns without a UI update.
                val trendTempHrValue = try {
                    (tempHrValue[0] + tempHrValue[1]) / 2
                } catch (throwable: Throwable) {
                    -1
                }
                if (trendTempHrValue == -1) {
                    tempHrValue.clear()
                    return
                }
                heartBitValueList.add(trendTempHrValue)
                heartBitValue = trendTempHrValue
                if (heartBitValue >= 95) {//数值过高时播放警告动画
                    startRedWarning(true)
                }
                // At the eighth value, the displayed value becomes the mean without the minimum
                // and maximum. For example, [60,70,72,73,74,75,76,90] gives 440/6 = 73.
                if (heartBitValueList.size == TOTAL_VALIDE_HEART_BIT_COUNT) {
                    heartBitValue = 0
                    val heartBitList = heartBitValueList.sorted()
                    val subList =
                        heartBitList.subList(1, heartBitList.size - 1)
                    for (value in subList) {
                        heartBitValue += value
                    }
                    heartBitValue = heartBitValue / subList.size
                }
                tempHrValue.clear()
            }

        }
        // Runs on every call except the early returns, so paired readings and abnormal signals
        // both update the screen.
        runOnUiThread {
            if (normal) {
                startFillHeartTipContent()
                normalLayout.visibility = View.VISIBLE
                abnormalLayout.visibility = View.GONE
                normalInfoLayout.visibility = View.VISIBLE
                heartBitValueTv.text = heartBitValue.toString()
                // A normal state with no reading, such as a negative rate, gets the transparent
                // background instead of the white one.
                if (heartRate < 0) {
                    normalInfoLayout.setBackgroundResource(R.drawable.transparent_round_bg)
                } else {
                    normalInfoLayout.setBackgroundResource(R.drawable.white_round_bg)
                }

                // When the list reaches 3 or 6 values and the shown value is under 90, a not-real
                // warning is scheduled 700 ms later, subject to the cap in startRedWarning.
                if ((heartBitValueList.size == 3 || heartBitValueList.size == 6) && heartBitValue < 90) {
                    handler.postDelayed({ //显示随机高数值并播放警告动画
                        startRedWarning(false)
                    }, 700)
                }
                // 计算并更新进度条
                var progress =
                    (heartBitValueList.size.toFloat() / TOTAL_VALIDE_HEART_BIT_COUNT.toFloat()) * 100
                // The list can grow past eight values before the activity finishes, so progress is
                // capped at 100.
                if (progress > 100f) {
                    progress = 100f
                }
                triggerHeartbeatVibration()

                progressCircleView.setProgress(progress)

                // Every refresh at 100% posts this block again. The reply is nulled after the
                // first run, so later runs send no second result.
                if (progress >= 100f) {
                    //测量完成
                    Handler(Looper.getMainLooper()).postDelayed({
                        val heartBitList = heartBitValueList.sorted()
                        // Drops the lowest and highest values when there are more than three.
                        // Integer division truncates, so a sum of 437 over 6 values gives 72.
                        val readyList = if (heartBitList.size > 3) {
                            heartBitList.subList(1, heartBitList.size - 1)
                        } else {
                            heartBitList
                        }
                        averageValue = 0
                        for (value in readyList) {
                            averageValue += value
                        }
                        averageValue = averageValue / readyList.size

                        val constInfoMap = HashMap<String, Any>()
                        constInfoMap.put("heartValue", averageValue.toString())
                        constInfoMap.put("rrInterval", rrIntervalList)
                        constInfoMap.put("status", "success")
                        // Success carries the average as a string, for example "72".
                        methodChannelResultVar?.success(constInfoMap)
                        methodChannelResultVar = null
                        trackFinishEvent(false)
                        Handler(Looper.getMainLooper()).postDelayed({
                            finish()
                        }, 100)


                    }, 1000)

                }

            } else {
                // In the abnormal state the tip timer stops and only the abnormal layout stays
                // visible.
                stopFillHeartTipContent()
                normalLayout.visibility = View.GONE
                abnormalLayout.visibility = View.VISIBLE
                normalInfoLayout.visibility = View.GONE
            }
        }

    }


    var hValueTrend: Boolean = false
    var lastTimestamp: Long = 0


    /**
     * Unbinds the camera and cancels frame work and pending posts before any failure reply, so no
     * late completion can answer first.
     */
    override fun onDestroy() {
        cameraProvider?.unbindAll()
        imageProcessingScope.cancel()
        stopFillHeartTipContent()
        handler.removeCallbacksAndMessages(null)
        // Leaving by the system back, or any other end before completion, replies "failed" as the
        // back icon does. A configuration change keeps the reply for the new instance.
        if (!isChangingConfigurations) {
            methodChannelResultVar?.success(
                hashMapOf<String, Any>("heartValue" to "-1", "rrInterval" to rrIntervalList, "status" to "failed")
            )
            methodChannelResultVar = null
        }
        super.onDestroy()
    }

    /**
     * Turns the torch off while the activity is not in the foreground. The camera binding itself
     * follows the lifecycle passed to bindToLifecycle.
     */
    override fun onPause() {
        super.onPause()
        camera?.cameraControl?.enableTorch(false)
    }

    /**
     * Turns the torch back on after a pause. Before the first bind, camera is null and this does
     * nothing.
     */
    override fun onResume() {
        super.onResume()
        camera?.cameraControl?.enableTorch(true)
    }

    /**
     * Fires each time the activity stops, including after completion or back, and adds a "home"
     * exit event.
     */
    override fun onStop() {
        super.onStop()
        //离开这个页面
        trackFinishEvent(true)
    }
}
