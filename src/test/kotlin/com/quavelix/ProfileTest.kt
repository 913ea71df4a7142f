/*
 * Checks the profile tab and the screens it opens: rank display, copying and sharing, promo code
 * redemption, edit profile, statistics, settings and milestone claims. Each test signs in with
 * seeded user fields, opens a screen, taps views and idles the looper before reading stored
 * documents. Rewards are checked in three places: the balance fields, the claimed lists and the
 * transactions. This makes a repeated claim show up as a second entry.
 */
package com.quavelix

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @Before fun setUp() = TestSupport.reset()

    /**
     * Opens MainActivity and switches to the Profile tab.
     */
    private fun profile() = open(MainActivity::class.java).apply { click(R.id.nav_profile) }
    /**
     * Also used on a dialog's decor view; idles after the click so the async writes and toasts
     * finish.
     */
    private fun View.click(id: Int) { findViewById<View>(id).performClick(); TestSupport.idle() }
    /**
     * Each call takes the next queued intent, so a second call sees the activity started after
     * that one.
     */
    private fun Activity.next() = shadowOf(this).nextStartedActivity.component!!.className
    private fun clip(a: Activity) = a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Reduces each transaction to its type and amount.
     */
    private fun txs(uid: String) = TestSupport.query("users/$uid/transactions").map { it["type"] to it["amount"] }

    @Test fun profileTab() {
        val uid = TestSupport.signIn("p@example.com", "username" to "Alice", "totalEarned" to 5000L, "adsWatched" to 12L, "referrals" to 3L)
        val a = profile()
        // The content is visible and the loading shimmer is hidden once the data is loaded.
        assertEquals(View.VISIBLE to View.GONE, a.findViewById<View>(R.id.swipe_refresh_profile).visibility to
            a.findViewById<View>(R.id.shimmer_view_container).visibility)
        // With totalEarned at 5000 the rank is Silver, the next rank is Gold, and progress is
        // measured against 10000.
        assertEquals(listOf("Alice", "12", "3", "Silver Member", "Next: Gold", "5000/10000"),
            listOf(R.id.tv_profile_name, R.id.tv_total_ads, R.id.tv_referrals, R.id.tv_rank_name, R.id.tv_next_rank, R.id.tv_rank_progress).map { a.text(it) })
        // The total only reads "5,000", with grouping, after two seconds of idle time.
        TestSupport.idleFor(2)
        assertEquals("5,000", a.text(R.id.tv_total_coins))
        // A live update to 150000 re-renders the rank without reopening the screen.
        TestSupport.await(FirebaseManager.getUserRef(uid).update("totalEarned", 150000L))
        assertEquals("Platinum Member" to "Max Rank Reached!", a.text(R.id.tv_rank_name) to a.text(R.id.tv_next_rank))
        val shown = a.text(R.id.tv_profile_uid)
        // The UID is shown as "UID: " followed by 7 digits; copying it drops the prefix.
        assertTrue(shown, shown.matches(Regex("UID: \\d{7}")))
        a.click(R.id.tv_profile_uid)
        assertEquals(shown.removePrefix("UID: "), clip(a))
        assertEquals("UID copied! 📋", toast())
        a.click(R.id.tv_referral_code)
        assertEquals(FirebaseManager.generateReferralCode(uid), clip(a))
        // This button shares a content URI served by the app's file provider through a chooser.
        a.click(R.id.btn_copy_code)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        assertTrue("$stream", "$stream".startsWith("content://com.quavelix.fileprovider/"))
        // Each menu entry and the referrals card starts its own screen.
        mapOf(R.id.menu_edit_profile to EditProfileActivity::class, R.id.menu_analytics to StatisticsActivity::class,
            R.id.menu_milestones to MilestonesActivity::class, R.id.menu_faq to FaqActivity::class,
            R.id.menu_settings to SettingsActivity::class, R.id.card_referrals to ReferralListActivity::class
        ).forEach { (id, c) -> a.click(id); assertEquals(c.java.name, a.next()) }
        a.click(R.id.menu_logout)
        // Confirming logout clears the signed-in uid and opens the auth screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertNull(FirebaseManager.currentUid)
        assertEquals(AuthActivity::class.java.name, a.next())
    }

    @Test fun promoCodeRefusalsAndGoodCodeOnce() {
        // Starts with 10 coins and OLD already claimed.
        val uid = TestSupport.signIn("p@example.com", "coins" to 10L, "claimedPromos" to listOf("OLD"))
        TestSupport.put("promo_codes/OFF", "active" to false, "reward" to 50L)
        TestSupport.put("promo_codes/FULL", "active" to true, "reward" to 50L, "max_uses" to 2L, "used_count" to 2L)
        TestSupport.put("promo_codes/OLD", "active" to true, "reward" to 50L)
        TestSupport.put("promo_codes/GIFT", "active" to true, "reward" to 50L, "max_uses" to 5L, "used_count" to 0L)
        val a = profile()
        // Opens a fresh promo dialog each time, types the code and taps redeem.
        fun redeem(code: String): View {
            a.click(R.id.menu_promo_code)
            val d = ShadowDialog.getLatestDialog().window!!.decorView
            d.findViewById<EditText>(R.id.et_promo_code).setText(code)
            d.click(R.id.btn_redeem)
            return d
        }
        // Lowercase input matches the uppercase code documents. Each case gives its own refusal
        // toast, and the code is the failure message.
        listOf("" to "Enter a promo code", "nope" to "Invalid promo code", "off" to "Promo code is no longer active",
            "full" to "Usage limit reached for this promo code", "old" to "You have already claimed this code"
        ).forEach { (code, msg) -> redeem(code); assertEquals(code, msg, toast()) }
        // The refusals paid nothing.
        assertEquals(10L, TestSupport.long("users/$uid", "coins"))
        redeem("gift")
        assertEquals("You received 50 free coins.", ShadowDialog.getLatestDialog().window!!.decorView.text(R.id.tv_message))
        // The claimed code is appended in uppercase, and its used_count rises from 0 to 1.
        assertEquals(listOf("OLD", "GIFT"), TestSupport.data("users/$uid")["claimedPromos"])
        assertEquals(1L, TestSupport.long("promo_codes/GIFT", "used_count"))
        val d = redeem("GIFT")
        assertEquals("You have already claimed this code", toast())
        // After the repeat refusal the redeem button is enabled again.
        assertTrue(d.findViewById<Button>(R.id.btn_redeem).isEnabled)
        // 10 + 50 = 60. totalEarned counts only the promo's 50, and there is exactly one
        // PROMO_CODE transaction.
        assertEquals(60L, TestSupport.long("users/$uid", "coins"))
        assertEquals(50L, TestSupport.long("users/$uid", "totalEarned"))
        assertEquals(listOf("PROMO_CODE" to 50L), txs(uid))
    }

    @Test fun editProfile() {
        val uid = TestSupport.signIn("e@example.com", "username" to "Old")
        val a = open(EditProfileActivity::class.java)
        val name = a.findViewById<EditText>(R.id.et_username)
        assertEquals("Old", name.text.toString())
        assertEquals("e@example.com", a.text(R.id.tv_email))
        // A name made only of spaces is refused, and the stored name stays Old.
        name.setText("  ")
        a.click(R.id.btn_save)
        assertEquals("Username cannot be empty", toast())
        assertEquals("Old", TestSupport.data("users/$uid")["username"])
        // Picking an avatar and saving a valid name writes both fields and closes the screen.
        a.click(R.id.choice_female_2)
        name.setText("Neo")
        a.click(R.id.btn_save)
        val d = TestSupport.data("users/$uid")
        assertEquals("Neo" to "avatar_female_2", d["username"] to d["avatar"])
        assertTrue(a.isFinishing)
    }

    @Test fun statistics() {
        val uid = TestSupport.signIn("s@example.com", "coins" to 1500L, "totalEarned" to 2500L, "todayEarned" to 40L, "adsWatched" to 7L, "referrals" to 2L)
        val now = System.currentTimeMillis()
        // Seeds four transactions: two today, one from yesterday and one from eight days ago.
        listOf(Triple("AD_REWARD", 30L, now), Triple("WITHDRAW", 500L, now), Triple("LUCKY_SPIN", 10L, now - TestSupport.DAY),
            Triple("AD_REWARD", 99L, now - 8 * TestSupport.DAY)).forEachIndexed { i, (t, n, at) ->
            TestSupport.put("users/$uid/transactions/t$i", "type" to t, "amount" to n, "timestamp" to at)
        }
        val a = open(StatisticsActivity::class.java)
        assertEquals(listOf("1,500", "2,500", "40", "7", "2"), listOf(R.id.tv_stats_balance, R.id.tv_stats_lifetime,
            R.id.tv_stats_today, R.id.tv_stats_ads, R.id.tv_stats_refers).map { a.text(it) })
        // Keeps only the children that have an amount view, which skips any header rows.
        val days = a.findViewById<ViewGroup>(R.id.daily_stats_container).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
            .filter { it.findViewById<View>(R.id.tv_stat_amount) != null }
        // Today shows +30 because the 500 withdrawal is not counted, and yesterday shows +10. The
        // entry from eight days ago falls outside the seven rows.
        assertEquals(listOf("+30", "+10", "+0", "+0", "+0", "+0", "+0"), days.map { it.text(R.id.tv_stat_amount) })
        assertEquals("Today", days[0].text(R.id.tv_stat_day))
    }

    @Test fun settingsHideFromLeaderboard() {
        val uid = TestSupport.signIn("h@example.com", "hideFromLeaderboard" to true)
        val a = open(SettingsActivity::class.java)
        val sw = a.findViewById<SwitchCompat>(R.id.switch_hide_leaderboard)
        assertEquals("Hide me from the leaderboard", sw.text.toString())
        // The switch starts from the stored true, and tapping it stores false.
        assertTrue(sw.isChecked)
        sw.performClick()
        TestSupport.idle()
        assertEquals(false, TestSupport.data("users/$uid")["hideFromLeaderboard"])
        a.click(R.id.btn_back)
        assertTrue(a.isFinishing)
    }

    @Test fun faqContactSupport() {
        TestSupport.signIn()
        val a = open(FaqActivity::class.java)
        a.click(R.id.btn_contact_support)
        assertEquals(BrowserActivity::class.java.name, a.next())
    }

    @Test fun milestonesClaimOnceAtTarget() {
        // Defines two milestones, m1 and m2, each with a title, a target and a reward.
        TestSupport.put("settings/app_version", "milestones_count" to 2L, "m1_title" to "First Three", "m1_target" to 3L,
            "m1_reward" to 500L, "m2_title" to "Ten", "m2_target" to 10L, "m2_reward" to 2000L)
        val uid = TestSupport.signIn("m@example.com", "referrals" to 3L)
        val a = open(MilestonesActivity::class.java)
        fun row(i: Int) = a.findViewById<ViewGroup>(R.id.milestones_container).getChildAt(i)
        fun btn(i: Int) = row(i).findViewById<Button>(R.id.btn_claim_milestone)
        assertEquals(listOf("First Three", "3/3"), listOf(R.id.tv_milestone_title, R.id.tv_milestone_progress_text).map { row(0).text(it) })
        // The second target is 10 and the user has 3 referrals, so 7 more are needed.
        assertEquals("Locked (Need 7 more)", btn(1).text.toString())
        assertFalse(btn(1).isEnabled)
        btn(0).performClick()
        TestSupport.idle()
        assertEquals("Success! 500 coins added 🎉", toast())
        assertEquals("Claimed ✓", btn(0).text.toString())
        assertFalse(btn(0).isEnabled)
        var refused: String? = null
        // Calling the claim again outside the UI is refused, and the coins, claimed list and
        // transactions keep a single payout.
        FirebaseManager.claimMilestoneReward(uid, "m1", 500L, {}, { refused = it })
        TestSupport.idle()
        assertEquals("ALREADY_CLAIMED", refused)
        assertEquals(500L, TestSupport.long("users/$uid", "coins"))
        assertEquals(listOf("m1"), TestSupport.data("users/$uid")["claimedMilestones"])
        assertEquals(listOf("MILESTONE_BONUS" to 500L), txs(uid))
    }
}
