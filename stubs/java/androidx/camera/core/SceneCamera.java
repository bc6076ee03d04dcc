/*
 * Stand-in for the camera device that CameraX drives (no camera HAL on this JVM): its back lens,
 * with a flash unit, and its front lens, without one, both see the one scene picture that the host
 * sets, black when none is set. Like a camera's output sizes, the size that a lens resolves a
 * requested one to is even both ways: the target rounded down to even, for frames and captures.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SceneCamera implements Camera, CameraInfo, CameraControl {
  private static volatile Bitmap scene;

  private final int lensFacing;
  private final List<UseCase> useCases = new ArrayList<>();

  public SceneCamera(int lensFacing) {
    this.lensFacing = lensFacing;
  }

  /** What the host puts in front of the lenses; null is darkness. */
  public static void setScene(Bitmap picture) {
    scene = picture;
  }

  public void bind(UseCase... cases) {
    for (UseCase useCase : cases) {
      useCase.onBind(this);
      useCases.add(useCase);
    }
  }

  public void unbindAll() {
    for (UseCase useCase : useCases) {
      useCase.onUnbind();
    }
    useCases.clear();
  }

  @Override
  public CameraInfo getCameraInfo() {
    return this;
  }

  @Override
  public CameraControl getCameraControl() {
    return this;
  }

  @Override
  public boolean hasFlashUnit() {
    return lensFacing == CameraSelector.LENS_FACING_BACK;
  }

  @Override
  public ListenableFuture<Void> enableTorch(boolean torch) {
    if (!hasFlashUnit()) {
      return Futures.immediateFailedFuture(new IllegalStateException("No flash unit"));
    }
    return Futures.immediateFuture(null);
  }

  /** The output size for a requested one: width and height rounded down to even. */
  static Size resolve(Size target) {
    return new Size(target.getWidth() & ~1, target.getHeight() & ~1);
  }

  /** The scene as ARGB pixels at this size, sampled from the nearest picture pixel. */
  static int[] see(int width, int height) {
    int[] pixels = new int[width * height];
    Bitmap picture = scene;
    if (picture == null) {
      Arrays.fill(pixels, 0xFF000000);
      return pixels;
    }
    int[] source = new int[picture.getWidth() * picture.getHeight()];
    picture.getPixels(source, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
    for (int y = 0; y < height; y++) {
      int sourceRow = y * picture.getHeight() / height * picture.getWidth();
      for (int x = 0; x < width; x++) {
        pixels[y * width + x] = source[sourceRow + x * picture.getWidth() / width];
      }
    }
    return pixels;
  }
}
