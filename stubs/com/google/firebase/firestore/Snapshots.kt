// Stand-in for Firebase Cloud Firestore (not served by any registry): read-only views of the
// in-memory database's documents at one moment.
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(private val path: String, internal val fields: Map<String, Any?>?) {
    val id: String get() = path.substringAfterLast('/')

    fun exists() = fields != null

    /** A copy of the fields, or null when the document does not exist. */
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields?.let { normMap(it) as Map<String, Any> }

    fun get(field: String): Any? = norm(fields?.get(field))
    fun getString(field: String): String? = typed(field)
    fun getBoolean(field: String): Boolean? = typed(field)
    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()
    fun getDouble(field: String): Double? = typed<Number>(field)?.toDouble()

    private inline fun <reified T> typed(field: String): T? =
        fields?.get(field)?.let { it as? T ?: throw RuntimeException("Field '$field' is not a ${T::class.java.simpleName}") }

    internal val key: Any get() = path to fields
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()
    fun size(): Int = documents.size
}
