/*
 * Stand-in for MediaPipe's BaseOptions: the model and delegate a task would load. The stand-in
 * loads no model, so it keeps neither.
 */
package com.google.mediapipe.tasks.core;

public final class BaseOptions {
  private BaseOptions() {}

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    public Builder setModelAssetPath(String modelAssetPath) {
      return this;
    }

    public Builder setDelegate(Delegate delegate) {
      return this;
    }

    public BaseOptions build() {
      return new BaseOptions();
    }
  }
}
