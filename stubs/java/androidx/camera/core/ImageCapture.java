/*
 * Stand-in for CameraX's ImageCapture: takePicture writes what the bound lens sees as a JPEG at
 * the size the lens resolves the target to, tagged with the EXIF orientation of the target
 * rotation, then calls back on the given executor.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Size;
import androidx.exifinterface.media.ExifInterface;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
  public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
  public static final int FLASH_MODE_ON = 1;
  public static final int FLASH_MODE_OFF = 2;

  /** EXIF orientation for Surface.ROTATION_0, _90, _180 and _270. */
  private static final int[] EXIF_ORIENTATIONS = {
    ExifInterface.ORIENTATION_NORMAL,
    ExifInterface.ORIENTATION_ROTATE_90,
    ExifInterface.ORIENTATION_ROTATE_180,
    ExifInterface.ORIENTATION_ROTATE_270,
  };

  private final int targetRotation;
  private final Size resolution;
  private int flashMode;

  private ImageCapture(Builder builder) {
    targetRotation = builder.targetRotation;
    resolution = SceneCamera.resolve(builder.targetResolution);
    flashMode = builder.flashMode;
  }

  public int getFlashMode() {
    return flashMode;
  }

  public void setFlashMode(int flashMode) {
    this.flashMode = flashMode;
  }

  public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
    if (camera == null) {
      executor.execute(() -> callback.onError(new ImageCaptureException("Not bound to a valid Camera", null)));
      return;
    }
    int width = resolution.getWidth();
    int height = resolution.getHeight();
    // The picture is taken and written on the calling thread before takePicture returns; CameraX
    // does this in the background.
    Bitmap picture = Bitmap.createBitmap(SceneCamera.see(width, height), width, height, Bitmap.Config.ARGB_8888);
    try {
      try (OutputStream output = new FileOutputStream(options.file)) {
        picture.compress(Bitmap.CompressFormat.JPEG, 95, output);
      }
      ExifInterface exif = new ExifInterface(options.file.getAbsolutePath());
      // The EXIF tag follows the target rotation alone, as if the sensor were upright; CameraX
      // adds the sensor's own orientation.
      exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(EXIF_ORIENTATIONS[targetRotation]));
      exif.saveAttributes();
    } catch (IOException error) {
      executor.execute(() -> callback.onError(new ImageCaptureException(error.getMessage(), error)));
      return;
    }
    OutputFileResults results = new OutputFileResults(Uri.fromFile(options.file));
    executor.execute(() -> callback.onImageSaved(results));
  }

  public interface OnImageSavedCallback {
    void onImageSaved(OutputFileResults outputFileResults);

    void onError(ImageCaptureException exception);
  }

  public static final class OutputFileOptions {
    private final File file;

    private OutputFileOptions(File file) {
      this.file = file;
    }

    public static final class Builder {
      private final File file;

      public Builder(File file) {
        this.file = file;
      }

      public OutputFileOptions build() {
        return new OutputFileOptions(file);
      }
    }
  }

  public static final class OutputFileResults {
    private final Uri savedUri;

    OutputFileResults(Uri savedUri) {
      this.savedUri = savedUri;
    }

    public Uri getSavedUri() {
      return savedUri;
    }
  }

  public static final class Builder {
    private int targetRotation;
    private Size targetResolution = new Size(640, 480);
    private int flashMode = FLASH_MODE_OFF;

    /**
     * Ignored, like the flash mode, which no capture here uses.
     */
    public Builder setCaptureMode(int captureMode) {
      return this;
    }

    public Builder setTargetRotation(int rotation) {
      targetRotation = rotation;
      return this;
    }

    public Builder setTargetResolution(Size resolution) {
      targetResolution = resolution;
      return this;
    }

    public Builder setFlashMode(int flashMode) {
      this.flashMode = flashMode;
      return this;
    }

    public ImageCapture build() {
      return new ImageCapture(this);
    }
  }
}
