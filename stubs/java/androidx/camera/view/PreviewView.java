/*
 * Stand-in for CameraX's PreviewView (no camera or GPU surface on this JVM): it has a surface while
 * it is shown in a window and laid out at a non-zero size. A bound Preview streaming into it
 * turns previewStreamState to STREAMING, as a camera's first frame would, a moment after the bind;
 * unbinding, or losing the surface, turns it back to IDLE.
 */
package androidx.camera.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import androidx.camera.core.Preview;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class PreviewView extends FrameLayout {
  private final MutableLiveData<StreamState> previewStreamState = new MutableLiveData<>(StreamState.IDLE);
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private ImplementationMode implementationMode = ImplementationMode.PERFORMANCE;
  private ScaleType scaleType = ScaleType.FILL_CENTER;
  private boolean streamRequested;

  private final Preview.SurfaceProvider surfaceProvider = streaming -> {
    streamRequested = streaming;
    if (streaming) {
      mainHandler.post(() -> {
        if (streamRequested && hasSurface()) {
          previewStreamState.setValue(StreamState.STREAMING);
        }
      });
    } else {
      previewStreamState.setValue(StreamState.IDLE);
    }
  };

  public PreviewView(Context context) {
    super(context);
  }

  public enum ImplementationMode { PERFORMANCE, COMPATIBLE }

  public enum ScaleType { FILL_CENTER }

  public enum StreamState { IDLE, STREAMING }

  public ImplementationMode getImplementationMode() {
    return implementationMode;
  }

  public void setImplementationMode(ImplementationMode implementationMode) {
    this.implementationMode = implementationMode;
  }

  public ScaleType getScaleType() {
    return scaleType;
  }

  public void setScaleType(ScaleType scaleType) {
    this.scaleType = scaleType;
  }

  public Preview.SurfaceProvider getSurfaceProvider() {
    return surfaceProvider;
  }

  public LiveData<StreamState> getPreviewStreamState() {
    return previewStreamState;
  }

  private boolean hasSurface() {
    return isShown() && getWidth() > 0 && getHeight() > 0;
  }

  private void loseSurface() {
    if (previewStreamState.getValue() == StreamState.STREAMING) {
      previewStreamState.setValue(StreamState.IDLE);
    }
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    if (width == 0 || height == 0) {
      loseSurface();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    loseSurface();
  }
}
