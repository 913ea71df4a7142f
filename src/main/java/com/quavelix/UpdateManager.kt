/*
 * Watches one Firestore settings document and turns it into app-level dialogs. Maintenance mode
 * takes priority, a newer version code shows an update prompt, and otherwise the caller's callback
 * gets the home notice text. Every dialog shown is stored in shownDialog, so the next snapshot or
 * stopListening can dismiss it before anything new appears. listenForConfig starts the
 * registration, and stopListening removes it and clears the dialog.
 */
package com.quavelix

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.airbnb.lottie.LottieAnimationView
import com.google.firebase.firestore.ListenerRegistration
import kotlin.system.exitProcess

object UpdateManager {

    // Increment this number in every new update you upload!
    private const val CURRENT_VERSION_CODE = 2

    private var configListener: ListenerRegistration? = null
    // The dialog the config last showed, dismissed when the config changes or listening stops
    private var shownDialog: AlertDialog? = null

    /**
     * Listens for real-time changes to the app configuration in Firestore.
     * Detects maintenance mode and update requirements.
     */
    fun listenForConfig(context: Context, onConfigLoaded: (String?) -> Unit = {}) {
        // The callback runs with the current document and again on every later change; each
        // change replaces the dialog the previous one showed.
        configListener = FirebaseManager.db.collection("settings").document("app_version")
            .addSnapshotListener { document, error ->
                if (error != null || document == null || !document.exists()) {
                    // On a listener error or a missing document the callback gets null, and any
                    // dialog already on screen is left as it is.
                    onConfigLoaded(null)
                    return@addSnapshotListener
                }
                // Dismissing before the checks means a config change, such as maintenance being
                // switched off, clears the stale dialog even when no new one replaces it.
                shownDialog?.dismiss()
                shownDialog = null

                // 1. Maintenance Check (Top Priority)
                val maintenanceMode = document.getBoolean("maintenance_mode") ?: false
                if (maintenanceMode) {
                    showMaintenanceDialog(context)
                    // Returning here skips both the update check and onConfigLoaded, so the caller
                    // gets no notice while maintenance is on.
                    return@addSnapshotListener
                }

                // 2. Read Update Info
                val latestVersionCode = document.getLong("latest_version_code")?.toInt() ?: 0
                val updateUrl = document.getString("update_url") ?: "https://play.google.com/store/apps/details?id=com.quavelix"
                val forceUpdate = document.getBoolean("force_update") ?: false
                val noticeText = document.getString("home_notice")

                // For example, latest_version_code 3 against the built-in 2 shows the update
                // dialog and the notice callback is not called. A value of 2 or less passes the
                // notice, possibly null, through.
                if (latestVersionCode > CURRENT_VERSION_CODE) {
                    showUpdateDialog(context, updateUrl, forceUpdate)
                } else {
                    onConfigLoaded(noticeText)
                }
            }
    }

    fun stopListening() {
        configListener?.remove()
        shownDialog?.dismiss()
        shownDialog = null
    }

    private fun showMaintenanceDialog(context: Context) {
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.dialog_maintenance, null)

        builder.setView(view)
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // When the context is an Activity, the button finishes every activity in the task and then
        // ends the process.
        view.findViewById<Button>(R.id.btn_exit_app).setOnClickListener {
            (context as? Activity)?.finishAffinity()
            exitProcess(0)
        }

        shownDialog = dialog
        dialog.show()
    }

    fun showUpdateDialog(context: Context, updateUrl: String, forceUpdate: Boolean) {
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.dialog_update, null)
        builder.setView(view)

        // A forced update cannot be dismissed with back or an outside tap, and the Later link
        // below is hidden.
        builder.setCancelable(!forceUpdate)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val lottieUpdate: LottieAnimationView = view.findViewById(R.id.lottie_update)
        lottieUpdate.setAnimation(R.raw.loading)

        view.findViewById<Button>(R.id.btn_update_now).setOnClickListener {
            // Use in-app browser for updates
            BrowserActivity.open(context as Activity, updateUrl, "App Update")
        }

        val tvLater: TextView = view.findViewById(R.id.tv_later)
        if (forceUpdate) {
            tvLater.visibility = View.GONE
        } else {
            tvLater.visibility = View.VISIBLE
            tvLater.setOnClickListener {
                dialog.dismiss()
            }
        }

        shownDialog = dialog
        dialog.show()
    }
}
