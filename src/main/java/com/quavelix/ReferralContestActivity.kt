/*
 * Shows a referral contest screen with a title, three prizes, a live countdown and a leaderboard
 * of up to twenty users with the signed-in user's own rank. Loading is a chain: contest settings
 * are fetched first, and only after they arrive is the leaderboard fetched and drawn.
 * Swipe-to-refresh and the end of the countdown both restart that same chain. The countdown ticks
 * about once a second on a main-looper handler; the handler and runnable fields are shared by
 * starting, stopping and destroying. If the settings fetch fails, the screen closes itself.
 */
package com.quavelix

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.quavelix.utils.HapticFeedbackHelper
import java.text.NumberFormat
import java.util.Locale

class ReferralContestActivity : AppCompatActivity() {

    private lateinit var tvTitle: TextView
    private lateinit var tvPrize1: TextView
    private lateinit var tvPrize2: TextView
    private lateinit var tvPrize3: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var listContainer: LinearLayout
    private lateinit var progressBar: ProgressBar

    private lateinit var tvName1: TextView
    private lateinit var tvRef1: TextView
    private lateinit var tvName2: TextView
    private lateinit var tvRef2: TextView
    private lateinit var tvName3: TextView
    private lateinit var tvRef3: TextView

    private lateinit var tvYourRank: TextView
    private lateinit var tvYourName: TextView
    private lateinit var tvYourRefs: TextView
    private lateinit var tvCountdown: TextView

