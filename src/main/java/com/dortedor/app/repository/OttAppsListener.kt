/*
 * Reads OTT apps from Firebase, deserializing each child into OttApp and logging and skipping
 * children that fail. The list is cached and posted as on the HTTP path, and then the task is
 * marked finished.
 */
package com.dortedor.app.repository

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.dortedor.app.model.OttApp

class OttAppsListener : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val apps = snapshot.children.mapNotNull { child ->
            try {
                child.getValue(OttApp::class.java)
            } catch (e: Exception) {
                Log.e("MovieRepository", "Failed to parse OttApp: ${e.message}")
                null
            }
        }
        // Only a non-empty list replaces the cached_ott_apps entry.
        if (apps.isNotEmpty()) {
            MovieRepository.getPrefs().edit().putString("cached_ott_apps", Gson().toJson(apps)).apply()
        }
        MovieRepository._ottApps.postValue(apps)
        MovieRepository.taskFinished()
    }

    override fun onCancelled(error: DatabaseError) {
        Log.e("MovieRepository", "Ott Apps Error: ${error.message}")
        MovieRepository.taskFinished()
    }
}
