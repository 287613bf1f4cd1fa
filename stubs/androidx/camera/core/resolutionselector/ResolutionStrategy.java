// Stand-in for CameraX's ResolutionStrategy: a wanted size and a fallback rule, which the
// stand-in's one frame size (see ProcessCameraProvider) does not need.
package androidx.camera.core.resolutionselector;

import android.util.Size;

public final class ResolutionStrategy {
    public static final int FALLBACK_RULE_CLOSEST_HIGHER = 2;

    public ResolutionStrategy(Size boundSize, int fallbackRule) {
    }
}
