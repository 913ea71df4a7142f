/*
 * Drives a rewards screen with a daily bonus button, three fixed tasks and a list of tasks defined
 * in the Firestore "tasks" collection. Two snapshot listeners feed shared state: the user-document
 * listener stores currentUserData, and the tasks listener fills dynamicTasks. Both call
 * updateDynamicTasksUI, which draws the extra rows once both are present. Claim buttons go through
 * handleClaim or handleTaskClaim, which show the loading overlay, call FirebaseManager, record a
 * transaction and referral commission, then play the coin, sound and confetti effects.
 * onDestroyView cancels the reset countdown and removes both listeners.
 */
package com.quavelix

import android.animation.Animator
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.quavelix.utils.AnimationUtilsHelper
import com.quavelix.utils.FlyingCoinAnimationHelper
import com.airbnb.lottie.LottieAnimationView
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.firebase.firestore.ListenerRegistration
import java.util.Calendar

class TasksFragment : Fragment() {

    /**
     * Registration for the user-document listener; a swipe refresh removes it before storing a
     * replacement, so onDestroyView removes whichever listener was installed last.
     */
    private var firestoreListener: ListenerRegistration? = null
    private var tasksListener: ListenerRegistration? = null
    /**
     * Latest user snapshot, null until the first user callback; updateDynamicTasksUI returns early
     * while it is null, so task rows do not appear before user data arrives.
     */
    private var currentUserData: Map<String, Any>? = null
    /**
     * Each map holds one task document's fields plus an "id" entry set to the document ID; cleared
     * and refilled on every tasks snapshot.
     */
    private val dynamicTasks = mutableListOf<Map<String, Any>>()
    private lateinit var loadingOverlay: View
    private lateinit var lottieConfetti: LottieAnimationView
    /**
     * Kept so onDestroyView can cancel it; otherwise ticks would keep writing into the reset-timer
     * TextView after the view is gone.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_tasks, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadingOverlay = view.findViewById(R.id.loading_overlay)
        lottieConfetti = view.findViewById(R.id.lottie_confetti)
        // Stays visible until the first user-data callback hides it.
        loadingOverlay.visibility = View.VISIBLE
        
        val swipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_tasks)
        swipeRefresh.setOnRefreshListener {
            // The old listener is removed first so two user listeners never both update the same
            // views.
            firestoreListener?.remove()
            val uid = FirebaseManager.currentUid
            if (uid != null) {
                // Views are looked up again from the captured root on each delivery; the refresh
                // spinner is cleared when the first snapshot arrives.
                firestoreListener = FirebaseManager.listenUserData(uid) { userData ->
                    if (!isAdded) return@listenUserData
                    swipeRefresh.isRefreshing = false
                    currentUserData = userData
                    updateDynamicTasksUI()
                    val currentAdsToday = (userData["todayAdsWatched"] as? Long) ?: 0L
                    val currentStreak = (userData["loginStreak"] as? Long) ?: 0L
                    val claimedTasks = (userData["claimedTasks"] as? List<String>) ?: emptyList()
                    val btnClaimDaily = view.findViewById<View>(R.id.btn_claim_daily)
                    updateDailyBonus(userData, view.findViewById(R.id.tv_daily_streak), btnClaimDaily, btnClaimDaily.findViewById(R.id.tv_claim_text))
                    val tvT1Prog = view.findViewById<TextView>(R.id.tv_task1_progress)
                    val viewT1Prog = view.findViewById<View>(R.id.view_task1_progress)
                    val btnT1Claim = view.findViewById<View>(R.id.btn_claim_task1)
                    val tvT2Prog = view.findViewById<TextView>(R.id.tv_task2_progress)
                    val viewT2Prog = view.findViewById<View>(R.id.view_task2_progress)
                    val btnT2Claim = view.findViewById<View>(R.id.btn_claim_task2)
                    val tvT3Prog = view.findViewById<TextView>(R.id.tv_task3_progress)
                    val btnT3Claim = view.findViewById<View>(R.id.btn_claim_task3)
                    // These task IDs must match the ones the click handlers send to
                    // handleTaskClaim, so the button turns to "Completed!" once the server adds
                    // the ID to claimedTasks.
                    val t1Claimed = claimedTasks.contains("task_5_ads")
                    updateTaskUI(currentAdsToday, 5, "task_5_ads", t1Claimed, tvT1Prog, viewT1Prog, btnT1Claim, "", " Progress")
                    val t2Claimed = claimedTasks.contains("task_10_ads")
                    updateTaskUI(currentAdsToday, 10, "task_10_ads", t2Claimed, tvT2Prog, viewT2Prog, btnT2Claim, "", " Progress")
                    val t3Claimed = claimedTasks.contains("task_3_days")
                    // The streak task has no progress bar, so null is passed; with streak 2 the
                    // text reads "Day 2/3 - Progress".
                    updateTaskUI(currentStreak, 3, "task_3_days", t3Claimed, tvT3Prog, null, btnT3Claim, "Day ", " - Progress")
                }
            } else {
                swipeRefresh.isRefreshing = false
            }
        }
        val btnClaimDaily = view.findViewById<View>(R.id.btn_claim_daily)
        val tvClaimText = btnClaimDaily.findViewById<TextView>(R.id.tv_claim_text)
        val tvStreak = view.findViewById<TextView>(R.id.tv_daily_streak)
        val tvT1Prog = view.findViewById<TextView>(R.id.tv_task1_progress)
        val viewT1Prog = view.findViewById<View>(R.id.view_task1_progress)
        val btnT1Claim = view.findViewById<View>(R.id.btn_claim_task1)
        val tvT2Prog = view.findViewById<TextView>(R.id.tv_task2_progress)
        val viewT2Prog = view.findViewById<View>(R.id.view_task2_progress)
        val btnT2Claim = view.findViewById<View>(R.id.btn_claim_task2)
        val tvT3Prog = view.findViewById<TextView>(R.id.tv_task3_progress)
        val btnT3Claim = view.findViewById<View>(R.id.btn_claim_task3)
        // Started before any data arrives, since the countdown depends only on the device clock.
        startCountdownTimer(view)
        val shimmerContainer = view.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container)
        val mainContent = view.findViewById<View>(R.id.swipe_refresh_tasks)
        val uid = FirebaseManager.currentUid
        // This listener does not depend on the user; snapshots that carry an error or no data are
        // ignored, so the previous list and rows stay as they were.
        tasksListener = FirebaseManager.db.collection("tasks")
            .addSnapshotListener { snapshot, e ->
                if (e == null && snapshot != null) {
                    if (!isAdded) return@addSnapshotListener
                    dynamicTasks.clear()
                    snapshot.documents.forEach { doc ->
                        val data = (doc.data ?: emptyMap<String, Any>()).toMutableMap()
                        // Overwrites any field named "id" inside the document itself.
                        data["id"] = doc.id
                        dynamicTasks.add(data)
                    }
                    updateDynamicTasksUI()
                }
            }
        if (uid != null) {
            firestoreListener = FirebaseManager.listenUserData(uid) { userData ->
                if (!isAdded) return@listenUserData
                // stopShimmer clears the started flag, so the swap from placeholder to main
                // content runs on the first callback and is skipped on later ones.
                if (shimmerContainer.isShimmerStarted) {
                    shimmerContainer.stopShimmer()
                    shimmerContainer.visibility = View.GONE
                    mainContent.visibility = View.VISIBLE
                }
                loadingOverlay.visibility = View.GONE
                currentUserData = userData
                val currentAdsToday = (userData["todayAdsWatched"] as? Long) ?: 0L
                val claimedTasks = (userData["claimedTasks"] as? List<String>) ?: emptyList()
                updateDailyBonus(userData, tvStreak, btnClaimDaily, tvClaimText)
                val t1Claimed = claimedTasks.contains("task_5_ads")
                updateTaskUI(currentAdsToday, 5, "task_5_ads", t1Claimed, tvT1Prog, viewT1Prog, btnT1Claim, "", " Progress")
                val t2Claimed = claimedTasks.contains("task_10_ads")
                updateTaskUI(currentAdsToday, 10, "task_10_ads", t2Claimed, tvT2Prog, viewT2Prog, btnT2Claim, "", " Progress")
                val t3Claimed = claimedTasks.contains("task_3_days")
                updateTaskUI((userData["loginStreak"] as? Long) ?: 0L, 3, "task_3_days", t3Claimed, tvT3Prog, null, btnT3Claim, "Day ", " - Progress")
                // Needed here as well because a tasks snapshot that arrived before user data was
                // dropped by the early return in updateDynamicTasksUI.
                updateDynamicTasksUI()
            }
        }
        // Fetched once per view; if the document is missing or the read fails, the defaults 50,
        // 100 and 150 stay in place and the button labels are not changed.
        FirebaseManager.db.collection("settings").document("app_version").get().addOnSuccessListener { doc ->
            if (doc.exists() && isAdded) {
                rewardTask1 = doc.getLong("reward_task_1") ?: 50L
                rewardTask2 = doc.getLong("reward_task_2") ?: 100L
                rewardTask3 = doc.getLong("reward_task_3") ?: 150L
                view.findViewById<TextView>(R.id.tv_claim_task1_text)?.text = "Claim +$rewardTask1"
                view.findViewById<TextView>(R.id.tv_claim_task2_text)?.text = "Claim +$rewardTask2"
                view.findViewById<TextView>(R.id.tv_claim_task3_text)?.text = "Claim +$rewardTask3"
            }
        }
        // uid is captured when the view is created; the claim handlers return at once when it is
        // null.
        btnClaimDaily.setOnClickListener { handleClaim(uid, "DAILY_BONUS", "Daily Login Bonus", btnClaimDaily) }
        // rewardTask1 is read when the button is clicked, so a click after the settings fetch uses
        // the fetched amount and an earlier click uses the default.
        btnT1Claim.setOnClickListener { handleTaskClaim(uid, "task_5_ads", rewardTask1, "5 Ads Watch Reward", btnT1Claim) }
        btnT2Claim.setOnClickListener { handleTaskClaim(uid, "task_10_ads", rewardTask2, "10 Ads Watch Reward", btnT2Claim) }
        btnT3Claim.setOnClickListener { handleTaskClaim(uid, "task_3_days", rewardTask3, "3 Days Streak Reward", btnT3Claim) }
    }

    /**
     * Rebuilds every extra-task row from scratch by clearing the container and inflating one item
     * per task. It returns without changes if the view, container, header or user data is missing.
     * Counts are read as Number, so Long or Double fields both work.
     */
    private fun updateDynamicTasksUI() {
        val rootView = view ?: return
        val layoutContainer = rootView.findViewById<LinearLayout>(R.id.layout_dynamic_tasks) ?: return
        val header = rootView.findViewById<View>(R.id.tv_extra_tasks_header) ?: return
        val data = currentUserData ?: return
        if (dynamicTasks.isEmpty()) {
            header.visibility = View.GONE
            layoutContainer.removeAllViews()
            return
        }
        header.visibility = View.VISIBLE
        layoutContainer.removeAllViews()
        val claimedTasks = (data["claimedTasks"] as? List<String>) ?: emptyList()
        val todayAdsWatched = (data["todayAdsWatched"] as? Number)?.toLong() ?: 0L
        val loginStreak = (data["loginStreak"] as? Number)?.toLong() ?: 0L
        val referrals = (data["referrals"] as? Number)?.toLong() ?: 0L
        val inflater = LayoutInflater.from(requireContext())
        // With no signed-in user the rows cleared above are not rebuilt, although the header stays
        // visible.
        val uid = FirebaseManager.currentUid ?: return
        dynamicTasks.forEach { task ->
            val taskId = task["id"] as? String ?: return@forEach
            val title = task["title"] as? String ?: "Task"
            val desc = task["description"] as? String ?: ""
            // Missing fields fall back to type "ads", target 1 and reward 0.
            val type = task["type"] as? String ?: "ads"
            val target = (task["target"] as? Number)?.toLong() ?: 1L
            val reward = (task["reward"] as? Number)?.toLong() ?: 0L
            val url = task["url"] as? String ?: ""
            val item = inflater.inflate(R.layout.item_dynamic_task, layoutContainer, false)
            val ivIcon = item.findViewById<ImageView>(R.id.iv_task_icon)
            val tvTitle = item.findViewById<TextView>(R.id.tv_task_title)
            val tvDesc = item.findViewById<TextView>(R.id.tv_task_progress_text)
            val btnClaim = item.findViewById<View>(R.id.btn_claim_task)
            val tvReward = item.findViewById<TextView>(R.id.tv_claim_reward)
            val viewProg = item.findViewById<View>(R.id.view_task_progress)
            val layoutProgContainer = item.findViewById<View>(R.id.layout_progress_container)
            tvTitle.text = title
            tvReward.text = "Claim +$reward"
            var currentVal = 0L
            val isClaimed = claimedTasks.contains(taskId)
            // A type not listed here keeps the layout's default icon and a current value of 0, and
            // goes through the progress branch, so with target 1 its button stays disabled.
            when (type) {
                "telegram" -> {
                    ivIcon.setImageResource(R.drawable.ic_telegram)
                    currentVal = 0L
                }
                "youtube" -> {
                    ivIcon.setImageResource(R.drawable.ic_youtube)
                    currentVal = 0L
                }
                "referrals" -> {
                    ivIcon.setImageResource(R.drawable.ic_profile)
                    currentVal = referrals
                }
                "x" -> {
                    ivIcon.setImageResource(R.drawable.ic_x)
                    currentVal = 0L
                }
                "ads" -> {
                    ivIcon.setImageResource(R.drawable.ic_video_ads)
                    currentVal = todayAdsWatched
                }
                "login" -> {
                    ivIcon.setImageResource(R.drawable.ic_streak_calendar)
                    currentVal = loginStreak
                }
                "facebook" -> {
                    ivIcon.setImageResource(R.drawable.ic_facebook)
                    currentVal = 0L
                }
            }
            // Social tasks have no progress; they open their link and are claimed directly
            if (type == "telegram" || type == "facebook" || type == "youtube" || type == "x") {
                tvDesc.text = desc
                layoutProgContainer.visibility = View.GONE
                if (isClaimed) {
                    btnClaim.isEnabled = false
                    btnClaim.alpha = 0.5f
                    tvReward.text = "Completed"
                    tvDesc.setTextColor(resources.getColor(R.color.success, null))
                    AnimationUtilsHelper.stopAnimation(btnClaim)
                } else {
                    btnClaim.isEnabled = true
                    btnClaim.alpha = 1.0f
                    tvReward.text = "Go & Claim"
                    AnimationUtilsHelper.startPulseAnimation(btnClaim)
                    // Opens the link when one is set and then claims straight away; the claim does
                    // not wait for the user to come back from the browser.
                    val action = {
                        if(url.isNotEmpty()){
                            BrowserActivity.open(requireActivity(), url, title)}
                        handleTaskClaim(uid, taskId, reward, "$title Reward", btnClaim)}
                    btnClaim.setOnClickListener { action() }
                    // The whole row triggers the same action as the button.
                    item.setOnClickListener { action() }
                }
            } else {
                tvDesc.text = "$currentVal/$target Progress"
                layoutProgContainer.visibility = View.VISIBLE
                // The bar is clamped to the target while the text is not: 7 ads against a target
                // of 5 shows "7/5 Progress" and a full bar.
                val displayVal = if (currentVal > target) target else currentVal
                val params = viewProg.layoutParams as LinearLayout.LayoutParams
                params.weight = displayVal.toFloat()
                (layoutProgContainer as LinearLayout).weightSum = target.toFloat()
                viewProg.layoutParams = params
                // Hidden at zero because a weight of 0 would leave an empty view.
                viewProg.visibility = if (displayVal > 0) View.VISIBLE else View.GONE
                if (isClaimed) {
                    btnClaim.isEnabled = false
                    btnClaim.alpha = 0.5f
                    tvDesc.text = "Completed!"
                    tvDesc.setTextColor(resources.getColor(R.color.success, null))
                    tvReward.text = "Completed"
                    AnimationUtilsHelper.stopAnimation(btnClaim)
                } else if (currentVal >= target) {
                    btnClaim.isEnabled = true
                    btnClaim.alpha = 1.0f
                    tvDesc.setTextColor(resources.getColor(R.color.success, null))
                    AnimationUtilsHelper.startPulseAnimation(btnClaim)
                    btnClaim.setOnClickListener { handleTaskClaim(uid, taskId, reward, "$title Reward", btnClaim) }
                } else {
                    btnClaim.isEnabled = false
                    btnClaim.alpha = 0.3f
                    tvDesc.setTextColor(resources.getColor(R.color.text_secondary, null))
                    AnimationUtilsHelper.stopAnimation(btnClaim)
                }
            }
            layoutContainer.addView(item)
        }
    }

