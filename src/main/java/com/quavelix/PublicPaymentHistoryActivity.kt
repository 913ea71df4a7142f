/*
 * Shows a public list of paid withdrawals read from Firestore. onCreate first reads the
 * coin-to-taka rate from the settings document and only then calls loadHistory. loadHistory runs
 * the withdrawals query, fetches one user document per distinct uid, and calls showList once every
 * user request has finished. showList sets the totals and installs a new PublicHistoryAdapter. The
 * adapter divides coin amounts by the shared coinRate and picks a display name and avatar for each
 * row.
 */
package com.quavelix

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.imageview.ShapeableImageView
import com.google.firebase.firestore.Query

import java.util.Date
import java.util.Locale

class PublicPaymentHistoryActivity : AppCompatActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var loading: View
    private lateinit var tvNoHistory: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var tvTotalCount: TextView
    private lateinit var tvTotalAmount: TextView
    /**
     * Coins per taka; 100.0 stays in use if the settings read fails or lacks the field, so 2500
     * coins show as ৳ 25.
     */
    private var coinRate: Double = 100.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_public_payment_history)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        recycler = findViewById(R.id.recycler_public_history)
        loading = findViewById(R.id.loading_bar)
        tvNoHistory = findViewById(R.id.tv_no_history)
        swipeRefresh = findViewById(R.id.swipe_refresh_public)
        tvTotalCount = findViewById(R.id.tv_total_paid_count)
        tvTotalAmount = findViewById(R.id.tv_total_paid_amount)

        recycler.layoutManager = LinearLayoutManager(this)
        // A pull to refresh reruns only the withdrawals query; the coin rate is not read again.
        swipeRefresh.setOnRefreshListener { loadHistory() }
        
        // Fetch latest coin rate
        FirebaseManager.db.collection("settings").document("app_version").get()
            .addOnSuccessListener { doc ->
                if (doc.exists()) coinRate = doc.getDouble("coin_to_tk_rate") ?: 100.0
                // History loads only after the rate request ends, on success or failure, so the
                // first totals already use the fetched rate.
                loadHistory()
            }.addOnFailureListener { loadHistory() }
    }

    private fun loadHistory() {
        // During a swipe the SwipeRefreshLayout shows its own spinner, so the loading bar appears
        // only on other loads.
        if (!swipeRefresh.isRefreshing) loading.visibility = View.VISIBLE
        tvNoHistory.visibility = View.GONE

        // Fetch the newest 100
        FirebaseManager.db.collection("withdrawals")
            .whereEqualTo("status", "PAID")
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .limit(100)
            .get()
            .addOnSuccessListener { result ->
                val withdrawals = result.documents.mapNotNull { doc ->
                    val data = doc.data ?: return@mapNotNull null
                    // Only an explicit false hides an entry; a missing or non-Boolean show_public
                    // keeps it listed.
                    if (data["show_public"] == false) return@mapNotNull null
                    // The map is copied so the document id can be added; the result is then
                    // re-sorted by numeric timestamp, and non-numeric timestamps count as 0 and
                    // sort last.
                    data.toMutableMap().apply {
                        put("id", doc.id)
                    }
                }.sortedByDescending { (it["timestamp"] as? Number)?.toLong() ?: 0L }

                // showList also hides both spinners, which the early return would otherwise leave
                // running.
                if (withdrawals.isEmpty()) {
                    // Clears the rows and totals of an earlier load
                    showList(withdrawals, emptyMap())
                    tvNoHistory.visibility = View.VISIBLE
                    return@addOnSuccessListener
                }

                // Fetch user details for these withdrawals
                val uids = withdrawals.mapNotNull { it["uid"] as? String }.distinct()
                val userDataMap = mutableMapOf<String, Map<String, Any>>()
                // Counts finished user requests, successful or not; showList runs when it reaches
                // uids.size.
                var usersFetched = 0

                // Reached when no withdrawal has a String uid, so there are no callbacks to wait
                // for.
                if (uids.isEmpty()) {
                    showList(withdrawals, userDataMap)
                    return@addOnSuccessListener
                }

                // Listeners added without an executor run on the main thread, so the shared map
                // and counter are updated one callback at a time.
                for (uid in uids) {
                    FirebaseManager.getUserRef(uid).get().addOnSuccessListener { userDoc ->
                        if (userDoc.exists()) {
                            // A missing user document adds no entry, so its rows fall back to the
                            // default name and avatar.
                            userDataMap[uid] = userDoc.data ?: emptyMap()
                        }
                        usersFetched++
                        if (usersFetched == uids.size) showList(withdrawals, userDataMap)
                    }.addOnFailureListener {
                        // Failures are counted too; without this, one failed read would keep the
                        // list from ever showing.
                        usersFetched++
                        if (usersFetched == uids.size) showList(withdrawals, userDataMap)
                    }
                }
            }
            .addOnFailureListener {
                // Both spinners are cleared here because showList, which normally clears them, is
                // not called.
                loading.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                tvNoHistory.visibility = View.VISIBLE
                Toast.makeText(this, "Failed to load: ${it.message}", Toast.LENGTH_SHORT).show()
            }
    }

    private fun showList(
        withdrawals: List<Map<String, Any>>,
        userDataMap: Map<String, Map<String, Any>>
    ) {
        loading.visibility = View.GONE
        swipeRefresh.isRefreshing = false
        // Calculate stats
        val totalCoins = withdrawals.sumOf { (it["amount"] as? Number)?.toLong() ?: 0L }
        // Example: 12,000 coins at rate 100 gives 120.0, shown as "৳ 120".
        val totalBdt = totalCoins.toDouble() / coinRate
        
        tvTotalCount.text = withdrawals.size.toString()
        // %.0f rounds half up to a whole number, so 120.5 is shown as "৳ 121".
        tvTotalAmount.text = String.format("৳ %.0f", totalBdt)
        
        // Each load builds a fresh adapter and replaces the previous one, without a diff.
        recycler.adapter = PublicHistoryAdapter(withdrawals, userDataMap)
    }

    /**
     * Declared inner so it can read the activity's coinRate, resources and packageName when
     * binding.
     */
    inner class PublicHistoryAdapter(
        private val items: List<Map<String, Any>>,
        private val userDataMap: Map<String, Map<String, Any>>
    ) : RecyclerView.Adapter<PublicHistoryAdapter.ViewHolder>() {

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val tvDate: TextView = v.findViewById(R.id.tv_date)
            val tvMethod: TextView = v.findViewById(R.id.tv_method)
            val tvAmount: TextView = v.findViewById(R.id.tv_amount)
            val tvStatus: TextView = v.findViewById(R.id.tv_status)
            val ivBrandIcon: ImageView = v.findViewById(R.id.iv_brand_icon)
            val ivAvatar: ShapeableImageView = v.findViewById(R.id.iv_user_avatar)
            val tvUserName: TextView = v.findViewById(R.id.tv_user_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_public_payment, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(h: ViewHolder, pos: Int) {
            val item = items[pos]
            val timestamp = (item["timestamp"] as? Number)?.toLong() ?: 0L
            val method = item["method"] as? String ?: "Unknown"
            val accountNo = item["accountNo"] as? String ?: ""
            val amount = (item["amount"] as? Number)?.toLong() ?: 0L
            val uid = item["uid"] as? String ?: ""
            
            // Uses the same division as the header total, so row amounts and the total share one
            // rate.
            val bdt = amount.toDouble() / coinRate
            
            // Masking: only the last 3 characters stay visible
            val maskedAccount = if (accountNo.length > 3) {
                "*".repeat(accountNo.length - 3) + accountNo.takeLast(3)
            } else accountNo

            // The timestamp is read as epoch milliseconds; a missing one becomes 0 and shows the
            // epoch date.
            val date = DateFormat.format("MMM dd, yyyy • hh:mm a", Date(timestamp))

            h.tvDate.text = date
            // Masking keeps the last three characters, so "ABCDEFG" shows as "****EFG", and values
            // of three or fewer characters show unmasked.
            h.tvMethod.text = "$method ($maskedAccount)"
            h.tvAmount.text = String.format("৳ %.0f", bdt)
            h.tvStatus.text = "✓ PAID"
            // The status is fixed because the query returns only PAID withdrawals.
            h.tvStatus.setTextColor(resources.getColor(R.color.success, null))

            // Set Brand Icon
            when (method.lowercase(Locale.getDefault())) {
                "bkash" -> h.ivBrandIcon.setImageResource(R.drawable.ic_bkash_brand)
                "nagad" -> h.ivBrandIcon.setImageResource(R.drawable.ic_nagad_brand)
                "rocket" -> h.ivBrandIcon.setImageResource(R.drawable.ic_rocket_brand)
                else -> h.ivBrandIcon.setImageResource(R.drawable.ic_bkash_brand) // Fallback
            }

            // Priority: custom name > user's DB name > default
            val customName = item["userName"] as? String
            val userData = userDataMap[uid]

            // A userName stored on the withdrawal wins over the user document, so rows with one
            // show the app logo.
            if (customName != null) {
                h.tvUserName.text = customName
                // Use app logo as placeholder
                h.ivAvatar.setImageResource(R.drawable.ic_app_logo_professional)
            } else if (userData != null) {
                val username = userData["username"] as? String ?: "User"
                val avatarName = userData["avatar"] as? String ?: "avatar_male_1"
                h.tvUserName.text = username
                
                // Use actual user avatar from DB
                val resId = resources.getIdentifier(avatarName, "drawable", packageName)
                // getIdentifier returns 0 when no drawable has that name, so unknown avatar names
                // fall back to avatar_male_1.
                if (resId != 0) h.ivAvatar.setImageResource(resId)
                else h.ivAvatar.setImageResource(R.drawable.avatar_male_1)
            } else {
                // Used when there is neither a custom name nor a fetched user document for this
                // uid.
                h.tvUserName.text = "User"
                h.ivAvatar.setImageResource(R.drawable.avatar_male_1)
            }
        }

        override fun getItemCount() = items.size
    }
}
