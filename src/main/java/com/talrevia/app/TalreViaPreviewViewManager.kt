/*
 * Registers a React Native view type that wraps a CameraX PreviewView in a self-laying-out host.
 * It keeps TalreViaPreviewController told which preview surface is live: attach when the host
 * reaches a window, detach when it leaves one or when React drops it.
 */
package com.talrevia.app

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext

class TalreViaPreviewViewManager : SimpleViewManager<ForceLayoutPreviewHost>() {

  override fun getName(): String = VIEW_NAME

  override fun createViewInstance(reactContext: ThemedReactContext): ForceLayoutPreviewHost {
    val host = ForceLayoutPreviewHost(reactContext)
    host.addOnAttachStateChangeListener(
      object : android.view.View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: android.view.View) {
          TalreViaPreviewController.attachPreviewView(host.previewView)
        }

        override fun onViewDetachedFromWindow(v: android.view.View) {
          TalreViaPreviewController.detachPreviewView(host.previewView)
        }
      },
    )
    return host
  }

  override fun onDropViewInstance(view: ForceLayoutPreviewHost) {
    // Detaches before the superclass teardown, so the controller lets go of the preview before
    // React releases the view.
    TalreViaPreviewController.detachPreviewView(view.previewView)
    super.onDropViewInstance(view)
  }

  companion object {
    const val VIEW_NAME = "TalreViaPreviewView"
  }
}
