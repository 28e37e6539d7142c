/*
 * Reads the home API URL from a Firebase snapshot and cancels the pending timeout runnable as soon
 * as Firebase answers or cancels. A found URL is stored in MovieRepository.apiUrl. Only when it
 * differs from cachedUrl is it saved to prefs and a movie fetch started, so a URL that matches the
 * cache starts no fetch here. When no URL is found, or the read is cancelled, an error is posted
 * and the loading flag is cleared.
 */
package com.dortedor.app.repository

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import kotlin.concurrent.thread

class FirebaseUrlListener(private val firebaseTimeoutHandler: android.os.Handler, private val firebaseTimeoutRunnable: Runnable, private val cachedUrl: String?) : com.google.firebase.database.ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // Stops the timeout from also firing now that Firebase has answered.
        firebaseTimeoutHandler.removeCallbacks(firebaseTimeoutRunnable)
        // Fall back to the next source whenever the previous one is missing or empty
        var foundUrl = snapshot.child("newapi").getValue(String::class.java)
        if (foundUrl.isNullOrEmpty()) {
            foundUrl = snapshot.child("url").getValue(String::class.java)
        }
        if (foundUrl.isNullOrEmpty()) {
            try {
                // Reads the whole node as a string. A node that is not a plain string can throw;
                // this is logged, and foundUrl is left empty.
                foundUrl = snapshot.getValue(String::class.java)
            } catch (e: Exception) {
                android.util.Log.e("MovieRepository", "Error getting string value", e)
            }
        }

        if (!foundUrl.isNullOrEmpty()) {
            android.util.Log.d("MovieRepository", "Fetched Home API URL: $foundUrl")
            MovieRepository.apiUrl = foundUrl
            if (foundUrl != cachedUrl) {
                // The prefs write runs on its own thread, and the fetch below starts without
                // waiting for it.
                thread {
                    MovieRepository.getPrefs().edit().putString("cached_api_url", foundUrl).apply()
                }
                MovieRepository.fetchMoviesFromApi(foundUrl)
            }
        } else {
            MovieRepository._error.postValue("API URL not found in Firebase")
            MovieRepository._isLoading.postValue(false)
        }
    }

    override fun onCancelled(error: DatabaseError) {
        firebaseTimeoutHandler.removeCallbacks(firebaseTimeoutRunnable)
        MovieRepository._error.postValue("Failed to load API URL: ${error.message}")
        MovieRepository._isLoading.postValue(false)
    }
}
