/*
 * Drives the plan purchase screen against a MockWebServer that answers every request with the same
 * premium status, with the server's address and three plans seeded through TestData.firebase. The
 * first test signs a user in with TestData.checkPremium and waits for both status requests. It
 * then checks the header, the plan grid order, the payment dialog with its decoded QR code, and
 * the record written under payment_requests. The second test signs out and expects the header and
 * every plan tap to lead to LoginActivity. setUp must start the server before its URL is put into
 * the seeded data, and tearDown signs out so no user carries into the next test.
 */
package com.dortedor.app

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PrimeBuyActivityTest {
    /**
     * One server per test instance; its dispatcher replies to any path, so the tests count
     * requests instead of matching them.
     */
    private val server = MockWebServer()
    /**
     * Used both as the key of the user record under "OMNIX-OTT USERS" and as the uid expected on
     * the payment request.
     */
    private val uid = "ann-dortedor-abc123"
    /**
     * Twenty days from now (20 × 86_400_000 ms), in the same dd-MM-yyyy form the screen prints
     * after "Valid Until".
     */
    private val expiry = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date(System.currentTimeMillis() + 20 * 86_400_000L))

    @Before
    fun setUp() {
        // A dispatcher never runs out the way queued responses do, so every status check gets the
        // same answer.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                """{"plan":"Premium","expiryDate":"$expiry","displayName":"Ann","email":"ann@test"}"""
            )
        }
        server.start()
        // Plans in key order 365, "30", 90 days: the grid must sort them.
        TestData.firebase(
            """{"membership_plans": {"apiurl": {"url": "${server.url("/api")}"}, "upiid": "shop@upi",
                 "india": {"a": {"days": 365, "price": "999", "currency": "INR", "type": "yearly"},
                           "b": {"days": "30", "price": "99", "currency": "INR", "type": "monthly"},
                           "c": {"days": 90, "price": "249", "currency": "INR", "type": "quarterly"}}},
                "OMNIX-OTT USERS": {"$uid": {"uid": "$uid", "displayName": "Ann Lee"}}}"""
        )
    }

    @After
    fun tearDown() {
        server.shutdown()
        TestData.signOut()
    }

    @Test
    fun aUserBuysAPlanWithATransactionId() {
        // Signs the user in before the activity is built, so the screen finds a user when it first
        // loads.
        TestData.checkPremium(uid)
        val activity = Robolectric.buildActivity(PrimeBuyActivity::class.java).setup().get()
        // The status server answers checkPremium, then the screen's own check.
        TestData.waitFor { server.requestCount == 2 && activity.findViewById<TextView>(R.id.tv_valid_until).text.toString() == "Valid Until $expiry" }

        // The header name comes from the status server's displayName, while the payment request
        // below carries the seeded record's "Ann Lee".
        assertEquals("Ann", activity.findViewById<TextView>(R.id.tv_login_status).text.toString())
        assertEquals("Valid Until $expiry", activity.findViewById<TextView>(R.id.tv_valid_until).text.toString())
        val grid = plans(activity)
        // The days values 365, "30" and 90 compare as 30 < 90 < 365 once read as numbers, giving
        // monthly, quarterly, yearly.
        assertEquals(listOf("MONTHLY", "QUARTERLY", "YEARLY"), (0 until 3).map { typeAt(grid, it) })

        // Position 0 is the 30-day plan priced "99", which the dialog title shows as "MONTHLY Plan
        // - ₹99".
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        TestData.idle(100)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("MONTHLY Plan - ₹99", dialog.findViewById<TextView>(R.id.tv_dialog_plan_details).text.toString())
        val qr = (dialog.findViewById<ImageView>(R.id.iv_qr_code).drawable as BitmapDrawable).bitmap
        // The QR code holds a UPI pay link built from the seeded upiid.
        assertEquals("upi://pay?pa=shop@upi&pn=Demo%20Merchant", decodeQr(qr))

        // An empty id is refused and the dialog stays.
        dialog.findViewById<View>(R.id.btn_paid_confirm).performClick()
        assertEquals("Please enter Transaction ID / UID", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        // The refused tap must write nothing, so the node is still absent.
        assertEquals(null, TestData.read("payment_requests"))

        // The padding checks that the id is trimmed: the stored txnId is "TXN42".
        dialog.findViewById<EditText>(R.id.et_transaction_id).setText(" TXN42 ")
        dialog.findViewById<View>(R.id.btn_paid_confirm).performClick()
        TestData.idle(100)
        assertEquals("Payment Request Submitted for Approval!", ShadowToast.getTextOfLatestToast())
        assertTrue(!dialog.isShowing)
        val requests = TestData.read("payment_requests") as Map<*, *>
        assertEquals(1, requests.size)
        // The record's key is generated on write, so the test takes the single entry and checks
        // that its id field repeats that key.
        val (key, entry) = requests.entries.single()
        entry as Map<*, *>
        assertEquals(key, entry["id"])
        // Price and days are stored as strings; id and timestamp are left out of the comparison
        // because they differ on every run.
        assertEquals(
            mapOf("uid" to uid, "name" to "Ann Lee", "planType" to "MONTHLY", "planPrice" to "99", "planDays" to "30",
                "txnId" to "TXN42", "status" to "pending"),
            entry.filterKeys { it !in setOf("id", "timestamp") }
        )
    }

    @Test
    fun withoutAUserThePlansAskForLogin() {
        // Makes sure no user is signed in before the screen is built, whatever ran earlier.
        TestData.signOut()
        val activity = Robolectric.buildActivity(PrimeBuyActivity::class.java).setup().get()
        TestData.idle(100)
        val app = shadowOf(RuntimeEnvironment.getApplication())

        assertEquals("Log in >", activity.findViewById<TextView>(R.id.tv_login_status).text.toString())
        assertEquals("Not Available", activity.findViewById<TextView>(R.id.tv_valid_until).text.toString())
        activity.findViewById<View>(R.id.tv_login_status).performClick()
        // nextStartedActivity removes the intent it returns, so the later check sees only the
        // start caused by the plan tap.
        assertEquals(LoginActivity::class.java.name, app.nextStartedActivity.component?.className)

        // Position 2 is the yearly plan; with no user it opens login and shows no payment dialog.
        plans(activity).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        TestData.idle(100)
        assertEquals(LoginActivity::class.java.name, app.nextStartedActivity.component?.className)
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    /**
     * Measures and lays the grid out at a fixed 1080 × 4000 so its view holders exist;
     * findViewHolderForAdapterPosition returns null for items never laid out.
     */
    private fun plans(activity: PrimeBuyActivity): RecyclerView =
        activity.findViewById<RecyclerView>(R.id.rv_plans_list).apply {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 4000)
        }

    private fun typeAt(grid: RecyclerView, position: Int) =
        grid.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.tv_plan_type).text.toString()

    private fun decodeQr(bitmap: Bitmap): String {
        // getPixels fills this array row by row with ARGB values, using the width as the stride,
        // which is the layout RGBLuminanceSource reads.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Gold modules on a dark ground: the reader expects dark modules, so the image is inverted.
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels).invert()
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }
}
