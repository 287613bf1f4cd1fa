// Stand-in for CameraX's Camera: what bindToLifecycle returns; only its camera control is used.
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();
}
