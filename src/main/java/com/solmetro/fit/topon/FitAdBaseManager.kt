/*
 * Holds the ad unit ids, scenario id and load callbacks for a subclass, and runs two independent
 * main-thread timers. The short timer sets mIsTimeOut, reports TIME_OUT through FitAdExecutor and
 * calls onAdLoadTimeOut. The longer timer only clears mAdLoading. Each remove method cancels its
 * pending timer and resets its flag.
 */
package com.solmetro.fit.topon

import android.os.Handler
import android.os.Looper

abstract class FitAdBaseManager {

    var mUnit_id: String = ""

    var mRealUnit_id: String = ""

    var mUuid: String = ""

    var mScenarioId: String? = null
    var mTimeOut: Long = 6000

    var mIsTimeOut = false

    var mAdLoading = false

    /**
     * Bound to the main looper, so both runnables run on the main thread whichever thread started
     * the timer.
     */
    private var mHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Runs mTimeOut ms (6000 by default) after startTimeOut unless removeTimeOut cancels it first.
     */
    private val timeOutRunnable = Runnable {
        mIsTimeOut = true
        FitAdExecutor.callbackEvent(mRealUnit_id, FitAdExecutor.TIME_OUT)
        onAdLoadTimeOut()
    }

    /**
     * 加载超时后清除 mAdLoading 状态
     */
    private val timeOutLoadingRunnable = Runnable {
        mAdLoading = false
    }

    var loadResultCallback: ((Boolean) -> Unit)? = null

    var showResultCallback: (() -> Unit)? = null

    var mLoadingTimeOut:Long = 60000

    open fun onAdLoadTimeOut() {

    }


    val unitId: String get() {
        return mUnit_id
    }
    fun getRealUnitId(): String {
        return mRealUnit_id
    }


    val uuId:String get(){
        return mUuid
    }

    fun putScenarioId(scenarioId: String?) {
        mScenarioId = scenarioId
    }

    fun putUnitId(unitId: String) {
        mUnit_id = unitId
    }

    fun putRealUnitId(unitId: String) {
        mRealUnit_id = unitId
    }

    fun putUuId(uuid:String){
        mUuid = uuid
    }

    fun registerLoadCallback(callback: ((Boolean) -> Unit)? = null) {
        loadResultCallback = callback
    }

    fun registerShowCallback(callback: (() -> Unit)? = null) {
        showResultCallback = callback
    }

    /**
     * Posting again before removeTimeOut queues another run of the same Runnable. removeCallbacks
     * later drops every pending post of it.
     */
    fun startTimeOut() {
        mIsTimeOut = false
        mHandler.postDelayed(timeOutRunnable, mTimeOut)
    }

    /**
     * The flag is set before posting, so mAdLoading stays true for at most mLoadingTimeOut ms
     * (60000 by default) unless removeLoadingTimeOut clears it sooner.
     */
    fun startLoadingTimeOut(){
        mAdLoading = true
        mHandler.postDelayed(timeOutLoadingRunnable, mLoadingTimeOut)
    }

    fun removeTimeOut() {
        mIsTimeOut = false
        mHandler.removeCallbacks(timeOutRunnable)
    }

    fun removeLoadingTimeOut(){
        mAdLoading = false
        mHandler.removeCallbacks(timeOutLoadingRunnable)
    }
}
