/*
 * Stand-in for CameraX's CameraInfo: whether the bound lens has a flash unit.
 */
package androidx.camera.core;

public interface CameraInfo {
  boolean hasFlashUnit();
}
