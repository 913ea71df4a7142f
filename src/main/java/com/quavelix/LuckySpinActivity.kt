/*
 * Runs a prize wheel with a daily limit. A button press picks a sector by weighted random draw and
 * animates the wheel view to it, while a handler plays ticks that slow down along with the wheel.
 * When the animation ends, an interstitial is shown and the prize is recorded through
 * FirebaseManager. Two asynchronous reads fill the shared state: the spin limit from the settings
 * document, and today's count and balance from the user record, and each ends in updateUI.
 * isSpinning stays true from the press until the reward write answers, so presses made during the
 * animation, the ad or the write are ignored.
 */
package com.quavelix

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.quavelix.utils.HapticFeedbackHelper
import java.util.Random

class LuckySpinActivity : AppCompatActivity() {

    private lateinit var wheel: View
    private lateinit var btnSpin: Button
    private lateinit var tvResult: TextView
    private lateinit var tvLimit: TextView
    private lateinit var btnBack: ImageView
    private lateinit var tvCoins: TextView

    /**
     * Coin prizes in wheel order. The same index picks the weight in spinWheel and the angle the
     * wheel stops at. With eight entries, sectorDegrees is 45.
     */
    private val sectors = listOf(10, 50, 100, 20, 5, 200, 0, 500)
    private val sectorDegrees = 360f / sectors.size
    
