// Stands in for Firebase Realtime Database (com.google.firebase:firebase-database), which no registry serves:
// an in-memory tree per database URL, with push ids, key ordering, limits, and child/value events on the main looper.
@file:Suppress("UNCHECKED_CAST")

package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp
import java.util.TreeMap
import kotlin.random.Random

class FirebaseDatabase private constructor() {
    private var root: Any? = null
    private val registrations = mutableListOf<Registration>()
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private var lastPushTime = 0L
    private val lastRandom = IntArray(12)

    val reference: DatabaseReference get() = DatabaseReference(this, emptyList())

    internal fun read(path: List<String>): Any? = synchronized(this) { Tree.at(root, path) }

    /**
     * No security rules are checked, so a write that Firebase's server would reject is kept here.
     */
    internal fun write(path: List<String>, value: Any?) {
        val node = Tree.toTree(value)
        synchronized(this) {
            root = put(root, path, node)
            registrations.forEach { it.update() }
        }
    }

    internal fun post(action: () -> Unit) {
        main.post(action)
    }

    internal fun addListener(query: Query, listener: Any) = synchronized(this) {
        registrations += Registration(query, listener).also { it.update() }
    }

    internal fun removeListener(path: List<String>, listener: Any) = synchronized(this) {
        registrations.removeAll { r -> (r.query.path == path && r.listener === listener).also { if (it) r.active = false } }
    }

    /** 8 characters of time, then 12 random ones (counted up within the same millisecond), so ids sort by time. */
    @Synchronized
    internal fun pushId(): String {
        val now = System.currentTimeMillis()
        if (now == lastPushTime) {
            var i = 11
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0
            if (i >= 0) lastRandom[i]++
        } else {
            for (i in 0 until 12) lastRandom[i] = Random.nextInt(64)
        }
        lastPushTime = now
        val time = CharArray(8)
        var t = now
        for (i in 7 downTo 0) time[i] = PUSH_CHARS[(t % 64).toInt()].also { t /= 64 }
        return String(time) + lastRandom.joinToString("") { PUSH_CHARS[it].toString() }
    }

    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = TreeMap<String, Any>(Tree.KEY_ORDER)
        (node as? Map<String, Any>)?.let { map.putAll(it) }
        val child = put(map[path[0]], path.subList(1, path.size), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.ifEmpty { null }
    }

    private inner class Registration(val query: Query, val listener: Any) {
        @Volatile
        var active = true
        private var last: Any? = null
        private var started = false

        fun update() {
            val view = query.view(Tree.at(root, query.path))
            val first = !started
            started = true
            if (!first && view == last) return
            val old = (if (first) null else last) as? Map<String, Any> ?: emptyMap()
            last = view
            val key = query.path.lastOrNull()
            // Only these two listener kinds receive events, and onCancelled is never called,
            // whereas Firebase calls it when its security rules refuse a listen.
            when (val l = listener) {
                is ValueEventListener -> post { if (active) l.onDataChange(DataSnapshot(key, view)) }
                is ChildEventListener -> {
                    val now = view as? Map<String, Any> ?: emptyMap()
                    val events = mutableListOf<() -> Unit>()
                    old.forEach { (k, v) -> if (k !in now) events += { l.onChildRemoved(DataSnapshot(k, v)) } }
                    var previous: String? = null
                    now.forEach { (k, v) ->
                        val prev = previous
                        when {
                            k !in old -> events += { l.onChildAdded(DataSnapshot(k, v), prev) }
                            old[k] != v -> events += { l.onChildChanged(DataSnapshot(k, v), prev) }
                        }
                        previous = k
                    }
                    if (events.isNotEmpty()) post { events.forEach { if (active) it() } }
                }
            }
        }
    }

    companion object {
        private const val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
        private val instances = HashMap<String, FirebaseDatabase>()

        @JvmStatic
        @Synchronized
        fun getInstance(app: FirebaseApp): FirebaseDatabase =
            instances.getOrPut(app.options.databaseUrl ?: app.name) { FirebaseDatabase() }
    }
}
