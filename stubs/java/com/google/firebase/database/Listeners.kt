// Stands in for Firebase Realtime Database's listener and support types (com.google.firebase:firebase-database),
// which no registry serves.
package com.google.firebase.database

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

interface ChildEventListener {
    fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?)
    fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?)
    fun onChildRemoved(dataSnapshot: DataSnapshot)
    fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?)
    fun onCancelled(error: DatabaseError)
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError internal constructor(val code: Int, val message: String)

class DatabaseException internal constructor(message: String) : RuntimeException(message)

/** Subclassed anonymously (`object : GenericTypeIndicator<Map<String, String>>() {}`) to name a generic type. */
abstract class GenericTypeIndicator<T> {
    internal val type: Type get() = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}

/** Marks a field or getter that is neither written to nor read from the database. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude
