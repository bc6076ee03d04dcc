/*
 * Stand-in for MediaPipe's BitmapImageBuilder: wraps a Bitmap as an MPImage.
 */
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class BitmapImageBuilder {
  public BitmapImageBuilder(Bitmap bitmap) {}

  public MPImage build() {
    return new MPImage();
  }
}
