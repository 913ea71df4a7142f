/*
 * Covers app start and sign-in. Application setup is checked first, then the splash screen's
 * routing and blocking security checks, then register and sign-in on the auth screen. The splash
 * helper launches the manifest's launcher activity and idles past its delay. Tests then read the
 * next started activity or the latest alert title to see where the app went. Settings documents
 * and system settings are changed between splash runs to trigger each check in turn.
 */
package com.quavelix

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.Firebase
import com.google.firebase.appcheck.appCheck
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory
import com.google.firebase.auth.FirebaseAuth
import com.unity3d.ads.UnityAds
import com.quavelix.TestSupport.DEVICE_ID
import com.quavelix.TestSupport.data
import com.quavelix.TestSupport.idle
import com.quavelix.TestSupport.long
import com.quavelix.TestSupport.put
import com.quavelix.TestSupport.query
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartAndAuthTest {
    /**
     * The Robolectric application, used for the package manager, system settings and the content
     * resolver.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the current auth instance.
     */
    private val auth get() = FirebaseAuth.getInstance()

    @Before fun setUp() = TestSupport.reset()

    /** Launches the manifest's launcher activity and lets the 3 s splash delay and the checks run. */
    private fun splash(): Activity {
        // Clears earlier alerts so that dialogTitle sees only this run.
        ShadowAlertDialog.reset()
        val i = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Finds the launcher activity declared in the manifest and targets the intent at it.
        i.setClassName(app, app.packageManager.queryIntentActivities(i, 0).first().activityInfo.name)
        val a = Robolectric.buildActivity(SplashScreenActivity::class.java, i).setup().get()
        TestSupport.idleFor(4)
        return a
    }

    /**
     * Returns null when nothing was started, meaning the splash did not move on.
     */
    private fun nextScreen(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    private fun dialogTitle() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title.toString() }

    private fun auth(register: Boolean) = Robolectric.buildActivity(AuthActivity::class.java).setup().get().also {
        if (register) it.findViewById<android.view.View>(R.id.btn_toggle_mode).performClick()
    }

    /**
     * Sets only the given fields; the others keep their earlier text, which later submits rely on.
     */
    private fun submit(a: Activity, vararg fields: Pair<Int, String>) {
        fields.forEach { (id, v) -> a.findViewById<EditText>(id).setText(v) }
        a.findViewById<android.view.View>(R.id.btn_submit).performClick()
        idle()
    }

    @Test fun appStartSetsUpServicesAndOpensAuthOrMain() {
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(Firebase.isInitialized)
        assertSame(DebugAppCheckProviderFactory.getInstance(), Firebase.appCheck.installedFactory)
        assertTrue(UnityAds.isInitialized)
        // A fresh start reads the Unity placement ids from settings/app_version.
        put("settings/app_version", "unity_game_id" to "g1", "unity_rewarded_id" to "R2", "unity_interstitial_id" to "I2")
        try {
            (app as AdsApplication).onCreate()
            idle()
            assertEquals("R2", AdsManager.UNITY_REWARDED_ID)
            assertEquals("I2", AdsManager.UNITY_INTERSTITIAL_ID)
        } finally {
            // The ids are static, so the defaults are put back even if an assertion fails.
            AdsManager.UNITY_REWARDED_ID = "Rewarded_Android"; AdsManager.UNITY_INTERSTITIAL_ID = "Interstitial_Android"
        }

        var s = splash()
        // With nobody signed in the splash opens auth; once signed in, it opens main with no
        // alert.
        assertEquals(AuthActivity::class.java.name, nextScreen(s))
        assertTrue(s.isFinishing)
        TestSupport.signIn()
        s = splash()
        assertNull(dialogTitle())
        assertEquals(MainActivity::class.java.name, nextScreen(s))
    }

    @Test fun splashSecurityChecksBlockTheApp() {
        val resolver = app.contentResolver
        put("settings/app_version", "block_developer_options" to true)
        // With developer options on and the block flag set, the splash shows an alert and goes
        // nowhere.
        Settings.Global.putInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        var s = splash()
        assertEquals("Security Violation", dialogTitle())
        assertNull(nextScreen(s))
        // An admin (isAdmin in users/{uid}) skips every check.
        TestSupport.signIn("admin@example.com", "isAdmin" to true)
        assertEquals(MainActivity::class.java.name, nextScreen(splash()))
        // Signs out so that the next checks run for a normal session.
        auth.signOut()

        Settings.Global.putInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
        // Automatic time being off gives its own alert.
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, 0)
        s = splash()
        assertEquals("Invalid Time Setting", dialogTitle())
        assertNull(nextScreen(s))

        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, 1)
        // A device listed in banned_devices is stopped.
        put("banned_devices/$DEVICE_ID", "reason" to "fraud")
        s = splash()
        assertEquals("Device Banned", dialogTitle())
        assertNull(nextScreen(s))
    }

    @Test fun registerCreatesAccountAndAppliesReferral() {
        val referrer = TestSupport.signIn("ref@example.com")
        auth.signOut()
        // The referrer should get 120 and the new user 40, and the active contest also counts the
        // referral.
        put("settings/app_version", "refer_bonus" to 120L, "new_user_refer_bonus" to 40L)
        put("settings/referral_contest", "active" to true)
        val a = auth(register = true)
        // Username is missing, so a toast appears and no account is created.
        submit(a, R.id.et_email to "new@example.com", R.id.et_password to "secret1")
        assertEquals("Please enter username, email and password", ShadowToast.getTextOfLatestToast())
        assertNull(auth.currentUser)

        val code = FirebaseManager.generateReferralCode(referrer)
        // Email and password are kept from the first submit; only username and code are added.
        submit(a, R.id.et_username to "Nova", R.id.et_referral_code to code)
        assertEquals(MainActivity::class.java.name, nextScreen(a))
        val uid = auth.currentUser!!.uid
        val user = data("users/$uid")
        assertEquals("Nova", user["username"])
        assertEquals(FirebaseManager.generateReferralCode(uid), user["referralCode"])
        assertEquals(DEVICE_ID, user["deviceId"])
        assertEquals(code, user["referredByCode"])
        assertEquals(40L, user["coins"])
        assertEquals(120L, long("users/$referrer", "coins"))
        assertEquals(1L, long("users/$referrer", "referrals"))
        assertEquals(1L, long("users/$referrer", "contestReferrals"))
        // referral bonuses are no ad views
        assertEquals(listOf(0L, 0L, 0L, 0L), listOf(uid, referrer).flatMap { u -> listOf("adsWatched", "todayAdsWatched").map { long("users/$u", it) } })
        assertEquals(listOf("REFERRAL_BONUS"), query("users/$referrer/transactions").map { it["type"] })
        assertEquals(listOf("REFERRAL_REWARD"), query("users/$uid/transactions").map { it["type"] })
    }

    @Test fun signInRefusesWrongPasswordThenOpensMain() {
        TestSupport.signIn("me@example.com")
        auth.signOut()
        val a = auth(register = false)
        submit(a, R.id.et_email to "me@example.com", R.id.et_password to "wrong")
        assertEquals("The password is wrong.", ShadowToast.getTextOfLatestToast())
        assertNull(nextScreen(a))
        // Only the password changes; the email stays filled in.
        submit(a, R.id.et_password to "secret1")
        assertEquals(MainActivity::class.java.name, nextScreen(a))
    }

    @Test fun otherDeviceSignInAndDeviceLimitAreRefused() {
        // The account is stored as bound to a different device id.
        val uid = TestSupport.signIn("me@example.com", "deviceId" to "other-device")
        auth.signOut()
        var a = auth(register = false)
        submit(a, R.id.et_email to "me@example.com", R.id.et_password to "secret1")
        assertEquals("This account is bound to another device", ShadowToast.getTextOfLatestToast())
        assertNull(nextScreen(a))
        assertNull(auth.currentUser)
        // The refused sign-in writes a security alert with both device ids.
        val alert = query("securityAlerts").single()
        assertEquals(uid, alert["uid"])
        assertEquals(DEVICE_ID, alert["currentDeviceId"])
        assertEquals("other-device", alert["savedDeviceId"])

        // A second account on this device makes two, which is over a limit of 1, so registering a
        // third is refused and the users count stays 2.
        TestSupport.signIn("second@example.com")
        auth.signOut()
        put("settings/app_version", "device_account_limit" to 1L)
        a = auth(register = true)
        submit(a, R.id.et_username to "Nova", R.id.et_email to "new@example.com", R.id.et_password to "secret1")
        assertEquals("This device already has the maximum of 1 accounts", ShadowToast.getTextOfLatestToast())
        assertNull(nextScreen(a))
        assertEquals(2, query("users").size)
    }
}
