/*
 * Drives the lucky spin, scratch card, math quiz and captcha screens through Robolectric and
 * checks the coins, counters and transactions each one writes to the user document. Every test
 * first signs in through TestSupport to set uid, so the user path and the coin helpers point at
 * that account. It then opens a screen, acts on its views and idles the main looper, which lets
 * ads and writes finish before the checks. Daily limits come from settings/app_version or from
 * shared preferences written before the screen opens. Each limit test also moves the stored date
 * back to show that the limit clears on a new day.
 */
package com.quavelix

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.quavelix.customs.ScratchView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, so ScratchView's reveal measure is exercised
@RunWith(RobolectricTestRunner::class)
class GamesTest {
    /**
     * Set by each test from signIn; reading user, coins or txs before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var uid: String
    /**
     * A getter and not a stored value, so it picks up the uid assigned later in each test.
     */
    private val user get() = "users/$uid"
    /**
     * Uses the same yyyy-MM-dd form that the scratch screen stores in lastScratchDate (compared at
     * the end of the scratch test).
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    @Before
    fun setUp() {
        TestSupport.reset()
    }

    private fun Activity.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun coins() = TestSupport.long(user, "coins")
    private fun txs() = TestSupport.query("$user/transactions")
    /**
     * Returns false when no dialog has been shown at all, because the safe call gives null.
     */
    private fun adShowing() = ShadowDialog.getLatestDialog()?.isShowing == true
    /**
     * Idles first so that any pending reward write would already have landed before the checks
     * that nothing was paid.
     */
    private fun assertNothingPaid() {
        TestSupport.idle()
        assertFalse(adShowing())
        assertEquals(0L, coins())
        assertTrue(txs().isEmpty())
    }

    @Test
    fun luckySpinAddsTheWonSectorAfterAnAd() {
        uid = TestSupport.signIn()
        val a = open(LuckySpinActivity::class.java)
        assertEquals("Daily Spins: 0/10", a.text(R.id.tv_spin_limit))
        a.click(R.id.btn_spin_now)
        assertEquals("Spinning...", a.text(R.id.tv_spin_result))
        // Five seconds of idle time is long enough for the result text to replace "Spinning...".
        TestSupport.idleFor(5)
        val won = coins()
        // The won amount must be one of the wheel's sectors, and 0 is one of them.
        assertTrue(won in listOf(10L, 50, 100, 20, 5, 200, 0, 500))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Only type and amount are compared, so other transaction fields may vary; single() fails
        // on zero or on two transactions.
        assertEquals(mapOf("type" to "LUCKY_SPIN", "amount" to won), txs().single().filterKeys { it in setOf("type", "amount") })
        assertEquals(won, TestSupport.long(user, "totalEarned"))
        assertEquals(1L, TestSupport.long(user, "todaySpinsCount"))
        // lastSpinDate is stored as epoch milliseconds, unlike lastScratchDate, which is a date
        // string.
        assertTrue(System.currentTimeMillis() - TestSupport.long(user, "lastSpinDate") < 60_000)
        assertEquals("Daily Spins: 1/10", a.text(R.id.tv_spin_limit))
        assertEquals(won.toString(), a.text(R.id.tv_header_coins))
        // A zero sector takes the other message branch.
        assertEquals(if (won > 0) "Congratulations! You won $won Coins!" else "Better luck next time!", a.text(R.id.tv_spin_result))
        assertTrue(a.findViewById<Button>(R.id.btn_spin_now).isEnabled)
    }

    @Test
    fun spinLimitHoldsTodayAndResetsTheNextDay() {
        // A spin_limit of 2 replaces the 10 shown in the first test.
        TestSupport.put("settings/app_version", "spin_limit" to 2L)
        // Starts with one spin already used today, so a single spin reaches 2/2.
        uid = TestSupport.signIn("a@b.c", "todaySpinsCount" to 1L, "lastSpinDate" to System.currentTimeMillis())
        var a = open(LuckySpinActivity::class.java)
        // A lambda so that each call looks the button up on whichever screen a points to now.
        val btn = { a.findViewById<Button>(R.id.btn_spin_now) }
        btn().performClick()
        TestSupport.idleFor(5)
        assertEquals("Daily Spins: 2/2", a.text(R.id.tv_spin_limit))
        assertEquals("LIMIT REACHED", btn().text.toString())
        assertFalse(btn().isEnabled)
        // A newly opened screen reads the stored count and is still locked.
        a = open(LuckySpinActivity::class.java)
        assertEquals("LIMIT REACHED", btn().text.toString())
        // The next day the screen allows spins again, and opening the app resets the stored count.
        val ago = System.currentTimeMillis() - TestSupport.DAY
        // Passes all existing user fields back with both dates moved one day earlier, so only the
        // dates change.
        TestSupport.put(user, *TestSupport.data(user).toList().toTypedArray(), "lastLoginDate" to ago, "lastSpinDate" to ago)
        // The screen shows 0/2 even though the stored count is still 2, because lastSpinDate is
        // from yesterday.
        a = open(LuckySpinActivity::class.java)
        assertEquals("Daily Spins: 0/2", a.text(R.id.tv_spin_limit))
        assertTrue(btn().isEnabled)
        // The stored count returns to 0 only once MainActivity runs its daily login handling.
        open(MainActivity::class.java)
        assertEquals(0L, TestSupport.long(user, "todaySpinsCount"))
        // a was not reassigned by the MainActivity launch, so this taps the spin screen opened
        // just before it.
        btn().performClick()
        TestSupport.idleFor(5)
        assertEquals("Daily Spins: 1/2", a.text(R.id.tv_spin_limit))
        assertEquals(1L, TestSupport.long(user, "todaySpinsCount"))
        // One transaction from the first spin and one from this spin.
        assertEquals(2, txs().size)
    }

