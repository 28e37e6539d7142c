/*
 * Reads the live-matches URL from Firebase and loads live events from it. When the URL is missing
 * or the read is cancelled, it falls back to cached events.
 */
package com.dortedor.app.repository

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class LiveMatchesOttListener : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // Either a child named "url" or a plain string stored on the node itself is accepted.
        val url = snapshot.child("url").getValue(String::class.java)
            ?: snapshot.getValue(String::class.java)
        if (!url.isNullOrEmpty()) {
            Log.d("MovieRepository", "Fetched Live Matches OTT URL from Firebase: $url")
            MovieRepository.loadLiveEventsFromUrl(url)
        } else {
            Log.e("MovieRepository", "Live Matches OTT URL not found in Firebase node 'Live-matches-ott'")
            MovieRepository.loadLiveEventsFromCacheFallback()
        }
    }

    override fun onCancelled(error: DatabaseError) {
        Log.e("MovieRepository", "Firebase error for Live-matches-ott: ${error.message}")
        MovieRepository.loadLiveEventsFromCacheFallback()
    }
}
