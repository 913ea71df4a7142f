/*
 * Shared View helpers. One sets a touch listener that plays the bounce animation and a haptic tick
 * on press, then clears the animation on release or cancel. The others start the pulse animation,
 * clear any running animation, or fire the same haptic tick on its own.
 */
package com.quavelix.utils

import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils

import com.quavelix.R

object AnimationUtilsHelper {

    fun setBounceTouchListener(view: View) {
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    val scaleDown = AnimationUtils.loadAnimation(v.context, R.anim.bounce)
                    v.startAnimation(scaleDown)
                    // Add haptic feedback
                    v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.clearAnimation()
                }
            }
            // Returning false leaves the event unconsumed, so the view's own touch handling, such
            // as click detection, still runs.
            false
        }
    }

    fun startPulseAnimation(view: View) {
        val pulse = AnimationUtils.loadAnimation(view.context, R.anim.pulse)
        view.startAnimation(pulse)
    }

    fun stopAnimation(view: View) {
        view.clearAnimation()
    }

    fun triggerHapticFeedback(view: View) {
        view.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
    }
}
