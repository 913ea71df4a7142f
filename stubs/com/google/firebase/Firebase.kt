// Stand-in for the Firebase core SDK (not served by any registry): Firebase.initialize only
// records that it ran. Also holds the small helpers the other Firebase stand-ins share.
package com.google.firebase

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object Firebase {
    @Volatile var isInitialized = false
        internal set
}

fun Firebase.initialize(context: Context) {
    isInitialized = true
}

/** Runs [work] on the main thread after the caller returns; its value or exception settles the Task. */
internal fun <T> postTask(work: () -> T): Task<T> {
    val tcs = TaskCompletionSource<T>()
    postMain {
        val result = try { work() } catch (e: Exception) { tcs.setException(e); return@postMain }
        tcs.setResult(result)
    }
    return tcs.task
}

/** Runs [block] on the main thread after the caller returns. */
internal fun postMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

private val ID_CHARS = ('A'..'Z') + ('a'..'z') + ('0'..'9')

internal fun randomId(length: Int): String = String(CharArray(length) { ID_CHARS.random() })
