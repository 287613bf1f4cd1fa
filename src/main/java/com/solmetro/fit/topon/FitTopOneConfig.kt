/*
 * Keeps a lazily filled UUID and starts the TopOn ad SDK. init refreshes the UUID, writes Unity
 * privacy metadata, then calls ATSDK.init with the app id pair from ReleaseAndDebug and reports
 * how long the setup took.
 */
package com.solmetro.fit.topon

import android.content.Context
import com.anythink.core.api.ATSDK
import com.solmetro.fit.util.FitBaseUtil
import com.solmetro.fit.util.ReleaseAndDebug
import com.unity3d.ads.metadata.MetaData

object FitTopOneConfig {

    private var uuid: String = ""
    private var loadStartTime: Long = 0

    /**
     * Returns the cached UUID and obtains it only while the field is still empty; init overwrites
     * it every time it runs.
     */
    fun getUUID(): String {
        if (uuid.isEmpty()) {
            uuid = FitBaseUtil.obtainUUID()
        }
        return uuid
    }


    /**
     * 在 initialize 之前设置 Unity 的隐私元数据
     */
    private fun removeUnityP(context: Context) {
        val metaData = MetaData(context)
        metaData.set("user.nonbehavioral", false)
        metaData.set("privacy.useroveragelimit", true)
        metaData.set("privacy.consent", true)
        metaData.commit()
    }


    fun init(context: Context) {
        this.uuid = FitBaseUtil.obtainUUID()
        // The reported duration is measured from here, so it covers the metadata commit as well as
        // ATSDK.init.
        this.loadStartTime = System.currentTimeMillis()
        removeUnityP(context)
        val topOneAppInfo = ReleaseAndDebug.getTopOneAppInfo(context)
        ATSDK.init(context, topOneAppInfo.first, topOneAppInfo.second)

        //TopOn init 结果
        FitAdOtherEvent.eventInitResult(System.currentTimeMillis() - loadStartTime)
    }
}
