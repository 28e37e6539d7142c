/*
 * Turns a Firebase node of title-to-URL pairs into extra movie categories. Each child starts its
 * own OkHttp request. The response's JSON array of Movie is parsed, given watch links from its
 * "downloads" field, filtered, sorted newest first and merged into MovieRepository.categoryList
 * under a lock. A body that is not a list is retried as a map of lists and sent to processApiData.
 * Each request has a taskStarted() before it is enqueued and a taskFinished() in its callback, and
 * the listener calls taskFinished() once for itself on each of its own paths.
 */
package com.dortedor.app.repository

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.dortedor.app.model.Category
import com.dortedor.app.model.Movie
import com.dortedor.app.utils.NetworkClient
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class ExternalCategoriesListener : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        if (!snapshot.exists()) {
            MovieRepository.taskFinished()
            return
        }
        for (child in snapshot.children) {
            // Children with no key or no string value are skipped, and no task is started for
            // them.
            val title = child.key ?: continue
            val url = child.getValue(String::class.java) ?: continue

            // Called before enqueue so the request is counted while it is in flight. The matching
            // taskFinished() is in onFailure or at the end of onResponse.
            MovieRepository.taskStarted()
            val request = Request.Builder().url(url).build()
            NetworkClient.get().newCall(request).enqueue(object :
                Callback {
                override fun onFailure(call: Call, e: IOException) {
                    MovieRepository.taskFinished()
                    Log.e("MovieRepository", "Failed to fetch External Category $title", e)
                }
                override fun onResponse(call: Call, response: Response) {
                    response.body?.string()?.let { json ->
                        try {
                            val listType = object : TypeToken<List<Movie>>() {}.type
                            val movieList: List<Movie> = Gson().fromJson(json, listType)
                            
                            // Re-map downloads field to watchNowUrls
                            val mappedMovies = try {
                                // The raw JSON is parsed a second time to read "downloads".
                                // Indexes match movieList because both come from the same array.
                                val jsonArray = JsonParser.parseString(json).asJsonArray
                                movieList.mapIndexed { index, movie ->
                                    val item = jsonArray[index].asJsonObject
                                    // Downloads become watchNowUrls only when the movie has none.
                                    // For example, an item with "downloads": {"720p": "x"} and no
                                    // watch links gets that map, while an item that already has
                                    // watchNowUrls keeps them.
                                    if (item.has("downloads") && movie.watchNowUrls.isEmpty()) {
                                        val mapType = object : TypeToken<Map<String, String>>() {}.type
                                        val downloads: Map<String, String> = Gson().fromJson(item.get("downloads"), mapType)
                                        movie.copy(watchNowUrls = downloads)
                                    } else {
                                        movie
                                    }
                                }
                            } catch (e: Exception) {
                                // If the second parse or an index lookup fails, the list is used
                                // without the download mapping.
                                Log.e("MovieRepository", "Error mapping downloads to watchNowUrls for $title", e)
                                movieList
                            }

                            if (mappedMovies.isNotEmpty()) {
                                // Movies with an empty title are dropped. If all of them are
                                // dropped, the category is still built with an empty list.
                                val validMovies = mappedMovies.filter { it.title.isNotEmpty() }
                                
                                // Positions are kept so that ties can be ordered. Sorting is
                                // descending by getParsedDate, and equal dates put the higher
                                // original index first: same-date movies at positions 0 and 2 come
                                // out as 2, then 0.
                                val movies = validMovies.mapIndexed { index, movie ->
                                    Pair(index, movie)
                                }.sortedWith { a, b ->
                                    val dateA = MovieRepository.getParsedDate(a.second.releasedate)
                                    val dateB = MovieRepository.getParsedDate(b.second.releasedate)
                                    val dateComp = dateB.compareTo(dateA)
                                    if (dateComp != 0) {
                                        dateComp
                                    } else {
                                        b.first.compareTo(a.first)
                                    }
                                }.map { it.second }
                                
                                // For example, "Top Picks" becomes "top_picks", so a later fetch
                                // of the same title replaces that category.
                                val id = title.lowercase().replace(" ", "_")
                                val newCat = Category(id, title, movies)
                                // The callbacks may run on different threads, so the
                                // read-modify-write of categoryList is done while holding the
                                // MovieRepository lock.
                                synchronized(MovieRepository) {
                                    val currentCats = MovieRepository.categoryList.toMutableList()
                                    currentCats.removeAll { c -> c.id == newCat.id }
                                    currentCats.add(newCat)
                                    // release_new is taken out before sorting and put back at
                                    // index 0, so it stays first whatever the comparator does.
                                    val relNewCat = currentCats.firstOrNull { it.id == "release_new" }
                                    if (relNewCat != null) currentCats.remove(relNewCat)
                                    currentCats.sortWith(MovieRepository.getCategoryComparator())
                                    if (relNewCat != null) currentCats.add(0, relNewCat)
                                    MovieRepository.categoryList = currentCats
                                    MovieRepository._categories.postValue(MovieRepository.categoryList.toList())
                                }
                                
                                MovieRepository.updateBannersAndReleaseNew()
                            }
                        } catch (e: Exception) {
                            Log.e("MovieRepository", "Error parsing External Category $title", e)
                            // Fallback for a body that is a JSON object mapping names to movie
                            // lists.
                            try {
                                val mapType = object : TypeToken<Map<String, List<Movie>>>() {}.type
                                val map: Map<String, List<Movie>> = Gson().fromJson(json, mapType)
                                MovieRepository.processApiData(map)
                            } catch (e2: Exception) {
                                Log.e("MovieRepository", "Fallback Map parsing also failed for $title", e2)
                            }
                        }
                    }
                    MovieRepository.taskFinished()
                }
            })
        }
        MovieRepository.taskFinished()
    }

    override fun onCancelled(error: DatabaseError) {
        MovieRepository.taskFinished()
        Log.e("MovieRepository", "Failed to fetch external categories: ${error.message}")
    }
}