    // Streak text and daily bonus button, for the first user listener and the one a refresh installs
    private fun updateDailyBonus(userData: Map<String, Any>, tvStreak: TextView, btnClaimDaily: View, tvClaimText: TextView) {
        // lastBonusDate is epoch milliseconds, with 0 meaning never claimed; dailyStreak is a
        // separate field from loginStreak, which the 3-day task uses.
        val lastBonusDate = (userData["lastBonusDate"] as? Long) ?: 0L
        val currentStreak = (userData["dailyStreak"] as? Long) ?: 0L
        val calLast = Calendar.getInstance().apply { timeInMillis = lastBonusDate }
        val calNow = Calendar.getInstance()
        val claimedToday = lastBonusDate > 0 && calLast.get(Calendar.YEAR) == calNow.get(Calendar.YEAR) &&
                calLast.get(Calendar.DAY_OF_YEAR) == calNow.get(Calendar.DAY_OF_YEAR)
        // Adding one day to the last claim time and comparing the result with today shows whether
        // the last claim was yesterday; a claim on 31 December moves to 1 January, and Calendar
        // carries the year over. With lastBonusDate 0 it lands in 1970, so the result is false.
        val calLastYesterday = Calendar.getInstance().apply { 
            timeInMillis = lastBonusDate
            add(Calendar.DAY_OF_YEAR, 1)
        }
        val wasClaimedYesterday = calLastYesterday.get(Calendar.YEAR) == calNow.get(Calendar.YEAR) &&
                calLastYesterday.get(Calendar.DAY_OF_YEAR) == calNow.get(Calendar.DAY_OF_YEAR)
        // The streak is only shown while it is unbroken (claimed today or yesterday)
        val streakToDisplay = if (claimedToday || wasClaimedYesterday) currentStreak else 0L
        tvStreak.text = "Current Streak: $streakToDisplay Day(s) 🔥"
        // The same-day test is repeated inside updateDailyBonusUI to choose the button state.
        updateDailyBonusUI(lastBonusDate, btnClaimDaily, tvClaimText)
    }

