// Stands in for Firebase Realtime Database's Query and DatabaseReference (com.google.firebase:firebase-database),
// which no registry serves. Children are always ordered by key.
@file:Suppress("UNCHECKED_CAST")

package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap

/**
 * Queries read FirebaseDatabase's in-memory tree, and view() keeps the sorted children before
 * endBefore's key, then only the last limitToLast of them, giving null if none remain.
 */
open class Query internal constructor(
    internal val db: FirebaseDatabase,
    internal val path: List<String>,
    private val limitLast: Int? = null,
    private val endBeforeKey: String? = null,
) {
    fun orderByKey(): Query = Query(db, path, limitLast, endBeforeKey)

    fun limitToLast(limit: Int): Query = Query(db, path, limit, endBeforeKey)

    fun endBefore(key: String): Query = Query(db, path, limitLast, key)

    fun get(): Task<DataSnapshot> = Tasks.forResult(DataSnapshot(path.lastOrNull(), view(db.read(path))))

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener = listener.also { db.addListener(this, it) }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener = listener.also { db.addListener(this, it) }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val snapshot = DataSnapshot(path.lastOrNull(), view(db.read(path)))
        db.post { listener.onDataChange(snapshot) }
    }

    fun removeEventListener(listener: ChildEventListener) {
        db.removeListener(path, listener)
    }

    fun removeEventListener(listener: ValueEventListener) {
        db.removeListener(path, listener)
    }

    internal fun view(node: Any?): Any? {
        if (limitLast == null && endBeforeKey == null || node !is TreeMap<*, *>) return node
        var children = node as TreeMap<String, Any>
        if (endBeforeKey != null) children = TreeMap(children.headMap(endBeforeKey, false))
        if (limitLast != null) children = TreeMap<String, Any>(Tree.KEY_ORDER).apply { children.descendingMap().entries.take(limitLast).forEach { put(it.key, it.value) } }
        return children.ifEmpty { null }
    }
}

class DatabaseReference internal constructor(db: FirebaseDatabase, path: List<String>) : Query(db, path) {
    val key: String? get() = path.lastOrNull()

    fun child(pathString: String): DatabaseReference = DatabaseReference(db, path + Tree.segments(pathString))

    fun push(): DatabaseReference = DatabaseReference(db, path + db.pushId())

    fun setValue(value: Any?): Task<Void> {
        db.write(path, value)
        // The task completes at once, while Firebase's completes only after the server commits the
        // write.
        return Tasks.forResult(null)
    }

    fun setValue(value: Any?, listener: CompletionListener) {
        db.write(path, value)
        db.post { listener.onComplete(null, this) }
    }

    fun removeValue(): Task<Void> = setValue(null)

    fun interface CompletionListener {
        fun onComplete(error: DatabaseError?, ref: DatabaseReference)
    }
}
