// Stand-in for the Unity Ads SDK (not served by any registry): a pretend ad service. initialize
// succeeds for any non-blank game id; once initialised every load succeeds and each loaded
// placement plays once to completion. Every callback is posted to the main thread, never inline.
package com.unity3d.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

interface IUnityAdsInitializationListener {
    fun onInitializationComplete()
    fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String)
}

interface IUnityAdsLoadListener {
    fun onUnityAdsAdLoaded(placementId: String)
    fun onUnityAdsFailedToLoad(placementId: String, error: UnityAds.UnityAdsLoadError, message: String)
}

interface IUnityAdsShowListener {
    fun onUnityAdsShowFailure(placementId: String, error: UnityAds.UnityAdsShowError, message: String)
    fun onUnityAdsShowStart(placementId: String)
    fun onUnityAdsShowClick(placementId: String)
    fun onUnityAdsShowComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState)
}

object UnityAds {
    enum class UnityAdsInitializationError { INVALID_ARGUMENT }
    enum class UnityAdsLoadError { INITIALIZE_FAILED }
    enum class UnityAdsShowError { NOT_INITIALIZED, NOT_READY }
    enum class UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    /** Set once initialize has completed. Main thread only, like the loaded placements. */
    @Volatile var isInitialized = false
        private set
    private val loaded = HashSet<String>()

    fun initialize(context: Context, gameId: String, testMode: Boolean, listener: IUnityAdsInitializationListener?) = post {
        if (gameId.isBlank()) {
            listener?.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "Unity Ads game id is empty")
        } else {
            isInitialized = true
            listener?.onInitializationComplete()
        }
    }

    fun load(placementId: String, listener: IUnityAdsLoadListener?) = post {
        if (!isInitialized) {
            listener?.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "Unity Ads is not initialized")
        } else {
            loaded += placementId
            listener?.onUnityAdsAdLoaded(placementId)
        }
    }

    fun show(activity: Activity, placementId: String, listener: IUnityAdsShowListener?) = post {
        when {
            !isInitialized -> listener?.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_INITIALIZED, "Unity Ads is not initialized")
            !loaded.remove(placementId) -> listener?.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement $placementId is not loaded")
            else -> {
                listener?.onUnityAdsShowStart(placementId)
                post { listener?.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED) }
            }
        }
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
