/*
 * Shows membership plans loaded from Firebase Realtime Database and lets a logged-in user pay
 * through a UPI link or QR code, then file the transaction ID as a pending payment request.
 * onCreate binds the views and shows the login state, then starts two independent single reads:
 * one for the plan list and one for the payee address. The upiId field is the only state shared
 * between calls; it is read each time a payment dialog is built. Tapping a plan runs
 * initiatePurchase, then showPaymentDialog, then submitPaymentRequest. Nothing here grants
 * membership: the stored request carries status "pending".
 */
package com.dortedor.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.dortedor.app.adapter.PlanAdapter
import com.dortedor.app.model.MembershipPlan
import com.dortedor.app.utils.LinkManager
import com.dortedor.app.utils.SecurePrefsHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class PrimeBuyActivity : AppCompatActivity() {

    private lateinit var rvPlans: RecyclerView
    private lateinit var loadingProgressBar: View
    private lateinit var tvLoginStatus: TextView
    private lateinit var tvValidUntil: TextView
    /**
     * Payee address placed in the UPI URI; it is replaced only if fetchUpiId returns a non-empty
     * value, and a dialog opened before that read finishes uses this default.
     */
    private var upiId: String = "payments@upi"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prime_buy)

        // Lets the layout extend under the status bar, which the next line makes transparent.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        window.statusBarColor = Color.TRANSPARENT

        rvPlans = findViewById(R.id.rv_plans_list)
        loadingProgressBar = findViewById(R.id.loading_plans)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        tvLoginStatus = findViewById(R.id.tv_login_status)
        tvValidUntil = findViewById(R.id.tv_valid_until)
        // Must run after both TextViews are bound, since it writes to them right away.
        loadUserDetails()

        findViewById<View>(R.id.btn_telegram_support)?.setOnClickListener {
            val url = LinkManager.telegramadmin
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        }

        // Both reads are asynchronous and unordered, so the plan grid can be tappable before the
        // UPI address arrives.
        setupPlansList()
        fetchUpiId()
    }

    private fun fetchUpiId() {
        val db = FirebaseDatabase.getInstance()
        db.getReference("membership_plans/upiid")
            .addListenerForSingleValueEvent(object: ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Uses toString so a non-string node still works; a null or empty value, or a
                    // cancelled read, keeps the current address.
                    val fetchedUpi = snapshot.value?.toString()
                    if (!fetchedUpi.isNullOrEmpty()) {
                        upiId = fetchedUpi
                    }
                }
                override fun onCancelled(error: DatabaseError) {}
            })
    }

    private fun loadUserDetails() {
        // An empty or missing stored user ID counts as logged out.
        val uid = SecurePrefsHelper.getCustomUserId(this)
        if (uid.isNullOrEmpty()) {
            tvLoginStatus.text = "Log in >"
            tvValidUntil.text = "Not Available"
            tvLoginStatus.setOnClickListener {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        } else {
            tvLoginStatus.text = "User"
            tvValidUntil.text = "Checking..."

            // The callback writes to the views directly; this code does not switch threads.
            SubscriptionHelper.checkSubscriptionStatus(object : SubscriptionHelper.SubscriptionStatusCallback {
                override fun onStatusChecked(isPremium: Boolean, userDetails: Map<String, Any?>) {
                    val name = userDetails["name"] as? String ?: "User"
                    val expiry = userDetails["expiryDate"] as? String ?: ""

                    tvLoginStatus.text = name

                    // Both an empty expiry and "N/A" in any letter case count as having no valid
                    // date.
                    if (expiry.isNotEmpty() && !expiry.equals("N/A", ignoreCase = true)) {
                        tvValidUntil.text = "Valid Until $expiry"
                    } else {
                        tvValidUntil.text = "Not Available"
                    }
                }
            })
        }
    }

    private fun setupPlansList() {
        rvPlans.layoutManager = GridLayoutManager(this, 2)

        val db = FirebaseDatabase.getInstance()
        val ref = db.getReference("membership_plans/india")

        loadingProgressBar.visibility = View.VISIBLE

        ref.addListenerForSingleValueEvent(object: ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val plansList = mutableListOf<MembershipPlan>()
                for (child in snapshot.children) {
                    try {
                        // A missing child becomes the string "null", not an exception; for days
                        // that becomes 0, so such a plan sorts first.
                        val days = child.child("days").value.toString().toIntOrNull() ?: 0
                        val price = child.child("price").value.toString()
                        val currency = child.child("currency").value.toString()
                        val type = child.child("type").value.toString()
                        val key = child.key ?: ""
                        plansList.add(MembershipPlan(key, days, price, currency, type))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Sorts by duration in ascending order, for example 30, 90, 365 days.
                plansList.sortBy { it.days }

                // An empty list hides the spinner but leaves the grid without an adapter, so the
                // screen stays blank with no message.
                if (plansList.isNotEmpty()) {
                    loadingProgressBar.visibility = View.GONE
                    rvPlans.adapter = PlanAdapter(plansList) { selectedPlan ->
                        initiatePurchase(selectedPlan)
                    }
                } else {
                    loadingProgressBar.visibility = View.GONE
                }
            }

            // A failed read only hides the spinner; no error is shown.
            override fun onCancelled(error: DatabaseError) {
                loadingProgressBar.visibility = View.GONE
            }
        })
    }

    private fun initiatePurchase(plan: MembershipPlan) {
        // The user ID is read again at tap time because the user may have logged out after the
        // screen opened.
        val uid = SecurePrefsHelper.getCustomUserId(this)

        if (uid.isNullOrEmpty()) {
            startActivity(Intent(this, LoginActivity::class.java))
            return
        }

        // The user record is read only to get a display name; both failure paths fall back to
        // "User", so the dialog still opens.
        val userRef = FirebaseDatabase.getInstance().getReference("OMNIX-OTT USERS/$uid")
        loadingProgressBar.visibility = View.VISIBLE

        userRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                loadingProgressBar.visibility = View.GONE
                val name = snapshot.child("displayName").value as? String ?: "User"
                showPaymentDialog(plan, name, uid)
            }

            override fun onCancelled(error: DatabaseError) {
                loadingProgressBar.visibility = View.GONE
                showPaymentDialog(plan, "User", uid)
            }
        })
    }

    private fun showPaymentDialog(plan: MembershipPlan, name: String, uid: String) {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_payment_qr, null)
        val dialog = AlertDialog.Builder(this, R.style.TransparentDialog)
            .setView(view)
            .create()

        val tvPlanDetails = view.findViewById<TextView>(R.id.tv_dialog_plan_details)
        val ivQrCode = view.findViewById<ImageView>(R.id.iv_qr_code)
        val btnPayLocalApp = view.findViewById<View>(R.id.btn_pay_local_app)
        val etTransactionId = view.findViewById<EditText>(R.id.et_transaction_id)
        val btnPaidConfirm = view.findViewById<View>(R.id.btn_paid_confirm)
        val btnClose = view.findViewById<View>(R.id.btn_close_dialog)

        // The rupee sign is hard-coded, whatever plan.currency holds.
        tvPlanDetails.text = "${plan.type.uppercase()} Plan - ₹${plan.price}"

        // The QR code and the app button share this URI. It carries only the payee address and
        // name, with no amount, so the payer must enter the price.
        val upiUri = "upi://pay?pa=$upiId&pn=Demo%20Merchant"
        val qrBitmap = generateQRCode(upiUri)
        if (qrBitmap != null) {
            ivQrCode.setImageBitmap(qrBitmap)
        }

        // PAY WITH UPI APP
        btnPayLocalApp.setOnClickListener {
            // If no app can handle the UPI scheme, the exception path shows a toast instead of
            // crashing.
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(upiUri)
                val chooser = Intent.createChooser(intent, "Pay with...")
                startActivity(chooser)
            } catch (e: Exception) {
                Toast.makeText(this@PrimeBuyActivity, "No UPI apps found", Toast.LENGTH_SHORT).show()
            }
        }

        // PAID CONFIRM BUTTON
        btnPaidConfirm.setOnClickListener {
            // Trimmed input is checked; a blank ID keeps the dialog open.
            val txnId = etTransactionId.text.toString().trim()
            if (txnId.isEmpty()) {
                Toast.makeText(this@PrimeBuyActivity, "Please enter Transaction ID / UID", Toast.LENGTH_SHORT).show()
            } else {
                // The dialog closes at once; the outcome of the write is shown later as a toast
                // from the completion listener.
                submitPaymentRequest(name, uid, plan, txnId)
                dialog.dismiss()
            }
        }

        btnClose.setOnClickListener { dialog.dismiss() }

        dialog.show()
        // Applied after show(), once the dialog window exists, so the dialog spans the full width.
        dialog.window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun generateQRCode(text: String): Bitmap? {
        return try {
            val writer = MultiFormatWriter()
            // Requests 512×512, but the loops use bitMatrix's own width and height.
            val bitMatrix = writer.encode(
                text,
                BarcodeFormat.QR_CODE,
                512,
                512
            )
            val width = bitMatrix.width
            val height = bitMatrix.height
            // Pixels are stored row by row, one ARGB int each; for example, x=3, y=2 lands at
            // index 2*width+3.
            val pixels = IntArray(width * height)
            val moduleColor = Color.parseColor("#D4AF37")
            val backgroundColor = Color.parseColor("#0D0D14")
            for (y in 0 until height) {
                val offset = y * width
                for (x in 0 until width) {
                    // Set modules get the gold colour and clear ones the dark background.
                    pixels[offset + x] = if (bitMatrix.get(x, y)) moduleColor else backgroundColor
                }
            }
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun submitPaymentRequest(name: String, uid: String, plan: MembershipPlan, txnId: String) {
        try {
            val db = FirebaseDatabase.getInstance()
            val paymentRequestsRef = db.getReference("payment_requests")
            // push() generates a unique key without writing anything; a random UUID is used if it
            // returns null.
            val requestId = paymentRequestsRef.push().key ?: UUID.randomUUID().toString()

            // Uses device-local time with no zone stored, so times from different zones can't be
            // compared directly.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val timestampStr = sdf.format(Date())

            // Every value is a string, including planDays, so the stored record has one value
            // type.
            val requestData = mapOf(
                "id" to requestId,
                "uid" to uid,
                "name" to name,
                "planType" to plan.type.uppercase(),
                "planPrice" to plan.price,
                "planDays" to plan.days.toString(),
                "txnId" to txnId,
                "timestamp" to timestampStr,
                "status" to "pending"
            )

            // Writing under requestId keeps the record's "id" field equal to its key.
            paymentRequestsRef.child(requestId).setValue(requestData).addOnCompleteListener { requestTask ->
                if (requestTask.isSuccessful) {
                    Toast.makeText(this@PrimeBuyActivity, "Payment Request Submitted for Approval!", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@PrimeBuyActivity, "Failed to submit request.", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            Toast.makeText(this@PrimeBuyActivity, "Error submitting request", Toast.LENGTH_SHORT).show()
        }
    }
}
