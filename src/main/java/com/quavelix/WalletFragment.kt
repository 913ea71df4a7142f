/*
 * Shows the signed-in user's coin balance, its taka equivalent and recent transactions, plus
 * buttons into the withdrawal screens. The balance comes from a live user-data listener that stays
 * registered until the view is destroyed. Transactions are fetched once on creation and again on
 * each pull-to-refresh. A separate one-time read of the settings document supplies the minimum
 * withdrawal, whether public payment history is offered and the coin-to-taka rate. Because that
 * read can finish after the first balance update, it re-reads the user's coins to redraw the taka
 * value with the new rate.
 */
package com.quavelix

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.quavelix.utils.NumberAnimationUtils
import com.google.firebase.firestore.ListenerRegistration

class WalletFragment : Fragment() {

    private lateinit var tvWalletBalance: TextView
    private lateinit var transactionContainer: LinearLayout
    private var firestoreListener: ListenerRegistration? = null
    /**
     * Coins per taka, used as the divisor for the taka display; it stays 100.0 until the settings
     * document supplies coin_to_tk_rate.
     */
    private var coinRate: Double = 100.0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_wallet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tvWalletBalance = view.findViewById(R.id.tv_wallet_balance)
        transactionContainer = view.findViewById(R.id.transaction_container)

