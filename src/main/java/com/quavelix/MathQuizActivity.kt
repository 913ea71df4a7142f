/*
 * Runs a daily-limited arithmetic quiz in which each correct answer, while today's count is under
 * the limit, shows an interstitial ad and then credits coins through FirebaseManager. onCreate
 * starts an asynchronous settings fetch and reads today's progress from SharedPreferences, then
 * binds views and shows the first equation. generateEquation sets currentAnswer, which the submit
 * listener compares with the typed number. The solved count resets whenever the stored date is not
 * today. The count is raised and saved only after a coin credit succeeds.
 */
package com.quavelix

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.quavelix.utils.FlyingCoinAnimationHelper
import com.quavelix.utils.HapticFeedbackHelper
import kotlin.random.Random

class MathQuizActivity : AppCompatActivity() {

    private lateinit var tvEquation: TextView
    private lateinit var etAnswer: EditText
    private lateinit var tvStatus: TextView
    private lateinit var btnSubmit: Button
    private lateinit var lottieConfetti: com.airbnb.lottie.LottieAnimationView

    /**
     * Expected result of the equation on screen; every generateEquation call replaces it.
     */
    private var currentAnswer = 0
    /**
     * Reward and limit keep these defaults until fetchSettings reads the settings document.
     */
    private var rewardAmount = 5L
    private var quizLimit = 7
    /**
     * Quizzes credited today, loaded by loadDailyProgress and raised only in the addCoins success
     * callback.
     */
    private var solvedCount = 0
    /**
     * The preference file and keys are shared by loadDailyProgress and incrementSolvedCount.
     */
    private val PREF_NAME = "math_quiz_prefs"
    private val KEY_DATE = "last_math_date"
    private val KEY_COUNT = "math_solved_count"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_math_quiz)
        
        // The fetch completes later; its listener re-runs generateEquation so the status line
        // reflects the fetched limit.
        fetchSettings()
        loadDailyProgress()

        tvEquation = findViewById(R.id.tv_equation)
        etAnswer = findViewById(R.id.et_answer)
        tvStatus = findViewById(R.id.tv_quiz_status)
        btnSubmit = findViewById(R.id.btn_submit)
        lottieConfetti = findViewById(R.id.lottie_confetti)
        
        findViewById<android.widget.ImageView>(R.id.btn_back).setOnClickListener { finish() }
        
        generateEquation()

        btnSubmit.setOnClickListener {
            // toIntOrNull gives null for blank, non-numeric or out-of-Int-range text; for example
            // "abc" only shows the toast.
            val userAnswer = etAnswer.text.toString().toIntOrNull()
            if (userAnswer == null) {
                Toast.makeText(this, "Please enter a valid number.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // A wrong answer keeps the same equation so the user can retry it.
            if (userAnswer == currentAnswer) {
                // The limit is checked only after a correct answer: with 7 solved and a limit of
                // 7, the answer is accepted but nothing is credited.
                if (solvedCount < quizLimit) {
                    processReward()
                } else {
                    Toast.makeText(this, "Daily limit reached for Math Quiz.", Toast.LENGTH_LONG).show()
                }
            } else {
                tvStatus.text = "Incorrect! Try again."
                tvStatus.setTextColor(resources.getColor(android.R.color.holo_red_light, null))
            }
        }
    }

    private fun fetchSettings() {
        FirebaseManager.db.collection("settings").document("app_version").get()
            .addOnSuccessListener { doc ->
                if (doc.exists()) {
                    // Missing fields fall back to the same values as the field initializers.
                    rewardAmount = doc.getLong("reward_quiz") ?: 5L
                    quizLimit = doc.getLong("quiz_limit")?.toInt() ?: 7
                    generateEquation() // Update status text with new limit
                }
            }
    }

    private fun generateEquation() {
        // The upper bound of nextInt is exclusive, so operands are 1..19 and sums range from 2 to
        // 38.
        val num1 = Random.nextInt(1, 20)
        val num2 = Random.nextInt(1, 20)
        val operator = if (Random.nextBoolean()) "+" else "-"

        if (operator == "+") {
            currentAnswer = num1 + num2
            tvEquation.text = "$num1 + $num2 = ?"
        } else {
            // Ensure non-negative result
            val max = maxOf(num1, num2)
            val min = minOf(num1, num2)
            currentAnswer = max - min
            tvEquation.text = "$max - $min = ?"
        }
        
        etAnswer.text.clear()
        // With limit 7 and 3 solved, this shows "4 / 7 remaining".
        val remaining = quizLimit - solvedCount
        tvStatus.text = "Solve carefully! ($remaining / $quizLimit remaining)"
        tvStatus.setTextColor(resources.getColor(R.color.accent, null))
    }

    private fun loadDailyProgress() {
        val prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val lastDate = prefs.getString(KEY_DATE, "")
        // Days are compared as local-date strings in yyyy-MM-dd form; any stored date other than
        // today's resets the count to zero and stores today.
        val currentDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
        
        if (lastDate != currentDate) {
            solvedCount = 0
            prefs.edit().putString(KEY_DATE, currentDate).putInt(KEY_COUNT, 0).apply()
        } else {
            solvedCount = prefs.getInt(KEY_COUNT, 0)
        }
    }

    /**
     * Saves solvedCount as it already stands, so callers raise it first; the date is rewritten so
     * the next loadDailyProgress treats it as today's count.
     */
    private fun incrementSolvedCount() {
        val prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val currentDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
        prefs.edit().putString(KEY_DATE, currentDate).putInt(KEY_COUNT, solvedCount).apply()
    }

    private fun processReward() {
        // Disabling submit blocks repeat submissions while the ad and the credit are pending; both
        // addCoins callbacks re-enable it.
        btnSubmit.isEnabled = false
        tvStatus.text = "Correct! Loading Ad..."
        tvStatus.setTextColor(resources.getColor(android.R.color.holo_green_light, null))
        
        // All crediting runs inside the callback passed to showInterstitial.
        AdsManager.showInterstitial(this) {
            // The !! operator throws if no user id is present.
            val currentUid = FirebaseManager.currentUid!!
            FirebaseManager.addCoins(currentUid, rewardAmount, { newBalance ->
                // Only a saved reward uses up one of today's quizzes
                solvedCount++
                incrementSolvedCount()
                FirebaseManager.recordTransaction(currentUid, "MATH_QUIZ", rewardAmount, "Math Quiz Reward")
                Toast.makeText(this, "Success! +$rewardAmount Coins", Toast.LENGTH_SHORT).show()
                // Any failure to create or start the player is caught and printed, so the
                // remaining success steps still run; the player is released when playback
                // completes.
                try {
                    val mp = android.media.MediaPlayer.create(this, R.raw.sound_success)
                    mp.start()
                    mp.setOnCompletionListener { it.release() }
                } catch (e: Exception) { e.printStackTrace() }
                HapticFeedbackHelper.success(this)
                FlyingCoinAnimationHelper.playFlyingCoinAnimation(this, btnSubmit)
                lottieConfetti.visibility = android.view.View.VISIBLE
                lottieConfetti.playAnimation()
                // Runs after solvedCount is raised, so the new status line shows one fewer
                // remaining.
                generateEquation() // reset for next equation
                btnSubmit.isEnabled = true
            }, {
                // On failure the count is not changed and the same equation remains, so the user
                // can submit again.
                Toast.makeText(this, "Failed to add reward.", Toast.LENGTH_SHORT).show()
                btnSubmit.isEnabled = true
            })
        }
    }
}
