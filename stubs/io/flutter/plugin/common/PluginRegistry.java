// Stand-in for Flutter's PluginRegistry (plugin.common): only its activity-result listener.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface ActivityResultListener {
        /** True when the result was handled. */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