    /**
     * Both are replaced on every countdown start and cleared of pending ticks by stopCountdown.
     */
    private var countdownHandler: Handler? = null
    private var countdownRunnable: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referral_contest)

        initViews()
        // Must follow initViews, because loading writes to the lateinit views and would throw if
        // they were still unbound.
        loadContestData()

        findViewById<View>(R.id.btn_back).setOnClickListener {
            HapticFeedbackHelper.tap(it)
            finish()
        }
        
        findViewById<View>(R.id.btn_info).setOnClickListener {
            Toast.makeText(this, "Invite more friends to win big prizes!", Toast.LENGTH_SHORT).show()
        }

        // Reruns the whole settings-then-leaderboard chain; the spinner is cleared only in the
        // leaderboard callbacks or on settings failure.
        swipeRefresh.setOnRefreshListener {
            loadContestData()
        }
    }

    private fun initViews() {
        tvTitle = findViewById(R.id.tv_title)
        tvPrize1 = findViewById(R.id.tv_prize1)
        tvPrize2 = findViewById(R.id.tv_prize2)
        tvPrize3 = findViewById(R.id.tv_prize3)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        listContainer = findViewById(R.id.contest_list_container)
        progressBar = findViewById(R.id.progress_bar)

        tvName1 = findViewById(R.id.tv_name1)
        tvRef1 = findViewById(R.id.tv_ref1)
        tvName2 = findViewById(R.id.tv_name2)
        tvRef2 = findViewById(R.id.tv_ref2)
        tvName3 = findViewById(R.id.tv_name3)
        tvRef3 = findViewById(R.id.tv_ref3)

        tvYourRank = findViewById(R.id.tv_your_rank)
        tvYourName = findViewById(R.id.tv_your_name)
        tvYourRefs = findViewById(R.id.tv_your_refs)
        tvCountdown = findViewById(R.id.tv_countdown)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending tick so the self-reposting runnable stops running after the activity
        // is gone.
        stopCountdown()
    }

    private fun startCountdown(endTime: Long) {
        // Cancels any previous tick first, so repeated refreshes do not stack several runnables
        // that each post every second.
        stopCountdown()
        countdownHandler = Handler(Looper.getMainLooper())
        countdownRunnable = object : Runnable {
            override fun run() {
                val now = System.currentTimeMillis()
                val diff = endTime - now
                // On reaching the end, the tick is not reposted and data reloads; if the stored
                // end date has not moved, that reload shows "Contest Ended" instead of restarting
                // the countdown.
                if (diff <= 0) {
                    tvCountdown.text = "Ended! Refreshing..."
                    loadContestData()
                    return
                }
                
                // diff is a Long, so the Int constants are widened. For example, 90,061,000 ms
                // gives 1 day, 3,661,000 ms left gives 1 hour, 61,000 ms gives 1 minute and 1
                // second, shown as "01d 01h 01m 01s".
                val days = diff / (24 * 60 * 60 * 1000)
                val hours = (diff % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000)
                val minutes = (diff % (60 * 60 * 1000)) / (60 * 1000)
                val seconds = (diff % (60 * 1000)) / 1000
                
                tvCountdown.text = String.format("%02dd %02dh %02dm %02ds", days, hours, minutes, seconds)
                countdownHandler?.postDelayed(this, 1000)
            }
        }
        countdownHandler?.post(countdownRunnable!!)
    }

    private fun stopCountdown() {
        // Only removes the runnable currently stored; the handler itself is kept.
        countdownRunnable?.let { countdownHandler?.removeCallbacks(it) }
    }

    private fun loadContestData() {
        progressBar.visibility = View.VISIBLE
        // Clears the rows for rank 4 and below; the podium texts stay until new data overwrites
        // them.
        listContainer.removeAllViews()

        FirebaseManager.fetchReferralContestSettings({ settings ->
            tvTitle.text = settings["title"] as? String ?: "Referral Contest"
            tvPrize1.text = formatValue(settings["prize1"])
            tvPrize2.text = formatValue(settings["prize2"])
            tvPrize3.text = formatValue(settings["prize3"])
            
            // Only a value already stored as Long passes the cast; a missing value or any other
            // type becomes 0, and the screen shows "Contest Ended".
            val endDate = settings["endDate"] as? Long ?: 0L
            if (endDate > System.currentTimeMillis()) {
                startCountdown(endDate)
            } else {
                tvCountdown.text = "Contest Ended"
            }
            loadLeaderboard()
        }, {
            progressBar.visibility = View.GONE
            swipeRefresh.isRefreshing = false
            Toast.makeText(this, "Contest is currently not active", Toast.LENGTH_SHORT).show()
            // With no settings there is nothing to show, so the activity closes.
            finish()
        })
    }

    private fun loadLeaderboard() {
        // Requests the top 20, so list rows cover ranks 4 to 20 at most.
        FirebaseManager.fetchReferralLeaderboard(20, { users ->
            progressBar.visibility = View.GONE
            swipeRefresh.isRefreshing = false
            updateUI(users)
        }, { e ->
            progressBar.visibility = View.GONE
            swipeRefresh.isRefreshing = false
            Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        })
    }

    private fun updateUI(users: List<Map<String, Any>>) {
        val currentUid = FirebaseManager.currentUid
        var userFoundInList = false

        // Update Top 3
        if (users.isNotEmpty()) {
            // Each podium slot is written only if that many users exist; with fewer than three,
            // the remaining slots keep whatever text they had before.
            tvName1.text = users[0]["username"] as? String ?: "User"
            // The referral count is printed as stored, via its string form, with 0 used when the
            // field is absent.
            tvRef1.text = "${users[0]["contestReferrals"] ?: 0} Ref"
            if (users[0]["uid"] == currentUid) {
                userFoundInList = true
                tvYourRank.text = "#1"
                tvYourRefs.text = "${users[0]["contestReferrals"] ?: 0} Ref"
            }
        }
        if (users.size > 1) {
            tvName2.text = users[1]["username"] as? String ?: "User"
            tvRef2.text = "${users[1]["contestReferrals"] ?: 0} Ref"
            if (users[1]["uid"] == currentUid) {
                userFoundInList = true
                tvYourRank.text = "#2"
                tvYourRefs.text = "${users[1]["contestReferrals"] ?: 0} Ref"
            }
        }
        if (users.size > 2) {
            tvName3.text = users[2]["username"] as? String ?: "User"
            tvRef3.text = "${users[2]["contestReferrals"] ?: 0} Ref"
            if (users[2]["uid"] == currentUid) {
                userFoundInList = true
                tvYourRank.text = "#3"
                tvYourRefs.text = "${users[2]["contestReferrals"] ?: 0} Ref"
            }
        }

        val inflater = LayoutInflater.from(this)
        // Rest of the users (4th and onwards)
        for (i in 3 until users.size) {
            val user = users[i]
            // Inflated with attachToRoot false so the row can be filled in before addView attaches
            // it.
            val itemView = inflater.inflate(R.layout.item_leaderboard, listContainer, false)

            val tvRank = itemView.findViewById<TextView>(R.id.tv_rank)
            val tvName = itemView.findViewById<TextView>(R.id.tv_username)
            val tvCoins = itemView.findViewById<TextView>(R.id.tv_total_coins)
            val ivAvatar = itemView.findViewById<ImageView>(R.id.iv_user_avatar)
            val tvAdsWatched = itemView.findViewById<TextView>(R.id.tv_ads_watched)

            val rank = i + 1
            tvRank.text = rank.toString()
            tvName.text = user["username"] as? String ?: "User"
            val refs = user["contestReferrals"] ?: 0
            tvCoins.text = "$refs Ref"
            // Only referrals are shown on this screen, so the ads-watched view in the row layout
            // is hidden.
            tvAdsWatched.visibility = View.GONE

            if (user["uid"] == currentUid) {
                userFoundInList = true
                tvYourRank.text = "#$rank"
                val yourRefs = user["contestReferrals"] ?: 0
                tvYourRefs.text = "$yourRefs Ref"
                // Marks the signed-in user's own row with a different background.
                itemView.setBackgroundResource(R.drawable.bg_task_card)
            }

            listContainer.addView(itemView)
        }

        // If the user is not in the fetched top list, the rank shows N/A and the count first shows
        // 0. It is then read from the user's own document; if that read fails, "0 Ref" stays.
        if (!userFoundInList) {
            tvYourRank.text = "N/A"
            tvYourRefs.text = "0 Ref"
            FirebaseManager.currentUid?.let { uid ->
                FirebaseManager.getUserRef(uid).get().addOnSuccessListener { doc ->
                    val myRefs = doc.getLong("contestReferrals") ?: 0L
                    tvYourRefs.text = "$myRefs Ref"
                }
            }
        }
    }

    private fun formatValue(value: Any?): String {
        return try {
            // Goes through the string form, so both 1500 and "1500" become "1,500" with US
            // grouping. null, decimal values such as 1500.0, and non-numeric text throw and fall
            // back to "0".
            val num = value.toString().toLong()
            NumberFormat.getNumberInstance(Locale.US).format(num)
        } catch (e: Exception) {
            "0"
        }
    }
}
