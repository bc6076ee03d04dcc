/*
 * Stand-in for React Native's ReactContext: a context that holds the native modules and the
 * current activity, and passes events to the listeners that the JavaScript side attaches.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  private final Map<String, NativeModule> nativeModules = new ConcurrentHashMap<>();
  private final List<RCTDeviceEventEmitter> jsEventListeners = new CopyOnWriteArrayList<>();
  private final RCTDeviceEventEmitter jsEventEmitter =
      (eventName, data) -> {
        for (RCTDeviceEventEmitter listener : jsEventListeners) {
          listener.emit(eventName, data);
        }
      };
  private WeakReference<Activity> currentActivity = new WeakReference<>(null);

  public ReactContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity.get();
  }

  public NativeModule getNativeModule(String moduleName) {
    return nativeModules.get(moduleName);
  }

  /**
   * Unlike React Native, which returns a proxy for any JavaScript module interface, this stub
   * casts its single emitter to the requested interface, so only RCTDeviceEventEmitter works and
   * any other interface throws ClassCastException.
   */
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(jsEventEmitter);
  }

  /** What the JavaScript side's DeviceEventEmitter.addListener reaches: every emitted event. */
  public void addJSEventListener(RCTDeviceEventEmitter listener) {
    jsEventListeners.add(listener);
  }

  public void onHostResume(Activity activity) {
    currentActivity = new WeakReference<>(activity);
  }

  public void onHostDestroy(Activity activity) {
    if (currentActivity.get() == activity) {
      currentActivity = new WeakReference<>(null);
    }
  }

  public void registerNativeModule(NativeModule module) {
    nativeModules.put(module.getName(), module);
  }

  public void destroy() {
    for (NativeModule module : nativeModules.values()) {
      module.invalidate();
    }
  }
}
