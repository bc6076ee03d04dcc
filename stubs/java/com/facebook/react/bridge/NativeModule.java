/*
 * Stand-in for React Native's NativeModule: a module known to JavaScript by its name, invalidated
 * when the host is torn down.
 */
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void invalidate();
}
