package com.dortedor.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.dortedor.app.utils.SecurePrefsHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object SubscriptionHelper {
    private const val TAG = "SubscriptionHelper"
    private const val DATE_FORMAT = "dd-MM-yyyy"
    
    private var cachedStatus: Boolean? = null
    private var cachedUserDetails: Map<String, Any?> = emptyMap()
    private var prefs: SharedPreferences? = null
    private var appContext: Context? = null

    /**
     * Call this before any status check. Until then appContext and prefs are null, so
     * refreshStatus finds no user ID, reports free and persists nothing.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        prefs = context.getSharedPreferences("omnix_prefs", Context.MODE_PRIVATE)
        // Restores only if a status was saved before. Otherwise cachedStatus stays null and the
        // first check waits for the network. The restored details never hold "userNotFound",
        // because that key is not persisted.
        if (prefs?.contains("is_premium") == true) {
            cachedStatus = prefs?.getBoolean("is_premium", false)
            cachedUserDetails = mapOf(
                "name" to (prefs?.getString("user_name", "User") ?: "User"),
                "email" to (prefs?.getString("user_email", "No Email") ?: "No Email"),
                "phone" to (prefs?.getString("user_phone", "No Phone") ?: "No Phone"),
                "plan" to (prefs?.getString("user_plan", "Free") ?: "Free"),
                "expiryDate" to (prefs?.getString("user_expiry", "") ?: ""),
                "photoUrl" to (prefs?.getString("user_photo", "") ?: "")
            )
            Log.d(TAG, "Restored subscription status from cache: $cachedStatus")
        }
    }

    interface SubscriptionStatusCallback {
        fun onStatusChecked(isPremium: Boolean, userDetails: Map<String, Any?>)
    }

    /**
     * Checks the current user's subscription status
     * @param alwaysRefreshCallback If true and a cached status exists, the callback is
     * invoked again with the result of the background refresh.
     */
    fun checkSubscriptionStatus(callback: SubscriptionStatusCallback, alwaysRefreshCallback: Boolean = true) {
        // With a cache, the callback fires synchronously here and may fire a second time later
        // with the refreshed result. Callers must tolerate both calls.
        if (cachedStatus != null) {
            Log.d(TAG, "Returning cached status: $cachedStatus")
            // Immediately provide the cached status
            callback.onStatusChecked(cachedStatus!!, cachedUserDetails)
            
            // Trigger a fresh check in the background to keep cache current
            refreshStatus(if (alwaysRefreshCallback) callback else null)
            return
        } else {
            // No cached status yet; fetch it
            refreshStatus(callback)
            return
        }
    }

    /**
     * Fetches the current status from the membership API
     */
    fun refreshStatus(callback: SubscriptionStatusCallback? = null) {
        var userId: String? = null
        
        appContext?.let {
            userId = SecurePrefsHelper.getCustomUserId(it)
        }
        
        // The ID from SecurePrefsHelper takes priority. The saved TV UID is used only when that ID
        // is null.
        if (userId == null) {
            // Fall back to the saved TV UID
            userId = prefs?.getString("saved_uid_tv", null)
        }
        
        // Without any ID, free is cached and persisted, so a later init restores false as well.
        if (userId == null) {
            Log.d(TAG, "User not logged in and no persistent UID. Status: FREE")
            updateCache(false, emptyMap())
            callback?.onStatusChecked(false, emptyMap())
            return
        }
        
        // Get the dynamic API base URL from Firebase
        val apiRef = FirebaseDatabase.getInstance().getReference("membership_plans/apiurl/url")
        apiRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(apiSnapshot: DataSnapshot) {
                var baseUrl = apiSnapshot.getValue(String::class.java)
                
                // A missing API URL counts as free but not as "user not found". That flag is set
                // only when the API answers 404 for this user.
                if (baseUrl.isNullOrEmpty()) {
                    // No API URL configured: treat as free
                    processSubscriptionAndReturn("Free", "", "User", "No Email", "Not Found", "", userNotFound = false, callback)
                    return
                }
                
                val url = if (baseUrl.endsWith("/")) {
                    "${baseUrl}userinfo/$userId"
                } else {
                    "$baseUrl/userinfo/$userId"
                }
                
                // Fetch user's membership info using OkHttp in the background
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val client = OkHttpClient()
                        val request = Request.Builder().url(url).build()
                        val response = client.newCall(request).execute()
                        val responseData = response.body?.string()
                        
                        var plan = "Free"
                        var expiryDateStr = ""
                        var name = "User"
                        var email = "No Email"
                        var phone = "Not Found"
                        var photoUrl = ""
                        var userNotFound = false
                        
                        // A non-2xx response or null body keeps the free defaults; only a 404
                        // flags userNotFound. Malformed JSON throws and lands in the catch below.
                        if (response.isSuccessful && responseData != null) {
                            // User found in API
                            val json = JSONObject(responseData)
                            
                            if (json.has("plan")) plan = json.getString("plan")
                            if (json.has("expiryDate")) expiryDateStr = json.getString("expiryDate")
                            if (json.has("displayName")) name = json.getString("displayName")
                            if (json.has("email")) email = json.getString("email")
                            if (json.has("phoneNumber")) phone = json.getString("phoneNumber")
                            if (json.has("photoUrl")) photoUrl = json.getString("photoUrl")
                        } else {
                            // user not found, or an error occurred in the API
                            userNotFound = response.code == 404
                        }
                        
                        // The result is handed back on the main thread, so callbacks may touch UI.
                        withContext(Dispatchers.Main) {
                            processSubscriptionAndReturn(plan, expiryDateStr, name, email, phone, photoUrl, userNotFound, callback)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error fetching from API", e)
                        withContext(Dispatchers.Main) {
                            processSubscriptionAndReturn("Free", "", "User", "No Email", "Not Found", "", userNotFound = false, callback)
                        }
                    }
                }
            }

            override fun onCancelled(apiError: DatabaseError) {
                // A failed or denied database read is treated like a missing API URL: free, and
                // userNotFound stays false.
                processSubscriptionAndReturn("Free", "", "User", "No Email", "Not Found", "", userNotFound = false, callback)
            }
        })
    }

    private fun processSubscriptionAndReturn(
        plan: String,
        expiryDateStr: String,
        name: String,
        email: String,
        phone: String,
        photoUrl: String,
        userNotFound: Boolean,
        callback: SubscriptionStatusCallback?
    ) {
        // UserDetails Map to pass back
        val userDetails = mapOf(
            "name" to name,
            "email" to email,
            "phone" to phone,
            "plan" to plan,
            "expiryDate" to expiryDateStr,
            "photoUrl" to photoUrl,
            "userNotFound" to userNotFound
        )

        // Check if plan matches Premium and has not expired
        var isPremium = false
        // The plan match ignores case, so "premium" and "PREMIUM" also qualify, but only while
        // unexpired.
        if (plan.equals("Premium", ignoreCase = true)) {
            val isExpired = isSubscriptionExpired(expiryDateStr)
                
            if (isExpired) {
                Log.d(TAG, "Premium subscription expired on $expiryDateStr. Status: FREE")
                isPremium = false
            } else {
                Log.d(TAG, "Premium subscription active until $expiryDateStr. Status: PREMIUM")
                isPremium = true
            }
        } else {
            Log.d(TAG, "Plan is $plan. Status: FREE")
            isPremium = false
        }

        updateCache(isPremium, userDetails)
        callback?.onStatusChecked(isPremium, userDetails)
    }

    /**
     * Passing a null to putString removes that key. An empty details map therefore clears the
     * saved profile, and init falls back to "User", "No Email" and the other defaults.
     */
    private fun updateCache(isPremium: Boolean, details: Map<String, Any?>) {
        cachedStatus = isPremium
        cachedUserDetails = details
        prefs?.edit()?.apply {
            putBoolean("is_premium", isPremium)
            putString("user_name", details["name"] as? String)
            putString("user_email", details["email"] as? String)
            putString("user_phone", details["phone"] as? String)
            putString("user_plan", details["plan"] as? String)
            putString("user_expiry", details["expiryDate"] as? String)
            putString("user_photo", details["photoUrl"] as? String)
            apply()
        }
    }

    /**
     * Clears the cached subscription status and the stored preferences
     */
    fun clearCache() {
        cachedStatus = null
        cachedUserDetails = emptyMap()
        // This clears every key in omnix_prefs, including saved_uid_tv. A later refresh without a
        // custom user ID then reports free.
        prefs?.edit()?.clear()?.apply()
    }

    /**
     * Get current status synchronously if available
     */
    fun isPremiumUser(): Boolean {
        // A null status, meaning nothing fetched or restored yet, counts as not premium.
        return cachedStatus == true
    }

    /**
     * Check if a date in DD-MM-YYYY format has expired
     */
    fun isSubscriptionExpired(expiryDateStr: String): Boolean {
        // An empty string, "N/A", or any unparseable value counts as expired, so premium is
        // granted only for a readable date.
        if (expiryDateStr.isEmpty() || expiryDateStr.equals("N/A", ignoreCase = true)) return true
        
        try {
            val sdf = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
            val expiryDateObj = sdf.parse(expiryDateStr)
            if (expiryDateObj != null) {
                // The expiry date stays valid until 23:59:59
                val calendar = Calendar.getInstance()
                calendar.time = expiryDateObj
                // The expiry day itself remains valid through 23:59:59 local time. The
                // subscription becomes expired only once the following day begins.
                calendar.set(Calendar.HOUR_OF_DAY, 23)
                calendar.set(Calendar.MINUTE, 59)
                calendar.set(Calendar.SECOND, 59)
                
                val expiryDateEndOfDay = calendar.time
                
                return expiryDateEndOfDay.before(Date())
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing date: $expiryDateStr", e)
        }
        return true // Default to expired on error
    }

    /**
     * Opens the premium purchase screen
     */
    fun showPremiumDialog(activity: Activity) {
        val intent = Intent(activity, PrimeBuyActivity::class.java)
        activity.startActivity(intent)
    }
}
