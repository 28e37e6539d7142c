/*
 * Runs the sign-in screen, a two-page flipper with an email/password login page and a
 * create-account page, plus a QR login shown when the layout has a QR image view. Signup and login
 * both look users up by email in one database node. Records are keyed by a generated uid, and
 * signup writes the password in salted PBKDF2 form. Every successful path (signup, password login
 * or an approved QR session) stores the uid through SecurePrefsHelper and calls gotoHome. gotoHome
 * blocks input until movie data arrives or a timeout fires, then replaces the task with
 * HomeActivity. onCreate must bind the views before listeners and the QR setup use them.
 */
package com.dortedor.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.dortedor.app.utils.LinkManager
import com.dortedor.app.utils.SecurePrefsHelper
import java.net.URLEncoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class LoginActivity : AppCompatActivity() {
    private lateinit var viewFlipper: ViewFlipper
    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    /**
     * Nullable and only used through a safe call, so a layout where findViewById finds no such
     * view simply gets no forgot-password listener.
     */
    private var tvForgotPassword: TextView? = null
    private lateinit var loginButton: Button
    private lateinit var gotoCreateAccountBtn: Button
    
    private lateinit var signupNameInput: EditText
    private lateinit var signupEmailInput: EditText
    private lateinit var signupPasswordInput: EditText
    private lateinit var signupDobInput: EditText
    private lateinit var privacyCheckbox: CheckBox
    private lateinit var createAccountButton: Button
    private lateinit var gotoLoginBtn: Button
    private lateinit var logoImage: ImageView

    private val database = FirebaseDatabase.getInstance()
    /**
     * Root node for user records, each keyed by the uid from generateCustomUid, and also the
     * parent of the qr_logins sessions used by setupQrLoginIfAvailable.
     */
    private val usersRef = database.getReference("OMNIX-OTT USERS")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        initializeViews()
        setupClickListeners()
        setupQrLoginIfAvailable()
    }

    private fun initializeViews() {
        viewFlipper = findViewById(R.id.viewFlipper)
        
        // Login View Elements
        emailInput = findViewById(R.id.emailInput)
        passwordInput = findViewById(R.id.passwordInput)
        tvForgotPassword = findViewById(R.id.tvForgotPassword)
        loginButton = findViewById(R.id.loginButton)
        gotoCreateAccountBtn = findViewById(R.id.gotoCreateAccountBtn)
        
        // Create Account View Elements
        signupNameInput = findViewById(R.id.signupNameInput)
        signupEmailInput = findViewById(R.id.signupEmailInput)
        signupPasswordInput = findViewById(R.id.signupPasswordInput)
        signupDobInput = findViewById(R.id.signupDobInput)
        privacyCheckbox = findViewById(R.id.privacyCheckbox)
        createAccountButton = findViewById(R.id.createAccountButton)
        gotoLoginBtn = findViewById(R.id.gotoLoginBtn)
        
        logoImage = findViewById(R.id.logoImage)
        
        setupDobFormatter()
    }

    /**
     * Reformats the date-of-birth field on every edit into dd-MM-yyyy so isValidDob receives the
     * shape it parses: typed digits 01011990 become 01-01-1990.
     */
    private fun setupDobFormatter() {
        signupDobInput.addTextChangedListener(object : TextWatcher {
            // Set while afterTextChanged rewrites the text; the rewrite fires the watcher again,
            // and this flag makes that nested call return at once instead of recursing.
            private var isFormatting = false
            private var deletingHyphen = false
            private var hyphenStart = 0
            private var deletingBackward = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                if (isFormatting) return
                // A deletion is an edit that removes more characters than it inserts.
                deletingBackward = count > after
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (isFormatting || s == null) return
                isFormatting = true
                
                val original = s.toString()
                // Everything except digits is dropped first, so hyphens typed by the user or left
                // from an earlier pass are rebuilt from scratch.
                val cleanString = original.replace(Regex("[^\\d]"), "")
                
                val sb = StringBuilder()
                val length = cleanString.length
                for (i in 0 until length) {
                    // A hyphen goes in only before the third and fifth digits, so two digits give
                    // 01 with no trailing hyphen and three give 01-0.
                    if (i == 2 || i == 4) {
                        sb.append("-")
                    }
                    sb.append(cleanString[i])
                }
                
                if (deletingBackward && sb.endsWith("-")) {
                    sb.deleteCharAt(sb.length - 1)
                }
                
                // Extra digits are cut: 9 digits build 01-01-19901 (11 chars), trimmed to
                // 01-01-1990.
                if (sb.length > 10) {
                    sb.setLength(10)
                }
                
                s.replace(0, s.length, sb.toString())
                isFormatting = false
            }
        })
    }

    private fun setupClickListeners() {
        // Child indices follow the flipper's order in the layout; these two buttons toggle between
        // index 1 and index 0.
        gotoCreateAccountBtn.setOnClickListener {
            viewFlipper.displayedChild = 1
        }

        gotoLoginBtn.setOnClickListener {
            viewFlipper.displayedChild = 0
        }
        
        tvForgotPassword?.setOnClickListener {
            performForgotPassword()
        }

        loginButton.setOnClickListener {
            performLogin()
        }

        createAccountButton.setOnClickListener {
            performSignup()
        }
        
        // Login also starts from the keyboard's Done action or a hardware Enter/DPAD-center
        // key-down; returning true consumes the event so it is not handled twice.
        passwordInput.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || 
                event != null && (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && 
                event.action == KeyEvent.ACTION_DOWN) {
                performLogin()
                true
            } else false
        }
    }

    /**
     * Builds a prefilled reset request containing the typed login email and opens the admin
     * support link with it as a text query parameter.
     */
    private fun performForgotPassword() {
        val email = emailInput.text.toString().trim()
        if (email.isEmpty()) {
            Toast.makeText(this, "Please enter your email ID first", Toast.LENGTH_SHORT).show()
            return
        }

        val message = """
            Hi Tech Team,

            Mail ID: $email

            I forgot my password and would like to reset it. Please help me reset my account password.

            Thank you.
        """.trimIndent()

        val adminTelegramUrl = LinkManager.telegramadmin
        if (adminTelegramUrl.isEmpty()) {
            Toast.makeText(this, "Support link not available. Please try again later.", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            // URLEncoder uses form encoding, so spaces become + and newlines become percent
            // escapes.
            val encodedMessage = URLEncoder.encode(message, "UTF-8")
            // A link with no query gets ?text= appended; one that already has a query gets &text=,
            // keeping the URL well formed.
            val url = if (adminTelegramUrl.contains("?")) {
                "$adminTelegramUrl&text=$encodedMessage"
            } else {
                "$adminTelegramUrl?text=$encodedMessage"
            }
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Unable to open Telegram", Toast.LENGTH_SHORT).show()
        }
    }

    private fun performSignup() {
        val name = signupNameInput.text.toString().trim()
        val email = signupEmailInput.text.toString().trim()
        val password = signupPasswordInput.text.toString().trim()
        val dob = signupDobInput.text.toString().trim()

        // Trimmed values are checked, so a field of only spaces counts as empty.
        if (name.isEmpty() || email.isEmpty() || password.isEmpty() || dob.isEmpty()) {
            Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show()
            return
        }
        
        // Date of Birth Validation ( dd-MM-yyyy )
        if (!isValidDob(dob)) {
            Toast.makeText(this, "Please enter a valid Date of Birth (Age must be between 18 and 99 years)", Toast.LENGTH_LONG).show()
            return
        }

        if (!privacyCheckbox.isChecked) {
            Toast.makeText(this, "You must agree to the Privacy Policy", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabled until the email check or the write finishes; it is re-enabled on a duplicate
        // email, on a query error, or in createNewUser's completion, so repeated taps cannot start
        // parallel signups.
        createAccountButton.isEnabled = false

        // Check if email already exists
        usersRef.orderByChild("email").equalTo(email).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    Toast.makeText(this@LoginActivity, "Email already exists", Toast.LENGTH_SHORT).show()
                    createAccountButton.isEnabled = true
                } else {
                    // Reached only when no record has this exact email string; the comparison is
                    // the database's string equality, so case differences count as different
                    // emails.
                    createNewUser(name, email, password, dob)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@LoginActivity, "Database error: ${error.message}", Toast.LENGTH_SHORT).show()
                createAccountButton.isEnabled = true
            }
        })
    }

    private fun isValidDob(dob: String): Boolean {
        // Anything other than exactly 10 characters fails before parsing.
        if (dob.length != 10) return false
        val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        // Strict parsing rejects impossible dates such as 31-02-2000 instead of rolling them into
        // March.
        sdf.isLenient = false
        return try {
            val date = sdf.parse(dob) ?: return false
            val cal = Calendar.getInstance()
            cal.time = date
            val today = Calendar.getInstance()
            
            // Age calculation
            var age = today.get(Calendar.YEAR) - cal.get(Calendar.YEAR)
            // Month times 100 plus day orders dates within a year, so a birthday later in the year
            // than today lowers the age by one. With today 15 March 2024 and a DOB of 20-06-2006:
            // 2024-2006 = 18, then 215 < 520 gives 17, so the date is rejected.
            if (today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH) < cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH)) {
                age--
            }
            
            // Any parse exception, or an age outside 18 through 99 inclusive, makes the result
            // false.
            age in 18..99
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Builds a record key from the name plus a random suffix; whitespace and . # $ [ ] / are
     * removed because database keys cannot contain those characters.
     */
    private fun generateCustomUid(name: String): String {
        val cleanName = name.replace(Regex("[\\s.#$\\[\\]/]"), "").lowercase()
        // The suffix alphabet is a–z and digits 1–9; 0 is not included.
        val allowedChars = ('a'..'z') + ('1'..'9')
        val randomStringLength = (6..8).random()
        val randomString = (1..randomStringLength).map { allowedChars.random() }.joinToString("")
        // A name like John Doe. becomes johndoe followed by a fixed infix and 6 to 8 random
        // characters. A name made only of removed characters produces a key that starts with the
        // hyphen.
        return "$cleanName-dortedor-$randomString"
    }

    /** Passwords are stored as "pbkdf2:<salt>:<hash>" (PBKDF2-HMAC-SHA256, Base64), never in plain text. */
    private fun hashPassword(pass: String, salt: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }): String {
        // When given the salt decoded from a stored value, the same password reproduces the stored
        // string exactly, which is how passwordMatches compares. Without it, the default parameter
        // draws a fresh 16-byte salt and every result differs. 10000 iterations and a 256-bit key
        // length yield a 32-byte hash.
        val spec = PBEKeySpec(pass.toCharArray(), salt, 10000, 256)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        // NO_WRAP keeps newlines out, and Base64 output never contains a colon, so splitting on :
        // reliably isolates the salt and the hash.
        return "pbkdf2:" + Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP)
    }

    /** Accounts created before hashing still hold the plain password. */
    private fun passwordMatches(pass: String, stored: String?): Boolean =
        if (stored?.startsWith("pbkdf2:") == true) stored == hashPassword(pass, Base64.decode(stored.split(":")[1], Base64.NO_WRAP))
        else stored == pass

    /**
     * Called only after the email check found no match. It writes the complete record in one
     * setValue and logs the user in only if that write succeeds.
     */
    private fun createNewUser(name: String, email: String, pass: String, dob: String) {
        val uid = generateCustomUid(name)
        
        // Timestamp format: yyyy-MM-dd HH:mm:ss
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val createdAt = sdf.format(Date())
        
        // last_login_at starts equal to account_created_at; updateLastLogin changes it on later
        // logins.
        val userData = mapOf(
            "uid" to uid,
            "displayName" to name,
            "email" to email,
            "password" to hashPassword(pass),
            "dob" to dob,
            "account_created_at" to createdAt,
            "last_login_at" to createdAt
        )

        // The completion callback runs for both success and failure, so the button is re-enabled
        // either way.
        usersRef.child(uid).setValue(userData).addOnCompleteListener { task ->
            createAccountButton.isEnabled = true
            if (task.isSuccessful) {
                Toast.makeText(this, "Account created successfully", Toast.LENGTH_SHORT).show()
                SecurePrefsHelper.saveCustomUserId(this, uid)
                gotoHome()
            } else {
                Toast.makeText(this, "Failed to create account", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Queries every record with this email and logs in as the first one whose stored password
     * matches; several records can share an email, so the loop checks each.
     */
    private fun performLogin() {
        val email = emailInput.text.toString().trim()
        // Trimmed just as performSignup trims before hashing, so both sides compare the same
        // string.
        val password = passwordInput.text.toString().trim()

        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Please enter email and password", Toast.LENGTH_SHORT).show()
            return
        }

        loginButton.isEnabled = false

        usersRef.orderByChild("email").equalTo(email).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                loginButton.isEnabled = true
                if (snapshot.exists()) {
                    var loggedInUid: String? = null
                    var pwdMatch = false
                    
                    for (userSnapshot in snapshot.children) {
                        val dbPass = userSnapshot.child("password").value?.toString()
                        // A stored value that is null never matches, because the plain comparison
                        // is against a non-null string.
                        if (passwordMatches(password, dbPass)) {
                            pwdMatch = true
                            loggedInUid = userSnapshot.key
                            break
                        }
                    }

                    // If records exist but none match, the message names the password rather than
                    // the account.
                    if (pwdMatch && loggedInUid != null) {
                        SecurePrefsHelper.saveCustomUserId(this@LoginActivity, loggedInUid)
                        updateLastLogin(loggedInUid)
                        gotoHome()
                    } else {
                        Toast.makeText(this@LoginActivity, "Invalid password", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    loginButton.isEnabled = true
                    Toast.makeText(this@LoginActivity, "Account not found", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onCancelled(error: DatabaseError) {
                loginButton.isEnabled = true
                Toast.makeText(this@LoginActivity, "Database error: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Writes only the last_login_at child, leaving the rest of the record untouched. The write
     * result is not observed, so a failed update does not block login.
     */
    internal fun updateLastLogin(uid: String) {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val lastLoginAt = sdf.format(Date())
        usersRef.child(uid).child("last_login_at").setValue(lastLoginAt)
    }

    /**
     * Shared end point of every successful sign-in: shows a spinner, blocks touches, starts the
     * data load, then moves to HomeActivity once movies arrive or after 8 seconds, whichever comes
     * first.
     */
    internal fun gotoHome() {
        // Show a loading indicator inside the login screen
        val pbLoading = findViewById<android.view.ViewGroup>(android.R.id.content)
            .findViewWithTag<android.widget.ProgressBar>("pb_login_loading")
            ?: android.widget.ProgressBar(this).also { progressBar ->
                progressBar.tag = "pb_login_loading"
                progressBar.isIndeterminate = true
                val params = android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.CENTER
                )
                findViewById<android.view.ViewGroup>(android.R.id.content).addView(progressBar, params)
            }
        // The spinner is found by tag before one is created, so a second call reuses it instead of
        // stacking another view.
        pbLoading.visibility = android.view.View.VISIBLE

        // Block user from touching the screen while loading
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        // Start background data loading immediately on login
        com.dortedor.app.repository.MovieRepository.loadAllData()

        // Captured by proceedToHome. Both the observer and the timeout call it, and this flag lets
        // only the first one start HomeActivity. The isFinishing and isDestroyed checks stop the
        // delayed call from acting on a dead activity.
        var hasTransitioned = false

        // Define transition action
        val proceedToHome = {
            if (!hasTransitioned && !isFinishing && !isDestroyed) {
                hasTransitioned = true
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                val intent = Intent(this@LoginActivity, HomeActivity::class.java)
                // CLEAR_TASK with NEW_TASK empties the back stack, so Back from home does not
                // return to this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()
            }
        }

        // Observe loading completion (when movies are loaded)
        val loadingObserver = androidx.lifecycle.Observer<List<com.dortedor.app.model.Movie>> { movies ->
            if (!movies.isNullOrEmpty()) {
                // An empty or null list is ignored; LiveData also delivers an already loaded value
                // on subscribe, so cached data moves on at once.
                proceedToHome()
            }
        }
        // Bound to this activity's lifecycle, so the observer is dropped automatically when the
        // activity is destroyed.
        com.dortedor.app.repository.MovieRepository.allMovies.observe(this, loadingObserver)

        // Fallback timeout: Proceed to home screen if loading takes more than 8 seconds
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            // The handler callback is not cancelled; after a transition it finds hasTransitioned
            // set or the activity finishing and does nothing.
            proceedToHome()
        }, 8000L)
    }

    /**
     * Set only by setupQrLoginIfAvailable; onDestroy uses it to detach the listener from the same
     * session path.
     */
    private var qrSessionId: String? = null
    private var qrValueEventListener: ValueEventListener? = null

    /**
     * Shows a random session id as a QR code and listens at qr_logins/<id> for another client to
     * approve it. An approved session with a uid logs in exactly like a password login.
     */
    private fun setupQrLoginIfAvailable() {
        // Layouts without the QR image view skip the whole feature, including the listener.
        val ivQrCode = findViewById<ImageView>(com.dortedor.app.R.id.iv_qr_code) ?: return
        val pbQrLoading = findViewById<android.widget.ProgressBar>(com.dortedor.app.R.id.pb_qr_loading)
        
        qrSessionId = UUID.randomUUID().toString()
        
        try {
            val barcodeEncoder = BarcodeEncoder()
            val hints = java.util.EnumMap<com.google.zxing.EncodeHintType, Any>(com.google.zxing.EncodeHintType::class.java)
            // A one-module quiet zone keeps the 400×400 bitmap mostly code instead of border.
            hints[com.google.zxing.EncodeHintType.MARGIN] = 1
            val bitmap = barcodeEncoder.encodeBitmap(qrSessionId!!, com.google.zxing.BarcodeFormat.QR_CODE, 400, 400, hints)
            ivQrCode.setImageBitmap(bitmap)
            pbQrLoading?.visibility = android.view.View.GONE
            ivQrCode.visibility = android.view.View.VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Failed to generate QR Code", Toast.LENGTH_SHORT).show()
            pbQrLoading?.visibility = android.view.View.GONE
        }

        // The listener is attached even if bitmap generation failed.
        val qrRef = database.getReference("OMNIX-OTT USERS").child("qr_logins").child(qrSessionId!!)
        qrValueEventListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    val status = snapshot.child("status").value?.toString()
                    val uid = snapshot.child("uid").value?.toString()
                    // Only an approved status with a non-empty uid completes the login; other
                    // changes to the node are ignored.
                    if (status == "approved" && !uid.isNullOrEmpty()) {
                        // The listener is detached and the session node deleted before logging in,
                        // so the removal's own change and any later writes cannot trigger a second
                        // login.
                        qrRef.removeEventListener(this)
                        qrRef.removeValue()
                        
                        SecurePrefsHelper.saveCustomUserId(this@LoginActivity, uid)
                        updateLastLogin(uid)
                        Toast.makeText(this@LoginActivity, "QR Login Successful!", Toast.LENGTH_SHORT).show()
                        gotoHome()
                    }
                }
            }
            override fun onCancelled(error: DatabaseError) {
                android.util.Log.e("LoginActivity", "QR Listener cancelled: ${error.message}")
            }
        }
        qrRef.addValueEventListener(qrValueEventListener!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a screen that set up QR login has a listener to detach; a new reference to the same
        // path identifies the listener by that path.
        if (qrSessionId != null && qrValueEventListener != null) {
            database.getReference("OMNIX-OTT USERS").child("qr_logins")
                .child(qrSessionId!!)
                .removeEventListener(qrValueEventListener!!)
        }
    }
}
