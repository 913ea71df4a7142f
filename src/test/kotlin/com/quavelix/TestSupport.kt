package com.quavelix

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.unity3d.ads.UnityAds
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Shared steps of the tests. Robolectric keeps the app's classes, and so the stand-ins' state,
 * from one test to the next: [reset] empties them, and sets the device as a phone usually is.
 */
object TestSupport {
    const val DEVICE_ID = "5f3c9a1e7b2d4c60"

    fun reset() {
        clearFields(FirebaseFirestore.getInstance())
        clearFields(FirebaseAuth.getInstance())
        FirebaseAuth.getInstance().signOut()
        // FileProvider keeps its roots from the last test's cache folder
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        unityNotReady()
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, 1)
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        idle() // lets AdsApplication's settings read and Unity's initialisation run
    }

    /** Unity Ads as before its initialisation has completed. */
    fun unityNotReady() = UnityAds::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(UnityAds, false)

    private fun clearFields(target: Any) = target.javaClass.declaredFields.forEach { f ->
        f.isAccessible = true
        when (val v = f.get(target)) { is MutableMap<*, *> -> v.clear(); is MutableCollection<*> -> v.clear() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Waits for [task] on the main looper and gives its result (or throws its exception). */
    fun <T> await(task: Task<T>): T {
        idle()
        return task.exception?.let { throw it } ?: task.result
    }

    /** Creates an account, signs it in and writes users/{uid} with this device and [fields]. */
    fun signIn(email: String = "user@example.com", vararg fields: Pair<String, Any>): String {
        val uid = await(FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")).user!!.uid
        put("users/$uid", "username" to "Tester", "email" to email, "coins" to 0L, "totalEarned" to 0L,
            "referralCode" to FirebaseManager.generateReferralCode(uid), "deviceId" to DEVICE_ID,
            "lastLoginDate" to System.currentTimeMillis(), *fields)
        return uid
    }

    fun put(path: String, vararg fields: Pair<String, Any?>) {
        await(ref(path).set(mapOf(*fields)))
    }

    fun data(path: String): Map<String, Any> = await(ref(path).get()).data ?: emptyMap()

    fun query(collection: String) = await(FirebaseFirestore.getInstance().collection(collection).get()).documents.map { it.data!! }

    private fun ref(path: String) = path.split('/').let { p ->
        (2 until p.size step 2).fold(FirebaseFirestore.getInstance().collection(p[0]).document(p[1])) { d, i ->
            d.collection(p[i]).document(p[i + 1])
        }
    }

    fun long(path: String, field: String) = (data(path)[field] as Number).toLong()

    const val DAY = 24 * 60 * 60 * 1000L
}

fun <T : Activity> open(c: Class<T>): T = Robolectric.buildActivity(c).setup().get().also { TestSupport.idle() }

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.text(id: Int) = window.decorView.text(id)

fun Activity.click(id: Int) { findViewById<View>(id).performClick(); TestSupport.idle() }

/** Pulls the SwipeRefreshLayout [id] down, as the user's swipe does. */
fun Activity.pull(id: Int) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    .get(findViewById(id)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

/** Every text under [v], in order. */
fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}
