/*
 * Shows an animated logo and, after a fixed delay, decides whether the user may enter the app and
 * where to send them. Control runs from the delayed runnable to checkAdminAndProceed, which loads
 * the signed-in user's record to set isAdmin. It then goes to checkUserStatus, which reads a
 * Firestore settings document and runs device checks in a fixed order. It ends either in
 * proceedToApp or in a dialog that cannot be dismissed by tapping outside it. The first failing
 * check stops the chain, and proceedToApp picks MainActivity or AuthActivity by whether a user is
 * signed in at that moment.
 */
package com.quavelix

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

class SplashScreenActivity : AppCompatActivity() {

    /**
     * Written only by the user-data callback and read by checkUserStatus, so it must be set before
     * that call; it stays false when no user is signed in or the fetch fails.
     */
    private var isAdmin = false
    /**
     * Main-looper handler, so the delayed runnable and the dialogs and activity switches it leads
     * to start on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Held in a field so onDestroy can cancel this exact instance with removeCallbacks.
     */
    private val proceedAfterDelay = Runnable { checkAdminAndProceed() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        
        val logoContainer = findViewById<LinearLayout>(R.id.logo_container)
        logoContainer.alpha = 0f
        logoContainer.scaleX = 0.8f
        logoContainer.scaleY = 0.8f
        // Fades the logo in and grows it from 0.8 to full size over 1200 ms, well inside the 3000
        // ms delay before navigation.
        logoContainer.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(1200).start()

        handler.postDelayed(proceedAfterDelay, 3000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the pending check if the activity is destroyed within the 3000 ms, so it cannot
        // run against a finished activity.
        handler.removeCallbacks(proceedAfterDelay)
    }

    private fun checkAdminAndProceed() {
        val currentUser = FirebaseManager.auth.currentUser
        if (currentUser != null) {
            val uid = currentUser.uid
            // Both the success and failure callbacks continue to checkUserStatus, so a failed
            // fetch only means isAdmin stays false.
            FirebaseManager.fetchUserData(uid, { data ->
                // Only the account's Firestore admin flag skips the checks
                isAdmin = (data["isAdmin"] as? Boolean) ?: false
                checkUserStatus()
            }, {
                checkUserStatus()
            })
        } else {
            checkUserStatus()
        }
    }

    private fun checkUserStatus() {
        // अगर एडमिन है तो कोई सिक्योरिटी चेक नहीं होगी
        if (isAdmin) {
            proceedToApp()
            return
        }

        // ANDROID_ID becomes the document id looked up in banned_devices below.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        
        // Each flag missing from the settings document falls back per check: VPN, root and
        // emulator blocking default to on, while developer options and ADB blocking default to
        // off.
        FirebaseManager.db.collection("settings").document("app_version")
            .get()
            .addOnSuccessListener { document ->
                val blockVpn = document.getBoolean("block_vpn") ?: true
                val blockRoot = document.getBoolean("block_root") ?: true
                val blockEmulator = document.getBoolean("block_emulator") ?: true
                val blockDev = document.getBoolean("block_developer_options") ?: false
                val blockAdb = document.getBoolean("block_adb") ?: false

                // The first matching check shows its dialog and returns; for example, a rooted
                // emulator with VPN off and both flags on is reported only as rooted.
                if (blockVpn && SecurityUtils.isVPNActive(this)) {
                    showSecurityError("VPN Detected", "Please turn off VPN or Proxy to use this app.")
                    return@addOnSuccessListener
                }
                if (blockRoot && SecurityUtils.isDeviceRooted()) {
                    showSecurityError("Security Risk", "Rooted devices are not supported for security reasons.")
                    return@addOnSuccessListener
                }
                if (blockEmulator && SecurityUtils.isRunningOnEmulator()) {
                    showSecurityError("Emulator Detected", "Using emulators is strictly prohibited.")
                    return@addOnSuccessListener
                }
                if (blockDev && SecurityUtils.isDeveloperOptionsEnabled(this)) {
                    showSecurityError("Security Violation", "Please disable Developer Options in your system settings to use this app.")
                    return@addOnSuccessListener
                }
                if (blockAdb && SecurityUtils.isUsbDebuggingEnabled(this)) {
                    showSecurityError("Security Violation", "Please disable USB Debugging (ADB) in your Developer Options to continue.")
                    return@addOnSuccessListener
                }
                // The clone, automatic-time and accessibility checks are not tied to any settings
                // flag and run whenever the flagged checks pass.
                if (SecurityUtils.isAppCloned(this)) {
                    showSecurityError("Cloned App Detected", "Multiple accounts using cloning apps are not allowed.")
                    return@addOnSuccessListener
                }
                if (!SecurityUtils.isAutomaticTimeEnabled(this)) {
                    showTimeError()
                    return@addOnSuccessListener
                }
                if (SecurityUtils.isAccessibilityServiceEnabled(this)) {
                    showSecurityError("Auto Clicker Detected", "Please disable any Auto-Clicker or Accessibility services.")
                    return@addOnSuccessListener
                }
                // The ban lookup runs only after all local checks pass; if the lookup itself
                // fails, the user still proceeds.
                FirebaseManager.db.collection("banned_devices").document(deviceId).get()
                    .addOnSuccessListener { doc ->
                        if (doc.exists()) {
                            showSecurityError("Device Banned", "This device has been permanently banned.")
                        } else {
                            proceedToApp()
                        }
                    }
                    .addOnFailureListener { proceedToApp() }
            }
            .addOnFailureListener {
                // When the settings document cannot be read, only the VPN, root and emulator
                // checks run, as if those three flags were on.
                if (!SecurityUtils.isVPNActive(this) && !SecurityUtils.isDeviceRooted() && !SecurityUtils.isRunningOnEmulator()) {
                    proceedToApp()
                } else {
                    showSecurityError("Security Check", "Please disable VPN/Root/Emulator to continue.")
                }
            }
    }

    /**
     * Reads the current user again here rather than reusing the earlier lookup; a signed-in user
     * goes to MainActivity, anyone else to AuthActivity.
     */
    private fun proceedToApp() {
        val currentUser = FirebaseManager.auth.currentUser
        if (currentUser != null) {
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            startActivity(Intent(this, AuthActivity::class.java))
        }
        // finish takes the splash off the back stack, and the fade pair applies to the switch just
        // started.
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Settings opens the system date and time screen, while Exit finishes the splash.
     */
    private fun showTimeError() {
        AlertDialog.Builder(this)
            .setTitle("Invalid Time Setting")
            .setMessage("Please enable 'Automatic date & time' in your phone settings to use this app.")
            .setCancelable(false)
            .setPositiveButton("Settings") { _, _ ->
                startActivity(Intent(Settings.ACTION_DATE_SETTINGS))
            }
            .setNegativeButton("Exit") { _, _ -> finish() }
            .show()
    }

    /**
     * Its only button finishes the activity.
     */
    private fun showSecurityError(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Exit") { _, _ -> finish() }
            .show()
    }
}
