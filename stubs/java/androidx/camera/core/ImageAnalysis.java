/*
 * Stand-in for CameraX's ImageAnalysis: while bound with an analyzer, the lens delivers YUV_420_888
 * frames of what it sees, at the size it resolves the target to, to the analyzer on its executor,
 * one at a time: frames are dropped while one is open (keep only latest).
 */
package androidx.camera.core;

import android.util.Size;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase {
  public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
  private static final long FRAME_INTERVAL_MS = 33;

  private final Size resolution;
  private final AtomicBoolean frameOpen = new AtomicBoolean();
  private volatile Executor executor;
  private volatile Analyzer analyzer;
  private Timer frameTimer;

  private ImageAnalysis(Size targetResolution) {
    resolution = SceneCamera.resolve(targetResolution);
  }

  public interface Analyzer {
    void analyze(ImageProxy image);
  }

  public void setAnalyzer(Executor executor, Analyzer analyzer) {
    this.executor = executor;
    this.analyzer = analyzer;
  }

  public void clearAnalyzer() {
    analyzer = null;
  }

  @Override
  void onBind(SceneCamera camera) {
    super.onBind(camera);
    frameTimer = new Timer("camera-frames", true);
    frameTimer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        deliverFrame();
      }
    }, 0, FRAME_INTERVAL_MS);
  }

  @Override
  void onUnbind() {
    super.onUnbind();
    frameTimer.cancel();
  }

  private void deliverFrame() {
    Analyzer current = analyzer;
    // Frames arriving while one is open are dropped; CameraX's keep-only-latest instead delivers
    // the newest once it closes.
    if (current == null || !frameOpen.compareAndSet(false, true)) {
      return;
    }
    SceneFrame frame = new SceneFrame(resolution.getWidth(), resolution.getHeight());
    executor.execute(() -> current.analyze(frame));
  }

  /** One frame of the scene in planar YUV 4:2:0 (BT.601, full range). */
  private final class SceneFrame implements ImageProxy {
    private final int width;
    private final int height;
    private final byte[][] planes;
    private final AtomicBoolean closed = new AtomicBoolean();

    SceneFrame(int width, int height) {
      this.width = width;
      this.height = height;
      int[] pixels = SceneCamera.see(width, height);
      byte[] y = new byte[width * height];
      byte[] u = new byte[(width / 2) * (height / 2)];
      byte[] v = new byte[u.length];
      for (int row = 0; row < height; row++) {
        for (int col = 0; col < width; col++) {
          int argb = pixels[row * width + col];
          int r = (argb >> 16) & 0xFF;
          int g = (argb >> 8) & 0xFF;
          int b = argb & 0xFF;
          y[row * width + col] = clamp(0.299 * r + 0.587 * g + 0.114 * b);
          if (row % 2 == 0 && col % 2 == 0) {
            int chroma = (row / 2) * (width / 2) + col / 2;
            u[chroma] = clamp(-0.169 * r - 0.331 * g + 0.5 * b + 128);
            v[chroma] = clamp(0.5 * r - 0.419 * g - 0.081 * b + 128);
          }
        }
      }
      planes = new byte[][] {y, u, v};
    }

    private byte clamp(double value) {
      return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }

    @Override
    public void close() {
      if (closed.compareAndSet(false, true)) {
        frameOpen.set(false);
      }
    }

    @Override
    public int getWidth() {
      return width;
    }

    @Override
    public int getHeight() {
      return height;
    }

    @Override
    public PlaneProxy[] getPlanes() {
      PlaneProxy[] proxies = new PlaneProxy[3];
      for (int i = 0; i < 3; i++) {
        byte[] plane = planes[i];
        // Unpadded rows and pixel stride 1 on every plane; real devices may pad rows and
        // interleave chroma with pixel stride 2.
        int rowStride = i == 0 ? width : width / 2;
        proxies[i] = new PlaneProxy() {
          @Override
          public ByteBuffer getBuffer() {
            return ByteBuffer.wrap(plane);
          }

          @Override
          public int getRowStride() {
            return rowStride;
          }

          @Override
          public int getPixelStride() {
            return 1;
          }
        };
      }
      return proxies;
    }

    @Override
    public ImageInfo getImageInfo() {
      // Rotation is always 0 here, whatever the target rotation; CameraX reports the sensor's
      // rotation relative to it.
      return () -> 0;
    }
  }

  public static final class Builder {
    private Size targetResolution = new Size(640, 480);

    public Builder setBackpressureStrategy(int strategy) {
      // Ignored; frames are always dropped as above.
      return this;
    }

    public Builder setTargetResolution(Size resolution) {
      targetResolution = resolution;
      return this;
    }

    public ImageAnalysis build() {
      return new ImageAnalysis(targetResolution);
    }
  }
}
