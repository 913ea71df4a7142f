/*
 * Lets a user request a payout of coins to a chosen mobile-wallet account. On creation it wires
 * the views, attaches a live Firestore listener on the user's data for the coin balance and
 * fetches the minimum and conversion rate from the settings document, both of which update the
 * form once they arrive. Each keystroke in the amount field recomputes the taka preview with the
 * current rate. Submitting validates the input against the loaded minimum, disables the button and
 * hands the request to FirebaseManager, whose callbacks either close the screen or restore the
 * button.
 */
package com.quavelix

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.facebook.shimmer.ShimmerFrameLayout
import com.google.firebase.firestore.ListenerRegistration

class WithdrawActivity : AppCompatActivity() {

    private lateinit var etAccount: EditText
    private lateinit var etAmount: EditText
    private lateinit var tvConverted: TextView
    private lateinit var tvBalance: TextView
    private lateinit var btnSubmit: Button
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Holds the active balance listener so it can be replaced on refresh and detached in
     * onDestroy.
     */
    private var balanceListener: ListenerRegistration? = null

    /**
     * Set from the "coins" field on every listener delivery.
     */
    private var currentBalance: Long = 0
    /**
     * Kept unless the settings document holds "min_withdraw", so a missing field leaves the
     * earlier value in place.
     */
    private var minWithdrawAmount: Long = 1000 // Default fallback
    private var coinRate: Double = 100.0 // Default fallback
    /**
     * Stays "bKash" until one of the three method options is tapped.
     */
    private var selectedMethod: String = "bKash" // Default

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)

        // 1. Initialize Views
        swipeRefresh = findViewById(R.id.swipe_refresh_withdraw)
        // Pulling to refresh calls listenBalance again, which replaces the balance listener.
        swipeRefresh.setOnRefreshListener { listenBalance() }

        etAccount = findViewById(R.id.et_account_no)
        etAmount = findViewById(R.id.et_amount_coins)
        tvConverted = findViewById(R.id.tv_converted_bdt)
        tvBalance = findViewById(R.id.tv_total_coins)
        btnSubmit = findViewById(R.id.btn_submit_withdraw)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        setupMethodSelection()
        listenBalance()

        // 2. Load Settings from Firebase
        FirebaseManager.db.collection("settings").document("app_version").get()
            .addOnSuccessListener { doc ->
                if (doc.exists()) {
                    doc.getLong("min_withdraw")?.let { minWithdrawAmount = it }
                    // Unlike the minimum, a missing rate field resets the rate to 100.0 rather
                    // than keeping the prior value.
                    coinRate = doc.getDouble("coin_to_tk_rate") ?: 100.0
                }
                etAmount.hint = "Minimum ${String.format("%,d", minWithdrawAmount)} coins"
                // Recomputes the preview, because the user may already have typed an amount before
                // the rate arrived.
                updateBdtConversion(etAmount.text.toString())
            }

        etAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every change, so the preview always matches the field's current text.
                updateBdtConversion(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        btnSubmit.setOnClickListener { submitRequest() }
    }

    private fun setupMethodSelection() {
        val bkash = findViewById<View>(R.id.select_bkash)
        val nagad = findViewById<View>(R.id.select_nagad)
        val rocket = findViewById<View>(R.id.select_rocket)

        // Each option records its method and dims the other two to half opacity, so exactly one
        // option looks active.
        bkash.setOnClickListener {
            selectedMethod = "bKash"
            bkash.alpha = 1.0f; nagad.alpha = 0.5f; rocket.alpha = 0.5f
            Toast.makeText(this, "bKash Selected", Toast.LENGTH_SHORT).show()
        }
        nagad.setOnClickListener {
            selectedMethod = "Nagad"
            nagad.alpha = 1.0f; bkash.alpha = 0.5f; rocket.alpha = 0.5f
            Toast.makeText(this, "Nagad Selected", Toast.LENGTH_SHORT).show()
        }
        rocket.setOnClickListener {
            selectedMethod = "Rocket"
            rocket.alpha = 1.0f; bkash.alpha = 0.5f; nagad.alpha = 0.5f
            Toast.makeText(this, "Rocket Selected", Toast.LENGTH_SHORT).show()
        }
    }

    private fun listenBalance() {
        // Without a signed-in uid no listener is attached, and the shimmer is never stopped.
        val uid = FirebaseManager.currentUid ?: return

        // Shimmer Control
        val shimmerContainer = findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container)
        val mainContent = findViewById<View>(R.id.swipe_refresh_withdraw)

        // Removing the old registration first keeps repeated pull-to-refresh calls from stacking
        // several listeners on the same data.
        balanceListener?.remove()
        balanceListener = FirebaseManager.listenUserData(uid) { data ->
            if (::swipeRefresh.isInitialized) {
                swipeRefresh.isRefreshing = false
            }

            // Data aaya, ab shimmer band karein
            if (shimmerContainer.visibility == View.VISIBLE) {
                shimmerContainer.stopShimmer()
                shimmerContainer.visibility = View.GONE
                // The visibility check means this swap happens only on the first delivery; later
                // updates just refresh the balance.
                mainContent.visibility = View.VISIBLE
            }

            // A missing or non-Long "coins" value counts as 0.
            currentBalance = data["coins"] as? Long ?: 0
            tvBalance.text = "${String.format("%,d", currentBalance)} Coins"
        }
    }

    /**
     * Real conversion jo Firebase se aayi rate par kaam karega
     */
    private fun updateBdtConversion(input: String) {
        val coins = input.toLongOrNull() ?: 0L
        // Example: 5000 coins at a rate of 100.0 shows "৳ 50.00 BDT"; empty or non-numeric input
        // counts as 0 coins.
        val bdt = coins / coinRate
        tvConverted.text = "Conversion: ৳ ${String.format("%.2f", bdt)} BDT"
    }

    private fun submitRequest() {
        val account = etAccount.text.toString().trim()
        val amountStr = etAmount.text.toString().trim()
        val uid = FirebaseManager.currentUid ?: return

        // Both fields are trimmed first, so input made only of spaces counts as empty.
        if (account.isEmpty() || amountStr.isEmpty()) {
            Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show()
            return
        }

        // toLongOrNull also returns null for digits beyond the Long range, so such input gets the
        // same message.
        val amount = amountStr.toLongOrNull() ?: run {
            Toast.makeText(this, "Please enter a valid number.", Toast.LENGTH_SHORT).show()
            return
        }

        // Use dynamic minimum amount from Firebase
        if (amount < minWithdrawAmount) {
            Toast.makeText(this, "Minimum withdrawal is $minWithdrawAmount coins", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabling the button until a callback runs stops a second tap from sending a duplicate
        // request.
        btnSubmit.isEnabled = false
        btnSubmit.text = "Processing..."

        // On success a dialog is shown and the activity finishes; on failure the button is
        // re-enabled with its label and the error message is shown.
        FirebaseManager.submitWithdrawal(
            uid,
            amount,
            selectedMethod,
            account,
            onSuccess = {
                // Unified Custom Dialog Call
                SuccessDialog.show(
                    this,
                    "Request Submitted! 🚀",
                    "Your withdrawal request is being processed."
                )
                finish()
            },
            onFailure = { error ->
                btnSubmit.isEnabled = true
                btnSubmit.text = "SUBMIT REQUEST"
                Toast.makeText(this, "Error: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching here stops listener callbacks from touching the views after the activity is
        // gone.
        balanceListener?.remove()
    }
}
