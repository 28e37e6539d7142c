/*
 * Shows a fading logo while it gates startup on a network check and a security check, then runs a
 * movie data load, a country check and a subscription check side by side. Each check reports
 * through a callback into local flags, and once all three have reported, the results are copied
 * into the activity's fields and checksFinished is set. Leaving the screen waits for both the logo
 * fade and the checks, while an 8-second handler runnable forces the move if the checks stall.
 * moveToNextScreen navigates at most once per instance, choosing login or home from stored user
 * ids.
 */
package com.dortedor.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dortedor.app.repository.MovieRepository
import com.dortedor.app.utils.CountryCheckHelper
import com.dortedor.app.utils.LinkManager
import com.dortedor.app.utils.SecurePrefsHelper
import com.dortedor.app.utils.SecurityUtils
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    /**
     * Minimum time in ms between onCreate and leaving the screen.
     */
    private val MIN_SPLASH_TIME = 1200L 
    private var startTime: Long = 0
    private var logoAnimationFinished = false
    private var checksFinished = false
    private var isPremiumStatus = false
    private var countryAllowedStatus = false
    private var userDetailsMap: Map<String, Any?> = emptyMap()
    /**
     * Set by the first moveToNextScreen call; every route into navigation checks it, so only the
     * first caller navigates.
     */
    private var isTransitioning = false
    private val SAFETY_TIMEOUT = 8000L 
    /**
     * Bound to the main looper, so the delayed navigation and the safety runnable both run on the
     * UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Fires SAFETY_TIMEOUT ms after the network and security checks pass, unless moveToNextScreen
     * removes it first. onDestroy also clears it.
     */
    private val safetyRunnable = Runnable {
        Log.w("SplashActivity", "Safety timeout reached! Forcing transition.")
        forceProceed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        startTime = System.currentTimeMillis()

        // 1. Start static logo animation
        setupStaticSplash()

        // 2. Start background checks (System, Security, Data)
        initializeAndProceed()
    }

    private fun setupStaticSplash() {
        val logoImg = findViewById<ImageView>(R.id.logo_view)
        
        // Simple fade-in animation for the logo
        logoImg.alpha = 0f
        logoImg.animate()
            .alpha(1f)
            .setDuration(1000)
            .withEndAction { 
                logoAnimationFinished = true
                checkFinalTransition() 
            }
            .start()
    }

    /**
     * Called from both the fade end action and tryFinalProceed, so whichever finishes last
     * triggers navigation. Example: checks done at 400 ms, fade ends at about 1000 ms, so elapsed
     * is 1000 and remaining is 200, and navigation is posted 200 ms later. If elapsed were 1300,
     * remaining is -100 and it moves at once.
     */
    private fun checkFinalTransition() {
        // We can only move to the next screen when:
        // 1. All background checks (Country, Subscription, Data) are finished
        // 2. The intro animation has finished
        // 3. The minimum splash duration has passed (to avoid flickering)
        if (logoAnimationFinished && checksFinished && !isTransitioning) {
            val elapsed = System.currentTimeMillis() - startTime
            val remaining = MIN_SPLASH_TIME - elapsed
            
            if (remaining > 0) {
                handler.postDelayed({
                    if (!isTransitioning) {
                        moveToNextScreen(isPremiumStatus, userDetailsMap)
                    }
                }, remaining)
            } else {
                moveToNextScreen(isPremiumStatus, userDetailsMap)
            }
        }
    }

    /**
     * Only the safety runnable calls this. If checks never finished, the fields still hold their
     * defaults (false premium and an empty map), so navigation falls through to the stored-id
     * checks.
     */
    private fun forceProceed() {
        if (!isTransitioning) {
            Log.d("SplashActivity", "Proceeding via safety timeout (checksFinished=$checksFinished, logoAnimationFinished=$logoAnimationFinished)")
            // Even if checksFinished is false, proceed with whatever state is available
            moveToNextScreen(isPremiumStatus, userDetailsMap)
        }
    }

    /**
     * Both blocking checks return before the safety runnable is posted, so a shown dialog waits on
     * the user with no timeout. Retry recreates the activity, which restarts this whole sequence
     * from onCreate.
     */
    private fun initializeAndProceed() {
        // Init Subscription
        SubscriptionHelper.init(this)

        // 1. Check Internet
        if (!isNetworkAvailable()) {
            showNoInternetDialog()
            return
        }

        // 2. Check Security
        if (SecurityUtils.isUnsafe(this)) {
            showVpnBlockedDialog()
            return 
        }

        // Start safety timeout (only once the blocking dialogs are ruled out)
        handler.postDelayed(safetyRunnable, SAFETY_TIMEOUT)

        // 3. Start Data Load & Country Check & Subscription Check in PARALLEL
        var dataLoaded = false
        // These locals are captured by the three callbacks. tryFinalProceed copies them into the
        // activity fields only after all three flags are true.
        var countryChecked = false
        var subChecked = false
        var finalIsPremium = false
        var finalUserDetails: Map<String, Any?>? = null
        var finalCountryAllowed = false

        fun tryFinalProceed() {
            if (countryChecked && subChecked && dataLoaded) {
                isPremiumStatus = finalIsPremium
                userDetailsMap = finalUserDetails ?: emptyMap()
                countryAllowedStatus = finalCountryAllowed
                checksFinished = true
                checkFinalTransition()
            }
        }

        // Parallel Data Load
        val allMovies = MovieRepository.allMovies
        // The observer is tied to this activity's lifecycle. A null or empty list never counts as
        // loaded, so if data arrives empty only the safety timeout moves on. The dataLoaded guard
        // ignores any later emissions.
        allMovies.observe(this) { list ->
            if (!list.isNullOrEmpty() && !dataLoaded) {
                dataLoaded = true
                Log.d("SplashActivity", "Data load finished (movies=${list.size})")
                tryFinalProceed()
            }
        }
        MovieRepository.loadAllData()
        LinkManager.fetchLinks()

        // Parallel Country Check
        lifecycleScope.launch { 
            CountryCheckHelper.checkCountry(this@SplashActivity, object : CountryCheckHelper.CountryCheckCallback {
                override fun onResult(allowed: Boolean, countryCode: String) {
                    finalCountryAllowed = allowed
                    countryChecked = true
                    Log.d("SplashActivity", "Country check finished: $countryCode")
                    tryFinalProceed()
                }
            }) 
        }

        // Parallel Subscription Check
        SubscriptionHelper.checkSubscriptionStatus(object : SubscriptionHelper.SubscriptionStatusCallback {
            override fun onStatusChecked(isPremium: Boolean, userDetails: Map<String, Any?>) {
                // Drops repeat callbacks so the first reported status wins.
                if (subChecked) return
                finalIsPremium = isPremium
                finalUserDetails = userDetails
                subChecked = true
                Log.d("SplashActivity", "Subscription check finished (premium=$isPremium)")
                tryFinalProceed()
            }
        }, false)
    }

    private fun moveToNextScreen(isPremium: Boolean, userDetails: Map<String, Any?>) {
        // Also stops navigation from an activity that is already finishing, for example after Exit
        // was pressed.
        if (isFinishing || isTransitioning) return
        isTransitioning = true
        
        // Remove safety timeout as we are proceeding normally
        handler.removeCallbacks(safetyRunnable)
        
        // 0. If user was explicitly not found in DB, log out
        if (userDetails["userNotFound"] == true) {
            // Matches only a Boolean true stored under "userNotFound". Clearing the stored id and
            // the cache means the next launch starts without a session.
            Log.d("SplashActivity", "User not found in DB, logging out.")
            SecurePrefsHelper.saveCustomUserId(this, null)
            SubscriptionHelper.clearCache()
            startActivity(Intent(this, LoginActivity::class.java))
            overridePendingTransition(R.anim.home_fade_in, R.anim.splash_fade_out)
            finish()
            return
        }
        
        val customUid = SecurePrefsHelper.getCustomUserId(this)
        
        // 1. If we have a stored customUid, proceed to Home
        if (!customUid.isNullOrEmpty()) {
            val intent = Intent(this, HomeActivity::class.java).apply {
                // CLEAR_TASK together with NEW_TASK drops the splash and any other activities in
                // the task, so Back from home does not return here. The login routes omit these
                // flags and rely on finish() instead.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            overridePendingTransition(R.anim.home_fade_in, R.anim.splash_fade_out)
            finish()
            return
        }

        // 2. Check Local SharedPreferences fallback
        val prefs = getSharedPreferences("omnix_prefs", Context.MODE_PRIVATE)
        // This fallback is read only when SecurePrefsHelper holds no custom id. Either non-empty
        // id leads to home.
        val savedUid = prefs.getString("saved_uid_tv", null)
        
        if (!savedUid.isNullOrEmpty()) {
            val intent = Intent(this, HomeActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            overridePendingTransition(R.anim.home_fade_in, R.anim.splash_fade_out)
            finish()
            return
        }

        // 3. NAVIGATION: If no valid session, go to LoginActivity
        SubscriptionHelper.clearCache()
        // Reached only when neither stored id is set, after the cache above has been cleared.
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.home_fade_in, R.anim.splash_fade_out)
        finish()
    }

    /**
     * Checks only that the active network reports a Wi-Fi, cellular or Ethernet transport, not
     * that it actually reaches the internet. No active network, or no capabilities for it, returns
     * false.
     */
    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || 
               caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
               caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun showVpnBlockedDialog() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(this, R.style.Theme_Omnix_Dialog_Alert)
        builder.setTitle("Network Error")
        builder.setMessage("A VPN, Proxy, or Network Sniffing app (like HTTP Canary) was detected. Please disable/uninstall it to continue using the app.")
        builder.setCancelable(false)
        // Retry calls SecurityUtils.isUnsafe again. If it now returns false, the activity is
        // recreated to restart startup; otherwise a new dialog replaces the dismissed one. Because
        // the dialog is not cancelable, these two buttons are the only way out.
        builder.setPositiveButton("Retry") { dialog, _ ->
            dialog.dismiss()
            if (!SecurityUtils.isUnsafe(this)) {
                recreate() 
            } else {
                showVpnBlockedDialog()
            }
        }
        // finishAffinity closes this activity and the activities below it that share its affinity
        // in the task.
        builder.setNegativeButton("Exit") { _, _ ->
            finishAffinity()
        }
        builder.show()
    }

    private fun showNoInternetDialog() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(this, R.style.Theme_Omnix_Dialog_Alert)
        builder.setTitle("Connection Error")
        builder.setMessage("Internet connection is required to use this app. Please check your settings.")
        builder.setCancelable(false)
        builder.setPositiveButton("Retry") { dialog, _ ->
            dialog.dismiss()
            // Same retry pattern as the security dialog: recreate on success, otherwise show a
            // fresh dialog.
            if (isNetworkAvailable()) {
                recreate()
            } else {
                showNoInternetDialog()
            }
        }
        builder.setNegativeButton("Exit") { _, _ ->
            finishAffinity()
        }
        builder.show()
    }

    override fun onDestroy() {
        // Removes the safety runnable and any posted delayed navigation, so neither fires on a
        // destroyed instance, for example after recreate().
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
