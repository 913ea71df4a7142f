/*
 * Shows a one-off success dialog. It puts the success layout in a borderless, transparent window
 * 90% of the screen wide, fills in the given title and message, plays a sound and a haptic
 * pattern, and closes when the OK row is tapped. Nothing is kept between calls, so each call
 * builds a fresh dialog.
 */
package com.quavelix

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.quavelix.utils.HapticFeedbackHelper
import com.airbnb.lottie.LottieAnimationView

object SuccessDialog {

    fun show(context: Context, title: String, message: String) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_success)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val displayMetrics = context.resources.displayMetrics
        // On a 1080-pixel-wide screen this gives (1080 × 0.9).toInt() = 972 pixels, and the height
        // follows the content.
        val width = (displayMetrics.widthPixels * 0.9).toInt()
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        val tvTitle: TextView = dialog.findViewById(R.id.tv_title)
        val tvMessage: TextView = dialog.findViewById(R.id.tv_message)
        val btnOk: LinearLayout = dialog.findViewById(R.id.btn_ok)
        val lottieSuccess: LottieAnimationView = dialog.findViewById(R.id.lottie_animation)

        tvTitle.text = title
        tvMessage.text = message

        // Play Sound
        try {
            // The player releases itself when playback ends. Any exception, including one thrown
            // by calling start on a null player, is only logged, so the dialog still shows.
            val mediaPlayer = MediaPlayer.create(context, R.raw.sound_success)
            mediaPlayer.start()
            mediaPlayer.setOnCompletionListener { it.release() }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Trigger Haptic Feedback
        try {
            HapticFeedbackHelper.celebration(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        btnOk.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }
}
