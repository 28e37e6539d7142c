/*
 * Builds the account screen for the current user. It takes the user id from secure storage or
 * shared preferences and fills the profile, plan and expiry views from SubscriptionHelper. It then
 * reads that user's payment requests once from Firebase Realtime Database and lists them newest
 * first. Buttons open the plan purchase screen, log out, or start a camera QR scan whose session
 * id is approved for a TV by writing the user id into a qr_logins node. The current* fields are
 * filled by the subscription callback and read later when an upgrade message is built. Both result
 * launchers are properties, so they are registered before the activity starts.
 */
package com.dortedor.app

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.dortedor.app.adapter.PlanAdapter
import com.dortedor.app.databinding.ActivityAccountSettingsBinding
import com.dortedor.app.model.MembershipPlan
import com.dortedor.app.utils.LinkManager
import com.dortedor.app.utils.SecurePrefsHelper
import com.dortedor.app.utils.SidebarUtils
import com.dortedor.app.utils.TopNavigationHelper

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Keeps all screen state in plain fields that are not saved across recreation, so every onCreate
 * reloads everything from storage and the network.
 */
class AccountSettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAccountSettingsBinding
    /**
     * Id used both for the payment history query and the UID label; it is set in loadUserData and
     * stays empty for a guest.
     */
    private var currentUid = ""
    /**
     * These four fields are copied from the subscription callback and read only by
     * sendUpgradeMessage; until that callback arrives they hold empty strings.
     */
    private var currentName = ""
    private var currentEmail = ""
    private var currentPlan = ""
    private var currentExpiry = ""

    private fun encodeEmail(email: String): String {
        return email.replace(".", "_dot_").replace("@", "_at_")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // Lets content draw behind the status and navigation bars, and the next flag makes the
        // window paint the bar backgrounds itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        
        // The secure-storage id wins over the saved preference id; if both are null or empty,
        // loadUserData(null) shows the guest state.
        val currentCustomUid = SecurePrefsHelper.getCustomUserId(this)
        val prefs = getSharedPreferences("omnix_prefs", MODE_PRIVATE)
        val savedUid = prefs.getString("saved_uid_tv", null)
        
        if (!currentCustomUid.isNullOrEmpty() || !savedUid.isNullOrEmpty()) {
            val uidToLoad = if (!currentCustomUid.isNullOrEmpty()) currentCustomUid else savedUid
            loadUserData(uidToLoad)
        } else {
            loadUserData(null)
        }

        findViewById<View>(R.id.btn_back)?.setOnClickListener { finish() }

        binding.btnLogout?.setOnClickListener {
            performLogout()
        }

        binding.btnUpgrade?.setOnClickListener {
            handleUpgradeClick()
        }

        findViewById<View>(R.id.btn_scan_login)?.setOnClickListener {
            // With the permission already granted the scanner opens at once; otherwise the
            // permission launcher asks and its callback opens the scanner only on a grant.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startQrScanner()
            } else {
                requestPermissionLauncher.launch(android.Manifest.permission.CAMERA)
            }
        }

        setupBottomNavigation()
        TopNavigationHelper.setupNavigation(this, 0)
        SidebarUtils.setupSidebar(this)
    }

    private fun setupBottomNavigation() {
    }

    /**
     * Shows either a guest profile or the real one, and the real one comes from an asynchronous
     * SubscriptionHelper callback. The saved preference id is read again here, so a null argument
     * still loads a user when a saved id exists.
     */
    private fun loadUserData(currentCustomUid: String?) {
        val prefs = getSharedPreferences("omnix_prefs", MODE_PRIVATE)
        val savedUid = prefs.getString("saved_uid_tv", null)
        
        // Guest path: fixed labels, no premium ring, a generated "Guest" avatar, and no database
        // or subscription calls at all.
        if (currentCustomUid.isNullOrEmpty() && savedUid.isNullOrEmpty()) {
            binding.textViewPlan?.text = "FREE"
            binding.textViewName?.text = "Guest"
            binding.textViewEmail?.text = "No Email"
            binding.textViewExpiry?.text = "N/A"
            binding.textViewUID?.text = "N/A"
            binding.textViewExpiry?.visibility = View.GONE
            
            findViewById<ImageView>(R.id.iv_premium_ring)?.visibility = View.GONE
            
            binding.imgProfileInternal?.let { img ->
                img.clearColorFilter()
                val defaultAvatarUrl = "https://ui-avatars.com/api/?name=${URLEncoder.encode("Guest", "UTF-8")}&background=D4AF37&color=fff&size=256"
                Glide.with(this)
                    .load(defaultAvatarUrl)
                    .placeholder(R.drawable.ic_person)
                    .error(R.drawable.ic_person)
                    .circleCrop()
                    .into(img)
            }
            return
        }
        
        // An empty but non-null argument is kept as is and does not fall back to the saved id;
        // onCreate only passes a non-empty secure id or the saved id.
        currentUid = currentCustomUid ?: savedUid ?: ""
        // This also starts the payment history query, so currentUid must already be assigned at
        // this point.
        updateUidDisplay()

        SubscriptionHelper.checkSubscriptionStatus(object : SubscriptionHelper.SubscriptionStatusCallback {
            override fun onStatusChecked(isPremium: Boolean, userDetails: Map<String, Any?>) {
                // The callback can arrive after the user has left the screen, so the views are not
                // touched once the activity is finishing or destroyed.
                if (isFinishing || isDestroyed) return

                // Each value falls back to a default when it is missing or is not a String, for
                // example a numeric expiry shows "N/A".
                val name = userDetails["name"] as? String ?: "User"
                val email = userDetails["email"] as? String ?: "No Email"
                val phone = userDetails["phone"] as? String ?: ""
                val plan = userDetails["plan"] as? String ?: "Free"
                val expiry = userDetails["expiryDate"] as? String ?: "N/A"
                val photoUrl = userDetails["photoUrl"] as? String

                currentName = name
                currentEmail = email
                currentPlan = plan
                currentExpiry = expiry

                // ifEmpty also covers values stored as empty strings, which the earlier ?:
                // defaults let through.
                binding.textViewName?.text = name.ifEmpty { "User" }
                binding.textViewEmail?.text = email.ifEmpty { "No Email" }
                
                binding.textViewPlan?.text = if (isPremium) "PREMIUM" else "FREE"
                
                // Premium shows the expiry row and the crown and gives the avatar a gold-toned
                // stroke; free hides both and uses a white stroke.
                if (isPremium) {
                    binding.textViewPlan?.text = "PREMIUM"
                    binding.textViewExpiry?.text = expiry
                    binding.expiryContainer?.visibility = View.VISIBLE
                    binding.imgCrown?.visibility = View.VISIBLE
                    
                    binding.imgProfileInternal?.strokeColor = ColorStateList.valueOf(Color.parseColor("#D4AF37"))
                } else {
                    binding.textViewPlan?.text = "FREE"
                    binding.expiryContainer?.visibility = View.GONE
                    binding.imgCrown?.visibility = View.GONE
                    binding.imgProfileInternal?.strokeColor = ColorStateList.valueOf(Color.parseColor("#FFFFFF"))
                }

                binding.imgProfileInternal?.let { img ->
                    img.clearColorFilter()
                    // Without a stored photo, an avatar image is requested from a public avatar
                    // service with the URL-encoded name, so "Jo Ann" becomes "Jo+Ann" in the
                    // query.
                    val avatarUrl = if (photoUrl.isNullOrEmpty()) {
                        val encodedName = URLEncoder.encode(name.ifEmpty { "User" }, "UTF-8")
                        "https://ui-avatars.com/api/?name=$encodedName&background=D4AF37&color=fff&size=256"
                    } else photoUrl
                    
                    Glide.with(this@AccountSettingsActivity)
                        .load(avatarUrl)
                        .placeholder(R.drawable.ic_person)
                        .error(R.drawable.ic_person)
                        .circleCrop()
                        .into(img)
                }
            }
        })
    }

    /**
     * Updates the label and then loads the history, so every change of the id triggers a fresh
     * history query.
     */
    private fun updateUidDisplay() {
        binding.textViewUID?.text = currentUid
        loadPlanHistory()
    }

    /**
     * Reads every payment_requests entry whose uid equals currentUid once and rebuilds the history
     * list from it.
     */
    private fun loadPlanHistory() {
        val db = com.google.firebase.database.FirebaseDatabase.getInstance()
        val requestsRef = db.getReference("payment_requests")
        // If the layout lacks either view, the method returns before any query is made.
        val llPlanHistoryContainer = findViewById<LinearLayout>(R.id.ll_plan_history_container) ?: return
        val tvEmptyHistory = findViewById<TextView>(R.id.tv_empty_history) ?: return

        val query = requestsRef.orderByChild("uid").equalTo(currentUid)

        query.addListenerForSingleValueEvent(object : com.google.firebase.database.ValueEventListener {
            override fun onDataChange(snapshot: com.google.firebase.database.DataSnapshot) {
                // A late result after the screen has closed is dropped.
                if (isFinishing || isDestroyed) return

                // removeAllViews also detaches the empty-state text, so it is added back as the
                // first child before any history rows are appended.
                llPlanHistoryContainer.removeAllViews()
                llPlanHistoryContainer.addView(tvEmptyHistory) // Re-add empty history text view container

                if (!snapshot.exists()) {
                    tvEmptyHistory.visibility = View.VISIBLE
                    return
                }

                tvEmptyHistory.visibility = View.GONE

                // To show newest purchases first, convert to list and reverse sort by timestamp string
                val children = ArrayList<com.google.firebase.database.DataSnapshot>()
                for (child in snapshot.children) {
                    children.add(child)
                }
                // The timestamps use the "yyyy-MM-dd HH:mm:ss" layout parsed below, so descending
                // string order is also newest-first time order; a missing timestamp becomes the
                // string "null".
                children.sortByDescending { it.child("timestamp").value.toString() }

                children.forEach { child ->
                    val history = layoutInflater.inflate(R.layout.item_plan_history, llPlanHistoryContainer, false)

                    val planNameTxt = history.findViewById<TextView>(R.id.tv_history_plan_name)
                    val statusTxt = history.findViewById<TextView>(R.id.tv_history_status)
                    val priceTxt = history.findViewById<TextView>(R.id.tv_history_price)
                    val purchaseDateTxt = history.findViewById<TextView>(R.id.tv_history_purchase_date)
                    val expiryDateTxt = history.findViewById<TextView>(R.id.tv_history_expiry_date)
                    val totalDaysTxt = history.findViewById<TextView>(R.id.tv_history_total_days)
                    val daysRemainingTxt = history.findViewById<TextView>(R.id.tv_history_days_remaining)
                    val txnTxt = history.findViewById<TextView>(R.id.tv_history_txn)

                    val planType = child.child("planType").value.toString()
                    val planPrice = child.child("planPrice").value.toString()
                    // A missing value becomes "0" and non-numeric text becomes 0, so planDays is
                    // never null, for example "30" gives 30 and "abc" gives 0.
                    val planDaysStr = child.child("planDays").value?.toString() ?: "0"
                    val planDays = planDaysStr.toIntOrNull() ?: 0
                    val status = child.child("status").value.toString()
                    val timestamp = child.child("timestamp").value.toString()
                    val txnId = child.child("txnId").value.toString()

                    // If parsing fails, the row shows the raw timestamp as the purchase date and
                    // "N/A" for expiry and days left.
                    var computedPurchaseDate = timestamp
                    var computedExpiryDate = "N/A"
                    var computedDaysRemaining = "N/A"

                    try {
                        val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        val parsedDate = timestampFormat.parse(timestamp)
                        if (parsedDate != null) {
                            val displayFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
                            computedPurchaseDate = displayFormat.format(parsedDate)

                            // Calculate expiring date
                            val calendar = Calendar.getInstance()
                            calendar.time = parsedDate
                            // The expiry is the purchase moment plus planDays calendar days, with
                            // the time of day kept.
                            calendar.add(Calendar.DAY_OF_YEAR, planDays)
                            computedExpiryDate = displayFormat.format(calendar.time)

                            // Calculate days remaining left
                            val today = Calendar.getInstance().time
                            val diffInMillis = calendar.time.time - today.time
                            // Integer division truncates toward zero. A purchase exactly 10 days
                            // ago on a 30-day plan leaves 20×86,400,000 ms, which shows "20 Days";
                            // 20 hours left gives 0 and shows "Expired".
                            val daysRem = diffInMillis / (1000 * 60 * 60 * 24)
                            computedDaysRemaining = if (daysRem > 0) {
                                "$daysRem Days"
                            } else {
                                "Expired"
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    planNameTxt.text = "$planType — $planDays days premium"
                    priceTxt.text = "₹$planPrice Paid"
                    purchaseDateTxt.text = "Purchased: $computedPurchaseDate"
                    expiryDateTxt.text = "Expires: $computedExpiryDate"
                    totalDaysTxt.text = "Total: $planDays Days"
                    daysRemainingTxt.text = "Left: $computedDaysRemaining"
                    txnTxt.text = "Txn ID: $txnId"

                    val gradientDrawable = android.graphics.drawable.GradientDrawable()
                    // The radius is 50 dp converted to pixels, for example 150 px at density 3,
                    // which gives the status badge pill-shaped ends.
                    gradientDrawable.cornerRadius = 50f * resources.displayMetrics.density

                    // Matching is case-insensitive, so "Approved" and "APPROVED" both show as
                    // active.
                    when (status.lowercase()) {
                        "pending" -> {
                            statusTxt.text = "🟡 PENDING"
                            statusTxt.setTextColor(Color.parseColor("#f59e0b"))
                            gradientDrawable.setColor(Color.parseColor("#20f59e0b"))
                            statusTxt.background = gradientDrawable
                        }
                        "approved" -> {
                            statusTxt.text = "🟢 ACTIVE"
                            statusTxt.setTextColor(Color.parseColor("#10b981"))
                            gradientDrawable.setColor(Color.parseColor("#2010b981"))
                            statusTxt.background = gradientDrawable
                        }
                        "rejected" -> {
                            statusTxt.text = "🔴 REJECTED"
                            statusTxt.setTextColor(Color.parseColor("#ef4444"))
                            gradientDrawable.setColor(Color.parseColor("#20ef4444"))
                            statusTxt.background = gradientDrawable
                        }
                        else -> {
                            // Any other status is shown uppercased with the default text color,
                            // and a missing status shows "NULL".
                            statusTxt.text = status.uppercase()
                            gradientDrawable.setColor(Color.parseColor("#20FFFFFF"))
                            statusTxt.background = gradientDrawable
                        }
                    }

                    llPlanHistoryContainer.addView(history)
                }
            }

            // On a failed or denied read, the empty-state view is reused to show the error text.
            override fun onCancelled(error: com.google.firebase.database.DatabaseError) {
                if (isFinishing || isDestroyed) return
                tvEmptyHistory.visibility = View.VISIBLE
                tvEmptyHistory.text = "Failed to load history"
            }
        })
    }

    private fun handleUpgradeClick() {
        val intent = Intent(this, PrimeBuyActivity::class.java)
        startActivity(intent)
    }

    /**
     * Shows a dialog with a spinner at once and fills it when the single read of
     * membership_plans/india returns; choosing a plan closes the dialog and sends the upgrade
     * message.
     */
    private fun fetchPlansAndShowDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_plan_selection, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        // A transparent window background lets the dialog layout's own shape show instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val progressBar = dialogView.findViewById<ProgressBar>(R.id.progress_bar_plans)
        val recyclerView = dialogView.findViewById<RecyclerView>(R.id.rv_plans)
        val btnClose = dialogView.findViewById<View>(R.id.btn_close_dialog)

        btnClose.setOnClickListener { dialog.dismiss() }
        recyclerView.layoutManager = LinearLayoutManager(this)

        val database = FirebaseDatabase.getInstance()
        val plansRef = database.getReference("membership_plans/india")

        plansRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val planList = mutableListOf<MembershipPlan>()
                
                for (planSnapshot in snapshot.children) {
                    try {
                        // Non-numeric or missing days become 0, and a plan that throws while being
                        // read is skipped while the rest are still listed.
                        val daysValue = planSnapshot.child("days").value?.toString()?.toIntOrNull() ?: 0
                        val priceValue = planSnapshot.child("price").value.toString()
                        val currencyValue = planSnapshot.child("currency").value.toString()
                        val typeValue = planSnapshot.child("type").value.toString()
                        val keyValue = planSnapshot.key ?: ""

                        planList.add(MembershipPlan(
                            keyValue,
                            daysValue,
                            priceValue,
                            currencyValue,
                            typeValue
                        ))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Plans are listed from the shortest to the longest duration.
                planList.sortBy { it.days }

                // With no plans, only the spinner is hidden and the list keeps its layout
                // visibility.
                if (planList.isNotEmpty()) {
                    progressBar.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    recyclerView.adapter = PlanAdapter(planList) { selectedPlan ->
                        dialog.dismiss()
                        sendUpgradeMessage(selectedPlan)
                    }
                } else {
                    progressBar.visibility = View.GONE
                }
            }

            override fun onCancelled(error: DatabaseError) {
                progressBar.visibility = View.GONE
            }
        })

        dialog.show()
    }

    /**
     * Builds a text summary of the current and chosen plan and opens LinkManager.telegramadmin
     * with it as a URL-encoded text parameter.
     */
    private fun sendUpgradeMessage(plan: MembershipPlan) {
        try {
            val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            val calendar = Calendar.getInstance()
            val todayDate = sdf.format(calendar.time)
            
            // The new expiry is today plus the plan's days, for example a 30-day plan runs to the
            // date 30 days from now.
            calendar.add(Calendar.DAY_OF_YEAR, plan.days)
            val nextExpiryDate = sdf.format(calendar.time)
            
            // Only the first character is title-cased, so "monthly" becomes "Monthly" and "GOLD"
            // stays "GOLD".
            val selectedPlanTypeFormatted = plan.type.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
            
            val msgText = "Subscription Details ✅\n\n" +
                    "Name: $currentName\n" +
                    "UID: $currentUid\n" +
                    "Email: $currentEmail\n\n" +
                    "Current Plan: $currentPlan\n" +
                    "Current Expiry Date: $currentExpiry\n\n" +
                    "New Plan: $selectedPlanTypeFormatted (${plan.days} Days)\n" +
                    "Price: ₹${plan.price}\n" +
                    "Validity: ${plan.days} Days\n" +
                    "Purchase Date (Today): $todayDate\n" +
                    "New Plan Expiry Date: $nextExpiryDate"
                    
            val adminUrl = LinkManager.telegramadmin
            val encodedMessage = java.net.URLEncoder.encode(msgText, "UTF-8")
            // The parameter is appended with "&" when the link already has a query and with "?"
            // otherwise, so "x?a=1" becomes "x?a=1&text=..." and "x" becomes "x?text=...".
            val finalUrl = if (adminUrl.contains("?")) {
                "$adminUrl&text=$encodedMessage"
            } else {
                "$adminUrl?text=$encodedMessage"
            }

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl))
            startActivity(intent)
        } catch (e: Exception) {
        }
    }

    /**
     * Clears the subscription cache, the preference file, the stored credentials and the custom
     * id, signs out of Google and Firebase, and then replaces the whole task with the login
     * screen.
     */
    private fun performLogout() {
        Toast.makeText(this, "Logging out...", Toast.LENGTH_SHORT).show()
        
        SubscriptionHelper.clearCache()
        
        val prefs = getSharedPreferences("omnix_prefs", MODE_PRIVATE)
        // clear() removes every key in this preference file, including saved_uid_tv, so onCreate
        // will not find an old id afterwards.
        prefs.edit().clear().apply()
        SecurePrefsHelper.clearCredentials(this)
        com.dortedor.app.utils.SecurePrefsHelper.saveCustomUserId(this, null)
        
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
        com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, gso).signOut()
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut()

        val intent = Intent(this, LoginActivity::class.java)
        // Together with finishAffinity, these flags leave the login screen as the only activity,
        // so Back cannot return to account screens.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finishAffinity()
    }

    /**
     * Created as a property so it is registered while the activity is being constructed;
     * registering after the activity has started is not allowed.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            startQrScanner()
        } else {
            Toast.makeText(this, "Camera permission is required to scan QR code", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the scanner limited to QR codes with orientation locked, a beep on success, the
     * capture image kept, and CustomScannerActivity as the camera screen on camera index 0.
     */
    private fun startQrScanner() {
        val options = ScanOptions()
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        options.setPrompt("Align QR code on TV to login")
        options.setCameraId(0)
        options.setBeepEnabled(true)
        options.setBarcodeImageEnabled(true)
        options.setOrientationLocked(true)
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        options.setCaptureActivity(CustomScannerActivity::class.java)
        barcodeLauncher.launch(options)
    }

    /**
     * A cancelled scan returns null contents and does nothing. Otherwise a session id is pulled
     * from the scanned text and passed to approveTvSession.
     */
    private val barcodeLauncher = registerForActivityResult(ScanContract()) { result ->
        if (result.contents != null) {
            val qrContent = result.contents
            Log.d("AccountSettings", "QR Content Scanned: $qrContent")
            
            try {
                val uri = Uri.parse(qrContent)
                val sessionId = uri.getQueryParameter("session")?.trim()
                
                if (!sessionId.isNullOrEmpty()) {
                    Log.d("AccountSettings", "Session ID Extracted: '$sessionId'")
                    approveTvSession(sessionId)
                } else {
                    // Fallback if the URL structure is different
                    val fallbackId = if (qrContent.contains("session=")) {
                        // "... session=AB12&x=1" gives "AB12", and text without "session=" is used
                        // whole as the id once trimmed.
                        qrContent.substringAfter("session=").split("&")[0].trim()
                    } else {
                        qrContent.trim()
                    }
                    Log.d("AccountSettings", "Fallback Session ID: '$fallbackId'")
                    approveTvSession(fallbackId)
                }
            } catch (e: Exception) {
                Log.e("AccountSettings", "Error parsing QR", e)
                Toast.makeText(this, "Scan error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun approveTvSession(sessionId: String) {
        // Only the secure-storage id counts as logged in here; the saved preference id is not
        // accepted.
        val customUid = SecurePrefsHelper.getCustomUserId(this)
        if (customUid.isNullOrEmpty()) {
            Toast.makeText(this, "Please login first", Toast.LENGTH_SHORT).show()
            return
        }

        val db = FirebaseDatabase.getInstance()
        // The scanned id becomes a path segment under qr_logins, so each session writes to its own
        // node.
        val sessionRef = db.getReference("OMNIX-OTT USERS/qr_logins/$sessionId")

        Toast.makeText(this, "Logging in TV...", Toast.LENGTH_SHORT).show()

        Log.d("AccountSettings", "Approving session at: OMNIX-OTT USERS/qr_logins/$sessionId")

        // The TV logs in with the uid alone, so no saved credentials are written to the session
        val updates = mutableMapOf<String, Any?>(
            "uid" to customUid,
            "status" to "approved",
            "createdAt" to ServerValue.TIMESTAMP
        )

        Log.d("AccountSettings", "Approving UID: $customUid for TV")

        // setValue replaces the whole session node with these three fields, and the server fills
        // createdAt with its own time.
        sessionRef.setValue(updates)
            .addOnSuccessListener {
                Toast.makeText(this, "TV Login Approved!", Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener {
                Toast.makeText(this, "Failed to approve session", Toast.LENGTH_SHORT).show()
            }
    }
}
