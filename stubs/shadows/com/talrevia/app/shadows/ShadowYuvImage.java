/*
 * Robolectric shadow standing in for YuvImage.compressToJpeg, whose native JPEG encoder
 * Robolectric lacks (it writes nothing there): converts the NV21 data inside the rectangle to
 * pixels (BT.601, full range) and compresses them with Bitmap.compress. Registered for the tests
 * and the start in robolectric.properties.
 */
package com.talrevia.app.shadows;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import java.io.OutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {
  @RealObject private YuvImage realYuvImage;

  @Implementation
  protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
    byte[] nv21 = realYuvImage.getYuvData();
    int width = realYuvImage.getWidth();
    int chromaStart = width * realYuvImage.getHeight();
    int[] pixels = new int[rectangle.width() * rectangle.height()];
    for (int row = rectangle.top; row < rectangle.bottom; row++) {
      for (int col = rectangle.left; col < rectangle.right; col++) {
        int luma = nv21[row * width + col] & 0xFF;
        int chroma = chromaStart + (row / 2) * width + (col / 2) * 2;
        int v = (nv21[chroma] & 0xFF) - 128;
        int u = (nv21[chroma + 1] & 0xFF) - 128;
        int r = clamp(luma + 1.402 * v);
        int g = clamp(luma - 0.344 * u - 0.714 * v);
        int b = clamp(luma + 1.772 * u);
        pixels[(row - rectangle.top) * rectangle.width() + col - rectangle.left] = 0xFF000000 | (r << 16) | (g << 8) | b;
      }
    }
    Bitmap bitmap = Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
    return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
  }

  private static int clamp(double value) {
    return (int) Math.max(0, Math.min(255, Math.round(value)));
  }
}