    /**
     * Set by loadSpinData and raised by one only after a reward write succeeds. The click handler
     * and updateUI both compare it with dailySpinLimit.
     */
    private var todaySpins = 0
    private var dailySpinLimit = 10 // Default
    private var isSpinning = false
    private val random = Random()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lucky_spin)

        // The read is asynchronous, so dailySpinLimit stays at 10 until its answer arrives.
        fetchSettings()

        wheel = findViewById(R.id.wheel_rotating_layout)
        btnSpin = findViewById(R.id.btn_spin_now)
        tvResult = findViewById(R.id.tv_spin_result)
        tvLimit = findViewById(R.id.tv_spin_limit)
        btnBack = findViewById(R.id.btn_back_spin)
        tvCoins = findViewById(R.id.tv_header_coins)

        btnBack.setOnClickListener { finish() }

        loadSpinData()

        btnSpin.setOnClickListener {
            if (!isSpinning) {
                if (todaySpins < dailySpinLimit) {
                    spinWheel()
                } else {
                    Toast.makeText(this, "Daily limit reached! Come back tomorrow.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun fetchSettings() {
        FirebaseManager.db.collection("settings").document("app_version").get()
            .addOnSuccessListener { doc ->
                if (doc.exists()) {
                    // A document without spin_limit falls back to 10, while a missing document
                    // leaves the current limit unchanged.
                    dailySpinLimit = doc.getLong("spin_limit")?.toInt() ?: 10
                    updateUI()
                }
            }
    }

    private fun loadSpinData() {
        // With no signed-in user nothing is read, and the labels keep their layout text.
        val uid = FirebaseManager.currentUid ?: return
        FirebaseManager.fetchUserData(uid, { data ->
            val balance = data["coins"]?.toString() ?: "0"
            tvCoins.text = balance
            
            // A missing or non-Long timestamp becomes 0, whose date never matches today, so the
            // stored count is then ignored.
            val lastSpinDate = (data["lastSpinDate"] as? Long) ?: 0L
            val currentSpins = (data["todaySpinsCount"] as? Long)?.toInt() ?: 0
            
            val calLast = java.util.Calendar.getInstance().apply { timeInMillis = lastSpinDate }
            val calNow = java.util.Calendar.getInstance()

            // A day counts as the same only if both day-of-year and year match in the device's
            // time zone. For example, day 5 of two different years is still a new day.
            if (calLast.get(java.util.Calendar.DAY_OF_YEAR) != calNow.get(java.util.Calendar.DAY_OF_YEAR) ||
                calLast.get(java.util.Calendar.YEAR) != calNow.get(java.util.Calendar.YEAR)) {
                todaySpins = 0 // Reset for new day (locally)
            } else {
                todaySpins = currentSpins
            }
            updateUI()
        }, { 
            todaySpins = 0 // If error, allow spin
            updateUI()
        })
    }

    private fun updateUI() {
        tvLimit.text = "Daily Spins: $todaySpins/$dailySpinLimit"
        // Below the limit, the button is re-enabled only when no spin is running, so a late answer
        // from either read cannot unlock it mid-spin.
        if (todaySpins >= dailySpinLimit) {
            btnSpin.isEnabled = false
            btnSpin.alpha = 0.5f
            btnSpin.text = "LIMIT REACHED"
        } else if (!isSpinning) {
            // A higher limit from settings can arrive after the count
            btnSpin.isEnabled = true
            btnSpin.alpha = 1f
            btnSpin.text = "SPIN NOW"
        }
    }

    private fun spinWheel() {
        isSpinning = true
        btnSpin.isEnabled = false
        tvResult.text = "Spinning..."

        // 1. Weighted Random Logic
        // 200 (index 5) has low probability
        // 10 and 20 have high probability
        val weights = listOf(35, 10, 2, 30, 15, 1, 6, 1) // Sum = 100. Index 5 (200) is 1%.
        val totalWeight = weights.sum()
        // nextInt gives 0 to totalWeight-1, and subtracting each weight in turn finds the bucket
        // the draw falls in. Example: 40 minus 35 leaves 5, and minus 10 gives -5, so index 1 is
        // chosen and pays 50 coins. The loop always breaks, because the draw is below the sum.
        var randomWeight = random.nextInt(totalWeight)
        var randomSectorIndex = 0
        
        for (i in weights.indices) {
            randomWeight -= weights[i]
            if (randomWeight < 0) {
                randomSectorIndex = i
                break
            }
        }

        // Stop the wheel at -(index * sectorDegrees)
        val degreesToStop = -(randomSectorIndex * sectorDegrees)
        
        // Adds an offset of -15 to +14 degrees around the sector angle. For example, index 1 with
        // offset 0 gives 3600 - 45 = 3555 degrees.
        val randomVariation = random.nextInt(30).toFloat() - 15f 
        
        // 10 full rotations + degreesToStop
        val spinRotation = (360 * 10) + degreesToStop + randomVariation

        // Rotation always starts at 0, so each spin begins from the same angle wherever the
        // previous one stopped.
        val animator = ObjectAnimator.ofFloat(wheel, "rotation", 0f, spinRotation).apply {
            duration = 4000
            interpolator = DecelerateInterpolator()
        }

        val toneGenerator = android.media.ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 100)
        var isTicking = true
        
        // Variable Frequency Ticking
        val tickHandler = android.os.Handler(android.os.Looper.getMainLooper())
        val animDuration = 4000L
        // Ticks are timed against the wall clock and animDuration, which matches the animator's
        // duration, not against the animator's own progress.
        val startTime = System.currentTimeMillis()
        
        val tickRunnable = object : Runnable {
            override fun run() {
                if (!isTicking) return
                val currentTime = System.currentTimeMillis()
                val elapsed = currentTime - startTime
                val progress = elapsed.toFloat() / animDuration
                
                if (progress >= 1f) {
                    isTicking = false
                    return
                }

                // Simulated speed decreases like 1 - sqrt(t)
                val speedFactor = 1f - Math.pow(progress.toDouble(), 0.5).toFloat()
                
                // Once speedFactor falls to 0.05 or below (sqrt(progress) 0.95, so progress about
                // 0.90, about 3.6 s in), the runnable is not posted again and ticking ends.
                if (speedFactor > 0.05f) {
                    try {
                        // Play short tick sound
                         toneGenerator.startTone(44, 30)
                         // Interval increases as speed decreases, capped at 600ms
                         val nextDelay = (50 / (0.01f + speedFactor)).toLong()
                         // The delay is 50/(0.01+speed). Speed 1 gives about 49 ms, speed 0.5 at
                         // progress 0.25 gives 98 ms, and speed 0.06 would give 714 ms, which is
                         // capped to 600.
                         tickHandler.postDelayed(this, nextDelay.coerceAtMost(600))
                    } catch (e: Exception) { e.printStackTrace() }
                }
            }
        }
        
        tickHandler.post(tickRunnable)

        animator.addListener(object : android.animation.Animator.AnimatorListener {
            override fun onAnimationStart(animation: android.animation.Animator) {}
            override fun onAnimationEnd(animation: android.animation.Animator) {
                isTicking = false
                // Pending ticks are removed before the tone generator is released, so the runnable
                // cannot use it afterwards.
                tickHandler.removeCallbacks(tickRunnable)
                toneGenerator.release()

                // The prize is recorded only from the interstitial's callback, and isSpinning
                // stays true until then.
                AdsManager.showInterstitial(this@LuckySpinActivity) {
                    // The spin ends when handleReward's write has answered
                    val wonCoins = sectors[randomSectorIndex]
                    handleReward(wonCoins)
                }
            }
            // A cancelled spin records no reward and only clears the spin and tick state.
            override fun onAnimationCancel(animation: android.animation.Animator) {
                isSpinning = false
                isTicking = false
                tickHandler.removeCallbacks(tickRunnable)
                toneGenerator.release()
            }
            override fun onAnimationRepeat(animation: android.animation.Animator) {}
        })

        animator.start()
    }

    fun handleReward(coins: Int) {
        val uid = FirebaseManager.currentUid ?: return
        
        // The success callback counts the spin and settles the UI. The failure callback leaves
        // todaySpins unchanged, so a failed write does not use up a spin.
        FirebaseManager.addSpinReward(uid, coins, {
            todaySpins++
            updateUI()
            
            if (coins > 0) {
                HapticFeedbackHelper.success(this)
                tvResult.text = "Congratulations! You won $coins Coins!"
                tvResult.setTextColor(resources.getColor(R.color.success, null))
                Toast.makeText(this, "+$coins Coins Added!", Toast.LENGTH_SHORT).show()
            } else {
                tvResult.text = "Better luck next time!"
                tvResult.setTextColor(resources.getColor(R.color.error, null))
            }

            isSpinning = false
            // Stays disabled when this spin used the last allowed one.
            btnSpin.isEnabled = todaySpins < dailySpinLimit
            
            // Refresh balance UI
            FirebaseManager.getUserRef(uid).get().addOnSuccessListener { doc ->
                val newBalance = doc.getLong("coins") ?: 0L
                tvCoins.text = newBalance.toString()
            }

        }, {
            tvResult.text = "Error updating reward: ${it.message}"
            tvResult.setTextColor(resources.getColor(R.color.error, null))
            isSpinning = false
            btnSpin.isEnabled = true
        })
    }

    private fun updateSpinStats() {
    }
}
