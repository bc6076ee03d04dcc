/*
 * Stand-in for MediaPipe's PoseLandmarker (tasks-vision is not served here, and its model and
 * native runtime do not run on this JVM). It holds no model: detect returns the poses placed on
 * the stand-in, none by default, up to the number of poses the options ask for.
 */
package com.google.mediapipe.tasks.vision.poselandmarker;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.List;

public final class PoseLandmarker {
  private static volatile List<List<NormalizedLandmark>> placedPoses = List.of();

  private final int numPoses;

  private PoseLandmarker(int numPoses) {
    this.numPoses = numPoses;
  }

  /** Places the poses that the scene holds, one landmark list a person. */
  public static void placePoses(List<List<NormalizedLandmark>> poses) {
    placedPoses = List.copyOf(poses);
  }

  public static PoseLandmarker createFromOptions(Context context, PoseLandmarkerOptions options) {
    return new PoseLandmarker(options.numPoses);
  }

  public PoseLandmarkerResult detect(MPImage image) {
    List<List<NormalizedLandmark>> poses = placedPoses;
    return new PoseLandmarkerResult(poses.subList(0, Math.min(numPoses, poses.size())));
  }

  public void close() {}

  public static final class PoseLandmarkerOptions {
    private final int numPoses;

    private PoseLandmarkerOptions(int numPoses) {
      this.numPoses = numPoses;
    }

    public static Builder builder() {
      return new Builder();
    }

    public static final class Builder {
      private int numPoses = 1;

      public Builder setBaseOptions(BaseOptions baseOptions) {
        return this;
      }

      public Builder setRunningMode(RunningMode runningMode) {
        return this;
      }

      public Builder setNumPoses(int numPoses) {
        this.numPoses = numPoses;
        return this;
      }

      public Builder setMinPoseDetectionConfidence(float confidence) {
        return this;
      }

      public Builder setMinPosePresenceConfidence(float confidence) {
        return this;
      }

      public Builder setMinTrackingConfidence(float confidence) {
        return this;
      }

      public PoseLandmarkerOptions build() {
        return new PoseLandmarkerOptions(numPoses);
      }
    }
  }
}
