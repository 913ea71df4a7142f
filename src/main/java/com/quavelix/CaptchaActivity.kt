/*
 * Runs a captcha screen that pays coins for correctly typed codes, up to a daily limit. onCreate
 * loads remote reward settings and today's stored progress, then draws a random code and wires the
 * submit button. A correct answer under the limit goes through processReward, which shows an
 * interstitial ad and credits coins. Only when that credit is saved does it raise solvedCount,
 * persist it and draw a new code. A wrong answer draws a new code at once, and the stored count
 * resets whenever the local date string changes.
 */
package com.quavelix

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import com.quavelix.utils.FlyingCoinAnimationHelper
import com.quavelix.utils.HapticFeedbackHelper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CaptchaActivity : AppCompatActivity() {

    private lateinit var tvCaptcha: TextView
    private lateinit var etAnswer: EditText
    private lateinit var tvStatus: TextView
    private lateinit var btnSubmit: Button
    private lateinit var lottieConfetti: com.airbnb.lottie.LottieAnimationView

    /**
     * Holds the expected answer and is replaced by every generateCaptcha call. The reward and
     * limit defaults hold until the fetchSettings callback overwrites them.
     */
    private var currentCaptcha = ""
    private var rewardAmount = 5L
    private var captchaLimit = 7
    private var solvedCount = 0

    // SharedPreferences for Daily Limit
    private val PREF_NAME = "captcha_prefs"
    /**
     * The count and the date it belongs to are written together, so a stored count is only used
     * when its date matches today.
     */
    private val KEY_DATE = "last_captcha_date"
    private val KEY_COUNT = "captcha_solved_count"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_captcha)

        // fetchSettings returns at once and its result arrives later to redraw the status.
        // loadDailyProgress must run before generateCaptcha so the remaining count shown uses the
        // stored solvedCount.
        fetchSettings()
        loadDailyProgress()

        tvCaptcha = findViewById(R.id.tv_captcha)
        etAnswer = findViewById(R.id.et_captcha_answer)
        tvStatus = findViewById(R.id.tv_captcha_status)
        btnSubmit = findViewById(R.id.btn_submit_captcha)
        lottieConfetti = findViewById(R.id.lottie_confetti)

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        generateCaptcha()

        btnSubmit.setOnClickListener {
            val userAnswer = etAnswer.text.toString().trim()
            
            if (userAnswer.isEmpty()) {
                Toast.makeText(this, "Please enter captcha first.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // An exact, case-sensitive match is required. The limit is checked only after a
            // correct answer, and at the limit the same code stays on screen.
            if (userAnswer == currentCaptcha) {
                if (solvedCount < captchaLimit) {
                    processReward()
                } else {
                    Toast.makeText(this, "Daily limit reached for Captcha.", Toast.LENGTH_LONG).show()
                }
            } else {
                generateCaptcha() // Regenerate on failure
                tvStatus.text = "Incorrect! Case Sensitive."
                tvStatus.setTextColor(resources.getColor(android.R.color.holo_red_light, null))
            }
        }
    }

    private fun fetchSettings() {
        FirebaseManager.db.collection("settings").document("app_version").get()
            .addOnSuccessListener { doc ->
                if (doc.exists()) {
                    // Missing fields fall back to 5 coins and 7 captchas.
                    rewardAmount = doc.getLong("reward_captcha") ?: 5L
                    captchaLimit = doc.getLong("captcha_limit")?.toInt() ?: 7
                    generateCaptcha() // Refresh the remaining count shown
                }
            }
    }

    private fun generateCaptcha() {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val length = 5
        // Five characters are drawn independently from 62 letters and digits, so repeats are
        // allowed.
        currentCaptcha = (1..length).map { chars.random() }.joinToString("")
        tvCaptcha.text = currentCaptcha
        etAnswer.text.clear()
        // With a limit of 7 and 2 solved this reads "5 / 7 remaining".
        tvStatus.text = "Type carefully! (${captchaLimit - solvedCount} / $captchaLimit remaining)"
        tvStatus.setTextColor(resources.getColor(R.color.accent, null))
    }

    private fun loadDailyProgress() {
        val prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val lastDate = prefs.getString(KEY_DATE, "")
        // The day key comes from the device clock and time zone. Any mismatch, including an empty
        // value on first run, resets the count to 0 and stores today's date.
        val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        if (lastDate != currentDate) {
            solvedCount = 0
            prefs.edit().putString(KEY_DATE, currentDate).putInt(KEY_COUNT, 0).apply()
        } else {
            solvedCount = prefs.getInt(KEY_COUNT, 0)
        }
    }

    /**
     * Adds nothing itself: it saves the already incremented solvedCount and stamps it with today's
     * date.
     */
    private fun incrementSolvedCount() {
        val prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        prefs.edit().putString(KEY_DATE, currentDate).putInt(KEY_COUNT, solvedCount).apply()
    }

    private fun processReward() {
        // Stays disabled until addCoins reports success or failure.
        btnSubmit.isEnabled = false // Prevent double submits
        tvStatus.text = "Correct! Loading Ad..."
        tvStatus.setTextColor(resources.getColor(android.R.color.holo_green_light, null))

        // Coins are credited only from inside the ad callback, so the reward waits for the
        // interstitial step to finish.
        AdsManager.showInterstitial(this) {
            FirebaseManager.addCoins(
                FirebaseManager.currentUid!!,
                rewardAmount,
                onSuccess = { _ ->
                    // Only a saved reward uses up one of today's captchas
                    solvedCount++
                    incrementSolvedCount()
                    FirebaseManager.recordTransaction(
                        FirebaseManager.currentUid!!,
                        "CAPTCHA", rewardAmount, "Captcha Reward"
                    )
                    Toast.makeText(this, "Success! +$rewardAmount Coins", Toast.LENGTH_SHORT).show()
                    
                    // Play success sound
                    try {
                        val mediaPlayer = android.media.MediaPlayer.create(this, R.raw.sound_success)
                        mediaPlayer.start()
                        // The player releases itself when playback ends.
                        mediaPlayer.setOnCompletionListener { it.release() }
                    } catch (e: Exception) { e.printStackTrace() }
                    
                    // Haptic feedback
                    HapticFeedbackHelper.success(this)
                    
                    // Flying coin animation
                    FlyingCoinAnimationHelper.playFlyingCoinAnimation(this, btnSubmit)
                    
                    // Confetti
                    lottieConfetti.visibility = android.view.View.VISIBLE
                    lottieConfetti.playAnimation()
                    
                    generateCaptcha() // Next captcha
                    btnSubmit.isEnabled = true
                },
                onFailure = {
                    Toast.makeText(this, "Failed to add reward.", Toast.LENGTH_SHORT).show()
                    btnSubmit.isEnabled = true
                }
            )
        }
    }
}
