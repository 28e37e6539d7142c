/*
 * Checks how SubscriptionHelper decides premium from the status server named in the Firebase data,
 * and how it persists and restores that decision. The dispatcher takes the part of the path after
 * /api/userinfo/ as a uid and answers with that uid's body from answers. It sends 503 for busy and
 * 404 for any uid it does not know, so each test picks a case by the uid it stores. status stores
 * a uid, runs init, calls refreshStatus and waits until the callback fires, returning what a
 * caller would see. The stored user and cache are cleared before and after every test.
 */
package com.dortedor.app

import android.content.Context
import com.dortedor.app.utils.SecurePrefsHelper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SubscriptionHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    /** Each uid stands for one answer of the status server. */
    private val answers = mapOf(
        "ann" to """{"plan":"Premium","expiryDate":"${day(30)}","displayName":"Ann","email":"ann@test"}""",
        "today" to """{"plan":"Premium","expiryDate":"${day(0)}"}""",
        "lower" to """{"plan":"premium","expiryDate":"${day(1)}"}""",
        "expired" to """{"plan":"Premium","expiryDate":"${day(-1)}"}""",
        "na" to """{"plan":"Premium","expiryDate":"N/A"}""",
        "garbled" to """{"plan":"Premium","expiryDate":"soon"}""",
        "free" to """{"plan":"Free","expiryDate":"${day(30)}"}""",
        "broken" to """{"plan":"Premium",""",
    )

    /**
     * Formats today shifted by offset days as dd-MM-yyyy, the form of the expiryDate answers:
     * day(0) is today and day(-1) is yesterday. Locale.US keeps the digits independent of the
     * device locale.
     */
    private fun day(offset: Int): String = Calendar.getInstance().run {
        add(Calendar.DAY_OF_MONTH, offset)
        SimpleDateFormat("dd-MM-yyyy", Locale.US).format(time)
    }

    @Before
    fun start() {
        TestData.signOut()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // substringAfter returns the whole path when the prefix is missing, and that
                // matches no uid, so the answer is 404.
                val uid = request.path!!.substringAfter("/api/userinfo/")
                val body = answers[uid]
                // busy has no entry in answers, so it must be checked before the null test or it
                // would get 404.
                return if (uid == "busy") MockResponse().setResponseCode(503)
                else if (body == null) MockResponse().setResponseCode(404) else MockResponse().setBody(body)
            }
        }
        // Every test starts with the status server named; the last test overwrites this data to
        // see the case without one.
        TestData.firebase("""{"membership_plans":{"apiurl":{"url":"${server.url("/api")}"}}}""")
    }

    @After
    fun stop() {
        server.shutdown()
        TestData.signOut()
    }

    /** What a caller of refreshStatus sees for the stored [uid] (null: nobody logged in). */
    private fun status(uid: String?): Pair<Boolean, Map<String, Any?>> {
        // A null uid clears the stored user.
        SecurePrefsHelper.saveCustomUserId(app, uid)
        // init runs after each stored uid, before the refresh, in the same order as
        // TestData.checkPremium.
        SubscriptionHelper.init(app)
        var result: Pair<Boolean, Map<String, Any?>>? = null
        SubscriptionHelper.refreshStatus(callback { premium, details -> result = premium to details })
        // waitFor runs the looper and lets real time pass until the callback has fired; if it
        // never fires within 10 s, result!! throws.
        TestData.waitFor { result != null }
        return result!!
    }

    private fun callback(block: (Boolean, Map<String, Any?>) -> Unit) = object : SubscriptionHelper.SubscriptionStatusCallback {
        override fun onStatusChecked(isPremium: Boolean, userDetails: Map<String, Any?>) = block(isPremium, userDetails)
    }

    private fun forgetMemory() {
        // set(null, null) works because cachedStatus is static; clearing it makes the next step
        // look like a new process, while prefs keep their values.
        SubscriptionHelper::class.java.getDeclaredField("cachedStatus").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun theStatusServerDecidesPremiumWhichIsCachedAndRestored() {
        // ann's answer is the Premium plan with an expiry 30 days ahead.
        assertTrue(TestData.checkPremium("ann"))
        assertEquals("/api/userinfo/ann", server.takeRequest(1, TimeUnit.SECONDS)!!.path)
        assertTrue(SubscriptionHelper.isPremiumUser())

        // The decision, name and expiry are written to the omnix_prefs file.
        val prefs = app.getSharedPreferences("omnix_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("is_premium", false))
        assertEquals("Ann", prefs.getString("user_name", null))
        assertEquals(day(30), prefs.getString("user_expiry", null))

        // A new start restores the status from prefs and hands it to the caller at once.
        forgetMemory()
        // With the cached status gone, isPremiumUser reports false until init restores it from
        // prefs.
        assertFalse(SubscriptionHelper.isPremiumUser())
        SubscriptionHelper.init(app)
        assertTrue(SubscriptionHelper.isPremiumUser())
        val seen = mutableListOf<Boolean>()
        // The callback must fire exactly once, with the restored true and the name, even though a
        // refresh from the server follows.
        SubscriptionHelper.checkSubscriptionStatus(callback { premium, details ->
            seen += premium
            assertEquals("Ann", details["name"])
        }, false)
        // Removing the name gives the wait below a sign that the background refresh has written
        // prefs.
        prefs.edit().remove("user_name").commit() // the background refresh writes it again
        TestData.waitFor { prefs.getString("user_name", null) == "Ann" }
        assertEquals(listOf(true), seen)
        // Two requests: one from checkPremium and one from the background refresh.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun premiumNeedsThePremiumPlanAndAnExpiryDateNotYetPassed() {
        // An expiry of today still counts, and a lower-case plan name still matches Premium.
        assertTrue(status("today").first)
        assertTrue(status("lower").first)
        // A past date, N/A, an unparsable date and the Free plan all give free, yet each user
        // exists, so userNotFound stays false.
        for (uid in listOf("expired", "na", "garbled", "free")) {
            val (premium, details) = status(uid)
            assertFalse(uid, premium)
            assertEquals(uid, false, details["userNotFound"])
            assertFalse(uid, SubscriptionHelper.isPremiumUser())
        }
    }

    @Test
    fun withoutAUserOrAnAnswerTheCallerSeesFree() {
        // Without a stored user the caller gets false and an empty map, and no request is sent.
        assertEquals(false to emptyMap<String, Any?>(), status(null))
        assertEquals(0, server.requestCount)

        // An HTTP error or a broken answer: free; only a 404 makes the user count as not found.
        for ((uid, notFound) in listOf("nobody" to true, "busy" to false, "broken" to false)) {
            // nobody has no entry and gets 404, busy gets 503 and broken is a cut-off JSON body;
            // all three report the Free plan.
            val (premium, details) = status(uid)
            assertFalse(uid, premium)
            assertEquals(uid, notFound, details["userNotFound"])
            assertEquals(uid, "Free", details["plan"])
        }

        // A premium user whose next answer fails loses premium, but is not taken for unknown.
        assertTrue(status("ann").first)
        // With the server shut down, the next request cannot connect.
        server.shutdown()
        // The earlier premium decision is not kept: the failure gives free, and userNotFound is
        // false because no 404 came.
        assertEquals(false to false, status("ann").let { it.first to it.second["userNotFound"] })
        assertFalse(SubscriptionHelper.isPremiumUser())
        // getBoolean returns false despite the default of true only if false was stored, so the
        // persisted flag was rewritten.
        assertFalse(app.getSharedPreferences("omnix_prefs", Context.MODE_PRIVATE).getBoolean("is_premium", true))

        // Without a status server named in the data nobody is premium.
        TestData.firebase("{}")
        // The data no longer names a status server, so the helper has no URL to ask.
        val (premium, details) = status("ann")
        assertFalse(premium)
        assertEquals(false, details["userNotFound"])
    }
}
