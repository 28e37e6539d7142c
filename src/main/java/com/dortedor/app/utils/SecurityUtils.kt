/*
 * Detects device conditions that the app treats as network interception risks, and separately
 * checks for root. isUnsafe runs its checks in a fixed order and returns at the first hit. TV-like
 * devices return false before anything else, and then VPN transport, installed packages from a
 * fixed list and HTTP proxy settings are tried in turn. isDeviceRooted looks for su binaries and
 * test-keys build tags, and isUnsafe does not call it.
 */
package com.dortedor.app.utils

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.util.Log

object SecurityUtils {

    private const val TAG = "SecurityUtils"

    /**
     * Package names probed one by one by isSnifferAppInstalled; finding any one of them is enough.
     */
    private val SNIFFER_PACKAGES = listOf(
        "com.guoshi.httpcanary",
        "com.guoshi.httpcanary.premium",
        "app.greyshirts.sslcapture",
        "com.charlesproxy.charles",
        "com.minhui.networkcapture",
        "com.minhui.networkcapture.pro",
        "com.emanuelef.remote_capture",
        "com.evozi.injector",
        "app.reqable.android",
        "com.dr.water.pcap"
    )

    /**
     * Checks for dangerous network interception conditions.
     * Returns true if unsafe (VPN, Proxy, or Sniffer App detected).
     */
    fun isUnsafe(context: Context): Boolean {
        // Because this check runs first, a device classed as a TV returns false even with a VPN or
        // proxy active.
        if (isTvDevice(context)) {
            Log.d(TAG, "TV Device detected, bypassing security checks.")
            return false
        }

        if (isVpnActive(context)) {
            Log.w(TAG, "Security Check Failed: VPN Detected")
            return true
        }

        if (isSnifferAppInstalled(context)) {
            Log.w(TAG, "Security Check Failed: Network Sniffer App Detected")
            return true
        }

        if (isProxySet(context)) {
            Log.w(TAG, "Security Check Failed: Proxy Detected")
            return true
        }

        return false


    }

    private fun isSnifferAppInstalled(context: Context): Boolean {
        val pm = context.packageManager
        for (pkg in SNIFFER_PACKAGES) {
            try {
                // getPackageInfo throws when the package is absent. Any exception is taken to mean
                // the package is not installed, and the loop moves to the next name.
                pm.getPackageInfo(pkg, 0)
                Log.w(TAG, "Security Check Failed: Sniffer App Detected - $pkg")
                return true
            } catch (e: Exception) {
                // App not installed, continue
            }
        }
        return false
    }

    private fun isTvDevice(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // With ?., a missing UiModeManager skips this test and falls through to the model and
        // device name checks.
        if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true
        }
        // These are substring matches that ignore case, so a model string such as "Smart Tv Box"
        // counts as a TV.
        return Build.MODEL.contains("Fire", ignoreCase = true) ||
                Build.MODEL.contains("TV", ignoreCase = true) ||
                Build.MODEL.contains("Projector", ignoreCase = true) ||
                Build.DEVICE.contains("TV", ignoreCase = true)
    }

    fun isVpnActive(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // From API 23 the active network's capabilities are checked. With no active network,
        // capabilities is null and the result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        } else {
            // Older approach for SDK < 23
            @Suppress("DEPRECATION")
            val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN)
            // Below API 23 the deprecated per-type lookup is used, which returns true while the
            // VPN network is connected or connecting.
            return networkInfo != null && networkInfo.isConnectedOrConnecting
        }
    }

    fun isProxySet(context: Context): Boolean {
        val proxyAddress = System.getProperty("http.proxyHost")
        val proxyPort = System.getProperty("http.proxyPort")

        // Host and port must both be non-empty. A host with no port skips this branch and falls
        // through to the global setting.
        if (!proxyAddress.isNullOrEmpty() && !proxyPort.isNullOrEmpty()) {
            return true
        }

        // Also check global settings for proxy
        try {
            // Reads the device-wide proxy setting. A read failure is logged and treated as no
            // proxy.
            val proxy = Settings.Global.getString(context.contentResolver, Settings.Global.HTTP_PROXY)
            if (!proxy.isNullOrEmpty()) {
                return true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking Global Proxy settings", e)
        }

        return false
    }

    /**
     * Checks if the device is rooted.
     * @return true if the device is rooted, false otherwise.
     */
    fun isDeviceRooted(): Boolean {
        // Check for common su binary and Superuser paths
        val superuserPaths = listOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
        )

        for (path in superuserPaths) {
            // Any one existing path is enough to return true.
            if (java.io.File(path).exists()) {
                return true
            }
        }

        // Check for test-keys in build tags
        val tags = android.os.Build.TAGS
        // Build tags containing test-keys are also treated as rooted, and null tags are skipped.
        if (tags != null && tags.contains("test-keys")) {
            return true
        }

        return false
    }
}
