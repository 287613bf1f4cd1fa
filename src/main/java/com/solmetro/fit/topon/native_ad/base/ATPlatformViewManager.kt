package com.solmetro.fit.topon.native_ad.base

import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * Registers the native-ad platform view factory on the engine the plugin is attached to. The Dart
 * side creates the view under VIEW_TYPE with a map holding "unitId" and "extraMap".
 */
class ATPlatformViewManager private constructor() {
    companion object {
        private const val VIEW_TYPE = "fit_native_ad_view"
        private val instance = ATPlatformViewManager()

        fun getInstance(): ATPlatformViewManager = instance
    }

    fun init(binding: FlutterPlugin.FlutterPluginBinding) {
        binding.platformViewRegistry.registerViewFactory(VIEW_TYPE, ATNativeViewFactory(binding.binaryMessenger))
    }
}
