/*
 * Stand-in for React Native's Promise: how an asynchronous module method answers JavaScript.
 */
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, String message, Throwable throwable);
}
