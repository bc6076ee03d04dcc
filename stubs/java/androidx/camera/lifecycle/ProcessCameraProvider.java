/*
 * Stand-in for CameraX's ProcessCameraProvider (no camera HAL on this JVM): binds use cases to the
 * stand-in camera's back or front lens, as long as their lifecycle is not destroyed, and unbinds
 * them all.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.SceneCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider {
  private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

  private final List<SceneCamera> boundCameras = new ArrayList<>();

  private ProcessCameraProvider() {}

  public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
    return Futures.immediateFuture(INSTANCE);
  }

  public boolean hasCamera(CameraSelector cameraSelector) {
    int lensFacing = cameraSelector.getLensFacing();
    // Both lenses are always reported present.
    return lensFacing == CameraSelector.LENS_FACING_BACK || lensFacing == CameraSelector.LENS_FACING_FRONT;
  }

  public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
    if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
      throw new IllegalStateException("Trying to bind use cases to a destroyed lifecycle");
    }
    // A new camera per call, started at once unless destroyed; CameraX runs use cases only while
    // the lifecycle is started.
    SceneCamera camera = new SceneCamera(cameraSelector.getLensFacing());
    camera.bind(useCases);
    boundCameras.add(camera);
    return camera;
  }

  public void unbindAll() {
    for (SceneCamera camera : boundCameras) {
      camera.unbindAll();
    }
    boundCameras.clear();
  }
}
