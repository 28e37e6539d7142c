// Stand-in for the Firebase Realtime Database SDK: one JSON tree held in memory, loaded from the
// file named by the system property "dortedor.firebase.json" (absent or unreadable: empty tree).
// Writes change only the in-memory tree; value listeners are called on the main thread.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.io.File

class FirebaseDatabase private constructor() {
    private var loaded = false
    private var source: String? = null
    private var root: Any? = null
    private val registrations = mutableListOf<Registration>()

    private class Registration(val query: Query, val listener: ValueEventListener, var last: Any?)

    val reference: DatabaseReference get() = DatabaseReference(this, emptyList())

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, Tree.splitPath(path))

    /** Loads the tree afresh (dropping all listeners) when the property names another file. */
    @Synchronized
    private fun sync() {
        val file = System.getProperty(PROPERTY)
        if (loaded && file == source) return
        loaded = true
        source = file
        registrations.clear()
        root = try {
            if (file == null) null else Tree.fromJsonText(File(file).readText())
        } catch (e: Exception) {
            null
        }
    }

    @Synchronized
    internal fun write(path: List<String>, value: Any?) {
        sync()
        root = Tree.setAt(root, path, value)
        for (reg in registrations.toList()) {
            val p = reg.query.path
            val related = p.size <= path.size && path.subList(0, p.size) == p ||
                path.size < p.size && p.subList(0, path.size) == path
            if (!related) continue
            val now = reg.query.evaluate(root)
            if (now != reg.last) {
                reg.last = now
                deliver(reg, now)
            }
        }
    }

    @Synchronized
    internal fun listen(query: Query, listener: ValueEventListener, once: Boolean) {
        sync()
        val value = query.evaluate(root)
        if (once) {
            val snapshot = query.snapshot(value)
            main.post { listener.onDataChange(snapshot) }
        } else {
            val reg = Registration(query, listener, value)
            registrations += reg
            deliver(reg, value)
        }
    }

    /** Removal through a plain reference removes the listener from every query at that location. */
    @Synchronized
    internal fun unlisten(query: Query, listener: ValueEventListener) {
        sync()
        registrations.removeAll {
            it.listener === listener && it.query.path == query.path &&
                (query is DatabaseReference || it.query.params == query.params)
        }
    }

    private fun deliver(reg: Registration, value: Any?) {
        val snapshot = reg.query.snapshot(value)
        main.post {
            val active = synchronized(this) { registrations.any { it === reg } }
            if (active) reg.listener.onDataChange(snapshot)
        }
    }

    companion object {
        const val PROPERTY = "dortedor.firebase.json"
        private val instance = FirebaseDatabase()
        private val main by lazy { Handler(Looper.getMainLooper()) }

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance.also { it.sync() }
    }
}
