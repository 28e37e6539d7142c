// Stand-in for the Firebase Realtime Database SDK: DataSnapshot, an immutable view of one node,
// converting values like the SDK (models through Gson, so @SerializedName applies).
package com.google.firebase.database

class DataSnapshot internal constructor(private val ref: DatabaseReference, private val node: Any?) {
    val key: String? get() = ref.key

    /** Map, List, String, Long, Double, Boolean or null. */
    val value: Any? get() = Tree.plain(node)

    /** The child nodes in key order (in the query's order for a query result). */
    val children: Iterable<DataSnapshot>
        get() = (node as? Map<*, *>)?.map { (k, v) -> DataSnapshot(ref.child(k as String), v) } ?: emptyList()

    fun exists(): Boolean = node != null

    fun child(path: String): DataSnapshot = DataSnapshot(ref.child(path), Tree.nodeAt(node, Tree.splitPath(path)))

    /** Throws DatabaseException when the value does not convert (e.g. a number to String). */
    fun <T> getValue(valueType: Class<T>): T? = Tree.convert(node, valueType)

    override fun toString() = "DataSnapshot { key = $key, value = $value }"
}
