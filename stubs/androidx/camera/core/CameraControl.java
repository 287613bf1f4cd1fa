// Stand-in for CameraX's CameraControl: there is no torch here, so switching it does nothing; the
// frame file stands for what the lit camera sees.
package androidx.camera.core;

public class CameraControl {
    public void enableTorch(boolean torch) {
    }
}
