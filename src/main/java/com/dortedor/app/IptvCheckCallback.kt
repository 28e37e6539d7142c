/*
 * Handles the OkHttp reply to an IPTV account check and updates a dialog's views on the UI thread.
 * On success it swaps the input form for an info panel and fills in the welcome, expiry, days-left
 * and device lines. It then asks HomeActivity.fetchIptvCounts for content counts and stores the
 * accepted URL, user, password and host in the Ref holders it shares with its creator. Every
 * outcome first hides the spinner and re-enables the check button, so the user can retry.
 */
package com.dortedor.app

import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class IptvCheckCallback(
    private val homeActivity: HomeActivity,
    private val pbLoading: ProgressBar,
    private val btnCheck: View,
    private val tvErrorMsg: TextView,
    private val layoutInputForm: View,
    private val layoutInfo: View,
    private val apiUrl: String,
    private val dialogView: View,
    private val user: String,
    private val pass: String,
    private val validatedApiUrl: Ref.ObjectRef<String?>,
    private val validatedUser: Ref.ObjectRef<String?>,
    private val validatedPass: Ref.ObjectRef<String?>,
    private val currentServerName: Ref.ObjectRef<String?>
) : Callback {

    /**
     * Network-level failures such as timeouts arrive here on an OkHttp worker thread, which is why
     * the views are updated through runOnUiThread.
     */
    override fun onFailure(call: Call, e: IOException) {
        homeActivity.runOnUiThread {
            pbLoading.visibility = View.GONE
            btnCheck.isEnabled = true
            tvErrorMsg.visibility = View.VISIBLE
            tvErrorMsg.text = "Connection Failed: ${e.message}"
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read on the background thread before posting, because string() does I/O. A
        // missing body becomes "", which makes the JSONObject constructor throw and show a parsing
        // error.
        val responseData = response.body?.string() ?: ""
        homeActivity.runOnUiThread {
            pbLoading.visibility = View.GONE
            btnCheck.isEnabled = true
            
            try {
                val jsonResponse = JSONObject(responseData)
                if (jsonResponse.has("user_info")) {
                    val userInfo = jsonResponse.getJSONObject("user_info")
                    val status = userInfo.optString("status", "Unknown")
                    val auth = userInfo.optInt("auth", 0)
                    
                    // Either signal is enough: auth 1 with status "Expired" passes, and so does
                    // status "active" with auth 0.
                    if (auth == 1 || status.equals("Active", ignoreCase = true)) {
                        layoutInputForm.visibility = View.GONE
                        layoutInfo.visibility = View.VISIBLE
                        
                        // Welcome header logic
                        val serverHostName = try {
                            // host is null for a string without a scheme, and the label then falls
                            // back to "Server".
                            Uri.parse(apiUrl).host ?: "Server"
                        } catch (e: Exception) {
                            "Server"
                        }
                        
                        dialogView.findViewById<TextView>(R.id.tv_info_welcome)?.text = "Welcome, $serverHostName"
                        
                        val expDateStr = userInfo.optString("exp_date", "0")
                        var readableDate = "Unknown"
                        var daysLeftStr = "0"
                        try {
                            // exp_date is read as Unix seconds, so "86400" becomes 86,400,000 ms.
                            // toDays truncates, so 36 hours left shows 1 day, and a past date
                            // gives a negative diff that is shown as "0". A non-numeric value
                            // makes toLong throw, which leaves "Unknown" and "0".
                            val expMillis = expDateStr.toLong() * 1000
                            val currentMillis = System.currentTimeMillis()
                            val diff = expMillis - currentMillis
                            val daysDiff = TimeUnit.MILLISECONDS.toDays(diff)
                            daysLeftStr = if (daysDiff < 0) "0" else daysDiff.toString()
                            readableDate = SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.getDefault()).format(Date(expMillis))
                        } catch (e: Exception) {}
                        
                        dialogView.findViewById<TextView>(R.id.tv_info_expiry_date)?.text = "⏳Expired on: $readableDate"
                        dialogView.findViewById<TextView>(R.id.tv_info_days_left)?.text = "📅 $daysLeftStr days left"
                        
                        // optString turns numeric JSON values into text, so counts sent as numbers
                        // or as strings display the same way.
                        val activeCons = userInfo.optString("active_cons", "0")
                        val maxCons = userInfo.optString("max_connections", "0")
                        dialogView.findViewById<TextView>(R.id.tv_info_devices)?.text = "Allowed devices: $maxCons (Active: $activeCons)"
                        
                        // Fetch counts
                        homeActivity.fetchIptvCounts(apiUrl, user, pass, dialogView)

                        // Set only in this success branch, after the panel is filled.
                        validatedApiUrl.element = apiUrl
                        validatedUser.element = user
                        validatedPass.element = pass
                        currentServerName.element = serverHostName
                    } else {
                        tvErrorMsg.visibility = View.VISIBLE
                        tvErrorMsg.text = "Account is not active or invalid credentials."
                    }
                } else {
                    tvErrorMsg.visibility = View.VISIBLE
                    tvErrorMsg.text = "Invalid API Response."
                }
            } catch (e: Exception) {
                tvErrorMsg.visibility = View.VISIBLE
                tvErrorMsg.text = "Parsing Error: ${e.message}"
            }
        }
    }
}
