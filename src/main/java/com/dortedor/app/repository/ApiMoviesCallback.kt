/*
 * Handles the OkHttp reply for one movie feed URL. A successful body is parsed by Gson into a map
 * of Movie lists and passed to MovieRepository.processApiData, and the raw JSON is then written to
 * a file on a background thread. Failures and non-2xx codes are logged and reported through
 * MovieRepository._error. Both the success branch and the error branch end with a call to
 * MovieRepository.taskFinished().
 */
package com.dortedor.app.repository

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dortedor.app.model.Movie
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

class ApiMoviesCallback(private val url: String) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("API", "Failed to fetch movies from URL: $url", e)
        MovieRepository.taskFinished()
        // A network failure is reported only when no movies are loaded yet, so data that is
        // already shown gets no error.
        if (MovieRepository.movieMap.isEmpty()) {
            MovieRepository._error.postValue("Failed to fetch movies: ${e.message}")
        }
    }

    override fun onResponse(call: Call, response: Response) {
        MovieRepository.logStatus("API Response: ${response.code}")
        if (response.isSuccessful) {
            response.body?.string()?.let { json ->
                try {
                    val mapType = object : TypeToken<Map<String, List<Movie>>>() {}.type
                    val map: Map<String, List<Movie>> = Gson().fromJson(json, mapType)

                    MovieRepository.processApiData(map)

                    // Save cache async
                    thread {
                        try {
                            // The file receives the same raw string that was just parsed. If the
                            // write fails, the error is only logged.
                            File(MovieRepository.getContext().filesDir, "cached_api_json.json").writeText(json)
                        } catch (e: Exception) {
                            Log.e("MovieRepository", "Error saving cache file", e)
                        }
                    }
                } catch (e: OutOfMemoryError) {
                    Log.e("MovieRepository", "OOM parsing API response", e)
                    MovieRepository.getPrefs().edit().remove("cached_api_json").apply()
                    MovieRepository._error.postValue("Out of memory on parse")
                } catch (e: Exception) {
                    Log.e("MovieRepository", "Error parsing JSON", e)
                    MovieRepository._error.postValue("Error parsing JSON")
                }
            }
            MovieRepository.taskFinished()
        } else {
            Log.e("API", "Server Error: ${response.code} for $url")
            MovieRepository._error.postValue("API Error: ${response.code}")
            // The body is closed here because this branch never reads it.
            response.close()
            MovieRepository.taskFinished()
        }
    }
}
