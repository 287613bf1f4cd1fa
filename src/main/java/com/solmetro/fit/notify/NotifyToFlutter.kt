/*
 * Forwards native events to the Flutter side over one MethodChannel held in a singleton.
 * setChannel stores the channel and clear drops it. Every other call does nothing while no channel
 * is stored. Most calls send without waiting for a reply; only obtainQuizInfo reads the reply back
 * into a callback.
 */
package com.solmetro.fit.notify

import io.flutter.plugin.common.MethodChannel

object NotifyToFlutter {

    private var methodChannel: MethodChannel? = null


    fun setChannel(channel: MethodChannel?){
        methodChannel = channel
    }

    fun clear() {
        methodChannel = null
    }

    /**
     * Packs the four values into a map under fixed keys. For example, openAlarm(2, "bs", -1, "")
     * sends clockType 2, notifyFrom "bs", notifyMentalType -1 and an empty notifyEntrance.
     */
    fun openAlarm(clockType: Int, from: String, mentalType: Int, enterFrom: String) {
        val map = HashMap<String, Any>()
        map["clockType"] = clockType
        map["notifyFrom"] = from
        map["notifyMentalType"] = mentalType
        map["notifyEntrance"] = enterFrom
        methodChannel?.invokeMethod("openAlarm", map, null)
    }

    fun openPush(content: String) {
        methodChannel?.invokeMethod("openPush", content, null)
    }

    fun changeStateNativeAd(map: Map<String, Any>) {
        methodChannel?.invokeMethod("changeStateNativeAd", map, null)
    }

    fun obtainNews() {
        methodChannel?.invokeMethod("obtainNews", null, null)
    }

    fun obtainQuizInfo(onBack: (question: String, answer1: String, answer2: String) -> Unit) {
        methodChannel?.invokeMethod("obtainQuizInfo", null, object : MethodChannel.Result {
            override fun success(result: Any?) {
                var question = ""
                var answer1 = ""
                var answer2 = ""
                try {
                    // If the reply is not a map, the cast throws and all three values stay empty.
                    // A missing key gives null, and its toString() is the text "null".
                    val map = result as Map<*, *>
                    question = map["question"].toString()
                    answer1 = map["answer1"].toString()
                    answer2 = map["answer2"].toString()
                } catch (_: Throwable) {
                }
                onBack(question, answer1, answer2)
            }

            // onBack runs only on success, so an error or an unimplemented handler never reaches
            // the caller's callback.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            }
            override fun notImplemented() {
            }
        })
    }

}
