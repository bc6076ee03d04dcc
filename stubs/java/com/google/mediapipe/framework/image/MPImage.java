/*
 * Stand-in for MediaPipe's MPImage (MediaPipe tasks-vision is not served here): an image handed to
 * a task. The stand-in task looks at no pixels, so it keeps none.
 */
package com.google.mediapipe.framework.image;

public class MPImage {
  MPImage() {}
}
