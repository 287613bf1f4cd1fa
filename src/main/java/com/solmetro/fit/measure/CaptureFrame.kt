package com.solmetro.fit.measure

import androidx.camera.core.ImageProxy
import kotlin.math.abs

// A frame shows a fingertip over the lit lens when its red average is at least MIN_RED and exceeds
// its blue average by RED_MARGIN. LOST_LIMIT other frames in a row switch to the abnormal layout and
// start the measurement over.
private const val MIN_RED = 60
private const val RED_MARGIN = 30
private const val LOST_LIMIT = 5

// The trend of the smoothed red turns once the level has come back from its extreme by TURN_SHARE
// of the range of the last TREND_POINTS levels, and by at least MIN_TURN, so noise makes no beat.
private const val TREND_POINTS = 15
private const val TURN_SHARE = 0.3
private const val MIN_TURN = 0.5

// The smoothed red levels of the running measurement and the trend's extreme since it last turned.
private var trendLevels = CircularBuffer<Double>(TREND_POINTS)
private var extremeTime = 0L
private var extremeLevel = 0.0

/**
 * Takes one camera frame into [activity]'s measurement and closes it, so the next frame comes.
 * The frame's time is its timestamp in milliseconds.
 */
fun captureFrame(activity: MeasureActivity, image: ImageProxy) {
    try {
        activity.takeFrame(image.imageInfo.timestamp / 1_000_000, MeasureFunc.formatYUVPlanes(image))
    } finally {
        image.close()
    }
}

private fun MeasureActivity.takeFrame(time: Long, rgb: IntArray) {
    // Once the progress is full the completion reads the stored values, so no frame may start over.
    if (heartBitValueList.size >= TOTAL_VALIDE_HEART_BIT_COUNT) {
        return
    }
    val red = rgb[0]
    val colorType = when {
        red < MIN_RED -> MeasureActivity.ColorType.BLACK
        red - rgb[2] < RED_MARGIN -> MeasureActivity.ColorType.GREEN
        else -> MeasureActivity.ColorType.RED
    }
    if (colorType != MeasureActivity.ColorType.RED) {
        // notified keeps a long run of lost frames from refreshing the layout again and again.
        lostCount++
        if (lostCount >= LOST_LIMIT && !notified) {
            notified = true
            measuring = false
            heartBeatTimeStorage.clear()
            refreshView(false, -1)
        }
        return
    }
    lostCount = 0
    notified = false
    if (!measuring) {
        startMeasuring(time)
    }
    // hValueStore holds the last sampleCount red averages; their mean is the smoothed level.
    frameCount++
    hValueStore = (hValueStore + red).takeLast(sampleCount).toIntArray()
    if (frameCount < sampleCount) {
        return
    }
    // Beats count only after the first measureDurationMs, while the finger settles on the lens.
    if (!collecting && time - lastTimestamp >= measureDurationMs) {
        collecting = true
    }
    followTrend(time, hValueStore.average())
}

/**
 * A measurement starts (again) from nothing: lastTimestamp is its start, and the progress and the
 * readings of an earlier attempt are dropped.
 */
private fun MeasureActivity.startMeasuring(time: Long) {
    measuring = true
    collecting = false
    lastTimestamp = time
    frameCount = 0
    hValueStore = intArrayOf()
    hValueTrend = true
    heartBeatTimeStorage.clear()
    rrIntervalList.clear()
    heartBitValueList.clear()
    tempHrValue.clear()
    trendLevels = CircularBuffer(TREND_POINTS)
    advanceShow()
}

/**
 * hValueTrend is true while the smoothed red rises. Each trough of the red is a beat: the blood a
 * beat brings in darkens the fingertip.
 */
private fun MeasureActivity.followTrend(time: Long, level: Double) {
    trendLevels.add(level)
    if (frameCount == sampleCount || (if (hValueTrend) level > extremeLevel else level < extremeLevel)) {
        extremeTime = time
        extremeLevel = level
        return
    }
    var low = level
    var high = level
    for (i in 0 until trendLevels.size) {
        low = minOf(low, trendLevels[i]!!)
        high = maxOf(high, trendLevels[i]!!)
    }
    if (abs(level - extremeLevel) < maxOf(MIN_TURN, TURN_SHARE * (high - low))) {
        return
    }
    if (!hValueTrend) {
        beat(extremeTime)
    }
    hValueTrend = !hValueTrend
    extremeTime = time
    extremeLevel = level
}

/**
 * Keeps the beat times of the last interval ms; each beat-to-beat interval judgeRightInterval
 * accepts is reported as beats per minute, until the progress is full.
 */
private fun MeasureActivity.beat(time: Long) {
    if (!collecting || heartBitValueList.size >= TOTAL_VALIDE_HEART_BIT_COUNT) {
        return
    }
    heartBeatTimeStorage.removeAll { time - it > interval }
    val previous = heartBeatTimeStorage.lastOrNull()
    heartBeatTimeStorage.add(time)
    if (previous != null) {
        val rrInterval = (time - previous).toInt()
        if (judgeRightInterval(rrInterval)) {
            rrIntervalList.add(rrInterval)
            refreshView(true, 60000 / rrInterval)
        }
    }
}
