/*
 * Holds one milestone's id, title, referral target, coin reward and icon.
 */
package com.quavelix

data class Milestone(
    val id: String,
    val title: String,
    val target: Int,
    val reward: Long,
    val iconRes: Int = R.drawable.ic_trophy
)
