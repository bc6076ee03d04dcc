/*
 * Stand-in for React Native's ReactInstanceManager: creates one ReactApplicationContext with the
 * packages' native modules, keeps their view managers by name, makes the resumed activity the
 * context's current activity and invalidates the modules when it is destroyed.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
  private final ReactApplicationContext reactContext;
  private final Map<String, ViewManager<?>> viewManagers = new HashMap<>();

  ReactInstanceManager(Context context, List<ReactPackage> packages) {
    reactContext = new ReactApplicationContext(context);
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        reactContext.registerNativeModule(module);
      }
      for (ViewManager<?> viewManager : reactPackage.createViewManagers(reactContext)) {
        viewManagers.put(viewManager.getName(), viewManager);
      }
    }
  }

  public ReactContext getCurrentReactContext() {
    return reactContext;
  }

  public ViewManager<?> getViewManager(String name) {
    return viewManagers.get(name);
  }

  public void onHostResume(Activity activity) {
    reactContext.onHostResume(activity);
  }

  public void onHostDestroy(Activity activity) {
    reactContext.onHostDestroy(activity);
  }

  void destroy() {
    reactContext.destroy();
  }
}
