/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint: the new architecture's native
 * libraries are not loaded here, so Fabric is off.
 */
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  public static final boolean fabricEnabled = false;

  private DefaultNewArchitectureEntryPoint() {}
}
