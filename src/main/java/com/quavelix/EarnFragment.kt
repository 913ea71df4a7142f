/*
 * Shows today's ad earnings, lets the user watch interstitial or rewarded ads for coins up to a
 * daily limit, and opens four game activities. A one-shot settings read overwrites the default
 * limit and per-ad rewards, while a live user-data listener copies the watched count into
 * todayAdsCount, fills the counters and enables or disables the two ad cards. Click handlers read
 * that shared state at click time. A finished ad goes through AdsManager to handleAdReward, which
 * credits coins and then records the transaction and referral commission. The listener is replaced
 * on every pull-to-refresh and removed when the view is destroyed.
 */
package com.quavelix

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.quavelix.utils.AnimationUtilsHelper
import com.quavelix.utils.NumberAnimationUtils
import com.google.firebase.firestore.ListenerRegistration

class EarnFragment : Fragment() {

    /**
     * Copied from the user document on each snapshot and checked by checkLimitAndShowAd; it stays
     * 0 until the first snapshot arrives.
     */
    private var todayAdsCount = 0
    /**
     * These three defaults apply until fetchSettings overwrites them, and they match the fallbacks
     * it uses for missing fields.
     */
    private var dailyAdLimit = 20
    private var rewardInterstitial = 10
    private var rewardVideo = 20
    /**
     * Kept so that a refresh can detach the previous subscription before attaching a new one, and
     * so onDestroyView can detach it.
     */
    private var firestoreListener: ListenerRegistration? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_earn, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The settings read is asynchronous, so a snapshot that arrives before it completes
        // computes the remaining count with the default limit.
        fetchSettings()

