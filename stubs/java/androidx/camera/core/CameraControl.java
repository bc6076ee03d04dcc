/*
 * Stand-in for CameraX's CameraControl: the torch switch of the bound lens.
 */
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
  ListenableFuture<Void> enableTorch(boolean torch);
}
