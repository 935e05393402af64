// Stands in for Firebase Realtime Database's DataSnapshot (com.google.firebase:firebase-database), which no
// registry serves: an immutable node of the in-memory tree, read as plain values or mapped to classes.
@file:Suppress("UNCHECKED_CAST")

package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, private val node: Any?) {
    /** String, Long, Double, Boolean, or a Map / List of those; null where nothing is stored. */
    val value: Any? get() = Tree.plain(node)

    val children: Iterable<DataSnapshot>
        get() = (node as? Map<String, Any>)?.map { DataSnapshot(it.key, it.value) } ?: emptyList()

    fun child(path: String): DataSnapshot {
        val segments = Tree.segments(path)
        return DataSnapshot(segments.lastOrNull() ?: key, Tree.at(node, segments))
    }

    fun <T> getValue(valueType: Class<T>): T? = Tree.fromTree(node, valueType) as T?

    fun <T> getValue(typeIndicator: GenericTypeIndicator<T>): T? = Tree.fromTree(node, typeIndicator.type) as T?
}
