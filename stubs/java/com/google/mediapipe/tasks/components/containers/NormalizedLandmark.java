/*
 * Stand-in for MediaPipe's NormalizedLandmark: one body point, x and y from 0 to 1 across the image,
 * with optional visibility and presence scores (depth z is not kept).
 */
package com.google.mediapipe.tasks.components.containers;

import java.util.Optional;

public final class NormalizedLandmark {
  private final float x;
  private final float y;
  private final Optional<Float> visibility;
  private final Optional<Float> presence;

  private NormalizedLandmark(float x, float y, Optional<Float> visibility, Optional<Float> presence) {
    this.x = x;
    this.y = y;
    this.visibility = visibility;
    this.presence = presence;
  }

  public static NormalizedLandmark create(
      float x, float y, float z, Optional<Float> visibility, Optional<Float> presence) {
    return new NormalizedLandmark(x, y, visibility, presence);
  }

  public float x() {
    return x;
  }

  public float y() {
    return y;
  }

  public Optional<Float> visibility() {
    return visibility;
  }

  public Optional<Float> presence() {
    return presence;
  }
}
