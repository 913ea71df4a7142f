/*
 * Shows a non-cancelable dialog that counts down a simulated ad, then lets the user claim a coin
 * reward. The reward size picks the countdown length. A CountDownTimer updates the timer text,
 * progress bar and status each second, and onFinish unlocks the claim button. Clicking that button
 * cancels the timer, dismisses the dialog and only then runs onAdCompleted.
 */
package com.quavelix

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

class AdWatchDialog(
    context: Context,
    private val adType: String,
    val coinsReward: Int,
    private val onAdCompleted: () -> Unit
) : Dialog(context) {

    /**
     * Duration in milliseconds chosen by reward: for example, 7 coins falls into the >= 5 branch
     * and gives 15 seconds, while 3 coins gives 5 seconds.
     */
    private val adDuration: Long = when {
        coinsReward >= 20 -> 30000L
        coinsReward >= 10 -> 30000L
        coinsReward >= 5 -> 15000L
        else -> 5000L
    }

    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_ad_watch)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        setCancelable(false)

        val tvAdType = findViewById<TextView>(R.id.tv_ad_type)
        val tvTimer = findViewById<TextView>(R.id.tv_timer)
        val tvCoins = findViewById<TextView>(R.id.tv_coins_reward)
        val progressBar = findViewById<ProgressBar>(R.id.progress_ad)
        val btnClose = findViewById<Button>(R.id.btn_close_ad)
        val tvStatus = findViewById<TextView>(R.id.tv_ad_status)

        tvAdType.text = adType
        tvCoins.text = "+${coinsReward} Coins"
        // The button stays disabled and dimmed until onFinish, so the reward callback cannot run
        // before the countdown ends.
        btnClose.isEnabled = false
        btnClose.alpha = 0.5f

        val totalSeconds = (adDuration / 1000).toInt()
        progressBar.max = totalSeconds

        countDownTimer = object : CountDownTimer(adDuration, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so with 15 seconds in total, a tick at 14,600 ms
                // reads 14 and the progress becomes 1 of 15.
                val secondsLeft = (millisUntilFinished / 1000).toInt()
                tvTimer.text = "${secondsLeft}s"
                progressBar.progress = totalSeconds - secondsLeft
                tvStatus.text = "Watching ad... ${secondsLeft}s remaining"
            }

            override fun onFinish() {
                tvTimer.text = "✓"
                progressBar.progress = totalSeconds
                tvStatus.text = "Ad completed! Claim your reward!"
                btnClose.isEnabled = true
                btnClose.alpha = 1.0f
                btnClose.text = "Claim ${coinsReward} Coins 🎉"
            }
        }.start()

        btnClose.setOnClickListener {
            countDownTimer?.cancel()
            dismiss()
            onAdCompleted()
        }
    }

    /**
     * Cancelling here stops ticks from touching the views after the dialog closes, whichever path
     * dismisses it.
     */
    override fun dismiss() {
        countDownTimer?.cancel()
        super.dismiss()
    }
}
