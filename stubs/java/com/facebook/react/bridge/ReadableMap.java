/*
 * Stand-in for React Native's ReadableMap: a map passed in from JavaScript.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  boolean hasKey(String name);

  boolean isNull(String name);

  int getInt(String name);

  String getString(String name);

  HashMap<String, Object> toHashMap();
}
