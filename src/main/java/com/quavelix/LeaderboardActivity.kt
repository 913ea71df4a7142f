package com.quavelix

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class LeaderboardActivity : AppCompatActivity() {

    private lateinit var container: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var tvName1: TextView; private lateinit var tvCoins1: TextView; private lateinit var ivAvatar1: ImageView
    private lateinit var tvName2: TextView; private lateinit var tvCoins2: TextView; private lateinit var ivAvatar2: ImageView
    private lateinit var tvName3: TextView; private lateinit var tvCoins3: TextView; private lateinit var ivAvatar3: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leaderboard)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        container = findViewById(R.id.leaderboard_container)
        progressBar = findViewById(R.id.progress_bar)
        swipeRefresh = findViewById(R.id.swipe_refresh_leaderboard)
        swipeRefresh.setOnRefreshListener { loadLeaderboardData() }

        // Initialize top 3 views
        tvName1 = findViewById(R.id.tv_name1)
        tvCoins1 = findViewById(R.id.tv_coins1)
        ivAvatar1 = findViewById(R.id.iv_rank1)
        tvName2 = findViewById(R.id.tv_name2)
        tvCoins2 = findViewById(R.id.tv_coins2)
        ivAvatar2 = findViewById(R.id.iv_rank2)
        tvName3 = findViewById(R.id.tv_name3)
        tvCoins3 = findViewById(R.id.tv_coins3)
        ivAvatar3 = findViewById(R.id.iv_rank3)

        loadLeaderboardData()
    }

    private fun loadLeaderboardData() {
        // During a swipe refresh the swipe spinner already shows progress, so the bar stays
        // hidden.
        if (!swipeRefresh.isRefreshing) {
            progressBar.visibility = View.VISIBLE
        }
        FirebaseManager.fetchLeaderboard(20L,
            { list ->
                progressBar.visibility = View.GONE
                // Both callbacks stop both indicators, so neither is left spinning after success
                // or failure.
                swipeRefresh.isRefreshing = false
                updateLeaderboard(list)
            },
            { error ->
                progressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                Toast.makeText(this, "Error: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        )
    }

    @SuppressLint("SetTextI18n")
    private fun updateLeaderboard(list: List<Map<String, Any>>) {
        // Clearing first keeps a refresh from stacking new rows under the old ones.
        container.removeAllViews()
        if (list.isEmpty()) return

        val currentUid = FirebaseManager.currentUid

        // Top 3 update
        if (list.size >= 1) {
            val name1 = list[0]["username"] as? String ?: "User"
            val uid1 = list[0]["uid"] as? String
            // The star and gold text mark the current user on the podium.
            tvName1.text = if (uid1 == currentUid) "$name1 ⭐" else name1
            tvName1.setTextColor(if (uid1 == currentUid) Color.parseColor("#FFD700") else resources.getColor(R.color.text_primary, null))
            // totalEarned must be a Long; any other type, or a missing value, shows as 0.
            tvCoins1.text = formatNumber(list[0]["totalEarned"] as? Long ?: 0L)
            setAvatar(ivAvatar1, list[0]["avatar"] as? String)
        }
        if (list.size >= 2) {
            val name2 = list[1]["username"] as? String ?: "User"
            val uid2 = list[1]["uid"] as? String
            tvName2.text = if (uid2 == currentUid) "$name2 ⭐" else name2
            tvName2.setTextColor(if (uid2 == currentUid) Color.parseColor("#FFD700") else resources.getColor(R.color.text_primary, null))
            tvCoins2.text = formatNumber(list[1]["totalEarned"] as? Long ?: 0L)
            setAvatar(ivAvatar2, list[1]["avatar"] as? String)
        }
        if (list.size >= 3) {
            val name3 = list[2]["username"] as? String ?: "User"
            val uid3 = list[2]["uid"] as? String
            tvName3.text = if (uid3 == currentUid) "$name3 ⭐" else name3
            tvName3.setTextColor(if (uid3 == currentUid) Color.parseColor("#FFD700") else resources.getColor(R.color.text_primary, null))
            tvCoins3.text = formatNumber(list[2]["totalEarned"] as? Long ?: 0L)
            setAvatar(ivAvatar3, list[2]["avatar"] as? String)
        }

        // Rank 4+
        for (i in list.indices) {
            // The first three entries go to the podium views above, so rows start at rank 4.
            if (i < 3) continue
            val userData = list[i]
            // Passing the container gives the row its layout params, and attachToRoot is false
            // because the row is added later with addView.
            val itemView = LayoutInflater.from(this).inflate(R.layout.item_leaderboard, container, false)

            // Rank badge
            val rankBadge = itemView.findViewById<TextView>(R.id.tv_rank)
            // Ranks are 1-based, so index 3 shows as 4.
            rankBadge.text = "${i + 1}"

            val rowUid = userData["uid"] as? String
            // The null check keeps a row with no uid from being marked as the current user when
            // currentUid is null.
            val isMe = rowUid != null && rowUid == currentUid

            if (isMe) {
                rankBadge.setBackgroundResource(R.drawable.bg_circle)
                rankBadge.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FFD700"))
                rankBadge.setTextColor(Color.parseColor("#1A1A2E"))
                itemView.setBackgroundResource(R.drawable.bg_earn_card)
            }

            // Username
            val tvUsername = itemView.findViewById<TextView>(R.id.tv_username)
            tvUsername.text = userData["username"] as? String ?: "User"
            if (isMe) {
                val youBadge = TextView(this)
                youBadge.text = "YOU"
                youBadge.textSize = 9f
                youBadge.setTypeface(null, Typeface.BOLD)
                youBadge.setTextColor(Color.parseColor("#1A1A2E"))
                // Padding, margin and corner radius here are raw pixels, not dp.
                youBadge.setPadding(10, 3, 10, 3)
                val drawable = GradientDrawable()
                drawable.setColor(Color.parseColor("#FFD700"))
                drawable.cornerRadius = 20f
                youBadge.background = drawable
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                params.marginStart = 8
                params.gravity = Gravity.CENTER_VERTICAL
                youBadge.layoutParams = params
                (tvUsername.parent as? LinearLayout)?.addView(youBadge)
            }

            // Total coins
            val tvTotalCoins = itemView.findViewById<TextView>(R.id.tv_total_coins)
            tvTotalCoins.text = formatNumber(userData["totalEarned"] as? Long ?: 0L)

            // Avatar
            val avatarName = userData["avatar"] as? String
            val ivItemAvatar = itemView.findViewById<ImageView>(R.id.iv_user_avatar)
            setAvatar(ivItemAvatar, avatarName)

            // Ads watched
            val adsCount = userData["adsWatched"] as? Long ?: 0L
            itemView.findViewById<TextView>(R.id.tv_ads_watched).text = "$adsCount ads watched"

            container.addView(itemView)
        }
    }

    private fun setAvatar(imageView: ImageView, avatarName: String?) {
        // A null or empty avatar name uses the default drawable name.
        val nameToUse = if (avatarName.isNullOrEmpty()) "avatar_male_1" else avatarName
        // getIdentifier returns 0 when no drawable has this name, and that case falls back to the
        // default avatar.
        val resId = resources.getIdentifier(nameToUse, "drawable", packageName)
        if (resId != 0) imageView.setImageResource(resId)
        else imageView.setImageResource(R.drawable.avatar_male_1)
    }

    /**
     * Values of a million or more show one decimal with an M, e.g. 2_500_000 becomes "2.5M".
     * Values from 1,000 up use the default locale's grouping, e.g. 12345 becomes "12,345".
     * Anything lower, negatives included, is printed as is.
     */
    private fun formatNumber(n: Long) = when {
        n >= 1_000_000 -> "%.1fM".format(n / 1_000_000.0)
        n >= 1_000 -> "%,d".format(n)
        else -> n.toString()
    }
}
