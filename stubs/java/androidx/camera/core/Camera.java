/*
 * Stand-in for CameraX's Camera (no camera HAL on this JVM): what bindToLifecycle returns.
 */
package androidx.camera.core;

public interface Camera {
  CameraInfo getCameraInfo();

  CameraControl getCameraControl();
}
