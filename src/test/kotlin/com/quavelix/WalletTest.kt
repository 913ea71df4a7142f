/*
 * Runs the wallet tab, the withdraw screen and both payout history screens under Robolectric
 * against Firestore data that each test writes first. Every test resets shared state in setUp,
 * seeds documents with put, pay and signIn, starts a screen, then moves the main looper's clock
 * two seconds so posted reads, writes and listener calls all run. The checks then read view texts,
 * toasts, dialogs, started intents and the documents the screen wrote back.
 */
package com.quavelix

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieTask
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.quavelix.TestSupport.DAY
import com.quavelix.TestSupport.idleFor
import com.quavelix.TestSupport.long
import com.quavelix.TestSupport.put
import com.quavelix.TestSupport.query
import com.quavelix.TestSupport.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own now; only the offsets
     * from it decide the order of the seeded documents.
     */
    private val now = System.currentTimeMillis()

    /**
     * Lottie's tasks run inline on the calling thread, so they finish without any looper step;
     * reset then clears the shared Firestore and Auth singletons.
     */
    @Before fun setUp() { LottieTask.EXECUTOR = Executor { it.run() }; TestSupport.reset() }

    /**
     * idleFor(2), not idle(): the looper clock moves two seconds, so delayed posts within that
     * window run as well as those already due.
     */
    private fun <T : Activity> start(c: Class<T>) = Robolectric.buildActivity(c).setup().get().also { idleFor(2) }
    private fun wallet() = start(MainActivity::class.java).also {
        it.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_wallet
        idleFor(2)
    }
    private fun View.t(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.t(id: Int) = window.decorView.t(id)
    /**
     * This member extension is chosen over the package-level click, which only runs tasks already
     * due; this one also moves the clock two seconds.
     */
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idleFor(2) }
    /**
     * No looper step follows, so only effects that happen inside setText can be seen before the
     * next click.
     */
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun children(g: ViewGroup) = (0 until g.childCount).map(g::getChildAt)
    /**
     * A RecyclerView's children are its laid-out rows, not the adapter's item count.
     */
    private fun rows(a: Activity, id: Int) = children(a.findViewById<RecyclerView>(id))
    private fun color(a: Activity, id: Int) = a.getColor(id)
    private fun pay(id: String, uid: String, amount: Long, method: String, account: String, status: String, at: Long, vararg more: Pair<String, Any>) =
        put("withdrawals/$id", "uid" to uid, "amount" to amount, "method" to method, "accountNo" to account, "status" to status, "timestamp" to at, *more)

    @Test fun walletShowsBalanceTakaValueAndTheLastTenTransactions() {
        // With a rate of 50 coins per taka, 2500 coins show as ≈ ৳ 50.00.
        put("settings/app_version", "coin_to_tk_rate" to 50, "min_withdraw" to 2000)
        val uid = signIn("u@x.com", "coins" to 2500L)
        // t12 is the newest (timestamp now) and t1 the oldest (11 minutes earlier); only t12 is a
        // WITHDRAW.
        for (i in 1..12) put("users/$uid/transactions/t$i", "type" to if (i == 12) "WITHDRAW" else "AD_REWARD",
            "amount" to i * 10L, "description" to "tx $i", "timestamp" to now - (12 - i) * 60_000L)
        val a = wallet()
        assertEquals(listOf("2,500", "≈ ৳ 50.00 BDT", "Min. Withdraw: 2,000 Coins"),
            listOf(R.id.tv_wallet_balance, R.id.tv_bdt_value, R.id.tv_min_withdraw).map { a.t(it) })
        val tx = children(a.findViewById(R.id.transaction_container))
        // Of 12 transactions the ten newest are expected, newest first: tx 12 down to tx 3.
        assertEquals((12 downTo 3).map { "tx $it" }, tx.map { it.t(R.id.tv_tx_title) })
        // The sign follows the type: t12 (WITHDRAW, 120) gives -120 and t11 (AD_REWARD, 110) gives
        // +110.
        assertEquals(listOf("-120", "+110"), tx.take(2).map { it.t(R.id.tv_tx_amount) })
        // nextStartedActivity takes intents in the order they were started, so each click is
        // checked against its own intent.
        mapOf(R.id.btn_withdraw to WithdrawActivity::class.java, R.id.btn_withdraw_history to PaymentHistoryActivity::class.java,
            R.id.btn_public_history to PublicPaymentHistoryActivity::class.java).forEach { (id, c) ->
            a.click(id); assertEquals(c.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
        // pull to refresh, then leave the tab before the refresh's second has passed
        a.pull(R.id.swipe_refresh_wallet)
        // The work posted by the pull runs in the following idleFor, after the wallet fragment has
        // been replaced; the test expects no exception and HomeFragment shown.
        a.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_home
        idleFor(2)
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.fragment_container) is HomeFragment)
    }

    @Test fun withdrawRequestDeductsCoinsAndRecordsIt() {
        put("settings/app_version", "coin_to_tk_rate" to 50)
        val uid = signIn("u@x.com", "coins" to 5000L)
        val w = start(WithdrawActivity::class.java)
        assertEquals("5,000 Coins", w.t(R.id.tv_total_coins))
        // The payment method is chosen by tapping its view, which the toast confirms.
        w.click(R.id.select_nagad)
        assertEquals("Nagad Selected", ShadowToast.getTextOfLatestToast())
        w.type(R.id.et_amount_coins, "2500")
        assertEquals("Conversion: ৳ 50.00 BDT", w.t(R.id.tv_converted_bdt))
        w.type(R.id.et_account_no, "01712345678")
        w.click(R.id.btn_submit_withdraw)
        // 5000 - 2500 = 2500 coins remain.
        assertEquals(2500L, long("users/$uid", "coins"))
        // timestamp is left out of the comparison because it is set when the request is submitted.
        assertEquals(mapOf("uid" to uid, "amount" to 2500L, "method" to "Nagad", "accountNo" to "01712345678", "status" to "PENDING"),
            query("withdrawals").single() - "timestamp")
        query("users/$uid/transactions").single().run {
            assertEquals(listOf("WITHDRAW", 2500L, "Withdrawal to Nagad (01712345678)"), listOf(get("type"), get("amount"), get("description")))
        }
        assertEquals("Your withdrawal request is being processed.", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_message).text.toString())
        assertTrue(w.isFinishing)
    }

    @Test fun withdrawRefusesEmptyFieldsLowAmountsAndMissingCoins() {
        val uid = signIn("u@x.com", "coins" to 1500L)
        // The controller is kept so the screen can be destroyed later.
        val screen = Robolectric.buildActivity(WithdrawActivity::class.java).setup()
        val w = screen.get().also { idleFor(2) }
        // The account number is filled once, so each case below fails on the amount alone.
        w.type(R.id.et_account_no, "01712345678")
        // No settings/app_version is written here, so the expected minimum is the 1000 the toast
        // names. Cases in order: empty text; twenty nines, beyond Long's range; 999, under the
        // minimum; 2000, over the minimum but above the 1500 balance.
        listOf("" to "Please fill all fields", "99999999999999999999" to "Please enter a valid number.",
            "999" to "Minimum withdrawal is 1000 coins", "2000" to "Error: INSUFFICIENT_BALANCE").forEach { (amount, toast) ->
            w.type(R.id.et_amount_coins, amount)
            w.click(R.id.btn_submit_withdraw)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        // After every refusal the button is enabled again with its label back.
        assertTrue(w.findViewById<View>(R.id.btn_submit_withdraw).isEnabled)
        assertEquals("SUBMIT REQUEST", w.t(R.id.btn_submit_withdraw))
        assertEquals(1500L, long("users/$uid", "coins"))
        assertEquals(0, query("withdrawals").size + query("users/$uid/transactions").size)
        // a closed screen no longer follows the balance
        screen.destroy()
        // await idles the looper, so a listener still registered would have received the 9000
        // here.
        TestSupport.await(FirebaseManager.getUserRef(uid).update("coins", 9000L))
        assertEquals("1,500 Coins", w.t(R.id.tv_total_coins))
    }

    @Test fun paymentHistoryListsOwnWithdrawalsNewestFirstColouredByStatus() {
        val uid = signIn("u@x.com")
        // w4 belongs to another uid and is expected to be left out; the rest should come newest
        // first: w3, w2, w1.
        pay("w1", uid, 1000, "bKash", "0171", "PAID", now - 3 * DAY)
        pay("w2", uid, 2000, "Nagad", "0182", "REJECTED", now - 2 * DAY)
        pay("w3", uid, 3000, "Rocket", "0193", "PENDING", now - DAY)
        pay("w4", "someone", 4000, "bKash", "0164", "PAID", now)
        val a = start(PaymentHistoryActivity::class.java)
        val r = rows(a, R.id.recycler_history)
        assertEquals(listOf("Rocket (0193)|3000 Coins|PENDING", "Nagad (0182)|2000 Coins|REJECTED", "bKash (0171)|1000 Coins|PAID"),
            r.map { listOf(R.id.tv_method, R.id.tv_amount, R.id.tv_status).joinToString("|") { id -> it.t(id) } })
        // PENDING expects warning, REJECTED error and PAID success.
        assertEquals(listOf(R.color.warning, R.color.error, R.color.success).map { color(a, it) },
            r.map { it.findViewById<TextView>(R.id.tv_status).currentTextColor })
    }

    @Test fun publicPayoutsShowPaidVisibleWithdrawalsMaskedWithNames() {
        put("settings/app_version", "coin_to_tk_rate" to 50)
        put("users/a", "username" to "Asha", "avatar" to "avatar_female_3")
        put("users/b", "username" to "Babu")
        // Only PAID withdrawals without show_public false should appear: p1 and p2. p3 is hidden
        // and p4 is still pending.
        pay("p1", "a", 5000, "bKash", "01711111234", "PAID", now - DAY)
        pay("p2", "b", 2500, "Nagad", "01899999567", "PAID", now, "userName" to "Lucky Winner")
        pay("p3", "a", 9000, "bKash", "01700000000", "PAID", now, "show_public" to false)
        pay("p4", "b", 9000, "Rocket", "01900000000", "PENDING", now)
        val a = start(PublicPaymentHistoryActivity::class.java)
        // Two payouts of 5000 + 2500 = 7500 coins, divided by 50, give ৳ 150.
        assertEquals("2" to "৳ 150", a.t(R.id.tv_total_paid_count) to a.t(R.id.tv_total_paid_amount))
        val r = rows(a, R.id.recycler_public_history)
        // p2 is newer, so it comes first; its userName replaces Babu. Accounts keep only their
        // last three digits behind eight stars, and amounts divide by 50: 2500 → ৳ 50, 5000 → ৳
        // 100.
        assertEquals(listOf("Lucky Winner|Nagad (********567)|৳ 50", "Asha|bKash (********234)|৳ 100"),
            r.map { listOf(R.id.tv_user_name, R.id.tv_method, R.id.tv_amount).joinToString("|") { id -> it.t(id) } })
        // Babu has no avatar field, so the first row expects the app logo; Asha's avatar name maps
        // to its drawable.
        assertEquals(listOf(R.drawable.ic_app_logo_professional, R.drawable.avatar_female_3),
            r.map { shadowOf(it.findViewById<ImageView>(R.id.iv_user_avatar).drawable).createdFromResId })
        // past 100 payouts, the newest 100 are shown and counted
        (0..100).forEach { pay("q%03d".format(it), "b", it.toLong(), "bKash", "0171", "PAID", now + it) }
        val all = start(PublicPaymentHistoryActivity::class.java)
        // The newest 100 are q100 down to q001 (now+100 to now+1), so p1, p2 and q000 drop out;
        // their amounts 1..100 add up to 5050 coins, which divided by 50 gives ৳ 101.
        assertEquals("100" to "৳ 101", all.t(R.id.tv_total_paid_count) to all.t(R.id.tv_total_paid_amount))
    }

    @Test fun emptyHistoriesShowTheirEmptyState() {
        signIn("u@x.com")
        // One payout is hidden and the other is pending, so the public list has nothing to show,
        // and the signed-in user has no withdrawals or transactions of their own.
        pay("w1", "other", 1000, "bKash", "0171", "PAID", now, "show_public" to false)
        pay("w2", "other", 1000, "bKash", "0171", "PENDING", now)
        // With no transactions, the container holds a single TextView with the empty message.
        assertEquals("No recent transactions found.", (children(wallet().findViewById(R.id.transaction_container)).single() as TextView).text)
        listOf(PaymentHistoryActivity::class.java, PublicPaymentHistoryActivity::class.java).forEach {
            assertEquals(View.VISIBLE, start(it).findViewById<View>(R.id.tv_no_history).visibility)
        }
    }
}
