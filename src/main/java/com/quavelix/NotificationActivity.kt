/*
 * Shows the user's notifications as a vertical list of inflated rows, or an empty-state view when
 * there are none. onCreate binds the back button, the container and the empty-state view, then
 * starts loadRealNotifications. That method asks FirebaseManager for raw maps and turns each one
 * into a NotificationItem with fallback values. addNotificationView then inflates one row per item
 * into the container, and a failed fetch shows the empty-state view.
 */
package com.quavelix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NotificationActivity : AppCompatActivity() {

    private lateinit var container: LinearLayout
    private lateinit var emptyState: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        container = findViewById(R.id.notifications_container)
        emptyState = findViewById(R.id.empty_state)

        loadRealNotifications()
    }

    private fun loadRealNotifications() {
        FirebaseManager.fetchNotifications(
            onSuccess = { items ->
                if (items.isEmpty()) {
                    emptyState.visibility = View.VISIBLE
                } else {
                    emptyState.visibility = View.GONE
                    // Clearing the container before adding rows means a repeated successful load
                    // replaces the earlier rows instead of appending duplicates.
                    container.removeAllViews()
                    // A missing or non-String title becomes "Notification" and a missing message
                    // becomes an empty string. A timestamp that is not a Long, even an Int, is
                    // shown as the current time.
                    items.forEach { item ->
                        val notification = NotificationItem(
                            title = item["title"] as? String ?: "Notification",
                            message = item["message"] as? String ?: "",
                            time = formatTime(item["timestamp"] as? Long ?: System.currentTimeMillis())
                        )
                        addNotificationView(container, notification)
                    }
                }
            },
            onFailure = {
                emptyState.visibility = View.VISIBLE
            }
        )
    }

    /**
     * A new formatter is made for each call, using the device locale. It gives a two-digit day, a
     * short month name, then a 12-hour time with an AM/PM marker.
     */
    private fun formatTime(timestamp: Long): String {
        val sdf = SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    private fun addNotificationView(container: LinearLayout, item: NotificationItem) {
        val inflater = LayoutInflater.from(this)
        // Passing the container as parent with attachToRoot false lets the row's layout params
        // resolve against the LinearLayout without attaching it yet.
        val view = inflater.inflate(R.layout.item_notification, container, false)

        view.findViewById<TextView>(R.id.tv_title).text = item.title
        view.findViewById<TextView>(R.id.tv_message).text = item.message
        view.findViewById<TextView>(R.id.tv_time).text = item.time
        view.findViewById<ImageView>(R.id.iv_icon).setImageResource(item.iconRes)

        container.addView(view)
    }
}
