/*
 * Shows the signed-in user's profile screen and keeps it current through a live user-data
 * subscription. onViewCreated registers a FirebaseManager listener and keeps the registration so
 * onDestroyView can remove it. Each update fills the name, referral code, counters, a seven-digit
 * display UID and a coin-based rank from getRankDetails. The first update also swaps the shimmer
 * placeholder for the content. The avatar drawable resolved from the data is kept in a field for
 * the share-card button. Other click handlers copy text to the clipboard, open activities, or open
 * the logout and promo-code dialogs, and the promo dialog reports the redeem result from
 * FirebaseManager.
 */
package com.quavelix

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.quavelix.utils.ImageShareHelper
import com.quavelix.utils.NumberAnimationUtils
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.firebase.firestore.ListenerRegistration

class ProfileFragment : Fragment() {

    /**
     * Assigned only when a current uid exists; otherwise it stays null and the remove call in
     * onDestroyView is skipped.
     */
    private var firestoreListener: ListenerRegistration? = null
    /**
     * Holds the default avatar until a stored avatar name resolves to a drawable; the share-card
     * click reads it, so sharing before data arrives uses the default.
     */
    private var currentAvatarResId: Int = R.drawable.avatar_male_1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set up SwipeRefreshLayout
        val swipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_profile)
        // The toast is guarded by isAdded because the fragment may be detached during the
        // one-second delay.
        swipeRefresh.setOnRefreshListener {
            // Data arrives through a live listener, so the refresh only simulates a short delay
            Handler(Looper.getMainLooper()).postDelayed({
                swipeRefresh.isRefreshing = false
                if (isAdded) Toast.makeText(context, "Page refreshed", Toast.LENGTH_SHORT).show()
            }, 1000)
        }
        val tvProfileName  = view.findViewById<TextView>(R.id.tv_profile_name)
        val tvReferralCode = view.findViewById<TextView>(R.id.tv_referral_code)
        val tvTotalAds     = view.findViewById<TextView>(R.id.tv_total_ads)
        val tvTotalCoins   = view.findViewById<TextView>(R.id.tv_total_coins)  // total coins
        val tvReferrals    = view.findViewById<TextView>(R.id.tv_referrals)
        val tvProfileUid   = view.findViewById<TextView>(R.id.tv_profile_uid)
        
        // Rank UI Components
        val tvRankName     = view.findViewById<TextView>(R.id.tv_rank_name)
        val tvNextRank     = view.findViewById<TextView>(R.id.tv_next_rank)
        val tvRankProgress = view.findViewById<TextView>(R.id.tv_rank_progress)
        val progressRank   = view.findViewById<ProgressBar>(R.id.progress_rank)
        val ivRankIcon     = view.findViewById<ImageView>(R.id.iv_rank_icon)

        val shimmerContainer = view.findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container)
        // This is the same SwipeRefreshLayout as swipeRefresh, so the whole refreshable area is
        // hidden or shown as one unit.
        val mainContent = view.findViewById<View>(R.id.swipe_refresh_profile)

        // ── Load from Firestore ───────────────────────────────────────
        FirebaseManager.currentUid?.let { uid ->
            firestoreListener = FirebaseManager.listenUserData(uid) { data ->
                if (isAdded) {
                    // Hide shimmer and show content once data loads
                    if (shimmerContainer.isShimmerStarted) {
                        shimmerContainer.stopShimmer()
                        shimmerContainer.visibility = View.GONE
                        mainContent.visibility = View.VISIBLE
                    }

                    // Missing or wrongly typed fields fall back to these defaults; numeric fields
                    // accept any Number, so a Firestore Double such as 12.9 becomes 12 through
                    // toLong.
                    val username     = data["username"]     as? String ?: "User"
                    val email        = data["email"]        as? String ?: ""
                    val avatarName   = data["avatar"]       as? String ?: "avatar_male_1"
                    val refCode      = data["referralCode"] as? String ?: "ATE-XXXXX"
                    val adsWatched   = (data["adsWatched"]   as? Number)?.toLong() ?: 0L
                    val totalCoins   = (data["totalEarned"]  as? Number)?.toLong() ?: 0L
                    val referrals    = (data["referrals"]    as? Number)?.toLong() ?: 0L

                    // 7-digit display UID from the digits of the Firebase UID, or from its hash
                    val numericOnly = uid.filter { it.isDigit() }
                    // For example, a uid with the digits 1,2,3,4,5,6,7,8 in order gives "1234567".
                    // A uid with fewer than seven digits uses the absolute hash instead, so a hash
                    // string of "48213" is padded to "4821300".
                    val uidStr = when {
                        numericOnly.length >= 7 -> numericOnly.take(7)
                        else -> {
                            val hash = Math.abs(uid.hashCode()).toString()
                            if (hash.length >= 7) hash.take(7) else hash.padEnd(7, '0')
                        }
                    }
                        
                    // The "UID: " prefix added here is stripped again by the copy handler below,
                    // so the two strings must stay in step.
                    tvProfileUid.text = "UID: $uidStr"
                    tvProfileName.text = username
                    tvReferralCode.text = refCode
                    tvTotalAds.text = "$adsWatched"
                    NumberAnimationUtils.animateNumber(tvTotalCoins, totalCoins)
                    tvReferrals.text = "$referrals"

                    // ── Rank Logic ───────────────────────────────────────
                    val rankDetails = getRankDetails(totalCoins)
                    tvRankName.text = rankDetails.name
                    ivRankIcon.setImageResource(rankDetails.iconRes)
                    
                    // A zero threshold is the top-rank marker from getRankDetails. Otherwise the
                    // bar counts total coins from zero, not progress within the tier: 5000 coins
                    // shows max 10000 and progress 5000.
                    if (rankDetails.nextThreshold > 0) {
                        tvNextRank.text = "Next: ${rankDetails.nextRank}"
                        tvRankProgress.text = "$totalCoins/${rankDetails.nextThreshold}"
                        progressRank.max = rankDetails.nextThreshold.toInt()
                        progressRank.progress = totalCoins.toInt()
                    } else {
                        tvNextRank.text = "Max Rank Reached!"
                        tvRankProgress.text = "$totalCoins" 
                        // Setting max and progress to the same value shows a full bar at the top
                        // rank.
                        progressRank.max = 1
                        progressRank.progress = 1
                    }

                    // Load avatar drawable if stored as resource name
                    val resId = resources.getIdentifier(avatarName, "drawable", context?.packageName)
                    if (resId != 0) {
                        currentAvatarResId = resId
                        view.findViewById<ImageView>(R.id.iv_profile_avatar)
                            .setImageResource(resId)
                    }
                }
            }
        }

        // ── Copy Referral Code + Share Card ───────────────────────────
        view.findViewById<View>(R.id.tv_referral_code).setOnClickListener {
            // The code is read from the TextView, so a tap before the first update copies whatever
            // text the layout shows.
            val code = tvReferralCode.text.toString()
            val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Referral Code", code))
            Toast.makeText(requireContext(), "Referral code copied! 📋", Toast.LENGTH_SHORT).show()
        }
        
        // The referral card uses the name and code as currently displayed and the last resolved
        // avatar.
        view.findViewById<View>(R.id.btn_copy_code).setOnClickListener {
            val code = tvReferralCode.text.toString()
            val username = tvProfileName.text.toString()
            // Share as beautiful image card
            ImageShareHelper.shareReferralCard(
                requireActivity(),
                username,
                code,
                currentAvatarResId
            )
        }

        // ── Copy UID ──────────────────────────────────────────────────
        tvProfileUid.setOnClickListener {
            // Removing the prefix copies only the seven-digit value.
            val uidText = tvProfileUid.text.toString().replace("UID: ", "")
            val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("User UID", uidText))
            Toast.makeText(requireContext(), "UID copied! 📋", Toast.LENGTH_SHORT).show()
        }

        // ── Edit Profile → EditProfileActivity ───────────────────────
        view.findViewById<View>(R.id.menu_edit_profile).setOnClickListener {
            startActivity(Intent(requireContext(), EditProfileActivity::class.java))
        }

        // ── Analytics → StatisticsActivity ───────────────────────────
        view.findViewById<View>(R.id.menu_analytics).setOnClickListener {
            startActivity(Intent(requireContext(), StatisticsActivity::class.java))
        }

        // ── Settings → SettingsActivity ───────────────────────────────
        view.findViewById<View>(R.id.menu_settings).setOnClickListener {
            startActivity(Intent(requireContext(), SettingsActivity::class.java))
        }

        // ── Promo Code → Dialog ───────────────────────────────────────
        view.findViewById<View>(R.id.menu_promo_code).setOnClickListener {
            showPromoCodeDialog()
        }

        // ── FAQ → FaqActivity ────────────────────────────────────────
        view.findViewById<View>(R.id.menu_faq).setOnClickListener {
            startActivity(Intent(requireContext(), FaqActivity::class.java))
        }

        // ── Milestones → MilestonesActivity ──────────────────────────
        view.findViewById<View>(R.id.menu_milestones).setOnClickListener {
            startActivity(Intent(requireContext(), MilestonesActivity::class.java))
        }

        // ── Referrals → ReferralListActivity ─────────────────────────
        view.findViewById<View>(R.id.card_referrals).setOnClickListener {
            startActivity(Intent(requireContext(), ReferralListActivity::class.java))
        }

        // ── Logout ────────────────────────────────────────────────────
        view.findViewById<View>(R.id.menu_logout).setOnClickListener {
            showLogoutDialog()
        }
    }

    /**
     * After sign-out, AuthActivity starts with NEW_TASK and CLEAR_TASK, which clears the existing
     * task so Back cannot return to this screen.
     */
    private fun showLogoutDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle("Logout")
            .setMessage("Are you sure you want to logout?")
            .setPositiveButton("Logout") { _, _ ->
                FirebaseManager.signOut()
                startActivity(Intent(requireContext(), AuthActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                })
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The dialog uses a custom layout. The redeem button stays disabled while a request is
     * pending; it is re-enabled on error, and the dialog is dismissed on success.
     */
    private fun showPromoCodeDialog() {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_promo_code, null)

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // A transparent window background lets the custom layout's own background and shape show
        // instead of the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val etPromoCode = dialogView.findViewById<EditText>(R.id.et_promo_code)
        val btnRedeem = dialogView.findViewById<Button>(R.id.btn_redeem)
        val btnCancel = dialogView.findViewById<TextView>(R.id.btn_cancel)

        btnCancel.setOnClickListener { dialog.dismiss() }

        btnRedeem.setOnClickListener {
            val code = etPromoCode.text.toString().trim()
            // A code that is blank after trimming sends no request.
            if (code.isEmpty()) {
                Toast.makeText(requireContext(), "Enter a promo code", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Disabling the button blocks duplicate redeem requests until a callback arrives.
            btnRedeem.isEnabled = false
            btnRedeem.text = "VERIFYING..."

            FirebaseManager.redeemPromoCode(
                FirebaseManager.currentUid!!,
                code,
                { reward ->
                    if (isAdded) {
                        dialog.dismiss()
                        SuccessDialog.show(
                            requireContext(),
                            "Promo Code Redeemed! 🎉",
                            "You received $reward free coins."
                        )
                    }
                },
                { err ->
                    if (isAdded) {
                        // Restoring the button lets the user correct the code and try again while
                        // the dialog stays open.
                        btnRedeem.isEnabled = true
                        btnRedeem.text = "REDEEM NOW"
                        Toast.makeText(requireContext(), err, Toast.LENGTH_LONG).show()
                    }
                }
            )
        }

        dialog.show()
    }

    /**
     * Tiers are checked in ascending order and the first match wins. For example, 5000 coins gives
     * "Silver Member", shown as 5000/10000 toward Gold. At 100000 or more, nextThreshold is 0,
     * which marks the top rank.
     */
    private fun getRankDetails(totalCoins: Long): RankDetails {
        // Bounds are strict comparisons: exactly 2000 coins is already Silver, 29999 is still
        // Gold, and exactly 100000 is Platinum.
        return when {
            totalCoins < 2000   -> RankDetails("Bronze Member",   "Silver",   2000,   R.drawable.ic_badge_bronze)
            totalCoins < 10000  -> RankDetails("Silver Member",   "Gold",     10000,  R.drawable.ic_badge_silver)
            totalCoins < 30000  -> RankDetails("Gold Member",     "Diamond",  30000,  R.drawable.ic_badge_gold)
            totalCoins < 100000 -> RankDetails("Diamond Member",  "Platinum", 100000, R.drawable.ic_badge_diamond)
            else                -> RankDetails("Platinum Member", "Max",      0,      R.drawable.ic_trophy)
        }
    }

    /**
     * Removing the registration stops updates that would otherwise write into views from the
     * destroyed layout.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        firestoreListener?.remove()
    }

    /**
     * A nextThreshold of 0 means no higher tier; in that case the screen prints its own max-rank
     * text instead of nextRank.
     */
    data class RankDetails(
        val name: String,
        val nextRank: String,
        val nextThreshold: Long,
        val iconRes: Int
    )
}
