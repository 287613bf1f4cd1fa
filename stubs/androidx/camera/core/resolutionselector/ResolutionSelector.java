// Stand-in for CameraX's ResolutionSelector: the stand-in's frames have one size (see
// ProcessCameraProvider), so the strategy is taken and not consulted.
package androidx.camera.core.resolutionselector;

public final class ResolutionSelector {
    private ResolutionSelector() {
    }

    public static final class Builder {
        public Builder setResolutionStrategy(ResolutionStrategy resolutionStrategy) {
            return this;
        }

        public ResolutionSelector build() {
            return new ResolutionSelector();
        }
    }
}
