/*
 * Robolectric tests of the account settings screen against a local MockWebServer that answers the
 * plan status requests. Its address is seeded under membership_plans/apiurl. Each test seeds data
 * through TestData, builds the activity and waits for the expected status requests. It then reads
 * the screen's TextViews, toasts or started intents. Every reply is built from plan and expiry, so
 * changing plan between activities changes what later requests get.
 */
package com.dortedor.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dortedor.app.utils.SecurePrefsHelper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AccountSettingsActivityTest {
    /**
     * JUnit builds a fresh test instance for every test, so each test gets its own server and
     * requestCount starts at zero.
     */
    private val server = MockWebServer()
    private val uid = "ann-dortedor-abc123"
    private val day = 86_400_000L
    /**
     * Twenty days ahead, in the dd-MM-yyyy form the screen is expected to show unchanged.
     */
    private val expiry = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date(System.currentTimeMillis() + 20 * day))
    /**
     * A var so a test can switch later replies to a free plan; the dispatcher reads it on every
     * request.
     */
    private var plan = "Premium"

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // A new response is built for each request, so any number of requests can be answered.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                """{"plan":"$plan","expiryDate":"$expiry","displayName":"Ann","email":"ann@test"}"""
            )
        }
        server.start()
    }

    @After
    fun tearDown() {
        server.shutdown()
        // Signing out after each test means the next one starts with no signed-in user.
        TestData.signOut()
    }

    @Test
    fun aPremiumUserSeesProfileAndPlanHistoryNewestFirst() {
        // Bought 10 days ago (plus 12 h) for 30 days: 20 days left.
        fun ago(millis: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis() - millis))
        // r1, r2 and r4 belong to the user. r3 is another uid's and must not appear in the
        // history.
        TestData.firebase(
            """{"membership_plans": {"apiurl": {"url": "${server.url("/")}"}},
                "payment_requests": {
                  "r1": {"uid": "$uid", "planType": "MONTHLY", "planPrice": "99", "planDays": "30", "txnId": "T1", "status": "approved", "timestamp": "${ago(10 * day - day / 2)}"},
                  "r2": {"uid": "$uid", "planType": "YEARLY", "planPrice": "999", "planDays": "365", "txnId": "T2", "status": "pending", "timestamp": "${ago(day)}"},
                  "r3": {"uid": "bob-dortedor-xyz999", "planType": "YEARLY", "planPrice": "999", "planDays": "365", "txnId": "T3", "status": "pending", "timestamp": "${ago(0)}"},
                  "r4": {"uid": "$uid", "planType": "WEEKLY", "planPrice": "29", "planDays": "7", "txnId": "T4", "status": "rejected", "timestamp": "${ago(30 * day)}"}}}"""
        )
        // checkPremium makes the first status request, which is why the waits expect two.
        assertTrue(TestData.checkPremium(uid))
        val activity = Robolectric.buildActivity(AccountSettingsActivity::class.java).setup().get()
        // The status server answers checkPremium, then the screen's own check.
        TestData.waitFor { server.requestCount == 2 && text(activity, R.id.textViewPlan) == "PREMIUM" }

        assertEquals("Ann", text(activity, R.id.textViewName))
        assertEquals("ann@test", text(activity, R.id.textViewEmail))
        assertEquals("PREMIUM", text(activity, R.id.textViewPlan))
        assertEquals(uid, text(activity, R.id.textViewUID))
        assertEquals(expiry, text(activity, R.id.textViewExpiry))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.img_crown).visibility)

        val history = activity.findViewById<LinearLayout>(R.id.ll_plan_history_container)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_empty_history).visibility)
        // Child 0 of the container is skipped, so the history rows start at index 1.
        val items = (1 until history.childCount).map { history.getChildAt(it) }
        // Newest first by timestamp: T2 is a day old, T1 9.5 days and T4 30 days. T3 is missing
        // because it belongs to another uid.
        assertEquals(listOf("T2", "T1", "T4").map { "Txn ID: $it" }, items.map { text(it, R.id.tv_history_txn) })
        // An approved purchase is shown as ACTIVE; pending and rejected keep their own words.
        assertEquals(listOf("🟡 PENDING", "🟢 ACTIVE", "🔴 REJECTED"), items.map { text(it, R.id.tv_history_status) })
        assertEquals("MONTHLY — 30 days premium", text(items[1], R.id.tv_history_plan_name))
        assertEquals("Left: 20 Days", text(items[1], R.id.tv_history_days_remaining))
        // items[2] is the rejected 7-day plan from 30 days back.
        assertEquals("Left: Expired", text(items[2], R.id.tv_history_days_remaining))

        activity.findViewById<View>(R.id.btn_upgrade).performClick()
        assertEquals(PrimeBuyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun aGuestSeesFreeAndCannotApproveATvAndAUserWithoutPurchasesSeesTheEmptyMessage() {
        // Only the status URL is seeded, so there is no payment history at all.
        TestData.firebase("""{"membership_plans": {"apiurl": {"url": "${server.url("/")}"}}}""")
        TestData.signOut()
        // The camera permission is granted up front, so the scan button goes straight to the
        // scanner that scan expects.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val guest = Robolectric.buildActivity(AccountSettingsActivity::class.java).setup().get()
        // No status request is awaited for a guest, so a short idle lets the screen settle.
        TestData.idle(100)
        assertEquals("Guest" to "FREE", text(guest, R.id.textViewName) to text(guest, R.id.textViewPlan))
        scan(guest, "dortedor://tvlogin?session=abc-123")
        assertEquals("Please login first", ShadowToast.getTextOfLatestToast())
        // Nothing may be written under qr_logins without a signed-in user.
        assertNull(TestData.read("OMNIX-OTT USERS/qr_logins"))

        // From here every reply reports a free plan, for checkPremium and for the screen alike.
        plan = "Free"
        // Called for its effect: it signs the user in and makes the first of the two expected
        // requests.
        TestData.checkPremium(uid)
        val user = Robolectric.buildActivity(AccountSettingsActivity::class.java).setup().get()
        TestData.waitFor { server.requestCount == 2 && text(user, R.id.textViewName) == "Ann" }
        assertEquals("Ann" to "FREE", text(user, R.id.textViewName) to text(user, R.id.textViewPlan))
        assertEquals(View.GONE, user.findViewById<View>(R.id.img_crown).visibility)
        // Nothing is seeded under payment_requests, so the empty message shows.
        assertEquals(View.VISIBLE, user.findViewById<View>(R.id.tv_empty_history).visibility)
    }

    @Test
    fun logoutForgetsTheUserAndOpensLogin() {
        TestData.firebase("""{"membership_plans": {"apiurl": {"url": "${server.url("/")}"}}}""")
        TestData.checkPremium(uid)
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(AccountSettingsActivity::class.java).setup().get()
        TestData.waitFor { server.requestCount == 2 }

        activity.findViewById<View>(R.id.btn_logout).performClick()

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // Only the two task flags are compared, masking off any others. Together they leave login
        // as the only screen in the task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertTrue(activity.isFinishing)
        assertNull(SecurePrefsHelper.getCustomUserId(app))
        assertTrue(app.getSharedPreferences("omnix_prefs", 0).all.isEmpty())
        assertTrue(!SubscriptionHelper.isPremiumUser())
    }

    @Test
    fun scanningTheTvCodeApprovesItsSession() {
        TestData.firebase("""{"membership_plans": {"apiurl": {"url": "${server.url("/")}"}}}""")
        TestData.checkPremium(uid)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(AccountSettingsActivity::class.java).setup().get()
        TestData.waitFor { server.requestCount == 2 }

        // Extra query parameters are ignored; only the session value becomes the key.
        scan(activity, "dortedor://tvlogin?session=abc-123&v=2")
        assertEquals("TV Login Approved!", ShadowToast.getTextOfLatestToast())
        val entry = TestData.read("OMNIX-OTT USERS/qr_logins/abc-123") as Map<*, *>
        assertEquals(uid to "approved", entry["uid"] to entry["status"])
        // Only the type of createdAt is checked, since its value depends on the clock.
        assertTrue(entry["createdAt"] is Number)

        // Text that is not a URL with a session parameter is the session id itself.
        scan(activity, " plain-id ")
        // The surrounding spaces are trimmed, as the stored key has none.
        assertEquals("approved", (TestData.read("OMNIX-OTT USERS/qr_logins/plain-id") as Map<*, *>)["status"])
    }

    /** Taps Scan TV login and hands back [contents] as CustomScannerActivity returns a scan. */
    private fun scan(activity: AccountSettingsActivity, contents: String) {
        activity.findViewById<View>(R.id.btn_scan_login).performClick()
        // Robolectric records the request instead of launching the scanner. receiveResult then
        // delivers the reply as if the scanner had returned it.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CustomScannerActivity::class.java.name, request.intent.component?.className)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents))
        TestData.idle(100)
    }

    /**
     * Reads text from the whole screen; the overload below reads it from one history row.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
}
