package com.dortedor.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Test data for the stand-ins, and time for the main looper. */
object TestData {
    /** Points the Firebase stand-in at a new file holding [json]. */
    fun firebase(json: String) {
        val file = File.createTempFile("firebase", ".json").apply { deleteOnExit(); writeText(json) }
        System.setProperty("dortedor.firebase.json", file.path)
    }

    /** Runs the main looper for [millis] of its time, letting background threads answer meanwhile. */
    fun idle(millis: Long = 0, realMillis: Long = 0) {
        val end = System.currentTimeMillis() + realMillis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis.coerceAtMost(200)))
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }
}
