/*
 * Lets Flutter create ATAndroidNativeView platform views, decoding creation arguments with the
 * standard message codec and passing the stored messenger to each view.
 */
package com.solmetro.fit.topon.native_ad.base

import android.content.Context
import com.solmetro.fit.topon.native_ad.ATAndroidNativeView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class ATNativeViewFactory(var messenger: BinaryMessenger) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Arguments that are not a map fail here.
        return ATAndroidNativeView(context, messenger, viewId, args as Map<String, Any?>?)
    }
}
