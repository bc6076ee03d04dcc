/*
 * Stand-in for MediaPipe's Delegate: where a task would run.
 */
package com.google.mediapipe.tasks.core;

public enum Delegate {
  CPU
}