        val tvEarnToday: TextView = view.findViewById(R.id.tv_earn_today)
        val tvAdsWatched: TextView = view.findViewById(R.id.tv_ads_watched)
        val tvRemainingAds: TextView = view.findViewById(R.id.tv_remaining_ads)
        val cardVideo: View = view.findViewById(R.id.card_video_ad)
        val cardRewarded: View = view.findViewById(R.id.card_rewarded_ad)
        val swipeRefresh: SwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_earn)
        val tvRewardInterstitial: TextView = view.findViewById(R.id.tv_reward_interstitial)
        val tvRewardRewarded: TextView = view.findViewById(R.id.tv_reward_rewarded)
        val tvRewardMath: TextView = view.findViewById(R.id.tv_reward_math)
        val tvRewardCaptcha: TextView = view.findViewById(R.id.tv_reward_captcha)

        startListening(swipeRefresh, tvEarnToday, tvAdsWatched, tvRemainingAds,
            tvRewardInterstitial, tvRewardRewarded, cardVideo, cardRewarded)

        // A pull re-reads settings and replaces the listener; the spinner is cleared only inside
        // the new listener's snapshot callback.
        swipeRefresh.setOnRefreshListener {
            fetchSettings()
            startListening(swipeRefresh, tvEarnToday, tvAdsWatched, tvRemainingAds,
                tvRewardInterstitial, tvRewardRewarded, cardVideo, cardRewarded)
        }

        val cardLuckySpin: View = view.findViewById(R.id.card_lucky_spin)
        val cardScratchCard: View = view.findViewById(R.id.card_scratch_card)
        val cardMathQuiz: View = view.findViewById(R.id.card_math_quiz)
        val cardCaptcha: View = view.findViewById(R.id.card_captcha)

        AnimationUtilsHelper.setBounceTouchListener(cardVideo)
        AnimationUtilsHelper.setBounceTouchListener(cardRewarded)
        AnimationUtilsHelper.setBounceTouchListener(cardLuckySpin)
        AnimationUtilsHelper.setBounceTouchListener(cardScratchCard)
        AnimationUtilsHelper.setBounceTouchListener(cardMathQuiz)
        AnimationUtilsHelper.setBounceTouchListener(cardCaptcha)

        // The reward field is read when the card is clicked, so a value loaded by fetchSettings
        // after setup is still the one passed.
        cardVideo.setOnClickListener { checkLimitAndShowAd("Interstitial", rewardInterstitial) }
        cardRewarded.setOnClickListener { checkLimitAndShowAd("Rewarded", rewardVideo) }

        // Game cards (Lucky Spin / Scratch Card / Math Quiz / Captcha) open their own activities
        cardLuckySpin.setOnClickListener {
            startActivity(Intent(requireContext(), LuckySpinActivity::class.java))
        }
        cardScratchCard.setOnClickListener {
            startActivity(Intent(requireContext(), ScratchCardActivity::class.java))
        }
        cardMathQuiz.setOnClickListener {
            startActivity(Intent(requireContext(), MathQuizActivity::class.java))
        }
        cardCaptcha.setOnClickListener {
            startActivity(Intent(requireContext(), CaptchaActivity::class.java))
        }
    }

    private fun startListening(
        swipeRefresh: SwipeRefreshLayout,
        tvEarnToday: TextView,
        tvAdsWatched: TextView,
        tvRemainingAds: TextView,
        tvRewardInterstitial: TextView,
        tvRewardRewarded: TextView,
        cardVideo: View,
        cardRewarded: View
    ) {
        // With no signed-in user, nothing is attached and the views keep their layout values.
        val uid = FirebaseManager.currentUid ?: return
        // Removing the old registration first keeps a single subscription; otherwise each refresh
        // would add another listener writing to the same views.
        firestoreListener?.remove()
        firestoreListener = FirebaseManager.listenUserData(uid) { data ->
            if (!isAdded) return@listenUserData
            swipeRefresh.isRefreshing = false

            // Firestore returns whole numbers as Long; a missing or non-Long field counts as 0.
            todayAdsCount = (data["todayAdsWatched"] as? Long)?.toInt() ?: 0
            // With a limit of 20 and 23 ads watched, -3 is clamped to 0 and both ad cards are
            // disabled; with 5 watched it shows 15.
            val remaining = (dailyAdLimit - todayAdsCount).coerceAtLeast(0)
            val todayEarned = data["todayEarned"] as? Long ?: 0L

            NumberAnimationUtils.animateNumber(tvEarnToday, todayEarned)

            tvAdsWatched.text = todayAdsCount.toString()
            tvRemainingAds.text = remaining.toString()
            tvRewardInterstitial.text = "+$rewardInterstitial Coins"
            tvRewardRewarded.text = "+$rewardVideo Coins"

            setClickable(cardVideo, remaining > 0)
            setClickable(cardRewarded, remaining > 0)
        }
    }

    private fun fetchSettings() {
        FirebaseManager.db.collection("settings").document("app_version").get()
            .addOnSuccessListener { doc ->
                if (doc.exists() && isAdded) {
                    // Each field falls back on its own, so a document with only ad_limit = 30
                    // gives a limit of 30 and resets the rewards to 10 and 20.
                    dailyAdLimit = doc.getLong("ad_limit")?.toInt() ?: 20
                    rewardInterstitial = doc.getLong("reward_interstitial")?.toInt() ?: 10
                    rewardVideo = doc.getLong("reward_video")?.toInt() ?: 20

                    // Update game card reward labels if views exist
                    val rewardQuiz = doc.getLong("reward_quiz") ?: 5L
                    val rewardCaptcha = doc.getLong("reward_captcha") ?: 5L
                    // The quiz and captcha rewards only update labels and are not stored; view is
                    // null when no layout exists, and then the labels are skipped.
                    view?.findViewById<TextView>(R.id.tv_reward_interstitial)?.text = "+$rewardInterstitial Coins"
                    view?.findViewById<TextView>(R.id.tv_reward_rewarded)?.text = "+$rewardVideo Coins"
                    view?.findViewById<TextView>(R.id.tv_reward_math)?.text = "+$rewardQuiz Coins"
                    view?.findViewById<TextView>(R.id.tv_reward_captcha)?.text = "+$rewardCaptcha Coins"
                }
            }
    }

    /**
     * A disabled card ignores clicks, and the 0.5 alpha shows that state.
     */
    private fun setClickable(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        view.alpha = if (enabled) 1.0f else 0.5f
    }

    private fun checkLimitAndShowAd(type: String, reward: Int) {
        // Compares against the count from the last snapshot; for example, with 20 watched and a
        // limit of 20 it shows the toast and returns before loading any ad.
        if (todayAdsCount >= dailyAdLimit) {
            Toast.makeText(requireContext(), "Daily limit reached! Come back tomorrow.", Toast.LENGTH_LONG).show()
            return
        }

        Toast.makeText(requireContext(), "Loading ad...", Toast.LENGTH_SHORT).show()

        // Only "Rewarded", in any letter case, takes the rewarded-video path; every other type
        // shows an interstitial.
        if (type.equals("Rewarded", ignoreCase = true)) {
            AdsManager.showRewardedVideo(requireActivity()) {
                handleAdReward("Rewarded Ad", reward)
            }
        } else {
            AdsManager.showInterstitial(requireActivity()) {
                handleAdReward("Interstitial Ad", reward)
            }
        }
    }

    private fun handleAdReward(adType: String, coins: Int) {
        // Without a signed-in user, no coins are credited.
        val uid = FirebaseManager.currentUid ?: return

        // The transaction record and referral commission start only after addCoins succeeds, and
        // they run even if the fragment is gone; the dialog and error toast need the fragment
        // attached.
        FirebaseManager.addCoins(uid, coins.toLong(), onSuccess = { newBalance ->
            FirebaseManager.recordTransaction(uid, "AD_REWARD", coins.toLong(), "$adType reward")

            // Referral commission
            FirebaseManager.applyReferralCommission(uid, coins.toLong(), adType)

            if (!isAdded) return@addCoins
            SuccessDialog.show(requireContext(), "Reward Earned! 💰", "You earned +$coins coins from $adType!")
        }, onFailure = {
            if (isAdded) {
                Toast.makeText(requireContext(), "Reward could not be saved. Try again.", Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching here stops later snapshots from writing to views of a destroyed layout.
        firestoreListener?.remove()
    }
}
