/*
 * Parses an OkHttp response holding a JSON array of OttApp and keeps the entries that are non-null
 * and have a name. The result is cached in preferences and posted to MovieRepository._ottApps, and
 * then taskFinished() is called.
 */
package com.dortedor.app.repository

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dortedor.app.model.OttApp
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class OttAppsCallback : Callback {
    override fun onFailure(call: Call, e: IOException) {
        MovieRepository.taskFinished()
        Log.e("MovieRepository", "Failed to load OTT Apps from URL", e)
    }
    override fun onResponse(call: Call, response: Response) {
        response.body?.string()?.let { jsonString ->
            try {
                val typeToken = object : TypeToken<List<OttApp?>>() {}.type
                val appsNullable: List<OttApp?> = Gson().fromJson(jsonString, typeToken)
                
                val apps = appsNullable.filterNotNull().filter { it.name != null }
                // An empty result is still posted but is not cached, so it leaves an earlier
                // cached list in place.
                if (apps.isNotEmpty()) {
                    MovieRepository.getPrefs().edit().putString("cached_ott_apps", Gson().toJson(apps)).apply()
                }
                MovieRepository._ottApps.postValue(apps)
            } catch (e: Exception) {
                Log.e("MovieRepository", "Error parsing OTT Apps JSON", e)
            }
        }
        MovieRepository.taskFinished()
    }
}
