/*
 * Stand-in for React Native's ReactApplication (React Native's bridge and JavaScript runtime are
 * native libraries for Android devices that do not load on this JVM): the application hands out
 * its ReactNativeHost.
 */
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
