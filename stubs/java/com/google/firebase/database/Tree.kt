// Part of the Firebase Realtime Database stand-in (com.google.firebase:firebase-database is not served): the
// tree's nodes (sorted maps of non-null children, String, Long, Double, Boolean) and the mapping to and from
// Java/Kotlin objects: maps, lists, enums, primitives, and classes through their fields (a no-argument constructor
// is needed to read one back); fields or getters marked @Exclude are skipped.
@file:Suppress("UNCHECKED_CAST")

package com.google.firebase.database

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.TreeMap

/**
 * Converts values to tree nodes and back. toTree turns objects into maps sorted by KEY_ORDER and
 * drops null children and empty maps. fromTree rebuilds the requested type, using plain for
 * untyped values and typeArgument for element types, and fields() gives the same field list both
 * ways.
 */
internal object Tree {
    /** Keys that are 32-bit integers come first, in numeric order, then the others as strings. */
    val KEY_ORDER = Comparator<String> { a, b ->
        val x = a.toIntOrNull()
        val y = b.toIntOrNull()
        when {
            x != null && y != null && x != y -> x.compareTo(y)
            x != null && y == null -> -1
            x == null && y != null -> 1
            else -> a.compareTo(b)
        }
    }

    fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

    fun at(node: Any?, path: List<String>): Any? = path.fold(node) { n, key -> (n as? Map<*, *>)?.get(key) }

    fun toTree(value: Any?): Any? = when (value) {
        null, is String, is Boolean -> value
        is Double, is Float -> value.toDouble().let { if (it % 1.0 == 0.0 && Math.abs(it) < 1e15) it.toLong() else it }
        is Number -> value.toLong()
        is Char -> value.toString()
        is Enum<*> -> value.name
        is Map<*, *> -> node(value.entries.map { it.key.toString() to it.value })
        is Iterable<*> -> node(value.mapIndexed { i, v -> i.toString() to v })
        is Array<*> -> node(value.mapIndexed { i, v -> i.toString() to v })
        else -> node(fields(value.javaClass).map { it.name to it.get(value) })
    }

    private fun node(entries: List<Pair<String, Any?>>): Any? {
        val map = TreeMap<String, Any>(KEY_ORDER)
        for ((k, v) in entries) toTree(v)?.let { map[k] = it }
        return map.ifEmpty { null }
    }

    fun plain(node: Any?): Any? {
        val map = node as? Map<String, Any> ?: return node
        // Only keys that run exactly 0, 1, 2… become a list here, while Firebase also makes a list
        // when integer keys fill more than half their range, with null in the gaps.
        val isList = map.keys.withIndex().all { (i, k) -> k == i.toString() }
        return if (isList) map.values.map { plain(it) } else map.mapValuesTo(HashMap()) { plain(it.value) }
    }

    fun fromTree(node: Any?, type: Type): Any? {
        if (node == null) return null
        val raw = rawClass(type)
        val boxed = raw.kotlin.javaObjectType
        return when {
            boxed == Any::class.java -> plain(node)
            boxed == String::class.java -> if (node is Map<*, *>) fail(node, raw) else node.toString()
            boxed == java.lang.Boolean::class.java -> node as? Boolean ?: fail(node, raw)
            Number::class.java.isAssignableFrom(boxed) -> number(node as? Number ?: fail(node, raw), boxed)
            raw.isEnum -> raw.enumConstants.firstOrNull { (it as Enum<*>).name == node } ?: fail(node, raw)
            Map::class.java.isAssignableFrom(raw) ->
                (node as? Map<String, Any> ?: fail(node, raw)).mapValuesTo(LinkedHashMap()) { fromTree(it.value, typeArgument(type, 1)) }
            Collection::class.java.isAssignableFrom(raw) -> {
                val items = (node as? Map<String, Any> ?: fail(node, raw)).values.map { fromTree(it, typeArgument(type, 0)) }
                if (Set::class.java.isAssignableFrom(raw)) LinkedHashSet(items) else ArrayList(items)
            }
            else -> {
                val map = node as? Map<String, Any> ?: fail(node, raw)
                val constructor = try {
                    raw.getDeclaredConstructor()
                } catch (e: NoSuchMethodException) {
                    throw DatabaseException("${raw.name} has no constructor without arguments")
                }
                constructor.isAccessible = true
                constructor.newInstance().also { obj ->
                    fields(raw).forEach { f -> map[f.name]?.let { f.set(obj, fromTree(it, f.genericType)) } }
                }
            }
        }
    }

    private fun number(n: Number, type: Class<*>): Number = when (type) {
        java.lang.Long::class.java -> n.toLong()
        java.lang.Integer::class.java -> n.toInt()
        java.lang.Double::class.java -> n.toDouble()
        java.lang.Float::class.java -> n.toFloat()
        java.lang.Short::class.java -> n.toShort()
        java.lang.Byte::class.java -> n.toByte()
        else -> n
    }

    private fun fail(node: Any, type: Class<*>): Nothing = throw DatabaseException("Can't convert ${node.javaClass.simpleName} to ${type.name}")

    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> rawClass(type.rawType)
        is WildcardType -> rawClass(type.upperBounds[0])
        else -> Any::class.java
    }

    private fun typeArgument(type: Type, index: Int): Type =
        (type as? ParameterizedType)?.actualTypeArguments?.getOrNull(index) ?: Any::class.java

    private fun fields(type: Class<*>): List<Field> =
        generateSequence(type) { it.superclass }.takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { f ->
                val m = f.modifiers
                // Fields are read and written directly, private ones included, while Firebase maps
                // classes through public fields, getters and setters.
                !Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic && '$' !in f.name && !excluded(f)
            }
            .onEach { it.isAccessible = true }
            .toList()

    private fun excluded(f: Field): Boolean {
        if (f.isAnnotationPresent(Exclude::class.java)) return true
        val name = f.name.replaceFirstChar { it.uppercase() }
        val getters = setOf(f.name, "get$name", "is$name")
        return f.declaringClass.declaredMethods.any { it.name in getters && it.parameterCount == 0 && it.isAnnotationPresent(Exclude::class.java) }
    }
}
