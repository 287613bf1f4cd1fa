// Stand-in for CameraX's ImageInfo: the time a frame was taken.
package androidx.camera.core;

public interface ImageInfo {
    /** Nanoseconds, on the clock of SystemClock.uptimeMillis (see ProcessCameraProvider). */
    long getTimestamp();
}
