/*
 * Launches MainActivity, BannedActivity and BrowserActivity to check the bottom tabs, the daily
 * login update to the user document, the ban redirect and the dialogs driven by settings. The
 * helpers launch or click and then idle, so later checks see finished async work. Some tests
 * change stored documents while a screen is open and idle again. This shows that the screens react
 * to live changes without being relaunched.
 */
package com.quavelix

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.quavelix.TestSupport.DAY
import com.quavelix.TestSupport.idle
import com.quavelix.TestSupport.long
import com.quavelix.TestSupport.put
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before fun setUp() = TestSupport.reset()

    /**
     * Runs the activity through setup and then idles so that its loads finish.
     */
    private fun <T : Activity> launch(c: Class<T>, i: Intent? = null) =
        Robolectric.buildActivity(c, i).setup().get().also { idle() }

    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }

    /**
     * Returns the class of the fragment now in the container; the !! fails when none is attached.
     */
    private fun shown(a: MainActivity) = a.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.javaClass

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    @Test fun mainScreenTabsAndDailyLoginStats() {
        // A last login one day back with a streak of 3 should give 4 and zero the daily counters.
        val uid = TestSupport.signIn("me@example.com", "lastLoginDate" to System.currentTimeMillis() - DAY,
            "loginStreak" to 3L, "todayAdsWatched" to 5L, "todaySpinsCount" to 2L,
            "claimedTasks" to listOf("task_5_ads", "task_invite"))
        val a = launch(MainActivity::class.java)
        val menu = a.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu
        assertEquals(listOf("Home", "Earn", "Tasks", "Wallet", "Profile"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        assertEquals(HomeFragment::class.java, shown(a))
        // The home button switches to the Earn fragment and also checks the Earn tab.
        click(a, R.id.btn_watch_video) // navigateToEarn
        assertEquals(EarnFragment::class.java, shown(a))
        assertTrue(menu.findItem(R.id.nav_earn).isChecked)
        // Each tab is tapped in turn; the order ends on Earn so that a change back from another
        // tab is also covered.
        mapOf(R.id.nav_tasks to TasksFragment::class.java, R.id.nav_wallet to WalletFragment::class.java,
            R.id.nav_profile to ProfileFragment::class.java, R.id.nav_earn to EarnFragment::class.java)
            .forEach { (id, f) -> click(a, id); assertEquals(f, shown(a)) }

        assertEquals(4L, long("users/$uid", "loginStreak"))
        assertEquals(0L, long("users/$uid", "todayAdsWatched"))
        assertEquals(0L, long("users/$uid", "todaySpinsCount"))
        assertEquals(listOf("task_invite"), TestSupport.data("users/$uid")["claimedTasks"])
        // No screen was started, so an account that is not banned stays on the main screen.
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun loginStreakRestartsAfterAMissedDay() {
        // A gap of three days resets the streak of 6 to 1.
        val uid = TestSupport.signIn("me@example.com", "lastLoginDate" to System.currentTimeMillis() - 3 * DAY, "loginStreak" to 6L)
        launch(MainActivity::class.java)
        assertEquals(1L, long("users/$uid", "loginStreak"))
    }

    @Test fun bannedUserSeesBannedScreenUntilUnbanned() {
        val uid = TestSupport.signIn("me@example.com", "isBanned" to true)
        val main = launch(MainActivity::class.java)
        val toBanned = shadowOf(main).nextStartedActivity
        assertEquals(BannedActivity::class.java.name, toBanned.component!!.className)
        // The main screen closes after sending the user to the banned screen.
        assertTrue(main.isFinishing)

        val banned = launch(BannedActivity::class.java, toBanned)
        click(banned, R.id.btn_contact_support)
        val browser = launch(BrowserActivity::class.java, shadowOf(banned).nextStartedActivity)
        assertEquals("Telegram Support", browser.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("https://support.example/contact", shadowOf(browser.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        click(browser, R.id.btn_back)
        assertTrue(browser.isFinishing)

        // Back is ignored on the banned screen: it does not finish and starts nothing.
        @Suppress("DEPRECATION") banned.onBackPressed()
        assertFalse(banned.isFinishing)
        assertNull(shadowOf(banned).nextStartedActivity)

        // Clearing isBanned while the banned screen is open sends the user back to main.
        put("users/$uid", "isBanned" to false, "deviceId" to TestSupport.DEVICE_ID)
        idle()
        val back = shadowOf(banned).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        // These flags clear the task, so MainActivity becomes the only screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, back.flags)
        assertTrue(banned.isFinishing)
    }

    @Test fun configShowsMaintenanceThenUpdateDialog() {
        put("settings/app_version", "maintenance_mode" to true)
        TestSupport.signIn()
        val a = launch(MainActivity::class.java)
        val maintenance = dialog()
        assertTrue(maintenance.isShowing)
        assertTrue("Under Maintenance" in texts(maintenance.window!!.decorView))
        // The maintenance dialog cannot be dismissed.
        assertFalse(shadowOf(maintenance).isCancelable)

        // Changing settings after launch replaces the open dialog with the update dialog, without
        // a relaunch.
        put("settings/app_version", "latest_version_code" to 3L, "update_url" to "https://store.example/app")
        idle()
        val update = dialog()
        assertNotSame(maintenance, update)
        assertTrue("Update Available" in texts(update.window!!.decorView))
        update.findViewById<View>(R.id.btn_update_now).performClick()
        // Update Now opens the in-app browser, and Later closes the dialog.
        assertEquals(BrowserActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        update.findViewById<View>(R.id.tv_later).performClick()
        assertFalse(update.isShowing)
    }
}
