/*
 * Stand-in for React Native's ReactActivityDelegate: on create it starts the host's instance,
 * builds the root view through createRootView(Bundle) and sets it as the activity's content; it
 * tells the instance when the activity resumes and when it is destroyed.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
  }

  protected Context getContext() {
    return activity;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(getContext());
  }

  protected ReactRootView createRootView(Bundle savedInstanceState) {
    return createRootView();
  }

  private ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  protected void onCreate(Bundle savedInstanceState) {
    getReactInstanceManager();
    activity.setContentView(createRootView(savedInstanceState));
  }

  protected void onResume() {
    getReactInstanceManager().onHostResume(activity);
  }

  protected void onDestroy() {
    getReactInstanceManager().onHostDestroy(activity);
  }
}
