// Stand-in for Firebase Cloud Firestore (not served by any registry): references and queries on
// the in-memory database. Queries filter, order and limit the documents of one collection.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.postTask
import com.google.firebase.randomId

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val max: Int = Int.MAX_VALUE,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query {
        val v = norm(value)
        return copy(filters = filters + { f -> field in f && order(f[field], v) == 0 })
    }

    fun whereGreaterThan(field: String, value: Any): Query {
        val v = norm(value)
        return copy(filters = filters + { f -> field in f && rank(f[field]) == rank(v) && order(f[field], v) > 0 })
    }

    /** Documents without [field] are left out, as in Firestore. */
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = copy(orders = orders + (field to direction))

    /**
     * Any limit is accepted here. Zero gives an empty result, and a negative limit only fails the
     * Task when the query runs, because take rejects it; Firestore's limit throws
     * IllegalArgumentException at the call for a limit that is not positive.
     */
    fun limit(limit: Long) = copy(max = limit.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())

    fun get(): Task<QuerySnapshot> = postTask { run() }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.watch(::run, { snap -> snap.documents.map { it.key } }, listener)

    private fun copy(filters: List<(Map<String, Any?>) -> Boolean> = this.filters, orders: List<Pair<String, Direction>> = this.orders, max: Int = this.max) =
        Query(firestore, path, filters, orders, max)

    private fun run(): QuerySnapshot {
        val found = firestore.children(path).filter { s -> val f = s.fields!!; filters.all { it(f) } && orders.all { it.first in f } }
        val idDirection = orders.lastOrNull()?.second
        val comparator = Comparator<DocumentSnapshot> { a, b ->
            for ((field, dir) in orders) {
                val c = order(a.fields!![field], b.fields!![field])
                if (c != 0) return@Comparator if (dir == Direction.DESCENDING) -c else c
            }
            val c = a.id.compareTo(b.id)
            if (idDirection == Direction.DESCENDING) -c else c
        }
        return QuerySnapshot(found.sortedWith(comparator).take(max))
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    /** A reference with a new random id. */
    fun document(): DocumentReference = document(randomId(20))

    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document()
        val write = Write(ref.path, data, false)
        return postTask { firestore.commit(listOf(write)); ref }
    }
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = postTask { firestore.snapshot(path) }

    fun set(data: Map<String, Any?>): Task<Void> = firestore.write(Write(path, data, false))

    /** Fails with NOT_FOUND when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void> = firestore.write(Write(path, data, true))

    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.watch({ firestore.snapshot(path) }, { it.key }, listener)
}
