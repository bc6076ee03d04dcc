/*
 * Stand-in for React Native's ReactRootView: the plain view group that rendered components are
 * mounted into. No renderer runs here, so Fabric or not, it stays a plain view group.
 */
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
  public ReactRootView(Context context) {
    super(context);
  }

  public void setIsFabric(boolean isFabric) {}
}
