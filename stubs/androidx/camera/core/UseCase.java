// Stand-in for CameraX's UseCase: the common type of the use cases given to bindToLifecycle.
package androidx.camera.core;

public abstract class UseCase {
}
