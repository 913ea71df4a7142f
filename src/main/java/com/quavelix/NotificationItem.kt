/*
 * Holds one notification row's display text and icon, defaulting to ic_notification.
 */
package com.quavelix

data class NotificationItem(
    val title: String,
    val message: String,
    val time: String,
    val iconRes: Int = R.drawable.ic_notification
)
