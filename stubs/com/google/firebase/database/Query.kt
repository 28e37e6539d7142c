// Stand-in for the Firebase Realtime Database SDK: Query (orderByChild + equalTo over the
// children of a location) and its listener methods.
package com.google.firebase.database

import java.util.LinkedHashMap

open class Query internal constructor(
    internal val db: FirebaseDatabase,
    internal val path: List<String>,
    internal val params: Params = Params(),
) {
    internal data class Params(val orderBy: List<String>? = null, val hasEqual: Boolean = false, val equal: Any? = null)

    /**
     * A second orderByChild replaces the first here; the SDK throws.
     */
    fun orderByChild(path: String): Query = Query(db, this.path, params.copy(orderBy = Tree.splitPath(path)))

    fun equalTo(value: String?): Query = withEqual(value)

    fun equalTo(value: Double): Query = withEqual(value)

    fun equalTo(value: Boolean): Query = withEqual(value)

    /**
     * A second equalTo replaces the first; the SDK throws.
     */
    private fun withEqual(value: Any?): Query = Query(db, path, params.copy(hasEqual = true, equal = value))

    /** Calls the listener now (on the main thread) and again whenever the data here changes. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.listen(this, listener, once = false)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = db.listen(this, listener, once = true)

    fun removeEventListener(listener: ValueEventListener) = db.unlisten(this, listener)

    /** The value this query shows for the given tree root. */
    internal fun evaluate(root: Any?): Any? {
        val node = Tree.nodeAt(root, path)
        // With no orderByChild, equalTo is ignored here; the SDK would filter by priority.
        val orderBy = params.orderBy ?: return node
        val children = (node as? Map<*, *>)?.entries ?: return null
        fun field(child: Any?) = Tree.nodeAt(child, orderBy)
        val kept = children.filter { (_, child) ->
            if (!params.hasEqual) return@filter true
            val v = field(child)
            when (val e = params.equal) {
                null -> v == null
                is Double -> v is Number && v.toDouble() == e
                else -> v == e
            }
        }.sortedWith { a, b ->
            Tree.valueOrder.compare(field(a.value), field(b.value)).takeIf { it != 0 }
                ?: Tree.keyOrder.compare(a.key as String, b.key as String)
        }
        if (kept.isEmpty()) return null
        return kept.associateTo(LinkedHashMap<String, Any>()) { (k, v) -> k as String to v!! }
    }

    internal fun snapshot(value: Any?) = DataSnapshot(DatabaseReference(db, path), value)
}
