package com.dortedor.app

import android.os.Looper
import com.dortedor.app.utils.SecurePrefsHelper
import org.robolectric.RuntimeEnvironment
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

    /** Lets background threads work for [realMillis] while the main looper runs, then runs it [millis] further. */
    fun idle(millis: Long = 0, realMillis: Long = 0) {
        val end = System.currentTimeMillis() + realMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Forgets any stored user and subscription status left by an earlier test. */
    fun signOut() {
        SecurePrefsHelper.saveCustomUserId(RuntimeEnvironment.getApplication(), null)
        SubscriptionHelper.clearCache()
    }

    /**
     * Stores [uid] as the signed-in user, as login does, and lets SubscriptionHelper ask the status
     * server that the Firebase data names (`membership_plans/apiurl/url`). Returns its decision.
     */
    fun checkPremium(uid: String): Boolean {
        val app = RuntimeEnvironment.getApplication()
        SecurePrefsHelper.saveCustomUserId(app, uid)
        SubscriptionHelper.init(app)
        var decided: Boolean? = null
        SubscriptionHelper.refreshStatus(object : SubscriptionHelper.SubscriptionStatusCallback {
            override fun onStatusChecked(isPremium: Boolean, userDetails: Map<String, Any?>) {
                decided = isPremium
            }
        })
        val end = System.currentTimeMillis() + 10_000
        while (decided == null && System.currentTimeMillis() < end) idle(realMillis = 50)
        return decided == true
    }
}