    /**
     * Compares calendar days in the device's default time zone: a claim earlier today disables the
     * button and shows "CLAIMED", and any other day enables it and makes it pulse.
     */
    private fun updateDailyBonusUI(lastDate: Long, btn: View, tv: TextView) {
        val calLast = Calendar.getInstance().apply { timeInMillis = lastDate }
        val calNow = Calendar.getInstance()
        val sameDay = lastDate > 0 && calLast.get(Calendar.YEAR) == calNow.get(Calendar.YEAR) &&
                calLast.get(Calendar.DAY_OF_YEAR) == calNow.get(Calendar.DAY_OF_YEAR)
        if (sameDay) {
            btn.isEnabled = false
            btn.setBackgroundResource(R.drawable.bg_button_disabled)
            tv.text = "CLAIMED"
            AnimationUtilsHelper.stopAnimation(btn)
        } else {
            btn.isEnabled = true
            btn.setBackgroundResource(R.drawable.bg_button_claim)
            tv.text = "CLAIM"
            AnimationUtilsHelper.startPulseAnimation(btn)
        }
    }

    /**
     * Clamps progress for both the text and the bar: 12 ads against a target of 10 shows "10/10
     * Progress", and 3 against 5 shows "3/5 Progress" with weight 3. The weight is set only when
     * the params are LinearLayout.LayoutParams, and the fraction depends on the weightSum defined
     * in the layout.
     */
    private fun updateTaskUI(current: Long, target: Int, taskId: String, claimed: Boolean, tvProg: TextView, viewProg: View?, btnClaim: View, prefix: String, suffix: String) {
        val displayProg = if (current > target) target.toLong() else current
        tvProg.text = "$prefix$displayProg/$target$suffix"
        if (viewProg != null) {
            val params = viewProg.layoutParams
            if (params is LinearLayout.LayoutParams) {
                params.weight = displayProg.toFloat()
                viewProg.layoutParams = params
            }
            viewProg.visibility = if (displayProg > 0) View.VISIBLE else View.GONE
        }
        // A claimed task takes precedence over progress, and its progress text is replaced by
        // "Completed!".
        if (claimed) {
            btnClaim.isEnabled = false
            btnClaim.alpha = 0.5f
            tvProg.text = "Completed!"
            tvProg.setTextColor(resources.getColor(R.color.success, null))
            AnimationUtilsHelper.stopAnimation(btnClaim)
        } else if (current >= target) {
            btnClaim.isEnabled = true
            btnClaim.alpha = 1.0f
            tvProg.setTextColor(resources.getColor(R.color.success, null))
            AnimationUtilsHelper.startPulseAnimation(btnClaim)
        } else {
            btnClaim.isEnabled = false
            btnClaim.alpha = 0.3f
            tvProg.setTextColor(resources.getColor(R.color.text_secondary, null))
            AnimationUtilsHelper.stopAnimation(btnClaim)
        }
    }

