// Stand-in for the Firebase Realtime Database SDK: ValueEventListener, DatabaseError,
// DatabaseException, ServerValue and @IgnoreExtraProperties.
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}

/** Never raised by the in-memory tree (reads cannot be cancelled), kept for the callback type. */
class DatabaseError internal constructor(val message: String) {
    override fun toString() = "DatabaseError: $message"
}

class DatabaseException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

object ServerValue {
    /** Replaced by the current time in milliseconds wherever it appears in a written value. */
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties
