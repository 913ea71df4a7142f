/*
 * Bursts eight coin images out of one view and flies them to another view, or to a fallback
 * corner. Each coin is an ImageView added on top of the activity's content root. It first scales
 * up while scattering to a random nearby point, then accelerates toward the target while shrinking
 * and fading out. It is then removed from the layout. Every coin runs its own independent
 * AnimatorSet, so calls can overlap without sharing state.
 */
package com.quavelix.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView

import com.quavelix.R

import java.util.Random

object FlyingCoinAnimationHelper {

    fun playFlyingCoinAnimation(activity: Activity, startView: View, endView: View? = null) {
        // Coins are positioned in this view's coordinate space, so every window location below is
        // shifted by this view's own window offset.
        val rootLayout = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        
        val startLocation = IntArray(2)
        startView.getLocationInWindow(startLocation)
        
        val rootLocation = IntArray(2)
        rootLayout.getLocationInWindow(rootLocation)
        
        // Centre of startView relative to the root. For example, a view at window x 300 with width
        // 80, under a root at window x 0, gives startX = 340.
        val startX = startLocation[0] - rootLocation[0] + startView.width / 2f
        val startY = startLocation[1] - rootLocation[1] + startView.height / 2f
        
        val endX: Float
        val endY: Float
        
        if (endView != null) {
            val endLocation = IntArray(2)
            endView.getLocationInWindow(endLocation)
            endX = endLocation[0] - rootLocation[0] + endView.width / 2f
            endY = endLocation[1] - rootLocation[1] + endView.height / 2f
        } else {
            // Fallback to the top-right area of the root layout
            endX = rootLayout.width - 100f
            // These fallback offsets are raw pixels, not dp. endX is counted inward from the
            // root's right edge.
            endY = 100f
        }

        val random = Random()
        val numCoins = 8
        
        for (i in 0 until numCoins) {
            val coin = ImageView(activity).apply {
                setImageResource(R.drawable.ic_coin)
                val density = activity.resources.displayMetrics.density
                // Coins are 30dp square; at density 3 that is 90px.
                val size = (30 * density).toInt()
                layoutParams = ViewGroup.LayoutParams(size, size)
            }
            
            // Added as the last child, so each coin draws above the existing content.
            rootLayout.addView(coin)
            
            // Random scatter offset, up to a third of 150dp in each direction
            val spreadRadiusX = (random.nextInt(300) - 150) * activity.resources.displayMetrics.density / 3f
            // nextInt(300) - 150 spans -150..149, scaled by density/3. At density 2 the offset
            // spans -100px to about 99px on each axis.
            val spreadRadiusY = (random.nextInt(300) - 150) * activity.resources.displayMetrics.density / 3f
            
            val spreadX = startX + spreadRadiusX
            val spreadY = startY + spreadRadiusY
            
            // Position coin at start
            coin.x = startX - coin.layoutParams.width / 2f
            // x and y set the top-left corner, so half the size is subtracted to centre the coin
            // on the start point.
            coin.y = startY - coin.layoutParams.height / 2f
            
            // PHASE 1: SCATTER EXPLOSION
            val explodeX = ObjectAnimator.ofFloat(coin, View.X, coin.x, spreadX - coin.layoutParams.width / 2f)
            val explodeY = ObjectAnimator.ofFloat(coin, View.Y, coin.y, spreadY - coin.layoutParams.height / 2f)
            // Scaling from 0 makes each coin appear to grow out of the start point as it scatters.
            val explodeScaleX = ObjectAnimator.ofFloat(coin, View.SCALE_X, 0f, 1f)
            val explodeScaleY = ObjectAnimator.ofFloat(coin, View.SCALE_Y, 0f, 1f)
            
            val explodeSet = AnimatorSet().apply {
                playTogether(explodeX, explodeY, explodeScaleX, explodeScaleY)
                duration = 350
                interpolator = DecelerateInterpolator()
            }
            
            // PHASE 2: FLY TO TARGET (ACCELERATE)
            val flyX = ObjectAnimator.ofFloat(coin, View.X, spreadX - coin.layoutParams.width / 2f, endX - coin.layoutParams.width / 2f)
            val flyY = ObjectAnimator.ofFloat(coin, View.Y, spreadY - coin.layoutParams.height / 2f, endY - coin.layoutParams.height / 2f)
            val flyScaleX = ObjectAnimator.ofFloat(coin, View.SCALE_X, 1f, 0.4f)
            val flyScaleY = ObjectAnimator.ofFloat(coin, View.SCALE_Y, 1f, 0.4f)
            val flyAlpha = ObjectAnimator.ofFloat(coin, View.ALPHA, 1f, 0f)
            
            val flySet = AnimatorSet().apply {
                playTogether(flyX, flyY, flyScaleX, flyScaleY, flyAlpha)
                duration = 600
                // Played after the 350ms scatter, each coin's flight starts 500 to 799ms in and
                // ends 1100 to 1399ms in, so the coins arrive one after another.
                startDelay = (150 + random.nextInt(300)).toLong() // sequence stagger
                interpolator = AccelerateInterpolator()
            }
            
            flySet.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Alpha is already 0 here, so removing the coin causes no visible jump and
                    // keeps coins from piling up in the layout.
                    rootLayout.removeView(coin)
                }
            })
            
            val fullSet = AnimatorSet().apply {
                playSequentially(explodeSet, flySet)
            }
            fullSet.start()
        }
    }
}