    /**
     * Scratches with one down, move, up stroke per row. Rows are 40 px apart and moves are 20 px
     * apart. With full false the area is 40 by 0, so there is a single row at y 0, with moves at x
     * 0, 20 and 40 and the up at x 60.
     */
    private fun scratch(a: Activity, full: Boolean = true) {
        val v = a.findViewById<ScratchView>(R.id.scratch_view)
        val (w, h) = if (full) v.width to v.height else 40 to 0
        // Needs a laid-out view, which is why the class runs in native graphics mode.
        assertTrue(v.width > 0)
        val t = SystemClock.uptimeMillis()
        var y = 0f
        while (y <= h) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, y, 0))
            var x = 0f
            while (x <= w) { v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0)); x += 20 }
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0))
            y += 40
        }
    }

    @Test
    fun scratchCardRevealsThenClaimAddsCoins() {
        uid = TestSupport.signIn()
        val a = open(ScratchCardActivity::class.java)
        val claim = a.findViewById<Button>(R.id.btn_claim_scratch)
        assertEquals("You have 3 scratches left today!", a.text(R.id.tv_remaining_scratches))
        assertEquals(View.GONE, claim.visibility)
        // The prize is already in the hidden text before any scratching.
        val prize = a.text(R.id.tv_win_amount).toLong()
        // A 40 px strip is too little to reveal the card, so the claim button stays hidden.
        scratch(a, false)
        TestSupport.idle()
        assertEquals(View.GONE, claim.visibility)
        scratch(a)
        // A full scratch shows an ad before the claim button appears.
        assertTrue(adShowing())
        TestSupport.idle()
        assertEquals(View.VISIBLE, claim.visibility)
        claim.performClick()
        TestSupport.idle()
        assertEquals(prize, coins())
        assertEquals(prize, TestSupport.long(user, "totalEarned"))
        assertEquals(1L, TestSupport.long(user, "todayScratchCount"))
        assertEquals(today, TestSupport.data(user)["lastScratchDate"])
        assertEquals("Scratch Card Win", txs().single()["description"])
        assertEquals("You have 2 scratches left today!", a.text(R.id.tv_remaining_scratches))
        assertEquals(View.GONE, claim.visibility)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun scratchLimitHoldsTodayAndResetsTheNextDay() {
        TestSupport.put("settings/app_version", "scratch_limit" to 2L)
        // The count already equals the limit of 2 for today.
        uid = TestSupport.signIn("a@b.c", "todayScratchCount" to 2L, "lastScratchDate" to today)
        var a = open(ScratchCardActivity::class.java)
        assertEquals("No scratches left. Come back tomorrow!", a.text(R.id.tv_remaining_scratches))
        assertEquals("Come back tomorrow", a.text(R.id.tv_win_text))
        // Scratching with nothing left reveals nothing to claim.
        scratch(a)
        TestSupport.idle()
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_claim_scratch).visibility)
        // An old date restores the full allowance of 2.
        TestSupport.put(user, *TestSupport.data(user).toList().toTypedArray(), "lastScratchDate" to "2000-01-01")
        a = open(ScratchCardActivity::class.java)
        assertEquals("You have 2 scratches left today!", a.text(R.id.tv_remaining_scratches))
    }

    /**
     * Writes last_<key>_date and <key>_solved_count in private mode. commit() is synchronous, so
     * the screen opened next reads the values.
     */
    private fun prefs(file: String, key: String, date: String, n: Int) = RuntimeEnvironment.getApplication()
        .getSharedPreferences(file, 0).edit().putString("last_${key}_date", date).putInt("${key}_solved_count", n).commit()

    /**
     * Solves the shown equation, for example "12 - 5 = ?" becomes 12, "-", 5 and gives 7. Any
     * operator other than + is taken as minus.
     */
    private fun Activity.sum() = text(R.id.tv_equation).removeSuffix(" = ?").split(" ").let { (x, op, y) ->
        if (op == "+") x.toInt() + y.toInt() else x.toInt() - y.toInt() }

    private fun Activity.submit(et: Int, btn: Int, s: Any) { type(et, s.toString()); click(btn) }

    @Test
    fun mathQuizRightAnswerAddsCoinsAfterAnAd() {
        TestSupport.put("settings/app_version", "reward_quiz" to 8L)
        uid = TestSupport.signIn()
        // A past date with 7 solved shows the full 7 of 7, so counts from an earlier day are
        // ignored.
        prefs("math_quiz_prefs", "math", "2000-01-01", 7)
        val a = open(MathQuizActivity::class.java)
        assertEquals("Solve carefully! (7 / 7 remaining)", a.text(R.id.tv_quiz_status))
        // A correct answer shows an ad and pays the reward_quiz of 8, and the remaining count
        // drops to 6.
        a.submit(R.id.et_answer, R.id.btn_submit, a.sum())
        assertEquals("Correct! Loading Ad...", a.text(R.id.tv_quiz_status))
        assertTrue(adShowing())
        TestSupport.idle()
        assertEquals(8L, coins())
        assertEquals("Success! +8 Coins", ShadowToast.getTextOfLatestToast())
        assertEquals("MATH_QUIZ", txs().single()["type"])
        assertEquals("Solve carefully! (6 / 7 remaining)", a.text(R.id.tv_quiz_status))
    }

    @Test
    fun mathQuizRefusesBadInputWrongAnswersAndOverLimit() {
        uid = TestSupport.signIn()
        // Seven solved today means the daily allowance is used up.
        prefs("math_quiz_prefs", "math", today, 7)
        val a = open(MathQuizActivity::class.java)
        // Text that is not a number gives a toast, while a wrong number changes the status line.
        a.submit(R.id.et_answer, R.id.btn_submit, "ten")
        assertEquals("Please enter a valid number.", ShadowToast.getTextOfLatestToast())
        a.submit(R.id.et_answer, R.id.btn_submit, a.sum() + 1)
        assertEquals("Incorrect! Try again.", a.text(R.id.tv_quiz_status))
        // The limit is checked only after a correct answer.
        a.submit(R.id.et_answer, R.id.btn_submit, a.sum())
        assertEquals("Daily limit reached for Math Quiz.", ShadowToast.getTextOfLatestToast())
        assertNothingPaid()
    }

    @Test
    fun captchaRightAnswerAddsCoinsAfterAnAd() {
        TestSupport.put("settings/app_version", "reward_captcha" to 6L)
        uid = TestSupport.signIn()
        prefs("captcha_prefs", "captcha", "2000-01-01", 7)
        val a = open(CaptchaActivity::class.java)
        val captcha = a.text(R.id.tv_captcha)
        assertEquals("Type carefully! (7 / 7 remaining)", a.text(R.id.tv_captcha_status))
        // Surrounding spaces are added, and the answer is still accepted.
        a.submit(R.id.et_captcha_answer, R.id.btn_submit_captcha, " $captcha ")
        assertEquals("Correct! Loading Ad...", a.text(R.id.tv_captcha_status))
        assertTrue(adShowing())
        TestSupport.idle()
        assertEquals(6L, coins())
        assertEquals("Success! +6 Coins", ShadowToast.getTextOfLatestToast())
        assertEquals("Captcha Reward", txs().single()["description"])
        // A new captcha replaces the old one after a success.
        assertNotEquals(captcha, a.text(R.id.tv_captcha))
        assertEquals("Type carefully! (6 / 7 remaining)", a.text(R.id.tv_captcha_status))
    }

    @Test
    fun captchaRefusesEmptyWrongCaseAndOverLimit() {
        uid = TestSupport.signIn()
        prefs("captcha_prefs", "captcha", today, 7)
        val a = open(CaptchaActivity::class.java)
        // A blank answer counts as empty.
        a.submit(R.id.et_captcha_answer, R.id.btn_submit_captcha, "  ")
        assertEquals("Please enter captcha first.", ShadowToast.getTextOfLatestToast())
        val c = a.text(R.id.tv_captcha)
        // Flips the case of each letter, for example "aB3" becomes "Ab3". With no letters the
        // result equals c, so "x" is put in front to keep it wrong.
        val swapped = c.map { if (it.isUpperCase()) it.lowercaseChar() else it.uppercaseChar() }.joinToString("")
        a.submit(R.id.et_captcha_answer, R.id.btn_submit_captcha, if (swapped != c) swapped else "x$c")
        // A wrong answer also replaces the captcha.
        assertNotEquals(c, a.text(R.id.tv_captcha))
        assertEquals("Incorrect! Case Sensitive.", a.text(R.id.tv_captcha_status))
        a.submit(R.id.et_captcha_answer, R.id.btn_submit_captcha, a.text(R.id.tv_captcha))
        assertEquals("Daily limit reached for Captcha.", ShadowToast.getTextOfLatestToast())
        assertNothingPaid()
    }
}