    /**
     * The amount is decided by claimDailyBonus and passed back as earned. The transaction record
     * and referral commission run before the isAdded check, so they happen even if the fragment is
     * gone by then. The overlay is hidden on both success and failure.
     */
    private fun handleClaim(uid: String?, type: String, desc: String, startView: View? = null) {
        if (uid == null) return
        loadingOverlay.visibility = View.VISIBLE
        FirebaseManager.claimDailyBonus(uid,
            onSuccess = { _, earned ->
                FirebaseManager.recordTransaction(uid, type, earned, desc)
                FirebaseManager.applyReferralCommission(uid, earned, "Daily Bonus")
                if (!isAdded) return@claimDailyBonus
                loadingOverlay.visibility = View.GONE
                showConfetti(startView)
                SuccessDialog.show(requireContext(), "Daily Bonus! 🎁", "You just earned $earned coins! Check back tomorrow for more.")
            },
            onFailure = { msg ->
                if (!isAdded) return@claimDailyBonus
                loadingOverlay.visibility = View.GONE
                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
            }
        )
    }

    /**
     * Defaults for the three fixed tasks, replaced by the settings fetch in onViewCreated.
     */
    private var rewardTask1 = 50L
    private var rewardTask2 = 100L
    private var rewardTask3 = 150L