        val swipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_wallet)
        // The uid is read once here; with no signed-in user nothing is loaded, and a refresh only
        // resets its spinner.
        val uid = FirebaseManager.currentUid
        swipeRefresh.setOnRefreshListener {
            if (uid != null) {
                loadTransactions(uid)
            }
            // The spinner clears after a fixed one second whether or not the transaction fetch has
            // finished, and the toast is skipped if the fragment is no longer added by then.
            Handler(Looper.getMainLooper()).postDelayed({
                swipeRefresh.isRefreshing = false
                if (isAdded) Toast.makeText(context, "Page refreshed", Toast.LENGTH_SHORT).show()
            }, 1000)
        }

        if (uid != null) {
            // 1. Listen to User Coins (Real-time)
            firestoreListener = FirebaseManager.listenUserData(uid) { data ->
                if (isAdded) {
                    // Any numeric coins value is accepted and converted to Long; a missing or
                    // non-numeric field shows 0.
                    val coins = (data["coins"] as? Number)?.toLong() ?: 0L
                    NumberAnimationUtils.animateNumber(tvWalletBalance, coins)
                    
                    // With the default rate, 2500 coins give 2500 / 100.0 = 25.0, shown as "≈ ৳
                    // 25.00 BDT".
                    val bdt = coins / coinRate
                    view.findViewById<TextView>(R.id.tv_bdt_value)?.let {
                        it.text = String.format("≈ ৳ %.2f BDT", bdt)
                    }
                }
            }

            // 2. Load Recent Transactions (One-time fetch)
            loadTransactions(uid)
        }

        // Buttons
        view.findViewById<View>(R.id.btn_withdraw).setOnClickListener {
            startActivity(Intent(requireContext(), WithdrawActivity::class.java))
        }
        view.findViewById<View>(R.id.btn_withdraw_history).setOnClickListener {
            startActivity(Intent(requireContext(), PaymentHistoryActivity::class.java))
        }
        view.findViewById<View>(R.id.btn_public_history).setOnClickListener {
            startActivity(Intent(requireContext(), PublicPaymentHistoryActivity::class.java))
        }

        // Fetch Min Withdraw and Public Payment config for info text
        FirebaseManager.db.collection("settings").document("app_version").get()
            .addOnSuccessListener { doc ->
                if (isAdded && doc.exists()) {
                    // Both fields fall back when absent: the minimum reads 1000 coins, and the
                    // public history button stays visible.
                    val minW = doc.getLong("min_withdraw") ?: 1000L
                    val isPublicActive = doc.getBoolean("public_payment_active") ?: true // Default to true if not set
                    // The %,d pattern groups digits by the default locale, so 1000 shows as
                    // "1,000" where the comma is the group separator.
                    view.findViewById<TextView>(R.id.tv_min_withdraw)?.text =
                        String.format("Min. Withdraw: %,d Coins", minW)
                        
                    view.findViewById<View>(R.id.btn_public_history).visibility = 
                        if (isPublicActive) View.VISIBLE else View.GONE
                    coinRate = doc.getDouble("coin_to_tk_rate") ?: 100.0
                    
                    
                    // Trigger balance update to reflect new rate
                    FirebaseManager.currentUid?.let { uid ->
                        FirebaseManager.getUserRef(uid).get().addOnSuccessListener {
                            val coins = it.getLong("coins") ?: 0L
                            view.findViewById<TextView>(R.id.tv_bdt_value)?.let { tv ->
                                tv.text = String.format("≈ ৳ %.2f BDT", coins / coinRate)
                            }
                        }
                    }
                }
            }
    }

    private fun loadTransactions(uid: String) {
        FirebaseManager.fetchTransactions(uid, 10, { txList ->
            if (!isAdded) return@fetchTransactions
            
            // Clearing first keeps a refresh from appending a second copy of the list.
            transactionContainer.removeAllViews()
            if (txList.isEmpty()) {
                addNoTransactionView()
            } else {
                for (tx in txList) {
                    addTransactionItem(tx)
                }
            }
        }, {
            // A failed fetch shows the same empty-state message as an empty result.
            if (isAdded) {
                transactionContainer.removeAllViews()
                addNoTransactionView()
            }
        })
    }

    private fun addNoTransactionView() {
        val tv = TextView(requireContext())
        tv.text = "No recent transactions found."
        tv.setTextColor(resources.getColor(R.color.text_secondary, null))
        tv.setPadding(0, 40, 0, 40)
        tv.gravity = android.view.Gravity.CENTER
        transactionContainer.addView(tv)
    }

    private fun addTransactionItem(tx: Map<String, Any?>) {
        val itemView = LayoutInflater.from(requireContext())
            .inflate(R.layout.item_transaction, transactionContainer, false)

        val type = tx["type"] as? String ?: "REWARD"
        // Only a value that is already a Long is read; any other type counts as 0 coins.
        val amount = tx["amount"] as? Long ?: 0L
        val desc = tx["description"] as? String ?: "Ad Reward"
        // A missing timestamp makes the row show the current time.
        val timestamp = tx["timestamp"] as? Long ?: System.currentTimeMillis()

        val tvTitle = itemView.findViewById<TextView>(R.id.tv_tx_title)
        val tvTime = itemView.findViewById<TextView>(R.id.tv_tx_time)
        val tvAmount = itemView.findViewById<TextView>(R.id.tv_tx_amount)
        val ivIcon = itemView.findViewById<ImageView>(R.id.iv_tx_icon_bg)

        tvTitle.text = desc
        tvTime.text = java.text.SimpleDateFormat("dd MMM, hh:mm a", java.util.Locale.getDefault()).format(java.util.Date(timestamp))

        // Only the exact type WITHDRAW shows as a red debit. Every other type, including a missing
        // one that defaults to REWARD, shows as a green credit.
        if (type == "WITHDRAW") {
            tvAmount.text = "-$amount"
            tvAmount.setTextColor(resources.getColor(R.color.error, null))
            ivIcon.setImageResource(R.drawable.ic_wallet)
            ivIcon.imageTintList = android.content.res.ColorStateList.valueOf(
                resources.getColor(R.color.error, null)
            )
            ivIcon.setBackgroundColor(android.graphics.Color.parseColor("#20F44336"))
        } else {
            tvAmount.text = "+$amount"
            tvAmount.setTextColor(resources.getColor(R.color.success, null))
            ivIcon.setImageResource(R.drawable.ic_coin_custom)
            ivIcon.imageTintList = null // Remove default tint so the custom drawable stays original
            ivIcon.setBackgroundColor(android.graphics.Color.parseColor("#15FFD700")) // Subtle gold background
        }

        transactionContainer.addView(itemView)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removing the listener here stops balance updates from reaching a destroyed view.
        firestoreListener?.remove()
    }
}
