// Stand-in for the Firebase Realtime Database SDK: the JSON tree behind it. A node is null, a
// String, Long, Double, Boolean or a non-empty key-ordered map of nodes; nodes are never changed
// after they are built (a write copies the maps along its path), so snapshots can share them.
package com.google.firebase.database

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.util.TreeMap

internal object Tree {
    private val gson = Gson()
    private val intPattern = Regex("0|-?[1-9][0-9]{0,9}")

    /** The key as an int when it is one (such keys sort first, by value), else null. */
    fun intKey(key: String): Int? = if (intPattern.matches(key)) key.toIntOrNull() else null

    val keyOrder = Comparator<String> { a, b ->
        val ia = intKey(a)
        val ib = intKey(b)
        when {
            ia != null && ib != null -> ia.compareTo(ib)
            ia != null -> -1
            ib != null -> 1
            else -> a.compareTo(b)
        }
    }

    /** Order of orderByChild: null, false, true, numbers, strings, objects. */
    val valueOrder = Comparator<Any?> { a, b ->
        fun rank(v: Any?) = when (v) {
            null -> 0
            false -> 1
            true -> 2
            is Number -> 3
            is String -> 4
            else -> 5
        }
        val r = rank(a).compareTo(rank(b))
        when {
            r != 0 -> r
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a is String && b is String -> a.compareTo(b)
            else -> 0
        }
    }

    fun splitPath(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

    fun nodeAt(node: Any?, path: List<String>): Any? =
        path.fold(node) { n, key -> (n as? Map<*, *>)?.get(key) }

    fun setAt(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = TreeMap<String, Any>(keyOrder)
        (node as? Map<*, *>)?.forEach { (k, v) -> map[k as String] = v!! }
        val child = setAt(map[path[0]], path.subList(1, path.size), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return if (map.isEmpty()) null else map
    }

    fun fromJsonText(text: String): Any? = normalize(plainJson(JsonParser.parseString(text)))

    /** A written value as a node: maps, lists, arrays, numbers, strings, booleans, enums and other
     *  objects (through Gson, so @SerializedName applies); ServerValue.TIMESTAMP becomes now. */
    fun normalize(value: Any?): Any? = when (value) {
        // Other objects go through Gson, which reads every field and honors @SerializedName; the
        // SDK reads public fields and getters and honors @PropertyName and @Exclude instead.
        null -> null
        is String, is Boolean -> value
        is Double, is Float -> value.toDouble()
        is Number -> value.toLong()
        is Map<*, *> ->
            if (value.size == 1 && value[".sv"] == "timestamp") System.currentTimeMillis()
            else mapOf(value.entries.map { (k, v) -> k.toString() to normalize(v) })
        is Iterable<*> -> mapOf(value.mapIndexed { i, v -> i.toString() to normalize(v) })
        is Array<*> -> normalize(value.asList())
        is Enum<*> -> value.name
        else -> normalize(plainJson(gson.toJsonTree(value)))
    }

    private fun mapOf(entries: List<Pair<String, Any?>>): Any? {
        val map = TreeMap<String, Any>(keyOrder)
        for ((k, v) in entries) if (v != null) map[k] = v
        return if (map.isEmpty()) null else map
    }

    /** JSON as plain maps, lists, strings, booleans, Long (integers) and Double (decimals). */
    private fun plainJson(e: JsonElement?): Any? = when {
        e == null || e.isJsonNull -> null
        e.isJsonObject -> e.asJsonObject.entrySet().associate { (k, v) -> k to plainJson(v) }
        e.isJsonArray -> e.asJsonArray.map { plainJson(it) }
        e.asJsonPrimitive.isBoolean -> e.asBoolean
        e.asJsonPrimitive.isString -> e.asString
        else -> e.asString.let { s ->
            if (s.any { it == '.' || it == 'e' || it == 'E' }) s.toDouble() else s.toLongOrNull() ?: s.toDouble()
        }
    }

    /** A node as the SDK's getValue() gives it: HashMap, or ArrayList when the keys are array-like
     *  indexes (missing ones as null), String, Long, Double or Boolean. */
    fun plain(node: Any?): Any? {
        if (node !is Map<*, *>) return node
        val indexes = node.keys.map { intKey(it as String) }
        if (indexes.all { it != null && it >= 0 } && indexes.maxOf { it!! } < 2 * node.size) {
            val list = ArrayList<Any?>()
            for (i in 0..indexes.maxOf { it!! }) list.add(plain(node[i.toString()]))
            return list
        }
        return HashMap<String, Any?>().apply { node.forEach { (k, v) -> put(k as String, plain(v)) } }
    }

    /** getValue(Class) conversion, failing like the SDK with a DatabaseException. */
    @Suppress("UNCHECKED_CAST")
    fun <T> convert(node: Any?, valueType: Class<T>): T? {
        if (node == null) return null
        val type = (valueType as Class<Any>).kotlin.javaObjectType
        val from = node.javaClass.name
        val n = node as? Number
        val v: Any = when (type) {
            String::class.java -> node as? String ?: fail("Failed to convert value of type $from to String")
            Boolean::class.javaObjectType -> node as? Boolean ?: fail("Failed to convert value of type $from to boolean")
            Int::class.javaObjectType -> when {
                n == null -> fail("Failed to convert a value of type $from to int")
                n.toDouble() >= Int.MIN_VALUE && n.toDouble() <= Int.MAX_VALUE -> n.toInt()
                else -> fail("Numeric value out of 32-bit integer range: $n. Did you mean to use a long or double instead of an int?")
            }
            Long::class.javaObjectType -> when {
                n == null -> fail("Failed to convert a value of type $from to long")
                n is Long || n.toDouble() >= Long.MIN_VALUE && n.toDouble() <= Long.MAX_VALUE -> n.toLong()
                else -> fail("Numeric value out of 64-bit long range: $n. Did you mean to use a double instead of a long?")
            }
            Double::class.javaObjectType -> n?.toDouble() ?: fail("Failed to convert a value of type $from to double")
            Float::class.javaObjectType -> n?.toFloat() ?: fail("Failed to convert a value of type $from to float")
            else -> {
                val plain = plain(node)!!
                when {
                    type.isInstance(plain) -> plain
                    plain !is Map<*, *> -> fail("Can't convert object of type ${plain.javaClass.name} to type ${valueType.name}")
                    else -> try {
                        // Gson fills fields directly, needs no no-argument constructor, skips
                        // setters and drops unknown keys silently; the SDK requires a no-argument
                        // constructor, uses setters and public fields, and logs unknown keys
                        // unless the class has @IgnoreExtraProperties.
                        gson.fromJson(gson.toJsonTree(plain), type)
                    } catch (e: RuntimeException) {
                        throw DatabaseException("Could not deserialize object to ${valueType.name}: ${e.message}", e)
                    }
                }
            }
        }
        return v as T
    }

    private fun fail(message: String): Nothing = throw DatabaseException(message)
}
