/*
 * Shows the signed-in user's home screen and keeps it in step with their stored data. A Firestore
 * snapshot subscription drives the balance, today's earnings, the avatar, the daily-streak button
 * and the daily ad-goal ring. A separate one-shot settings read supplies the notice, the daily ad
 * limit, the support link and whether the referral contest is shown. Both sources write shared
 * fields that updateDailyProgressUI reads, so whichever one arrives last sets the progress
 * display. The daily claim first plays a rewarded ad and only then asks FirebaseManager to grant
 * the bonus.
 */
package com.quavelix

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.quavelix.utils.AnimationUtilsHelper
import com.quavelix.utils.NumberAnimationUtils
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.firebase.firestore.ListenerRegistration

class HomeFragment : Fragment() {

    private lateinit var circularProgressBar: ProgressBar
    /**
     * Holds the one live user-data subscription. startListening removes the old one before
     * registering again, and onDestroyView removes it, so repeated refreshes do not stack
     * listeners that write to the same views.
     */
    private var firestoreListener: ListenerRegistration? = null
    /**
     * Updated from todayAdsWatched in every snapshot; updateDailyProgressUI compares it with
     * dailyAdLimit.
     */
    private var todayAdsCount = 0
    private lateinit var tvBalance: TextView
    private lateinit var tvDailyProgress: TextView
    private lateinit var tvRemainingAds: TextView
    private lateinit var tvTodayEarned: TextView
    private lateinit var tvTotalEarned: TextView
    private lateinit var tvUsername: TextView
    /**
     * Replaced by the ad_limit setting when fetchSettings succeeds; until then the ring and text
     * are measured against 20.
     */
    private var dailyAdLimit = 20 // Default limit

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // UI binding
        tvBalance = view.findViewById(R.id.tv_balance)
        tvTotalEarned = view.findViewById(R.id.tv_total_earned)
        tvTodayEarned = view.findViewById(R.id.tv_today_earned)
        tvUsername = view.findViewById(R.id.tv_username)
        tvDailyProgress = view.findViewById(R.id.tv_daily_progress)
        tvRemainingAds = view.findViewById(R.id.tv_remaining_ads)
        circularProgressBar = view.findViewById(R.id.circular_progress)
        val shimmerContainer: ShimmerFrameLayout = view.findViewById(R.id.shimmer_view_container)
        // mainContent and swipeRefresh look up the same id, so they are the same view under two
        // names; the shimmer swap reveals the refresh layout itself.
        val mainContent: View = view.findViewById(R.id.swipe_refresh_home)
        val swipeRefresh: androidx.swiperefreshlayout.widget.SwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_home)

        // Start Real-Time listener
        val startListening = {
            FirebaseManager.currentUid?.let { uid ->
                firestoreListener?.remove()
                // The refresh spinner is turned off only inside onUpdate, so a pull-to-refresh
                // ends when this new subscription delivers data. If there is no current uid,
                // nothing is registered.
                firestoreListener = FirebaseManager.listenUserData(
                    uid = uid,
                    onUpdate = { data ->
                        if (!isAdded) return@listenUserData

                        // Stop shimmer once data is loaded
                        if (shimmerContainer.visibility == View.VISIBLE) {
                            // The visibility check limits this swap to the first update; later
                            // snapshots skip it.
                            shimmerContainer.stopShimmer()
                            shimmerContainer.visibility = View.GONE
                            mainContent.visibility = View.VISIBLE
                        }
                        swipeRefresh.isRefreshing = false

                        val username = data["username"] as? String ?: "User"
                        val coins = (data["coins"] as? Number)?.toLong() ?: 0L
                        val totalEarned = (data["totalEarned"] as? Number)?.toLong() ?: 0L
                        val todayEarned = (data["todayEarned"] as? Number)?.toLong() ?: 0L
                        val avatar = data["avatar"] as? String ?: "avatar_male_1"
                        todayAdsCount = (data["todayAdsWatched"] as? Number)?.toLong()?.toInt() ?: 0

                        tvUsername.text = username 
                        
                        // Animate Numbers
                        NumberAnimationUtils.animateNumber(tvBalance, coins)
                        NumberAnimationUtils.animateNumber(tvTotalEarned, totalEarned)
                        NumberAnimationUtils.animateNumber(tvTodayEarned, todayEarned)

                        // Update Avatar
                        val resId = resources.getIdentifier(avatar, "drawable", context?.packageName)
                        if (resId != 0) {
                            // Missing or wrongly typed fields fall back to defaults, such as 0
                            // coins or "avatar_male_1". The avatar name is resolved to a drawable
                            // at runtime, and an unknown name gives 0, which leaves the current
                            // image unchanged.
                            view.findViewById<android.widget.ImageView>(R.id.iv_home_avatar).setImageResource(resId)
                        }

                        // Daily Streak Bonus Logic
                        val lastBonusDate = (data["lastBonusDate"] as? Number)?.toLong() ?: 0L
                        val currentStreak = (data["dailyStreak"] as? Number)?.toLong() ?: 0L
                        
                        val calLast = java.util.Calendar.getInstance().apply { timeInMillis = lastBonusDate }
                        val calNow = java.util.Calendar.getInstance()
                        
                        val isClaimedToday = lastBonusDate > 0 && 
                            calLast.get(java.util.Calendar.YEAR) == calNow.get(java.util.Calendar.YEAR) && 
                            calLast.get(java.util.Calendar.DAY_OF_YEAR) == calNow.get(java.util.Calendar.DAY_OF_YEAR)

                        // Check if streak broke (last claim wasn't yesterday or today)
                        val calYesterday = java.util.Calendar.getInstance().apply { timeInMillis = lastBonusDate; add(java.util.Calendar.DAY_OF_YEAR, 1) }
                        val wasYesterday = calYesterday.get(java.util.Calendar.YEAR) == calNow.get(java.util.Calendar.YEAR) && 
                                           calYesterday.get(java.util.Calendar.DAY_OF_YEAR) == calNow.get(java.util.Calendar.DAY_OF_YEAR)

                        val displayStreak = if (isClaimedToday || wasYesterday) currentStreak else 0L

                        val btnDailyClaim: View = view.findViewById(R.id.btn_claim_daily)
                        val tvDailyClaimText: TextView = view.findViewById(R.id.tv_claim_daily_text)
                        val tvDailyDesc: TextView = view.findViewById(R.id.tv_daily_checkin_desc)
                        tvDailyDesc.text = "Current Streak: $displayStreak Day(s) 🔥"

                        if (isClaimedToday) {
                            // The streak shows its stored value only if the last claim was today
                            // or yesterday, comparing YEAR and DAY_OF_YEAR in the device time
                            // zone. Example: last claim yesterday at 21:00 and now 09:00, so
                            // moving the claim forward one day lands on today and the streak is
                            // kept. A claim two days ago lands on yesterday and shows 0, although
                            // dailyStreak itself is not changed here. With lastBonusDate 0, the
                            // shifted date falls in early 1970, so the streak shows 0 and the
                            // button is enabled.
                            btnDailyClaim.setBackgroundResource(R.drawable.bg_button_disabled)
                            tvDailyClaimText.text = "CLAIMED"
                            btnDailyClaim.isEnabled = false
                        } else {
                            btnDailyClaim.setBackgroundResource(R.drawable.bg_button_claim)
                            tvDailyClaimText.text = "CLAIM"
                            btnDailyClaim.isEnabled = true
                        }

                        // Daily Progress UI
                        updateDailyProgressUI()
                    }
                )
            }
        }

        // Subscribes once when the view is created; the same lambda is reused by swipe refresh.
        startListening()
        
        // Swipe to refresh
        swipeRefresh.setOnRefreshListener {
            // A refresh renews both the subscription and the settings read, so the notice, the ad
            // limit and the contest visibility are fetched again too.
            startListening()
            fetchSettings(view)
        }

        // Setup UI Bindings & Events
        val btnSupport: View = view.findViewById(R.id.btn_support)
        // btn_support gets only the bounce effect here; it does nothing on click until
        // fetchSettings succeeds and attaches its handler.
        val btnWatchVideo: View = view.findViewById(R.id.btn_watch_video)
        val btnLuckySpin: View = view.findViewById(R.id.btn_lucky_spin)
        val btnScratchCard: View = view.findViewById(R.id.btn_scratch_card)
        
        // Apply bounce touch effect
        AnimationUtilsHelper.setBounceTouchListener(btnSupport)
        AnimationUtilsHelper.setBounceTouchListener(btnWatchVideo)
        AnimationUtilsHelper.setBounceTouchListener(btnLuckySpin)
        AnimationUtilsHelper.setBounceTouchListener(btnScratchCard)

        // Actions
        btnWatchVideo.setOnClickListener {
            // Switch to Earn tab
            (requireActivity() as? MainActivity)?.navigateToEarn()
        }


        btnLuckySpin.setOnClickListener {
            startActivity(Intent(requireContext(), LuckySpinActivity::class.java))
        }

        btnScratchCard.setOnClickListener {
            startActivity(Intent(requireContext(), ScratchCardActivity::class.java))
        }

        // --- Daily Streak Logic ---
        val btnDailyClaim: View = view.findViewById(R.id.btn_claim_daily)
        AnimationUtilsHelper.setBounceTouchListener(btnDailyClaim)
        btnDailyClaim.setOnClickListener {
            // Without a signed-in uid the click does nothing, and the button is not locked.
            val uid = FirebaseManager.currentUid ?: return@setOnClickListener
            
            // 1. Lock Button immediately to prevent double clicks
            btnDailyClaim.isEnabled = false
            android.widget.Toast.makeText(requireContext(), "Loading Ad...", android.widget.Toast.LENGTH_SHORT).show()
            
            // 2. Show Ad directly when user clicks 'Claim'
            AdsManager.showRewardedVideo(requireActivity()) {
                // 3. User watched the ad! Claim Reward.
                android.widget.Toast.makeText(requireContext(), "Processing...", android.widget.Toast.LENGTH_SHORT).show()
                // The bonus is requested only from the ad's completion callback. On success the
                // button stays disabled here, and its state is set again by the next snapshot from
                // lastBonusDate. On failure it is re-enabled so the user can retry.
                FirebaseManager.claimDailyBonus(
                    uid = uid,
                    onSuccess = { newBalance, earnedCoins ->
                        FirebaseManager.recordTransaction(uid, "DAILY_BONUS", earnedCoins, "Daily check-in streak reward")
                        if (isAdded) {
                            // The transaction is recorded whether or not the fragment is still
                            // attached; only the dialog needs an attached context.
                            SuccessDialog.show(requireContext(), "Bonus Claimed! 🎉", "You received +$earnedCoins coins for your daily streak check-in!")
                        }
                    },
                    onFailure = { errorMsg ->
                        if (isAdded) {
                            btnDailyClaim.isEnabled = true // Unlock on error
                            android.widget.Toast.makeText(requireContext(), errorMsg, android.widget.Toast.LENGTH_LONG).show()
                        }
                    }
                )
            }
        }

        // Leaderboard
        view.findViewById<View>(R.id.btn_leaderboard).setOnClickListener {
            startActivity(Intent(requireContext(), LeaderboardActivity::class.java))
        }

        // Referral contest
        view.findViewById<View>(R.id.btn_referral_contest).apply {
            AnimationUtilsHelper.setBounceTouchListener(this)
            setOnClickListener {
                startActivity(Intent(requireContext(), ReferralContestActivity::class.java))
            }
        }

        // Notifications tap
        view.findViewById<View>(R.id.btn_notification).setOnClickListener {
            startActivity(Intent(requireContext(), NotificationActivity::class.java))
        }

        // Telegram Support
        view.findViewById<View>(R.id.btn_support_telegram).setOnClickListener {
            // This opens a fixed support page in the in-app browser, unlike btn_support, whose
            // target comes from settings.
            BrowserActivity.open(requireActivity(), "https://t.me/example_support_channel", "Telegram Support")
        }

        // Fetch Home Notice & Support Link
        fetchSettings(view)
    }

    /**
     * Makes two independent reads with no order between them: app_version gives the notice, the ad
     * limit and the support URL, and referral_contest gives the contest visibility. Because a
     * refresh calls it again, each success overwrites what the last one set.
     */
    private fun fetchSettings(view: View) {
        val tvNotice: TextView = view.findViewById(R.id.tv_home_notice)
        FirebaseManager.db.collection("settings").document("app_version").get()
            .addOnSuccessListener { document ->
                if (document.exists() && isAdded) {
                    val notice = document.getString("home_notice")
                    if (!notice.isNullOrEmpty()) {
                        tvNotice.text = notice
                        tvNotice.visibility = View.VISIBLE
                        tvNotice.isSelected = true // Essential for marquee scrolling
                    } else {
                        tvNotice.visibility = View.GONE
                    }
                    
                    // A missing ad_limit goes back to 20 rather than keeping an earlier value.
                    // Calling updateDailyProgressUI right after redraws the ring against the new
                    // limit, even if no snapshot arrives.
                    dailyAdLimit = document.getLong("ad_limit")?.toInt() ?: 20
                    updateDailyProgressUI()

                    // Update support link if available
                    val supportUrl = document.getString("support_url") ?: "https://t.me/example_support_channel"
                    // Each successful fetch replaces the click listener, so the latest support_url
                    // wins, and the fallback is used when the field is absent. The safe call skips
                    // this if the layout has no such view.
                    view.findViewById<View>(R.id.btn_support)?.setOnClickListener {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(supportUrl))
                        startActivity(intent)
                    }
                }
            }
            .addOnFailureListener {
                // On failure only the notice is hidden; dailyAdLimit and the support handler keep
                // their previous values.
                tvNotice.visibility = View.GONE
            }

        // Check if Referral Contest is active
        FirebaseManager.db.collection("settings").document("referral_contest").get()
            .addOnSuccessListener { doc ->
                if (isAdded) {
                    // A missing document or field gives null, which counts as inactive, so the
                    // button is hidden.
                    val active = doc.getBoolean("active") == true
                    view.findViewById<View>(R.id.btn_referral_contest).visibility = if (active) View.VISIBLE else View.GONE
                }
            }
    }

    /**
     * Caps the shown count at the limit so the text never reads past the goal. Example: 25 watched
     * with a limit of 20 shows "20/20", a remaining count of 0 and the completed message. 12
     * watched shows "12/20" and "Watch 8 more ads". With a limit of 0 and nothing watched, it
     * shows "0/0" and counts as completed.
     */
    private fun updateDailyProgressUI() {
        val displayedAdsCount = if (todayAdsCount > dailyAdLimit) dailyAdLimit else todayAdsCount
        tvDailyProgress.text = "$displayedAdsCount/$dailyAdLimit"

        val remaining = dailyAdLimit - displayedAdsCount
        if (remaining > 0) {
            tvRemainingAds.text = "Watch $remaining more ads to complete goal!"
            tvRemainingAds.setTextColor(resources.getColor(R.color.text_secondary, null))
        } else {
            tvRemainingAds.text = "Daily goal completed! 🎉"
            tvRemainingAds.setTextColor(resources.getColor(R.color.success, null))
        }

        // Analog ring update
        circularProgressBar.max = dailyAdLimit
        // The maximum is set before the progress so the new value is not clamped against the
        // previous limit; the true flag animates the ring to its position.
        circularProgressBar.setProgress(displayedAdsCount, true)
    }

    private fun checkLimitAndShowAd(adType: String, reward: Int, isInterstitial: Boolean) {
        if (todayAdsCount >= dailyAdLimit) {
            android.widget.Toast.makeText(requireContext(), "Today's limit reached! Check back tomorrow.", android.widget.Toast.LENGTH_LONG).show()
            return
        }

        android.widget.Toast.makeText(requireContext(), "Loading ad...", android.widget.Toast.LENGTH_SHORT).show()
        
        if (isInterstitial) {
            AdsManager.showInterstitial(requireActivity()) {
                handleAdReward(adType, reward)
            }
        } else {
            AdsManager.showRewardedVideo(requireActivity()) {
                handleAdReward(adType, reward)
            }
        }
    }

    private fun handleAdReward(adType: String, coins: Int) {
        val uid = FirebaseManager.currentUid ?: return
        FirebaseManager.addCoins(
            uid = uid,
            coinsToAdd = coins.toLong(),
            onSuccess = { newBalance ->
                // Record Transaction
                FirebaseManager.recordTransaction(uid, "AD_REWARD", coins.toLong(), "$adType reward")
                
                // Referral Commission
                FirebaseManager.applyReferralCommission(uid, coins.toLong(), adType)
                if (isAdded) {
                    SuccessDialog.show(requireContext(), "Reward Earned! 💰", "You just earned +$coins coins for watching the ad!")
                }
            },
            onFailure = { }
        )
    }

    private fun shareApp() {
        val uid = FirebaseManager.currentUid ?: return
        FirebaseManager.fetchUserData(uid, { data ->
            val code = data["referralCode"] as? String ?: "ATE-XXXXX"
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "Ads To Earn")
                putExtra(Intent.EXTRA_TEXT, "Earn money watching ads! Use my code: $code\nDownload: http://share-link.example/app")
            }
            startActivity(Intent.createChooser(shareIntent, "Share App"))
        }, { })
    }

    private fun formatNumber(n: Long): String = when {
        n >= 1_000_000 -> "%.1fM".format(n / 1_000_000.0)
        n >= 1_000     -> "%,d".format(n)
        else           -> n.toString()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops snapshots once the view is gone, because onUpdate writes to views captured from
        // this view. The field is not cleared, but startListening removes any old registration
        // before registering again.
        firestoreListener?.remove()
    }
}
