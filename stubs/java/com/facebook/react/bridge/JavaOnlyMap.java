/*
 * Stand-in for React Native's JavaOnlyMap: a readable and writable map backed by a plain Java map.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds entries in a plain HashMap and supports only the string, int, double and boolean accessors
 * shown here, unlike React Native's JavaOnlyMap, which also has getDouble, getBoolean, getMap and
 * putMap.
 */
public class JavaOnlyMap implements WritableMap {
  private final HashMap<String, Object> backingMap = new HashMap<>();

  public static JavaOnlyMap from(Map<String, Object> map) {
    JavaOnlyMap result = new JavaOnlyMap();
    result.backingMap.putAll(map);
    return result;
  }

  @Override
  public boolean hasKey(String name) {
    return backingMap.containsKey(name);
  }

  @Override
  public boolean isNull(String name) {
    return backingMap.get(name) == null;
  }

  @Override
  public int getInt(String name) {
    return ((Number) backingMap.get(name)).intValue();
  }

  @Override
  public String getString(String name) {
    return (String) backingMap.get(name);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    return new HashMap<>(backingMap);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    backingMap.put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    backingMap.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    backingMap.put(key, value);
  }

  @Override
  public void putString(String key, String value) {
    backingMap.put(key, value);
  }
}
