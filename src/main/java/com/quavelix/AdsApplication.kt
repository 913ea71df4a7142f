/*
 * Sets up app-wide services when the process starts: it forces dark mode and initializes Firebase
 * with an App Check provider picked by build type. It then reads a Firestore settings document to
 * decide the Unity Ads game ID and placement IDs. Unity Ads is initialized only inside the
 * Firestore callbacks, so it waits for that read. If the document is missing or the read fails,
 * the bundled game ID is used and AdsManager keeps its default placements.
 */
package com.quavelix

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.Firebase
import com.google.firebase.appcheck.appCheck
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.initialize
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds

class AdsApplication : Application() {

    // Get your game_id from Unity Dashboard
    private val unityGameId = "YOUR_UNITY_GAME_ID" // Example placeholder
    
    // Unity Ads test mode: set to true to test, false for real ads
    private val IS_TEST_MODE = false

    override fun onCreate() {
        super.onCreate()
        
        // Force 'Night Mode' strictly
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)

        // Firebase Initialization & App Check (Security)
        Firebase.initialize(this)
        val firebaseAppCheck = Firebase.appCheck
        if (BuildConfig.DEBUG) {
            firebaseAppCheck.installAppCheckProviderFactory(DebugAppCheckProviderFactory.getInstance())
        } else {
            firebaseAppCheck.installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance())
        }

        // Fetch dynamic Game ID and Ad Unit IDs from Firebase
        val firestore = FirebaseFirestore.getInstance()
        // This read is asynchronous, so onCreate returns before Unity Ads starts. Any ad request
        // made before a callback fires runs before initUnity has been called.
        firestore.collection("settings").document("app_version")
            .get()
            .addOnSuccessListener { doc ->
                if (doc != null && doc.exists()) {
                    val remoteGameId = doc.getString("unity_game_id")
                    // A null or empty remote value falls back to unityGameId. The placement IDs
                    // below are overwritten only when the document holds a non-empty string, so a
                    // missing field keeps the AdsManager default.
                    val finalGameId = if (remoteGameId.isNullOrEmpty()) unityGameId else remoteGameId
                    
                    // Load placement IDs if provided in Firebase
                    doc.getString("unity_interstitial_id")?.let { 
                        if (it.isNotEmpty()) AdsManager.UNITY_INTERSTITIAL_ID = it 
                    }
                    doc.getString("unity_rewarded_id")?.let { 
                        if (it.isNotEmpty()) AdsManager.UNITY_REWARDED_ID = it 
                    }
                    
                    initUnity(finalGameId, IS_TEST_MODE)
                } else {
                    initUnity(unityGameId, IS_TEST_MODE)
                }
            }
            .addOnFailureListener {
                // Fallback to default if Firebase fails
                initUnity(unityGameId, IS_TEST_MODE)
            }
    }

    /**
     * Results are only logged; nothing here retries or tells AdsManager whether initialization
     * succeeded.
     */
    private fun initUnity(gameId: String, testMode: Boolean) {
        UnityAds.initialize(this, gameId, testMode, object : IUnityAdsInitializationListener {
            override fun onInitializationComplete() {
                android.util.Log.d("AdsApplication", "Unity Ads Initialized in TestMode: $testMode")
            }

            override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String) {
                android.util.Log.e("AdsApplication", "Unity Ads initialization failed: $message")
            }
        })
    }
}
