/*
 * Lists the current user's withdrawal records in a RecyclerView with pull-to-refresh. onCreate
 * wires the views and calls loadHistory at start and on every swipe. loadHistory fetches the
 * withdrawals from FirebaseManager and, on success, installs a new HistoryAdapter over the
 * returned maps. Both callbacks hide the loading bar and stop the refresh spinner. HistoryAdapter
 * reads each map with type-tolerant fallbacks to fill the date, method, amount, status, brand icon
 * and status colour.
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
import java.util.Date
import java.util.Locale

class PaymentHistoryActivity : AppCompatActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var loading: View
    private lateinit var tvNoHistory: View
    private lateinit var swipeRefresh: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_history)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        recycler = findViewById(R.id.recycler_history)
        loading = findViewById(R.id.loading_bar)
        tvNoHistory = findViewById(R.id.tv_no_history)
        swipeRefresh = findViewById(R.id.swipe_refresh_history)

        recycler.layoutManager = LinearLayoutManager(this)
        
        swipeRefresh.setOnRefreshListener {
            loadHistory()
        }
        
        loadHistory()
    }

    /**
     * With no signed-in uid nothing is fetched. The full-screen loading bar appears only when no
     * swipe is in progress, so the bar and the refresh spinner are not shown together.
     */
    private fun loadHistory() {
        val uid = FirebaseManager.currentUid ?: return
        if (!swipeRefresh.isRefreshing) {
            loading.visibility = View.VISIBLE
        }
        tvNoHistory.visibility = View.GONE

        FirebaseManager.fetchWithdrawals(
            uid,
            onSuccess = { list ->
                loading.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                if (list.isEmpty()) {
                    tvNoHistory.visibility = View.VISIBLE
                } else {
                    // A fresh adapter is built for each load, so the list shows exactly the latest
                    // non-empty result.
                    recycler.adapter = HistoryAdapter(list)
                }
            },
            onFailure = {
                loading.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                tvNoHistory.visibility = View.VISIBLE
                Toast.makeText(this, "Failed to load history: ${it.message}", Toast.LENGTH_SHORT).show()
            }
        )
    }

    inner class HistoryAdapter(private val items: List<Map<String, Any>>) : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val tvDate: TextView = v.findViewById(R.id.tv_date)
            val tvMethod: TextView = v.findViewById(R.id.tv_method)
            val tvAmount: TextView = v.findViewById(R.id.tv_amount)
            val tvStatus: TextView = v.findViewById(R.id.tv_status)
            val ivBrandIcon: ImageView = v.findViewById(R.id.iv_brand_icon)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_payment_history, parent, false)
            return ViewHolder(v)
        }

        /**
         * Values are read as Number and then converted with toLong, so Int, Long or Double entries
         * all work. An amount of 150.7 shows as "150 Coins" because toLong truncates. A missing
         * timestamp becomes 0 and formats as the epoch start, and a missing status reads
         * "PENDING".
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            val timestamp = (item["timestamp"] as? Number)?.toLong() ?: 0L
            val method = item["method"] as? String ?: "Unknown"
            val accountNo = item["accountNo"] as? String ?: ""
            val amount = (item["amount"] as? Number)?.toLong() ?: 0L
            val status = item["status"] as? String ?: "PENDING"

            holder.tvDate.text = DateFormat.format("MMM dd, yyyy - hh:mm a", Date(timestamp))
            holder.tvMethod.text = "$method ($accountNo)"
            holder.tvAmount.text = "$amount Coins"
            holder.tvStatus.text = status

            // Matching ignores case, so "BKash" and "bkash" pick the same icon. Any method not
            // listed also gets the bkash icon.
            when (method.lowercase(Locale.getDefault())) {
                "bkash" -> holder.ivBrandIcon.setImageResource(R.drawable.ic_bkash_brand)
                "nagad" -> holder.ivBrandIcon.setImageResource(R.drawable.ic_nagad_brand)
                "rocket" -> holder.ivBrandIcon.setImageResource(R.drawable.ic_rocket_brand)
                else -> holder.ivBrandIcon.setImageResource(R.drawable.ic_bkash_brand)
            }

            // Matching is exact and case-sensitive: only "PAID" and "REJECTED" get the success and
            // error colours. Everything else, including the "PENDING" default, uses warning.
            when(status) {
                "PAID" -> holder.tvStatus.setTextColor(resources.getColor(R.color.success, null))
                "REJECTED" -> holder.tvStatus.setTextColor(resources.getColor(R.color.error, null))
                else -> holder.tvStatus.setTextColor(resources.getColor(R.color.warning, null))
            }
        }

        override fun getItemCount() = items.size
    }
}
