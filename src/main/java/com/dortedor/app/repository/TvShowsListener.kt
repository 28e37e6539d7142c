/*
 * Collects the string URLs under a Firebase node and passes them to
 * MovieRepository.loadTvShowsFromUrls. If there are none, it posts an empty show list instead.
 */
package com.dortedor.app.repository

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class TvShowsListener : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // mapNotNull skips children whose value is null.
        val tvShowUrls = snapshot.children.mapNotNull {
            it.getValue(String::class.java)
        }
        
        if (tvShowUrls.isNotEmpty()) {
            MovieRepository.loadTvShowsFromUrls(tvShowUrls)
        } else {
            MovieRepository._tvShows.postValue(emptyList())
        }
        MovieRepository.taskFinished()
    }

    override fun onCancelled(error: DatabaseError) {
        MovieRepository.taskFinished()
        Log.e("MovieRepository", "Failed to load tvShows: ${error.message}")
    }
}
