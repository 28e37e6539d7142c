/*
 * Finds the user's country code by IP lookup and hands it to a callback on the main thread,
 * caching it in SharedPreferences for 24 hours. checkCountry serves the stored code while the
 * cache is fresh; otherwise it fetches on the IO dispatcher, stores code, allowed flag and
 * timestamp, then calls back. Both paths report isAllowed as true. clearCache empties the prefs
 * file, so the next check goes to the network.
 */
package com.dortedor.app.utils

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Helper to handle user country verification
 */
object CountryCheckHelper {
    private const val PREFS_NAME = "omnix_country_prefs"
    private const val KEY_COUNTRY_ALLOWED = "country_allowed"
    private const val KEY_COUNTRY_CODE = "country_code"
    private const val KEY_LAST_CHECK_TIME = "last_check_time"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private const val CACHE_DURATION_MS = 24 * 60 * 60 * 1000L // 24 hours
    private const val TAG = "CountryCheckHelper"

    interface CountryCheckCallback {
        fun onResult(isAllowed: Boolean, countryCode: String)
    }

    /**
     * Determines the user's country (cached for 24 hours) and reports it on the main thread;
     * every country is currently allowed.
     */
    suspend fun checkCountry(context: Context, callback: CountryCheckCallback) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Defaults to 0 when nothing is stored, so on first run the age is the whole epoch time
        // and the cache check fails.
        val lastCheckTime = prefs.getLong(KEY_LAST_CHECK_TIME, 0)
        val currentTime = System.currentTimeMillis()

        // Check cache validity
        if (currentTime - lastCheckTime < CACHE_DURATION_MS) {
            // A fresh timestamp alone is not enough; a stored code must exist. An empty code from
            // a failed lookup is stored too, so it is served from cache for the next 24 hours.
            if (prefs.contains(KEY_COUNTRY_CODE)) {
                val cachedCountry = prefs.getString(KEY_COUNTRY_CODE, "") ?: ""
                Log.d(TAG, "Using cached country: $cachedCountry, allowed: true")
                withContext(Dispatchers.Main) {
                    callback.onResult(true, cachedCountry)
                }
                return
            }
        }

        // Country detection via ipwho.is
        val countryCode = fetchCountryFromApi()
        val isAllowed = true

        // Save to cache
        prefs.edit().apply {
            putString(KEY_COUNTRY_CODE, countryCode)
            putBoolean(KEY_COUNTRY_ALLOWED, isAllowed)
            putLong(KEY_LAST_CHECK_TIME, currentTime)
            apply()
        }

        Log.d(TAG, "Country detected: $countryCode, allowed: $isAllowed")

        withContext(Dispatchers.Main) {
            callback.onResult(isAllowed, countryCode)
        }
    }

    /**
     * Each timeout is 3 seconds. A missing "success" field, success false, or any network or parse
     * error all yield an empty string.
     */
    private suspend fun fetchCountryFromApi(): String = withContext(Dispatchers.IO) {
        try {
            val url = URL("https://ipwho.is/")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 3000
            connection.readTimeout = 3000

            val response = connection.inputStream.bufferedReader().use { it.readText() }
            val jsonObject = JSONObject(response)
            if (jsonObject.getBoolean("success")) {
                jsonObject.getString("country_code")
            } else {
                ""
            }
        } catch (e: Exception) {
            Log.e(TAG, "IP API call failed: ${e.message}")
            ""
        }
    }

    /**
     * Resets country check cache
     */
    fun clearCache(context: Context) {
        // clear() drops every key, the timestamp included.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
