/*
 * Counts a TextView's number up or down to a target value, formatting each frame with grouping
 * separators.
 */
package com.quavelix.utils

import android.animation.ValueAnimator
import android.widget.TextView

object NumberAnimationUtils {

    fun animateNumber(textView: TextView, endValue: Long, duration: Long = 1000) {
        // Every non-digit is dropped before parsing, so text such as "1,250 coins" starts the
        // count at 1250. Text with no digits starts it at 0.
        val currentText = textView.text.toString().replace("[^0-9]".toRegex(), "")
        val startValue = currentText.toLongOrNull() ?: 0L

        if (startValue == endValue) {
            // Equal values skip the animator but still rewrite the text, so the grouped format is
            // applied even when the number does not change.
            textView.text = String.format("%,d", endValue)
            return
        }

        val animator = ValueAnimator.ofFloat(startValue.toFloat(), endValue.toFloat())
        animator.duration = duration
        animator.addUpdateListener { animation ->
            // Counted in Long from the fraction, so large values end exactly on endValue
            val value = startValue + ((endValue - startValue) * animation.animatedFraction.toDouble()).toLong()
            textView.text = String.format("%,d", value)
        }
        animator.start()
    }
}
