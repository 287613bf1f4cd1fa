// Stand-in for Flutter's PlatformViewFactory: builds a platform view for Dart's request, with the
// creation params decoded by its codec (none without one).
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.StandardMessageCodec;

public abstract class PlatformViewFactory {
    private final StandardMessageCodec createArgsCodec;

    public PlatformViewFactory(StandardMessageCodec createArgsCodec) {
        this.createArgsCodec = createArgsCodec;
    }

    public abstract PlatformView create(Context context, int viewId, Object args);

    public final StandardMessageCodec getCreateArgsCodec() {
        return createArgsCodec;
    }
}
