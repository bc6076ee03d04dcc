/*
 * Stand-in for CameraX's Preview: while bound, the lens streams into the surface provider.
 */
package androidx.camera.core;

import android.util.Size;

public final class Preview extends UseCase {
  private SurfaceProvider surfaceProvider;

  private Preview() {}

  public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    this.surfaceProvider = surfaceProvider;
  }

  @Override
  void onBind(SceneCamera camera) {
    super.onBind(camera);
    if (surfaceProvider != null) {
      surfaceProvider.onStreaming(true);
    }
  }

  @Override
  void onUnbind() {
    super.onUnbind();
    if (surfaceProvider != null) {
      surfaceProvider.onStreaming(false);
    }
  }

  public interface SurfaceProvider {
    /** The bound lens starts (true) or stops (false) streaming into the provider's surface. */
    void onStreaming(boolean streaming);
  }

  public static final class Builder {
    public Builder setTargetResolution(Size resolution) {
      return this;
    }

    public Preview build() {
      return new Preview();
    }
  }
}
