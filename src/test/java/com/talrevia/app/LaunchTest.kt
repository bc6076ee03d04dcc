/*
 * Launches MainActivity directly, without Host, and checks the state at start. The React context
 * is bound to this activity. The bars, the window background and the React root view are black.
 * Both native modules and the preview view manager are registered under their JavaScript names.
 */
package com.talrevia.app

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import com.facebook.react.ReactApplication
import com.facebook.react.ReactRootView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
  @Test
  fun launchesBlackWithModulesRegistered() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val app = activity.application as ReactApplication
    val instance = app.reactNativeHost.reactInstanceManager
    val context = instance.currentReactContext
    assertSame(activity, context.currentActivity)
    assertEquals(Color.BLACK, activity.window.statusBarColor)
    assertEquals(Color.BLACK, activity.window.navigationBarColor)
    assertEquals(Color.BLACK, (activity.window.decorView.background as ColorDrawable).color)
    // The React root view is the first child of the content view, the same lookup Host uses to
    // mount the preview.
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView
    assertEquals(Color.BLACK, (root.background as ColorDrawable).color)
    assertNotNull(context.getNativeModule("AIAudioBridge") as AIAudioBridgeModule)
    assertNotNull(context.getNativeModule("TalreViaPreviewBridge") as TalreViaPreviewBridgeModule)
    assertNotNull(instance.getViewManager("TalreViaPreviewView") as TalreViaPreviewViewManager)
  }
}
