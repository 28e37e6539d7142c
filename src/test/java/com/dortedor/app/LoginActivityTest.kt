/*
 * Tests LoginActivity's email login, signup validation, the forgot-password link and the QR login
 * shown in landscape. It runs against a database seeded through TestData and checks the saved user
 * id, the written user records and the next started activity. Each test starts signed out, builds
 * the screen from a plain intent and drives it through view ids. After each click, TestData.idle
 * runs before anything is checked. Successful paths end in assertHomeOpens, and refused paths must
 * leave no saved id, no database write and no started activity.
 */
package com.dortedor.app

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ViewFlipper
import com.dortedor.app.utils.LinkManager
import com.dortedor.app.utils.SecureConfigManager
import com.dortedor.app.utils.SecurePrefsHelper
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One user under "OMNIX-OTT USERS", keyed by its uid. The password is stored as typed, and the
     * email login test uses it directly.
     */
    private val users = """{"OMNIX-OTT USERS":{"ann-dortedor-abc123":{"uid":"ann-dortedor-abc123","displayName":"Ann",
        "email":"ann@test","password":"secret1","dob":"01-01-1990"}}}"""

    @Before
    fun reset() = TestData.signOut()

    /** Login as Splash, PrimeBuy, AccountSettings and Home start it: a plain intent. */
    private fun login(): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java)).setup().get()

    /**
     * Sets the field's text without any key events.
     */
    private fun LoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Idling after the click lets the work the click queued run before the caller checks toasts,
     * prefs or the database.
     */
    private fun LoginActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        TestData.idle()
    }

    /**
     * Text of the most recent toast, or null if none has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Takes the next started activity from the application's shadow, so each call consumes one
     * intent and returns null when none is left.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity

    /**
     * Home must be started as a new, cleared task, and the login screen must be finishing, so Back
     * cannot return to it.
     */
    private fun assertHomeOpens(login: LoginActivity) {
        TestData.idle(9_000)
        val next = nextStarted()
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(login.isFinishing)
    }

    @Test
    fun anExistingUserLogsInWithEmailAndPassword() {
        TestData.firebase(users)
        val login = login()
        login.type(R.id.emailInput, "ann@test")
        login.type(R.id.passwordInput, "secret1")
        login.click(R.id.loginButton)

        assertEquals("ann-dortedor-abc123", SecurePrefsHelper.getCustomUserId(app))
        // A successful login writes last_login_at as a "yyyy-MM-dd HH:mm:ss"-shaped string on the
        // user's record.
        val lastLogin = TestData.read("OMNIX-OTT USERS/ann-dortedor-abc123/last_login_at") as String
        assertTrue(lastLogin, lastLogin.matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")))
        assertHomeOpens(login)
    }

    @Test
    fun wrongPasswordUnknownEmailAndEmptyFieldsAreRefused() {
        TestData.firebase(users)
        val login = login()

        login.type(R.id.emailInput, "ann@test")
        login.type(R.id.passwordInput, "wrong")
        login.click(R.id.loginButton)
        // The email is found but the password differs, which gives a different message from an
        // unknown email.
        assertEquals("Invalid password", toast())

        login.type(R.id.emailInput, "bob@test")
        login.type(R.id.passwordInput, "secret1")
        login.click(R.id.loginButton)
        assertEquals("Account not found", toast())

        // The email still holds bob@test, so only the empty password causes this message.
        login.type(R.id.passwordInput, "")
        login.click(R.id.loginButton)
        assertEquals("Please enter email and password", toast())

        TestData.idle(9_000)
        // None of the three refusals saved an id, wrote a login time or started a screen.
        assertNull(SecurePrefsHelper.getCustomUserId(app))
        assertNull(TestData.read("OMNIX-OTT USERS/ann-dortedor-abc123/last_login_at"))
        assertNull(nextStarted())
    }

    /**
     * Clicking the create-account link flips the ViewFlipper to the signup page (child 1) before
     * the fields are filled. The privacy box is set directly.
     */
    private fun LoginActivity.fillSignup(name: String, email: String, password: String, dob: String, agreed: Boolean) {
        click(R.id.gotoCreateAccountBtn)
        type(R.id.signupNameInput, name)
        type(R.id.signupEmailInput, email)
        type(R.id.signupPasswordInput, password)
        type(R.id.signupDobInput, dob)
        findViewById<CheckBox>(R.id.privacyCheckbox).isChecked = agreed
    }

    @Test
    fun aValidSignupWritesTheUserAndOpensHome() {
        TestData.firebase(users)
        val login = login()
        login.fillSignup("Bob Lee", "bob@test", "pass22", "15061990", agreed = true)
        assertEquals(1, login.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild)
        // Eight typed digits come back formatted as dd-MM-yyyy.
        assertEquals("15-06-1990", login.findViewById<EditText>(R.id.signupDobInput).text.toString())
        login.click(R.id.createAccountButton)

        val uid = SecurePrefsHelper.getCustomUserId(app)!!
        // The uid is the name lowercased without spaces ("Bob Lee" becomes "boblee"), then
        // "-dortedor-", then 6 to 8 characters from a-z and 1-9.
        assertTrue(uid, uid.matches(Regex("boblee-dortedor-[a-z1-9]{6,8}")))
        @Suppress("UNCHECKED_CAST")
        val record = TestData.read("OMNIX-OTT USERS/$uid") as Map<String, Any?>
        assertEquals(
            mapOf("uid" to uid, "displayName" to "Bob Lee", "email" to "bob@test", "dob" to "15-06-1990"),
            record.filterKeys { it !in setOf("account_created_at", "last_login_at", "password") }
        )
        // The password is stored as three colon-separated fields starting with pbkdf2, never as
        // the typed text.
        assertTrue(record["password"] as String, (record["password"] as String).matches(Regex("pbkdf2:[^:]+:[^:]+")))
        // On signup the creation time and the first login time are the same value.
        assertEquals(record["account_created_at"], record["last_login_at"])
        assertHomeOpens(login)
    }

    @Test
    fun aUserSignedUpWithASlashInTheNameLogsInAgainWithTheirPassword() {
        TestData.firebase(users)
        val signup = login()
        signup.fillSignup("AC/DC", "acdc@test", "pass22", "15-06-1990", agreed = true)
        signup.click(R.id.createAccountButton)
        val uid = SecurePrefsHelper.getCustomUserId(app)!!
        // The slash is dropped from "AC/DC", so the uid stays a single database path segment.
        assertTrue(uid, uid.matches(Regex("acdc-dortedor-[a-z1-9]{6,8}")))

        // Clearing the saved id makes the next login screen act as signed out.
        SecurePrefsHelper.saveCustomUserId(app, null)
        val login = login()
        login.type(R.id.emailInput, "acdc@test")
        // Typing the stored hash is refused; only the original password logs in.
        login.type(R.id.passwordInput, (TestData.read("OMNIX-OTT USERS/$uid/password") as String))
        login.click(R.id.loginButton)
        assertEquals("Invalid password", toast())
        login.type(R.id.passwordInput, "pass22")
        login.click(R.id.loginButton)
        assertEquals(uid, SecurePrefsHelper.getCustomUserId(app))
    }

    @Test
    fun signupChecksEachFieldTheAgeThePrivacyBoxAndTheEmail() {
        TestData.firebase(users)
        val login = login()
        val dobMessage = "Please enter a valid Date of Birth (Age must be between 18 and 99 years)"
        val privacyMessage = "You must agree to the Privacy Policy"
        // Today minus the given years, plus the given days, formatted as dd-MM-yyyy. For example,
        // yearsAgo(18, plusDays = 1) is someone who turns 18 tomorrow.
        fun yearsAgo(years: Int, plusDays: Int = 0) = Calendar.getInstance().run {
            add(Calendar.YEAR, -years)
            add(Calendar.DAY_OF_MONTH, plusDays)
            SimpleDateFormat("dd-MM-yyyy", Locale.US).format(time)
        }
        // agreed defaults to false, so a date of birth that passes shows up as the privacy
        // message. Returns the latest toast.
        fun attempt(name: String = "Bob", email: String = "bob@test", dob: String = "15-06-1990", agreed: Boolean = false): String? {
            login.fillSignup(name, email, "pass22", dob, agreed)
            login.click(R.id.createAccountButton)
            return toast()
        }

        // Empty fields are checked first, before the date of birth.
        assertEquals("Please fill in all fields", attempt(name = ""))
        // Feb 31 does not exist and is refused, so the date is not rolled over into March.
        assertEquals(dobMessage, attempt(dob = "31-02-1990"))
        // Single-digit day and month are refused; the date must be in the full dd-MM-yyyy form.
        assertEquals(dobMessage, attempt(dob = "1-1-1990"))
        assertEquals(dobMessage, attempt(dob = yearsAgo(18, plusDays = 1)))
        // Exactly 100 today is over the limit. yearsAgo(100, plusDays = 1) is still 99 until
        // tomorrow and passes.
        assertEquals(dobMessage, attempt(dob = yearsAgo(100)))
        // 18 today and 99 until tomorrow are accepted, so the privacy box is checked next.
        assertEquals(privacyMessage, attempt(dob = yearsAgo(18)))
        assertEquals(privacyMessage, attempt(dob = yearsAgo(100, plusDays = 1)))
        // The duplicate email is found only after every other check passes, including the ticked
        // box.
        assertEquals("Email already exists", attempt(email = "ann@test", agreed = true))

        assertNull(SecurePrefsHelper.getCustomUserId(app))
        // The users node still holds only Ann, so no failed attempt wrote a record.
        assertEquals(1, (TestData.read("OMNIX-OTT USERS") as Map<*, *>).size)
        assertNull(nextStarted())
    }

    /** SecureConfigManager keeps an earlier test's URLs; without them the links come from Firebase. */
    private fun loadLinks() {
        TestData.reset()
        LinkManager.telegramadmin = ""
        LinkManager.fetchLinks()
        TestData.idle()
    }

    @Test
    fun forgotPasswordOpensTheAdminLinkWithTheResetText() {
        // The key is spelled "appupdatelins", and loadLinks reads telegramadmin from under it.
        TestData.firebase("""{"appupdatelins":{"telegramadmin":"https://t.me/dortedor_admin"}}""")
        loadLinks()
        val login = login()
        login.type(R.id.emailInput, "ann@test")
        // The link opens with ACTION_VIEW, with the typed email and a reset request in its text
        // query parameter.
        login.click(R.id.tvForgotPassword)

        val next = nextStarted()
        assertEquals(Intent.ACTION_VIEW, next.action)
        val uri = next.data!!
        // Everything before the query must be the stored link itself.
        assertEquals("https://t.me/dortedor_admin", uri.toString().substringBefore("?"))
        val text = uri.getQueryParameter("text")!!
        assertTrue(text, text.contains("Mail ID: ann@test"))
        assertTrue(text, text.contains("I forgot my password and would like to reset it."))
    }

    @Test
    fun forgotPasswordNeedsTheEmailAndTheLink() {
        TestData.firebase("{}")
        loadLinks()
        val login = login()
        // The email is checked before the link, so an empty field gives its own message.
        login.click(R.id.tvForgotPassword)
        assertEquals("Please enter your email ID first", toast())

        login.type(R.id.emailInput, "ann@test")
        login.click(R.id.tvForgotPassword)
        // With an email but no telegramadmin value, no intent is started.
        assertEquals("Support link not available. Please try again later.", toast())
        assertNull(nextStarted())
    }

    /** Reads the QR code as the phone's scanner would. */
    private fun scan(view: ImageView): String {
        val bitmap = (view.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        // Copies the bitmap's ARGB pixels row by row into an array for ZXing. decode throws if no
        // code is found.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    @Test
    @Config(qualifiers = "land")
    fun theTvLoginShowsAQrAndLogsInWhenThePhoneApprovesIt() {
        TestData.firebase(users)
        val login = login()
        val qr = login.findViewById<ImageView>(R.id.iv_qr_code)
        assertEquals(View.VISIBLE, qr.visibility)
        assertEquals(View.GONE, login.findViewById<View>(R.id.pb_qr_loading).visibility)
        val session = scan(qr)
        // The QR holds only a UUID session id; fromString throws if it is anything else.
        assertNotNull(java.util.UUID.fromString(session))
        // The phone side is played by writing to qr_logins/<session> under the users node
        // directly.
        val node = FirebaseDatabase.getInstance().getReference("OMNIX-OTT USERS/qr_logins/$session")

        // Not yet approved: nothing happens.
        node.setValue(mapOf("uid" to "ann-dortedor-abc123", "status" to "pending"))
        TestData.idle()
        assertNull(SecurePrefsHelper.getCustomUserId(app))

        // The phone approves it.
        node.setValue(mapOf("uid" to "ann-dortedor-abc123", "status" to "approved", "createdAt" to ServerValue.TIMESTAMP))
        TestData.idle()
        assertEquals("ann-dortedor-abc123", SecurePrefsHelper.getCustomUserId(app))
        // After an approval the session node is deleted, so the same QR cannot sign in again.
        assertNull(TestData.read("OMNIX-OTT USERS/qr_logins/$session"))
        assertHomeOpens(login)
    }
}
