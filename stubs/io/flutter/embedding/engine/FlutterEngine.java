// Stand-in for Flutter's FlutterEngine: no Dart VM, only what the plugins meet: the plugin
// registry, the messenger (DartExecutor, which also holds the Dart side) and the platform-view
// registry. FlutterEngine.current() is the engine last created and not yet destroyed.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class FlutterEngine {
    private static volatile FlutterEngine current;

    private final DartExecutor dartExecutor;
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final PluginRegistry plugins;
    private Activity activity;
    private ViewGroup renderSurface;

    public FlutterEngine(Context context) {
        Context appContext = context.getApplicationContext();
        dartExecutor = new DartExecutor(this, appContext);
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(appContext, dartExecutor, platformViewRegistry));
        current = this;
    }

    public static FlutterEngine current() {
        return current;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    /** The attached activity, or null. */
    public Activity getActivity() {
        return activity;
    }

    /** The view that platform views are put in while an activity is attached, or null. */
    public ViewGroup getRenderSurface() {
        return renderSurface;
    }

    public void attachToActivity(Activity activity, ViewGroup renderSurface) {
        this.activity = activity;
        this.renderSurface = renderSurface;
        plugins.attachToActivity(activity);
    }

    public void detachFromActivity() {
        plugins.detachFromActivity();
        dartExecutor.disposePlatformViews();
        activity = null;
        renderSurface = null;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return plugins.onActivityResult(requestCode, resultCode, data);
    }

    public void destroy() {
        plugins.removeAll();
        if (current == this) current = null;
    }
}
