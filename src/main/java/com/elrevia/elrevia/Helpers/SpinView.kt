/*
 * A spinner image for KProgressHUD that shows the spinner drawable centered. While attached to a
 * window, it rotates around its center once every 1.5 s with a linear, endlessly repeating
 * RotateAnimation.
 */
package com.elrevia.elrevia.Helpers

import android.content.Context
import android.graphics.Canvas
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView

import com.kaopiz.kprogresshud.Indeterminate
import com.elrevia.elrevia.R

class SpinView(context: Context) : ImageView(context), Indeterminate {

  var rotateDegrees: Float = 0f
  /**
   * Set on attach and cleared on detach; the update runnable only reposts itself while it is true.
   */
  var needToUpdateView: Boolean = false
  var updateViewRunnable: Runnable? = null
  var frameTime = (1000 / 30).toLong()  // 30 FPS

  init {
    this.setImageResource(R.drawable.spinner)
    this.scaleType = ScaleType.CENTER_INSIDE
    this.updateViewRunnable = Runnable {
      rotateDegrees += 6
      rotateDegrees = if (rotation < 360f) rotateDegrees else rotateDegrees - 360f
      invalidate()
      if (needToUpdateView) {
        postDelayed(updateViewRunnable, frameTime)
      }
    }
  }

  override fun setAnimationSpeed(scale: Float) {
    // Integer division runs first, so scale 2 gives 33 / 2 = 16.5, truncated to 16 ms. This delay
    // is used only by the runnable, not by the RotateAnimation.
    this.frameTime = (1000 / 30 / scale).toLong()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    needToUpdateView = true

    val spinAnimation = RotateAnimation(0f, 360f,
                                        RotateAnimation.RELATIVE_TO_SELF, .5f,
                                        RotateAnimation.RELATIVE_TO_SELF, .5f)

    spinAnimation.duration = (1.5 * 1000).toLong()
    spinAnimation.repeatCount = Animation.INFINITE
    spinAnimation.interpolator = LinearInterpolator()
    this.startAnimation(spinAnimation)
  }

  override fun onDetachedFromWindow() {
    needToUpdateView = false
    super.onDetachedFromWindow()
  }
}
