/*
 * Hosts a black, full-size CameraX PreviewView and forces it to measure and lay out at the host's
 * exact pixel size. This happens whenever a layout is requested, the host attaches or a child is
 * added. Each trigger posts the same runnable, so the work runs on a later main-thread turn rather
 * than inside the call. The runnable does nothing while the host still has zero width or height.
 */
package com.talrevia.app

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.camera.view.PreviewView

class ForceLayoutPreviewHost @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

  val previewView: PreviewView = PreviewView(context).apply {
    // COMPATIBLE mode renders through a TextureView, so the preview behaves like an ordinary view
    // in the hierarchy.
    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    scaleType = PreviewView.ScaleType.FILL_CENTER
    setBackgroundColor(Color.BLACK)
    layoutParams = LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
    )
  }

  // Measures and lays out the host and its direct children at the host's exact current size.
  private val measureAndLayout = Runnable {
    val widthPx = width.coerceAtLeast(0)
    val heightPx = height.coerceAtLeast(0)
    if (widthPx <= 0 || heightPx <= 0) return@Runnable

    val widthSpec = MeasureSpec.makeMeasureSpec(widthPx, MeasureSpec.EXACTLY)
    val heightSpec = MeasureSpec.makeMeasureSpec(heightPx, MeasureSpec.EXACTLY)
    measure(widthSpec, heightSpec)
    layout(left, top, right, bottom)
    forceLayoutSubtree(this, widthPx, heightPx)
  }

  init {
    setBackgroundColor(Color.BLACK)
    addView(previewView)
  }

  override fun requestLayout() {
    super.requestLayout()
    post(measureAndLayout)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    post(measureAndLayout)
  }

  override fun onViewAdded(child: View) {
    super.onViewAdded(child)
    post(measureAndLayout)
  }

  /**
   * Gives every direct child the full host size at origin 0,0, ignoring its layout params; for
   * example, a 1080x1920 host lays each child out at 0,0,1080,1920.
   */
  private fun forceLayoutSubtree(parent: ViewGroup, widthPx: Int, heightPx: Int) {
    for (index in 0 until parent.childCount) {
      val child = parent.getChildAt(index)
      if (child != null) {
        val widthSpec = MeasureSpec.makeMeasureSpec(widthPx, MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(heightPx, MeasureSpec.EXACTLY)
        child.measure(widthSpec, heightSpec)
        child.layout(0, 0, widthPx, heightPx)
      }
    }
  }
}
