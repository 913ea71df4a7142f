/*
 * Shows referral milestones, each with a progress bar and a claim button. loadProgress reads the
 * settings document and may replace the built-in milestone list, then calls fetchUserProgress
 * whether or not that read succeeds. fetchUserProgress loads the user's referral count and claimed
 * milestone ids, and updateList rebuilds one row per milestone from them. A successful claim runs
 * loadProgress again, which reloads both settings and user data so the row shows as claimed.
 */
package com.quavelix

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.card.MaterialCardView

class MilestonesActivity : AppCompatActivity() {

    private lateinit var container: LinearLayout
    private lateinit var tvTotalRefers: TextView

    /**
     * Used when the settings document is missing or cannot be read; ids m1 to m5 are matched
     * against the user's claimedMilestones, and the remote list reuses the same id pattern.
     */
    private var milestones = listOf(
        Milestone("m1", "Junior Referrer", 5, 500, R.drawable.ic_medal_bronze),
        Milestone("m2", "Rising Star", 10, 1500, R.drawable.ic_medal_silver),
        Milestone("m3", "Refer King", 25, 5000, R.drawable.ic_medal_gold),
        Milestone("m4", "Diamond Referrer", 50, 12000, R.drawable.ic_trophy),
        Milestone("m5", "Ultimate Inviter", 100, 30000, R.drawable.ic_glow_sparkle)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_milestones)

        container = findViewById(R.id.milestones_container)
        tvTotalRefers = findViewById(R.id.tv_total_refers)
        
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        loadProgress()
    }

    private fun loadProgress() {
        // Without a signed-in user nothing is fetched and no rows are added.
        val uid = FirebaseManager.currentUid ?: return
        
        FirebaseManager.db.collection("settings").document("app_version").get()
            .addOnSuccessListener { doc ->
                if (doc.exists()) {
                    // The count defaults to 5. A count of 3 builds m1 to m3, and 0 or a negative
                    // value gives an empty range, so no rows appear.
                    val count = doc.getLong("milestones_count")?.toInt() ?: 5
                    val dynamicMilestones = mutableListOf<Milestone>()
                    for (i in 1..count) {
                        val title = doc.getString("m${i}_title") ?: "Milestone $i"
                        // With no remote fields, position 2 becomes "Milestone 2" with a target of
                        // 20 and a reward of 2000.
                        val target = doc.getLong("m${i}_target")?.toInt() ?: i * 10
                        val reward = doc.getLong("m${i}_reward") ?: i * 1000L
                        
                        // Automatically assign an icon based on position
                        val icon = when (i) {
                            1 -> R.drawable.ic_medal_bronze
                            2 -> R.drawable.ic_medal_silver
                            3 -> R.drawable.ic_medal_gold
                            4 -> R.drawable.ic_trophy
                            else -> R.drawable.ic_glow_sparkle
                        }
                        
                        dynamicMilestones.add(Milestone("m$i", title, target, reward, icon))
                    }
                    // The list is replaced only when the document exists; otherwise the earlier
                    // list stays.
                    milestones = dynamicMilestones
                }
                // Runs after the list is chosen so the rows match it; the failure path below still
                // shows progress using the current list.
                fetchUserProgress(uid)
            }
            .addOnFailureListener {
                fetchUserProgress(uid)
            }
    }

    private fun fetchUserProgress(uid: String) {
        FirebaseManager.fetchUserData(uid, onSuccess = { data ->
            val totalRefers = (data["referrals"] as? Long)?.toInt() ?: 0
            val claimed = (data["claimedMilestones"] as? List<String>) ?: emptyList()
            
            tvTotalRefers.text = totalRefers.toString()
            updateList(totalRefers, claimed)
        }, onFailure = {
            Toast.makeText(this, "Error loading data", Toast.LENGTH_SHORT).show()
        })
    }

    private fun updateList(current: Int, claimed: List<String>) {
        // Clearing first stops reloads after a claim from stacking duplicate rows.
        container.removeAllViews()
        val inflater = LayoutInflater.from(this)
        
        for (m in milestones) {
            // Inflating with attachToRoot false lets addView below attach each row exactly once.
            val view = inflater.inflate(R.layout.item_milestone, container, false)
            
            view.findViewById<TextView>(R.id.tv_milestone_title).text = m.title
            view.findViewById<TextView>(R.id.tv_milestone_reward).text = "Reward: ${m.reward} Coins"
            view.findViewById<TextView>(R.id.tv_milestone_progress_text).text = "$current/${m.target}"
            
            val pb = view.findViewById<ProgressBar>(R.id.pb_milestone)
            pb.max = m.target
            // Progress is capped at the target; 30 referrals against a target of 25 fill the bar
            // while the text reads "30/25".
            pb.progress = minOf(current, m.target)
            
            val btn = view.findViewById<Button>(R.id.btn_claim_milestone)
            val iconCard = view.findViewById<MaterialCardView>(R.id.card_icon)
            val icon = view.findViewById<ImageView>(R.id.iv_milestone_icon)
            
            icon.setImageResource(m.iconRes)
            
            // Claimed is checked before reached, so a claimed milestone stays disabled even when
            // current meets the target.
            if (claimed.contains(m.id)) {
                btn.text = "Claimed ✓"
                btn.isEnabled = false
                btn.alpha = 0.6f
                iconCard.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor("#334CAF50")))
                icon.imageTintList = ColorStateList.valueOf(Color.parseColor("#4CAF50"))
            } else if (current >= m.target) {
                // The escaped dollar sign prints literally, for example "Claim $500 Bonus".
                btn.text = "Claim \$${m.reward} Bonus"
                btn.isEnabled = true
                btn.setOnClickListener { claim(m) }
                iconCard.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor("#33FFD700")))
                icon.imageTintList = ColorStateList.valueOf(Color.parseColor("#FFD700"))
            } else {
                // For example, 3 referrals against a target of 10 show "Need 7 more".
                btn.text = "Locked (Need ${m.target - current} more)"
                btn.isEnabled = false
                btn.alpha = 0.5f
                iconCard.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor("#12FFFFFF")))
                icon.imageTintList = ColorStateList.valueOf(Color.parseColor("#66FFFFFF"))
            }
            
            container.addView(view)
        }
    }

    private fun claim(m: Milestone) {
        val uid = FirebaseManager.currentUid ?: return
        // Success records a transaction and reruns loadProgress to refresh every row; failure
        // shows the value that claimMilestoneReward passes back.
        FirebaseManager.claimMilestoneReward(uid, m.id, m.reward, onSuccess = {
            FirebaseManager.recordTransaction(uid, "MILESTONE_BONUS", m.reward, "Reward for reaching ${m.title}!")
            Toast.makeText(this, "Success! ${m.reward} coins added 🎉", Toast.LENGTH_LONG).show()
            loadProgress()
        }, onFailure = {
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
        })
    }
}
