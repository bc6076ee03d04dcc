/*
 * Launches the React Native component TalreViaApp with black system bars and black backgrounds on
 * the window and on every root view, so black shows wherever React content has not yet drawn.
 */
package com.talrevia.app

import android.graphics.Color
import android.os.Bundle
import androidx.core.view.WindowCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "TalreViaApp"

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is set before super.onCreate so it applies when the activity builds its window.
    setTheme(R.style.AppTheme)
    super.onCreate(savedInstanceState)
    WindowCompat.setDecorFitsSystemWindows(window, true)
    window.statusBarColor = Color.BLACK
    window.navigationBarColor = Color.BLACK
    window.decorView.setBackgroundColor(Color.BLACK)
  }

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return object : DefaultReactActivityDelegate(
      this,
      mainComponentName,
      DefaultNewArchitectureEntryPoint.fabricEnabled,
    ) {
      /**
       * Both createRootView overloads build the same root, with Fabric set from the
       * new-architecture flag, so either call path yields a black root.
       */
      override fun createRootView(): com.facebook.react.ReactRootView =
        com.facebook.react.ReactRootView(context).apply {
          setIsFabric(DefaultNewArchitectureEntryPoint.fabricEnabled)
          setBackgroundColor(Color.BLACK)
        }

      override fun createRootView(savedInstanceState: Bundle?): com.facebook.react.ReactRootView =
        com.facebook.react.ReactRootView(context).apply {
          setIsFabric(DefaultNewArchitectureEntryPoint.fabricEnabled)
          setBackgroundColor(Color.BLACK)
        }
    }
  }
}
