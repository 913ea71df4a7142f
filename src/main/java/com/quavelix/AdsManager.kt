/*
 * Loads and shows Unity Ads interstitial and rewarded placements, covering the wait with the
 * shared AdLoadingDialog. Each call loads a placement whose ID may have been replaced at startup
 * from Firestore, then shows it from the load callback. The loading dialog is dismissed once the
 * ad starts or either step fails. Interstitials call back on completion and on every failure path
 * so the caller can move on, while rewarded videos call back only when the video is watched to
 * completion.
 */
package com.quavelix

import android.app.Activity
import android.widget.Toast
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

object AdsManager {

    // Placement IDs from Unity Dashboard
    var UNITY_INTERSTITIAL_ID = "Interstitial_Android"
    /**
     * These are var so AdsApplication can swap in IDs from Firestore. They are read at each load
     * call, so a change applies to later ads.
     */
    var UNITY_REWARDED_ID = "Rewarded_Android"

    fun showInterstitial(activity: Activity, onAdClosed: () -> Unit) {
        // Show loading dialog while ad is loading
        AdLoadingDialog.show(activity)

        // Showing happens inside onUnityAdsAdLoaded, so the ad is displayed only after its load
        // succeeds, using the placementId the SDK passes back.
        UnityAds.load(UNITY_INTERSTITIAL_ID, object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(placementId: String) {
                UnityAds.show(activity, placementId, object : IUnityAdsShowListener {
                    override fun onUnityAdsShowFailure(placementId: String, error: UnityAds.UnityAdsShowError, message: String) {
                        AdLoadingDialog.dismiss()
                        Toast.makeText(activity, "Failed to show ad: $message", Toast.LENGTH_SHORT).show()
                        onAdClosed()
                    }

                    override fun onUnityAdsShowStart(placementId: String) {
                        // Dismiss the loading dialog as the ad is starting
                        AdLoadingDialog.dismiss()
                    }

                    override fun onUnityAdsShowClick(placementId: String) {
                        // User clicked the ad
                    }

                    // Runs for every completion state, skipped included, so the caller proceeds
                    // however the ad ended.
                    override fun onUnityAdsShowComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState) {
                        onAdClosed()
                    }
                })
            }

            override fun onUnityAdsFailedToLoad(placementId: String, error: UnityAds.UnityAdsLoadError, message: String) {
                AdLoadingDialog.dismiss()
                Toast.makeText(activity, "Ad failed to load: $message", Toast.LENGTH_SHORT).show()
                onAdClosed() // Proceed even if failed to load
            }
        })
    }

    /**
     * Here the callback is tied to earning the reward, so load and show failures end with a toast
     * only.
     */
    fun showRewardedVideo(activity: Activity, onRewarded: () -> Unit) {
        // Show loading dialog while video is loading
        AdLoadingDialog.show(activity)

        UnityAds.load(UNITY_REWARDED_ID, object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(placementId: String) {
                UnityAds.show(activity, placementId, object : IUnityAdsShowListener {
                    override fun onUnityAdsShowFailure(placementId: String, error: UnityAds.UnityAdsShowError, message: String) {
                        AdLoadingDialog.dismiss()
                        Toast.makeText(activity, "Failed to show video: $message", Toast.LENGTH_SHORT).show()
                    }

                    override fun onUnityAdsShowStart(placementId: String) {
                        // Dismiss the loading dialog as the ad is starting
                        AdLoadingDialog.dismiss()
                    }

                    override fun onUnityAdsShowClick(placementId: String) {}

                    override fun onUnityAdsShowComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState) {
                        // Only COMPLETED grants the reward; SKIPPED or any other state shows a
                        // toast and does not run onRewarded.
                        if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                            onRewarded()
                        } else {
                            Toast.makeText(activity, "Watch full video to earn coins!", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }

            override fun onUnityAdsFailedToLoad(placementId: String, error: UnityAds.UnityAdsLoadError, message: String) {
                AdLoadingDialog.dismiss()
                Toast.makeText(activity, "Video not ready: $message", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
