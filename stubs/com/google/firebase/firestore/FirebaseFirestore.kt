// Stand-in for Firebase Cloud Firestore (not served by any registry): a small in-memory document
// database for this app's process. Every operation runs on the main thread after the caller has
// returned; Task listeners and snapshot listeners are called there too, never inline.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.postMain
import com.google.firebase.postTask

class FirebaseFirestore private constructor() {
    /** document path to its fields; a stored map is replaced on write, never changed. Main thread only. */
    private val docs = HashMap<String, Map<String, Any?>>()
    private val watchers = ArrayList<Watcher<*>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    /** Runs [function] against the current data, then applies its writes together; it fails whole. */
    fun <T> runTransaction(function: Transaction.Function<T>): Task<T> = postTask {
        val transaction = Transaction(this)
        val result = function.apply(transaction)
        commit(transaction.writes)
        result
    }

    internal fun snapshot(path: String) = DocumentSnapshot(path, docs[path])

    internal fun children(collectionPath: String): List<DocumentSnapshot> {
        val prefix = "$collectionPath/"
        return docs.filterKeys { it.startsWith(prefix) && it.indexOf('/', prefix.length) < 0 }
            .map { (path, fields) -> DocumentSnapshot(path, fields) }
    }

    @Suppress("UNCHECKED_CAST")
    internal fun write(write: Write): Task<Void> = postTask<Void?> { commit(listOf(write)); null } as Task<Void>

    internal fun commit(writes: List<Write>) {
        val staged = LinkedHashMap<String, Map<String, Any?>>()
        for (w in writes) staged[w.path] = w.applyTo(staged[w.path] ?: docs[w.path])
        if (staged.isEmpty()) return
        docs.putAll(staged)
        watchers.removeAll { !it.active }
        watchers.toList().forEach { it.check() }
    }

    internal fun <T> watch(read: () -> T, key: (T) -> Any?, listener: EventListener<T>): ListenerRegistration {
        val watcher = Watcher(read, key, listener)
        postMain { if (watcher.active) { watchers += watcher; watcher.check() } }
        return watcher
    }

    /** Calls its listener with the current value whenever that value differs from the one last sent. */
    private class Watcher<T>(val read: () -> T, val key: (T) -> Any?, val listener: EventListener<T>) : ListenerRegistration {
        @Volatile var active = true
        private var lastKey: Any? = this

        fun check() {
            val value = read()
            val k = key(value)
            if (k == lastKey) return
            lastKey = k
            postMain { if (active) listener.onEvent(value, null) }
        }

        override fun remove() { active = false }
    }

    companion object {
        private val shared = FirebaseFirestore()
        @JvmStatic fun getInstance(): FirebaseFirestore = shared
    }
}

class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val writes = ArrayList<Write>()

    fun interface Function<T> {
        fun apply(transaction: Transaction): T
    }

    fun get(documentRef: DocumentReference): DocumentSnapshot {
        check(writes.isEmpty()) { "A transaction must do all its reads before its first write" }
        return firestore.snapshot(documentRef.path)
    }

    fun set(documentRef: DocumentReference, data: Map<String, Any?>) = apply { writes += Write(documentRef.path, data, false) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>) = apply { writes += Write(documentRef.path, data, true) }

    fun update(documentRef: DocumentReference, field: String, value: Any?) = update(documentRef, mapOf(field to value))
}

/** A set (replace) or update (merge into an existing document) of one document, normalised when made. */
internal class Write(val path: String, data: Map<String, Any?>, private val isUpdate: Boolean) {
    private val fields = normMap(data)

    fun applyTo(old: Map<String, Any?>?): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        if (isUpdate) out.putAll(old ?: throw FirebaseFirestoreException("NOT_FOUND: no document to update: $path"))
        for ((k, v) in fields) out[k] = if (v is FieldValue) v.applyTo(out[k]) else v
        return out
    }
}

class FieldValue private constructor(private val delta: Long) {
    internal fun applyTo(old: Any?): Any = if (old is Double) old + delta else ((old as? Long) ?: 0L) + delta

    companion object {
        @JvmStatic fun increment(l: Long) = FieldValue(l)
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)

/** Values as Firestore stores them: whole numbers as Long, Float as Double, copies of lists and maps. */
internal fun norm(v: Any?): Any? = when (v) {
    is Int, is Short, is Byte -> (v as Number).toLong()
    is Float -> v.toDouble()
    is Map<*, *> -> normMap(v)
    is Collection<*> -> v.map(::norm)
    is Array<*> -> v.map(::norm)
    else -> v
}

internal fun normMap(m: Map<*, *>): Map<String, Any?> = m.entries.associateTo(LinkedHashMap()) { (k, v) -> k.toString() to norm(v) }

/** Firestore's value order: null, booleans, numbers (by value whatever their type), strings, lists, maps. */
internal fun rank(v: Any?) = when (v) { null -> 0; is Boolean -> 1; is Number -> 2; is String -> 3; is List<*> -> 4; is Map<*, *> -> 5; else -> 6 }

internal fun order(a: Any?, b: Any?): Int {
    val r = rank(a).compareTo(rank(b))
    return when {
        r != 0 -> r
        a is Boolean && b is Boolean -> a.compareTo(b)
        a is Long && b is Long -> a.compareTo(b)
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        a == b -> 0
        else -> a.toString().compareTo(b.toString())
    }
}
