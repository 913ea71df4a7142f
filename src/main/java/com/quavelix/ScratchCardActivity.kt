/*
 * Runs a daily-limited scratch card. On start it reads the scratch limit from a settings document,
 * then the user's record to count today's scratches, and from those either arms the card with a
 * random reward or locks it revealed. A fully scratched card shows an interstitial ad before the
 * claim button appears. Claiming writes coins, the new count and today's date in one update, then
 * refreshes the screen so the next card is dealt or the limit message shows. The three mutable
 * fields are shared by these asynchronous callbacks.
 */
package com.quavelix

import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.quavelix.customs.ScratchView
import com.quavelix.utils.FlyingCoinAnimationHelper
import com.quavelix.utils.HapticFeedbackHelper
import com.airbnb.lottie.LottieAnimationView
import com.google.firebase.firestore.FieldValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ScratchCardActivity : AppCompatActivity() {

    private lateinit var scratchView: ScratchView
    private lateinit var tvWinAmount: TextView
    private lateinit var tvRemainingScratches: TextView
    private lateinit var btnClaimScratch: Button
    private lateinit var lottieConfetti: LottieAnimationView

    
    /**
     * Zero means nothing to claim. prepareScratchCard sets it, and a successful claim clears it so
     * a repeated tap returns early.
     */
    private var currentReward = 0
    private var todayScratches = 0
    /**
     * Default limit, kept when the settings document or its field is missing.
     */
    private var maxScratches = 3

    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scratch_card)

        fetchSettings()

        scratchView = findViewById(R.id.scratch_view)
        tvWinAmount = findViewById(R.id.tv_win_amount)
        tvRemainingScratches = findViewById(R.id.tv_remaining_scratches)
        btnClaimScratch = findViewById(R.id.btn_claim_scratch)
        lottieConfetti = findViewById(R.id.lottie_confetti)

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        // Showing the ad only while the claim button is still hidden stops a repeated completion
        // callback from showing it again.
        scratchView.onScratchComplete = {
            if (currentReward > 0) {
                if (btnClaimScratch.visibility == View.GONE) {
                    AdsManager.showInterstitial(this) {
                        btnClaimScratch.visibility = View.VISIBLE
                    }
                }
            }
        }

        btnClaimScratch.setOnClickListener { claimReward() }

    }

    private fun fetchSettings() {
        FirebaseManager.db.collection("settings").document("app_version").get()
            .addOnSuccessListener { doc ->
                if (doc.exists()) {
                    // The complete listener below also runs after a failed read, so the count
                    // still loads with the limit left at 3.
                    maxScratches = doc.getLong("scratch_limit")?.toInt() ?: 3
                }
            }
            // The count loads once the limit is known, so the card is prepared only once
            .addOnCompleteListener { checkScratchCount() }
    }

    private fun checkScratchCount() {
        // Without a signed-in user nothing loads and the card is never prepared.
        val uid = FirebaseManager.currentUid ?: return
        FirebaseManager.db.collection("users").document(uid).get()
            .addOnSuccessListener { doc ->
                if (doc.exists()) {
                    val lastDate = doc.getString("lastScratchDate") ?: ""
                    val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
                    
                    // A stored date from an earlier day counts as zero scratches today. The same
                    // day keeps the stored count, which defaults to 0 when absent.
                    if (lastDate != today) {
                        todayScratches = 0
                    } else {
                        todayScratches = doc.getLong("todayScratchCount")?.toInt() ?: 0
                    }
                    
                    // If the user document does not exist, the screen is never updated.
                    updateUI()
                }
            }
            .addOnFailureListener {
                Toast.makeText(this, "Failed to load info", Toast.LENGTH_SHORT).show()
                finish()
            }
    }

    private fun updateUI() {
        // With a limit of 3 and 2 used, 1 remains and a fresh card is dealt. At 3 or more used,
        // remaining is 0 or negative and the card is locked.
        val remaining = maxScratches - todayScratches
        if (remaining > 0) {
            tvRemainingScratches.text = "You have $remaining scratches left today!"
            prepareScratchCard()
        } else {
            tvRemainingScratches.text = "No scratches left. Come back tomorrow!"
            scratchView.isScratchEnabled = false
            // The card is revealed so the zero amount shows without scratching.
            scratchView.forceReveal()
            tvWinAmount.text = "0"
            findViewById<TextView>(R.id.tv_win_text).text = "Come back tomorrow"
        }
    }

    private fun prepareScratchCard() {
        val rewards = listOf(5, 10, 15, 20, 25, 50)
        // One of six amounts is picked, and the claim button stays hidden until scratching
        // completes.
        currentReward = rewards.random()
        tvWinAmount.text = currentReward.toString()
        btnClaimScratch.visibility = View.GONE
        scratchView.reset()
        scratchView.isScratchEnabled = true
    }

    private fun claimReward() {
        if (currentReward <= 0) return
        val uid = FirebaseManager.currentUid ?: return
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        btnClaimScratch.isEnabled = false
        btnClaimScratch.text = "Processing..."

                // Coins use server-side increments, but the count is written as an absolute value.
                // On a new day this sets it to 1 alongside the new date.
                val updates = hashMapOf<String, Any>(
            "coins" to FieldValue.increment(currentReward.toLong()),
            "totalEarned" to FieldValue.increment(currentReward.toLong()),
            "todayEarned" to FieldValue.increment(currentReward.toLong()),
            "todayScratchCount" to todayScratches + 1,
            "lastScratchDate" to today
        )

        FirebaseManager.db.collection("users").document(uid).update(updates).addOnSuccessListener {
            FirebaseManager.recordTransaction(uid, "REWARD", currentReward.toLong(), "Scratch Card Win")
            // Keeps the local count equal to the value just written, so updateUI computes the
            // right remainder.
            todayScratches++
            currentReward = 0

            // Play success sound
            try {
                val mediaPlayer = MediaPlayer.create(this, R.raw.sound_success)
                mediaPlayer.start()
                // Releases the player once playback finishes.
                mediaPlayer.setOnCompletionListener { it.release() }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            HapticFeedbackHelper.success(this)
            FlyingCoinAnimationHelper.playFlyingCoinAnimation(this, btnClaimScratch)
            
            lottieConfetti.visibility = View.VISIBLE
            lottieConfetti.playAnimation()

            SuccessDialog.show(this, "You Won!", "You have received the scratch card coins.")
            
            btnClaimScratch.isEnabled = true
            btnClaimScratch.text = "CLAIM REWARD"
            // Either deals the next card or shows the limit message.
            updateUI()

        }.addOnFailureListener {
            // currentReward is left unchanged on failure, so the user can retry the same claim.
            btnClaimScratch.isEnabled = true
            btnClaimScratch.text = "CLAIM REWARD"
            Toast.makeText(this, "Error claiming reward", Toast.LENGTH_SHORT).show()
        }
    }
}
