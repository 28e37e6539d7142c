// Stand-in for the Firebase Realtime Database SDK: DatabaseReference (a location in the in-memory
// tree) with child, push, setValue and removeValue; writes complete at once.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Random

class DatabaseReference internal constructor(db: FirebaseDatabase, path: List<String>) : Query(db, path) {
    /** The last path segment; null at the root. */
    val key: String? get() = path.lastOrNull()

    fun child(pathString: String): DatabaseReference = DatabaseReference(db, path + Tree.splitPath(pathString))

    /** A child under a new unique key that sorts after every key pushed before it. */
    fun push(): DatabaseReference = child(PushIds.next())

    fun setValue(value: Any?): Task<Void> {
        db.write(path, Tree.normalize(value))
        return Tasks.forResult(null)
    }

    fun removeValue(): Task<Void> = setValue(null)

    override fun equals(other: Any?) = other is DatabaseReference && other.db === db && other.path == path

    override fun hashCode() = path.hashCode()

    override fun toString() = "/" + path.joinToString("/")

    /** 8 characters of milliseconds then 12 random ones, from an alphabet in ASCII order; within one
     *  millisecond the random part is incremented so keys still sort in push order. */
    private object PushIds {
        private const val CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
        private val random = Random()
        private val last = IntArray(12)
        private var lastTime = 0L

        @Synchronized
        fun next(): String {
            // Keeps the time from going back, so keys still sort in push order if the clock does;
            // the SDK's generator takes the current time as it is.
            val now = maxOf(System.currentTimeMillis(), lastTime)
            if (now == lastTime) {
                var i = 11
                while (i >= 0 && last[i] == 63) last[i--] = 0
                if (i >= 0) last[i]++
            } else {
                for (i in 0 until 12) last[i] = random.nextInt(64)
            }
            lastTime = now
            val time = CharArray(8)
            var t = now
            for (i in 7 downTo 0) {
                time[i] = CHARS[(t % 64).toInt()]
                t /= 64
            }
            return String(time) + last.joinToString("") { CHARS[it].toString() }
        }
    }
}
