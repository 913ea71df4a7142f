/*
 * Fills a statistics screen from two Firestore sources: a live listener on the user's record
 * drives the summary counters, and a one-time transaction fetch is bucketed into per-day earnings
 * for the last seven days. Both start in onCreate and return early when no user id is available.
 * The listener registration is kept so onDestroy can remove it. The daily list is rebuilt on the
 * UI thread from three maps that share the same "yyyy-MM-dd" key.
 */
package com.quavelix

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.firestore.ListenerRegistration
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class StatisticsActivity : AppCompatActivity() {

    /**
     * Set by loadStatsData and removed in onDestroy so snapshot updates stop once the screen
     * closes.
     */
    private var firestoreListener: ListenerRegistration? = null
    
    private lateinit var tvBalance: TextView
    private lateinit var tvToday: TextView
    private lateinit var tvLifetime: TextView
    private lateinit var tvAds: TextView
    private lateinit var tvRefers: TextView
    private lateinit var tvReferIncome: TextView
    private lateinit var dailyContainer: LinearLayout
    private lateinit var tvNoData: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statistics)

        tvBalance = findViewById(R.id.tv_stats_balance)
        tvToday = findViewById(R.id.tv_stats_today)
        tvLifetime = findViewById(R.id.tv_stats_lifetime)
        tvAds = findViewById(R.id.tv_stats_ads)
        tvRefers = findViewById(R.id.tv_stats_refers)
        tvReferIncome = findViewById(R.id.tv_stats_refer_income)
        dailyContainer = findViewById(R.id.daily_stats_container)
        tvNoData = findViewById(R.id.tv_no_data)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        loadStatsData()
        loadDailyStats()
    }

    private fun loadDailyStats() {
        // With no user id the daily list is left as the layout defines it.
        val uid = FirebaseManager.currentUid ?: return
        
        // The value 100 is passed to fetchTransactions; only the transactions it returns are
        // summed.
        FirebaseManager.fetchTransactions(uid, 100, { transactions ->
            processDailyEarnings(transactions)
        }, {
            tvNoData.text = "Failed to load daily stats"
        })
    }

    private fun processDailyEarnings(transactions: List<Map<String, Any>>) {
        val dailyMap = LinkedHashMap<String, Long>() // Key: "yyyy-MM-dd"
        val dateDisplayMap = LinkedHashMap<String, String>() // Key: "yyyy-MM-dd", Value: "dd MMM, yyyy"
        val dayNameMap = LinkedHashMap<String, String>() // Key: "yyyy-MM-dd", Value: day name or "Today"
        
        val sdfKey = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val sdfDisplay = SimpleDateFormat("dd MMM, yyyy", Locale.getDefault())
        val sdfDay = SimpleDateFormat("EEEE", Locale.getDefault())
        
        // Start with last 7 days
        val last7DaysKeys = mutableListOf<String>()
        // Builds keys from today backwards, so i = 0 is today (labelled "Today") and i = 6 is six
        // days ago, leaving last7DaysKeys newest first; a fresh Calendar each pass keeps the
        // offsets from compounding.
        for (i in 0 until 7) {
            val cal = Calendar.getInstance()
            cal.add(Calendar.DAY_OF_YEAR, -i)
            val key = sdfKey.format(cal.time)
            last7DaysKeys.add(key)
            dailyMap[key] = 0L
            dateDisplayMap[key] = sdfDisplay.format(cal.time)
            dayNameMap[key] = if (i == 0) "Today" else sdfDay.format(cal.time)
        }

        transactions.forEach { tx ->
            val timestamp = tx["timestamp"] as? Long ?: return@forEach
            // Transactions without a Long timestamp are skipped, and a missing amount counts as
            // zero.
            val amount = tx["amount"] as? Long ?: 0L
            val type = tx["type"] as? String ?: ""

            // Only count gains (filter out WITHDRAW)
            if (type == "WITHDRAW") return@forEach

            // The timestamp is read as epoch milliseconds and formatted in the device's default
            // time zone, so a transaction just after local midnight counts toward the new day.
            val dateKey = sdfKey.format(Date(timestamp))
            // Transactions outside the seven pre-filled days have no key and are ignored.
            if (dailyMap.containsKey(dateKey)) {
                dailyMap[dateKey] = dailyMap[dateKey]!! + amount
            }
        }

        // View changes are posted to the main thread whatever thread the callback arrives on.
        runOnUiThread {
            dailyContainer.removeAllViews()
            val inflater = LayoutInflater.from(this)
            var hasData = false

            // Show all 7 keys in order of most recent first
            last7DaysKeys.forEach { key ->
                val amount = dailyMap[key] ?: 0L
                // The section counts as having data only if some day's total is above zero.
                if (amount > 0) hasData = true

                val view = inflater.inflate(R.layout.item_daily_stat, dailyContainer, false)
                view.findViewById<TextView>(R.id.tv_stat_date).text = dateDisplayMap[key]
                view.findViewById<TextView>(R.id.tv_stat_day).text = dayNameMap[key]
                view.findViewById<TextView>(R.id.tv_stat_amount).text = "+$amount"
                 
                val progress = view.findViewById<ProgressBar>(R.id.progress_mini)
                // The bar scale tops out at 1000: a total of 250 fills a quarter, and anything
                // above 1000 shows as full.
                progress.max = 1000
                progress.progress = amount.toInt()

                dailyContainer.addView(view)
                
                // Adds a 1 px divider between rows but not after the last one.
                if (key != last7DaysKeys.last()) {
                    val line = View(this)
                    line.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                    line.setBackgroundColor(Color.parseColor("#11FFFFFF"))
                    dailyContainer.addView(line)
                }
            }

            if (!hasData) {
                dailyContainer.addView(tvNoData)
                tvNoData.text = "No earnings records for the last 7 days."
                tvNoData.visibility = View.VISIBLE
            } else {
                tvNoData.visibility = View.GONE
            }
        }
    }

    private fun loadStatsData() {
        val uid = FirebaseManager.currentUid ?: return
        // Each snapshot rewrites all six fields, so the counters follow server changes while the
        // screen is open.
        firestoreListener = FirebaseManager.listenUserData(uid) { data ->
            val balance = data["coins"] as? Long ?: 0L
            val lifetime = data["totalEarned"] as? Long ?: 0L
            val today = data["todayEarned"] as? Long ?: 0L
            val ads = data["adsWatched"] as? Long ?: 0L
            val refers = data["referrals"] as? Long ?: 0L
            // Referral income is computed locally as 100 per referral, so 3 referrals show 300.
            val referIncome = refers * 100 // Flat bonus per referral

            tvBalance.text = formatNumber(balance)
            tvLifetime.text = formatNumber(lifetime)
            tvToday.text = formatNumber(today)
            tvAds.text = ads.toString()
            tvRefers.text = refers.toString()
            tvReferIncome.text = formatNumber(referIncome)
        }
    }

    /**
     * Compacts large numbers: 2,500,000 becomes "2.5M", 12345 becomes "12,345" with the default
     * locale's grouping separator, and values under 1000, including negatives, print unchanged.
     */
    private fun formatNumber(n: Long): String {
        return when {
            n >= 1_000_000 -> "%.1fM".format(n / 1_000_000.0)
            n >= 1_000 -> "%,d".format(n)
            else -> n.toString()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        firestoreListener?.remove()
    }
}