    /**
     * Unlike the daily bonus, the amount comes from this side: a rewardTask field for fixed tasks
     * or the row's reward for dynamic tasks. It is recorded and used for the commission before the
     * isAdded check.
     */
    private fun handleTaskClaim(uid: String?, taskId: String, amount: Long, desc: String, startView: View? = null) {
        if (uid == null) return
        loadingOverlay.visibility = View.VISIBLE
        FirebaseManager.claimTaskReward(uid, taskId, amount, {
            FirebaseManager.recordTransaction(uid, "TASK_REWARD", amount, desc)
            FirebaseManager.applyReferralCommission(uid, amount, "Task Reward")
            if (!isAdded) return@claimTaskReward
            loadingOverlay.visibility = View.GONE
            showConfetti(startView)
            SuccessDialog.show(requireContext(), "Task Completed! 🏆", "Awesome! $amount coins have been added to your balance.")
        }, { msg ->
            if (!isAdded) return@claimTaskReward
            loadingOverlay.visibility = View.GONE
            Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
        })
    }

    /**
     * The coin flight plays only when a source view is given. Sound errors are caught and logged
     * so they cannot stop the confetti, and the player is released when playback ends.
     */
    private fun showConfetti(startView: View? = null) {
        if (startView != null) {
            FlyingCoinAnimationHelper.playFlyingCoinAnimation(requireActivity(), startView)
        }
        try {
            val mp = MediaPlayer.create(requireContext(), R.raw.sound_success)
            mp.start()
            mp.setOnCompletionListener { it.release() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        lottieConfetti.visibility = View.VISIBLE
        lottieConfetti.playAnimation()
        // Clearing listeners before adding one keeps repeated claims from stacking handlers; each
        // run hides the animation when it ends or is cancelled.
        lottieConfetti.removeAllAnimatorListeners()
        lottieConfetti.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                lottieConfetti.visibility = View.GONE
            }
            override fun onAnimationCancel(animation: Animator) {
                lottieConfetti.visibility = View.GONE
            }
            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    // Counts down to 23:59:59 today, when the daily tasks reset
    private fun startCountdownTimer(view: View) {
        val timerText = view.findViewById<TextView>(R.id.tv_reset_timer)
        val currentTime = Calendar.getInstance().timeInMillis
        val resetTime = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
        }.timeInMillis
        // After 23:59:59 the difference is negative and the duration becomes 0. At 22:30:00 it is
        // 5,399,000 ms.
        val timeRemaining = if (resetTime - currentTime > 0) resetTime - currentTime else 0
        countDownTimer = object : CountDownTimer(timeRemaining, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // For 5,399,000 ms: h = 1; the remainder 1,799,000 ms gives m = 29; the remainder
                // 59,000 ms gives s = 59; the text is "01:29:59".
                val h = (millisUntilFinished / (1000 * 60 * 60))
                val m = (millisUntilFinished % (1000 * 60 * 60)) / (1000 * 60)
                val s = (millisUntilFinished % (1000 * 60)) / 1000
                timerText.text = String.format("%02d:%02d:%02d", h, m, s)
            }
            override fun onFinish() {
                // The timer is not restarted here, so the text stays at zero until the view is
                // created again.
                timerText.text = "00:00:00"
            }
        }.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops timer ticks and listener callbacks from reaching views that no longer exist once
        // the view is destroyed.
        countDownTimer?.cancel()
        firestoreListener?.remove()
        tasksListener?.remove()
    }
}
