/*
 * Loads movies, categories, TV shows, OTT apps and live events and exposes each as LiveData that
 * screens observe. loadAllData first restores cached movie JSON on a background thread, then on
 * the main thread fetches from a configured URL or one found in Firebase, and starts the TV, OTT,
 * live and external-category loads. Category data goes through processApiData, which merges it
 * into movieMap and categoryList, orders categories by the Firebase priority map, and then derives
 * all movies, banners, new releases and platforms. A shared counter of in-flight network tasks
 * drives isLoading, so each taskStarted needs exactly one matching taskFinished.
 */
package com.dortedor.app.repository

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.dortedor.app.model.Category
import com.dortedor.app.model.LiveEvent
import com.dortedor.app.model.Movie
import com.dortedor.app.model.OttApp
import com.dortedor.app.model.TvShow
import com.dortedor.app.utils.NetworkClient
import java.util.Collections

object MovieRepository {
    /**
     * Root of the Realtime Database; the child paths read here are homeapi, tvShows, ottapps and
     * Live-matches-ott.
     */
    private val database: DatabaseReference = FirebaseDatabase.getInstance().reference

    // LiveData for Data
    private val _banners = MutableLiveData<List<Movie>>()
    /**
     * Up to 8 movies, newest first with distinct titles, set by updateBannersAndReleaseNew.
     */
    val banners: LiveData<List<Movie>> = _banners

    /**
     * Internal, not private, so listener and callback classes in the same module can post to it
     * directly.
     */
    internal val _categories = MutableLiveData<List<Category>>()
    val categories: LiveData<List<Category>> = _categories

    internal val _isLoading = MutableLiveData<Boolean>()
    /**
     * Usually driven by the task counter, but loadAllData, refreshAllData and the Firebase timeout
     * also post to it directly.
     */
    val isLoading: LiveData<Boolean> = _isLoading
    
    /**
     * Within this object it is posted only by the 6-second Firebase timeout in loadAllData.
     */
    internal val _error = MutableLiveData<String>()
    val error: LiveData<String> = _error

    private val _allMovies = MutableLiveData<List<Movie>>()
    /**
     * Every movie from every category except release_new, deduplicated by id (or normalized title)
     * and sorted newest first.
     */
    val allMovies: LiveData<List<Movie>> = _allMovies

    internal val _tvShows = MutableLiveData<List<TvShow>>()
    val tvShows: LiveData<List<TvShow>> = _tvShows

    internal val _ottApps = MutableLiveData<List<OttApp>>()
    val ottApps: LiveData<List<OttApp>> = _ottApps
    
    internal val _liveEvents = MutableLiveData<List<LiveEvent>>()
    val liveEvents: LiveData<List<LiveEvent>> = _liveEvents

    // নেটওয়ার্ক ট্যাস্ক কাউন্টার
    private val networkTasksCount = java.util.concurrent.atomic.AtomicInteger(0)

    /**
     * getAndIncrement returns the old value, so only the 0 to 1 change posts true; nested tasks
     * don't post it again.
     */
    internal fun taskStarted() {
        if (networkTasksCount.getAndIncrement() == 0) {
            _isLoading.postValue(true)
        }
    }

    /**
     * Resetting to 0 keeps an extra taskFinished from leaving the count negative, which would stop
     * a later taskStarted from seeing 0. Example: start, start, finish leaves 1 and posts nothing;
     * the next finish reaches 0 and posts false.
     */
    internal fun taskFinished() {
        if (networkTasksCount.decrementAndGet() <= 0) {
            networkTasksCount.set(0)
            _isLoading.postValue(false)
        }
    }

    private val _releasedNewMovies = MutableLiveData<List<Movie>>()
    /**
     * The first 15 movies with distinct titles from the newest-first list.
     */
    val releasedNewMovies: LiveData<List<Movie>> = _releasedNewMovies

    private val _platforms = MutableLiveData<List<OttApp>>()
    /**
     * Platform name and logo pairs derived from movieMap at the end of processApiData.
     */
    val platforms: LiveData<List<OttApp>> = _platforms

    // Internal storage for movies by ID
    internal var movieMap: Map<String, Movie> = emptyMap()

    // Internal storage for categories (thread-safe)
    internal var categoryList: List<Category> = emptyList()

    // API URL নিজে থেকে সংরক্ষণ করা হবে আবিষ্কার করার পর
    internal var apiUrl: String = ""

    /**
     * Set at the end of loadAllData's main-thread block; together with a non-empty movieMap it
     * makes later loadAllData calls return early.
     */
    private var isLoaded = false
    /**
     * 5 * 60 * 1000 = 300000 ms between non-forced live event fetches.
     */
    private val LIVE_FETCH_COOLDOWN_MS = 5 * 60 * 1000L // 5 মিনিট
    /**
     * Starts at 0, so the first non-forced fetch always passes the cooldown check.
     */
    private var lastLiveEventFetchTime: Long = 0L

    // Category Order from Firebase (normalized to lowercase keys)
    internal var categoryPriorityMap: MutableMap<String, Int> = mutableMapOf()

    /**
     * Lower priority values come first. A title missing from the map gets 1001, so it sorts after
     * listed titles with smaller values, and ties fall back to a case-insensitive title order.
     * Example: with {"drama":1, "action":2}, the order is Drama, Action, then Comedy and Horror
     * (both 1001) alphabetically. Map keys must be trimmed and lowercase to match.
     */
    internal fun getCategoryComparator(): Comparator<Category> {
        return Comparator { c1, c2 ->
            val title1 = c1.title.trim().lowercase()
            val title2 = c2.title.trim().lowercase()
            val p1 = categoryPriorityMap[title1] ?: 1001
            val p2 = categoryPriorityMap[title2] ?: 1001
            
            if (p1 != p2) {
                p1.compareTo(p2)
            } else {
                c1.title.compareTo(c2.title, ignoreCase = true)
            }
        }
    }

    // Cache for date parsing results
    private val parsedDateCache = java.util.concurrent.ConcurrentHashMap<String, Long>()
    /**
     * Non-lenient, so a value outside a field's range fails instead of rolling over. For example,
     * "12-25-2024" fails here because month 25 is invalid, fails sdf2, and then parses as 25
     * December with sdf3.
     */
    private val sdf1 = java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.getDefault()).apply { isLenient = false }
    private val sdf2 = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).apply { isLenient = false }
    private val sdf3 = java.text.SimpleDateFormat("MM-dd-yyyy", java.util.Locale.getDefault()).apply { isLenient = false }

    /**
     * Tries dd-MM-yyyy, then yyyy-MM-dd, then MM-dd-yyyy, and keeps the first format that parses.
     * Failures are cached as 0 too, so a bad string is parsed only once. Synchronized, since the
     * shared SimpleDateFormats are not safe for the callbacks that sort on several threads at once.
     */
    @Synchronized
    internal fun getParsedDate(dateStr: String): Long {
        // An empty string returns 0 without being cached.
        if (dateStr.isEmpty()) return 0L
        val cached = parsedDateCache[dateStr]
        if (cached != null) return cached

        var date: java.util.Date? = null
        try { date = sdf1.parse(dateStr) } catch (e: Exception) {}
        if (date == null) try { date = sdf2.parse(dateStr) } catch (e: Exception) {}
        if (date == null) try { date = sdf3.parse(dateStr) } catch (e: Exception) {}

        // An unparseable date becomes 0, which sorts as oldest in the descending comparators.
        val time = date?.time ?: 0L
        parsedDateCache[dateStr] = time
        return time
    }

    @Synchronized
    internal fun updateBannersAndReleaseNew() {
        // Collect all movies from all categories, excluding the 'Release Now' category itself
        val allMovieListWithIndex = categoryList
            .filter { it.id != "release_new" } 
            .flatMap { it.movies }
            .distinctBy { if (!it.id.isNullOrEmpty()) it.id else it.title.trim().lowercase().replace(" ", "_") }
            .mapIndexed { index, movie -> index to movie }

        // Sort by release date descending, then by index descending for stability
        val sortedWithIndex = allMovieListWithIndex
            .sortedWith(Comparator { (index1, m1), (index2, m2) ->
                val d1 = getParsedDate(m1.releasedate)
                // Both dates come from the cache, so each string is parsed at most once per
                // process.
                val d2 = getParsedDate(m2.releasedate)
                
                // Compares d2 with d1 so newer dates come first. On equal dates (including two
                // unparsed ones, both 0), the higher original index ranks first. Example: a movie
                // at index 3 goes ahead of one at index 1 that has the same date.
                val dateCompare = d2.compareTo(d1)
                if (dateCompare != 0) dateCompare else index2.compareTo(index1)
            })

        // Drops the indexes, which were needed only as the tie-breaker.
        val uniqueSorted = sortedWithIndex.map { it.second }
        _allMovies.postValue(uniqueSorted)

        // Distinct by title to avoid repeats
        val distinctMovies = uniqueSorted
            .distinctBy { it.title.trim().lowercase() }

        // Banners
        val featured = distinctMovies.take(8)
        // Banners and new releases both use the title-deduplicated list, so the same title under
        // two ids appears only once.
        _banners.postValue(featured)
        
        // Released New Movies (newest movies)
        val newMovies = distinctMovies.take(15)
        _releasedNewMovies.postValue(newMovies)

        // Update 'Release Now' category in the visible categories list with newest movies
        if (newMovies.isNotEmpty()) {
            // The synthetic category holds up to 50 movies, more than the 15 in releasedNewMovies.
            val newReleases = Category(
                id = "release_new",
                title = "Release Now",
                movies = distinctMovies.take(50)
            )
            
            // Any old release_new is removed before the new one is put at index 0, so there is
            // never more than one. When newMovies is empty, this block is skipped and an existing
            // release_new stays as it was.
            val updatedList = categoryList.toMutableList()
            updatedList.removeAll { it.id == "release_new" }
            updatedList.add(0, newReleases) // Add at top
            
            categoryList = updatedList
            _categories.postValue(categoryList.toList())
        }
    }

    internal fun getContext(): Context = com.dortedor.app.MyApp.getInstance()

    /**
     * All caches here share the SharedPreferences file "OmnixCache".
     */
    internal fun getPrefs(): SharedPreferences = getContext().getSharedPreferences("OmnixCache", android.content.Context.MODE_PRIVATE)

    internal fun logStatus(message: String) {
        android.util.Log.d("MovieRepository", "API load status: $message")
    }

    /**
     * Returns early only when a load has completed and movies exist. In that case it clears
     * isLoading, but only if no tasks are still running.
     */
    fun loadAllData() {
        if (isLoaded && movieMap.isNotEmpty()) {
            // যদি ইতিমধ্যে লোড হয়ে থাকে, তবে ডাটা লোড স্ট্যাটাস বন্ধ করে দিন
            if (networkTasksCount.get() == 0) _isLoading.postValue(false)
            return
        }
        
        // Matched by the taskFinished at the end of the main-thread block, so the spinner stays on
        // through config init and cache restore.
        taskStarted()
        
        // Everything else runs in the callback, after SecureConfigManager has initialized and its
        // URL getters can be read.
        com.dortedor.app.utils.SecureConfigManager.init {
            // Disk and prefs reads happen off the main thread; each call creates a new
            // single-thread executor.
            java.util.concurrent.Executors.newSingleThreadExecutor().execute {
                val prefs = getPrefs()
                // The cache file is tried first. The SharedPreferences copy is used only when the
                // file is missing, unreadable or empty.
                var cachedJson = try {
                    val file = java.io.File(getContext().filesDir, "cached_api_json.json")
                    if (file.exists()) file.readText() else null
                } catch (e: Exception) {
                    android.util.Log.e("MovieRepository", "Error reading cache file", e)
                    null
                }
                if (cachedJson.isNullOrEmpty()) {
                    cachedJson = prefs.getString("cached_api_json", null)
                }
                val cachedUrl = prefs.getString("cached_api_url", null)

                // Cached data is shown before any network result; a parse failure is logged and
                // the network path still runs.
                if (!cachedJson.isNullOrEmpty()) {
                    try {
                        android.util.Log.d("MovieRepository", "Loading from cache")
                        val type = object : com.google.gson.reflect.TypeToken<Map<String, List<Movie>>>() {}.type
                        val apiData: Map<String, List<Movie>> = com.google.gson.Gson().fromJson(cachedJson, type)
                        processApiData(apiData)
                    } catch (e: Exception) {
                        android.util.Log.e("MovieRepository", "Cache parse error", e)
                    }
                }

                // The rest runs on the main thread, so the Handler, the timeout and the Firebase
                // listeners are all set up there.
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    // Fetches at once with the last known URL instead of waiting for the secure or
                    // Firebase URL.
                    if (!cachedUrl.isNullOrEmpty()) {
                        android.util.Log.d("MovieRepository", "Optimistic fetch with cached URL")
                        apiUrl = cachedUrl
                        fetchMoviesFromApi(cachedUrl)
                    }

                    val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
                    // Acts only if no URL was ever set. Because the cached and secure branches set
                    // apiUrl synchronously, only the Firebase path can still leave it empty after
                    // 6000 ms. The runnable clears isLoading directly without touching the task
                    // counter.
                    val timeoutRunnable = Runnable {
                        if (apiUrl.isEmpty()) {
                            android.util.Log.e("MovieRepository", "Firebase fetch timed out")
                            _isLoading.postValue(false)
                            _error.postValue("Firebase connection timeout")
                        }
                    }
                    mainHandler.postDelayed(timeoutRunnable, 6000)

                    // When a secure URL exists, Firebase homeapi is never read for the movie URL.
                    val secureUrl = com.dortedor.app.utils.SecureConfigManager.getHomeApiUrl()
                    if (!secureUrl.isNullOrEmpty()) {
                        android.util.Log.d("MovieRepository", "Using Secure Home API URL: $secureUrl")
                        apiUrl = secureUrl
                        
                        // The fetch is skipped when the URL equals the cached one, because the
                        // optimistic fetch above already requested it. The new URL is saved on a
                        // separate thread.
                        if (secureUrl != cachedUrl) {
                            kotlin.concurrent.thread {
                                getPrefs().edit().putString("cached_api_url", secureUrl).apply()
                            }
                            fetchMoviesFromApi(secureUrl)
                        }
                    } else {
                        android.util.Log.w("MovieRepository", "Secure URL not found, waiting for Firebase...")
                        // addValueEventListener stays attached, so it fires again whenever homeapi
                        // changes. The handler and timeout runnable are passed to the listener.
                        database.child("homeapi").addValueEventListener(FirebaseUrlListener(mainHandler, timeoutRunnable, cachedUrl))
                    }

                    // Also listen for Category Order changes
                    FirebaseDatabase.getInstance().reference.child("homeapi").child("home_category_order")
                        .addValueEventListener(CategoryOrderListener())


                    // fetchOttApps and loadTvShowsFromUrls count their own network tasks, so
                    // isLoading can stay true after the taskFinished below.
                    fetchTvShows()
                    fetchOttApps()
                    fetchLiveMatchesOtt()
                    fetchExternalCategories()
                    
                    // isLoaded is set here even when no movie data has arrived yet, but the early
                    // return above still also requires a non-empty movieMap.
                    isLoaded = true
                    taskFinished() // নেটওয়ার্ক ট্যাস্ক শেষ
                }
            }
        }
    }

    private fun fetchExternalCategories() {
        // Increments the counter before the single-shot read of external_categories.
        taskStarted()
        database.child("homeapi").child("external_categories").addListenerForSingleValueEvent(ExternalCategoriesListener())
    }

    /**
     * Posts cached shows first so the list appears at once, then refreshes from the network.
     */
    private fun fetchTvShows() {
        taskStarted()
        val prefs = getPrefs()
        val cachedTvJson = prefs.getString("cached_tv_shows", null)
        if (!cachedTvJson.isNullOrEmpty()) {
            try {
                val type = object : com.google.gson.reflect.TypeToken<List<TvShow>>() {}.type
                val cachedShows: List<TvShow> = com.google.gson.Gson().fromJson(cachedTvJson, type)
                _tvShows.postValue(cachedShows)
            } catch (e: Exception) {
                android.util.Log.e("MovieRepository", "TvShows Cache parsing error: ${e.message}")
            }
        }

        // In the secure path, this method's own task ends right away because loadTvShowsFromUrls
        // counts each request separately.
        val secureUrl = com.dortedor.app.utils.SecureConfigManager.getTvShowsUrl()
        if (!secureUrl.isNullOrEmpty()) {
            // Skip Firebase if we have the secure URL
            loadTvShowsFromUrls(listOf(secureUrl))
            taskFinished()
        } else {
            // Fallback to Firebase discovery ONLY if secure URL is not found
            database.child("tvShows").addListenerForSingleValueEvent(TvShowsListener())
        }
    }

    /**
     * Sends one request per URL and collects the results into a synchronized list, because
     * callbacks run on OkHttp threads. The combined list is posted once, when the last request
     * ends, whether it succeeded or failed. An empty urls list posts nothing.
     */
    internal fun loadTvShowsFromUrls(urls: List<String>) {
        val allTvShows = Collections.synchronizedList(mutableListOf<TvShow>())
        val loadedCount = java.util.concurrent.atomic.AtomicInteger(0)
        
        urls.forEach { url ->
            taskStarted()
            val request = okhttp3.Request.Builder().url(url).build()
            NetworkClient.get().newCall(request).enqueue(object : okhttp3.Callback {
                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    try {
                        // An empty body or bad JSON adds nothing, but the request still counts
                        // toward completion in finally.
                        val json = response.body?.string()
                        if (!json.isNullOrEmpty()) {
                            val type = object : com.google.gson.reflect.TypeToken<List<TvShow>>() {}.type
                            val list: List<TvShow> = com.google.gson.Gson().fromJson(json, type)
                            allTvShows.addAll(list)
                        }
                    } catch (e: Exception) {
                        // List parse error
                    } finally {
                        response.close()
                        taskFinished()
                        // Only the callback that brings the count to urls.size posts and caches
                        // the result.
                        if (loadedCount.incrementAndGet() == urls.size) {
                            // Sorts by the raw ottReleaseDate string, so the order is lexicographic,
                            // not by parsed date.
                            val sorted = allTvShows.sortedByDescending { it.ottReleaseDate }
                            _tvShows.postValue(sorted)
                            getPrefs().edit().putString("cached_tv_shows", com.google.gson.Gson().toJson(sorted)).apply()
                        }
                    }
                }
                override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                    taskFinished()
                    // When the last request to finish is a failure, the list is posted but not
                    // written to the cache.
                    if (loadedCount.incrementAndGet() == urls.size) _tvShows.postValue(allTvShows.sortedByDescending { it.ottReleaseDate })
                }
            })
        }
    }

    /**
     * Increments the counter; ApiMoviesCallback receives the original URL, not the cache-busted
     * one.
     */
    internal fun fetchMoviesFromApi(url: String) {
        taskStarted()
        logStatus("Starting API Fetch...")
        
        // Add a cache-buster query parameter to avoid getting stale data from OkHttp/Server caches
        val cacheBusterUrl = if (url.contains("?")) "$url&t=${System.currentTimeMillis()}" else "$url?t=${System.currentTimeMillis()}"

        // The no-cache headers together with the t timestamp parameter make every request skip
        // HTTP caches.
        val request = okhttp3.Request.Builder()
            .url(cacheBusterUrl)
            .header("Cache-Control", "no-cache, no-store, must-revalidate")
            .header("Pragma", "no-cache")
            .header("Expires", "0")
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .build()

        NetworkClient.get().newCall(request).enqueue(ApiMoviesCallback(url))
    }

    /**
     * Merges a map of category name to movies into the movie map and categories. Movies already
     * known and categories already shown but absent from this data are kept.
     */
    internal fun processApiData(data: Map<String, List<Movie>>) {
        // Locks the same monitor as updateBannersAndReleaseNew and getParsedDate, so cache restore
        // and network callbacks can't interleave their merges.
        synchronized(this) {
            val newCategoryList = mutableListOf<Category>()
            val newMovieMap = mutableMapOf<String, Movie>()
            
            if (data.isEmpty()) {
                logStatus("No categories found in data")
            } else {
                logStatus("Processing ${data.size} categories...")
            }

            // Movies with empty titles are dropped. Each category is then sorted newest first, and
            // movies with equal dates keep the later entry first.
            data.forEach { (categoryName, movies) ->
                // Pre-sort movies within each category by date descending
                val sortedMovies = movies.filter { it.title.isNotEmpty() }
                    .mapIndexed { index, movie -> index to movie }
                    .sortedWith(Comparator { (index1, m1), (index2, m2) ->
                        val d1 = getParsedDate(m1.releasedate)
                        val d2 = getParsedDate(m2.releasedate)
                        
                        val dateCompare = d2.compareTo(d1)
                        if (dateCompare != 0) dateCompare else index2.compareTo(index1)
                    })
                    .map { it.second }


                // Replaces null fields with empty strings, lists and maps, so code reading these
                // Movie objects later gets no nulls from them.
                val processedMovies = sortedMovies.map { m ->
                    val title = m.title ?: ""
                    val poster = m.poster ?: ""
                    val oldId = m.id ?: ""
                    val finalId = if (oldId.isNotEmpty()) {
                        oldId
                    } else {
                        // Generate an ID if oldId is missing
                        val key = "${title}_${poster.hashCode()}".trim().lowercase()
                        // Example: title "Hello World!" with poster hash -123 gives "hello
                        // world!_-123", which becomes "hello_world___123".
                        key.replace(Regex("[^a-z0-9]"), "_")
                    }

                    val processedMovie = m.copy(
                        id = finalId,
                        title = title,
                        poster = poster,
                        backdrop_path = m.backdrop_path ?: "",
                        releaseott = m.releaseott ?: "",
                        releaseottlogo = m.releaseottlogo ?: "",
                        releasedate = m.releasedate ?: "",
                        type = m.type ?: "",
                        metadata = m.metadata ?: "",
                        language = m.language ?: "",
                        description = m.description ?: "",
                        title_logo = m.title_logo ?: "",
                        genre = m.genre ?: emptyList(),
                        watchNowUrls = m.watchNowUrls ?: emptyMap(),
                        webUrls = m.webUrls ?: emptyMap(),
                        episodes = m.episodes ?: emptyList()
                    )
                    
                    // Always add to movie map if we have a valid ID
                    if (finalId.isNotEmpty()) {
                        newMovieMap[finalId] = processedMovie
                    }
                    
                    return@map processedMovie
                }
                
                // Only categories with valid movies are kept
                if (processedMovies.isNotEmpty()) {
                    // The raw map key becomes both the category id and the title; the title is
                    // trimmed later.
                    newCategoryList.add(Category(id = categoryName, title = categoryName, movies = processedMovies))
                }
            }

            // This call's movies are merged over the ones already known, as categories are below.
            movieMap = movieMap + newMovieMap

            // ১. ডুপ্লিকেট ক্যাটাগরি আইডি দূর করে নতুন লিস্ট তৈরি করা (Deduplication by ID - Normalized)
            val uniqueNewCategories = newCategoryList
                .distinctBy { it.id.trim().lowercase() }
                .map { cat -> cat.copy(title = cat.title.trim()) }

            // ২. ক্যাশ করাকালীন সময়ের অন্যান্য ক্যাটাগরি (যা নতুন API-তে নেই) ক্যাশ থেকে উদ্ধার করা
            synchronized(this) {
                // Existing categories whose ids are not in this data, other than release_new, are
                // kept so a partial response doesn't remove them.
                val newCatIds = uniqueNewCategories.map { it.id }.toSet()
                val preservedCategories = categoryList.filter { it.id !in newCatIds && it.id != "release_new" }
                
                // মার্জ করা (New API categories take precedence, preserved cache categories follow)
                val mergedCategories = uniqueNewCategories.toMutableList()
                
                // ৩. removeAll ব্যবহার করে আগের ক্যাশ করা জম্বি ক্যাটাগরিগুলো (যাদের সাথে নতুন আছে) তালিকার ভেতর থেকেই মুছে ফেলা
                for (preserved in preservedCategories) {
                    // Kept categories are appended after the new ones; the sort below sets their
                    // final place.
                    mergedCategories.removeAll { it.id == preserved.id }
                    mergedCategories.add(preserved)
                }
                
                // ৩. Release Now priority (if any)
                val releaseNowIndex = mergedCategories.indexOfFirst { it.id == "release_new" }
                // release_new can only be here if the incoming data itself has that key, because
                // the kept list excludes it.
                val releaseNowCat = if (releaseNowIndex != -1) mergedCategories.removeAt(releaseNowIndex) else null
                
                // ৪. স্থান ভিত্তিক ক্রমানুসারে একটি বার মাত্র সর্ট করা
                mergedCategories.sortWith(getCategoryComparator())
                
                // ৫. Insert Release Now back at top index 0
                if (releaseNowCat != null) {
                    mergedCategories.add(0, releaseNowCat)
                }
                
                // Category order is final here before the list is posted to the UI.
                categoryList = mergedCategories
                logStatus("Loaded ${categoryList.size} categories & ${movieMap.size} movies")
                
                // ৬. একবারেই UI তে আপডেট করা
                _categories.postValue(categoryList.toList())
            }
            
            // Rebuilds release_new from the merged categories and posts the category list a second
            // time with it at the top.
            updateBannersAndReleaseNew()
            
            // Derive platforms (first logo per platform wins)
            val uniquePlatforms = movieMap.values
                .filter { it.releaseott.isNotBlank() && it.releaseottlogo.isNotBlank() }
                .distinctBy { it.releaseott }
                .associate { it.releaseott to it.releaseottlogo }
                .map { (name, logo) -> OttApp(name = name, logo = logo) }
                .sortedBy { it.name }
            
            // distinctBy keeps the first movie per platform in movieMap order, so that movie's
            // logo is used. The list is sorted by platform name.
            _platforms.postValue(uniquePlatforms)
        }
    }

    /**
     * Posts true directly; fetchMoviesFromApi also increments the counter. Live events bypass the
     * cooldown here.
     */
    fun refreshAllData() {
        if (apiUrl.isNotEmpty()) {
            _isLoading.postValue(true)
            fetchMoviesFromApi(apiUrl)
            // Live events: force=true bypasses the cooldown
            fetchLiveMatchesOtt(force = true)
        } else {
            loadAllData() // fallback if URL was never fetched
        }
    }

    /**
     * Refreshes live events only, with no isLoading change made here.
     */
    fun refreshLiveEventsSilently() {
        // Silent background refresh — force=true to always hit network
        fetchLiveMatchesOtt(force = true)
    }

    /**
     * Posts the cached apps first. Each branch then increments the counter once before its
     * request.
     */
    private fun fetchOttApps() {
        val prefs = getPrefs()
        val cachedJson = prefs.getString("cached_ott_apps", null)
        if (!cachedJson.isNullOrEmpty()) {
            try {
                val type = object : com.google.gson.reflect.TypeToken<List<OttApp>>() {}.type
                val cachedApps: List<OttApp> = com.google.gson.Gson().fromJson(cachedJson, type)
                _ottApps.postValue(cachedApps)
            } catch (e: Exception) {
                android.util.Log.e("MovieRepository", "OTT Apps Cache parsing error: ${e.message}")
            }
        }

        val secureUrl = com.dortedor.app.utils.SecureConfigManager.getOttAppsUrl()
        if (!secureUrl.isNullOrEmpty()) {
            taskStarted()
            val request = okhttp3.Request.Builder().url(secureUrl).build()
            NetworkClient.get().newCall(request).enqueue(OttAppsCallback())
        } else {
            taskStarted()
            database.child("ottapps").addListenerForSingleValueEvent(OttAppsListener())
        }
    }

    /**
     * A non-forced call within 300000 ms of the last fetch skips the network. Example: a call 4
     * minutes after the last fetch is skipped, and one 6 minutes after goes through. While
     * skipping, it restores the cache only if no events are loaded.
     */
    private fun fetchLiveMatchesOtt(force: Boolean = false) {
        // Cooldown check
        if (!force && System.currentTimeMillis() - lastLiveEventFetchTime < LIVE_FETCH_COOLDOWN_MS) {
            // value does not yet show a postValue that hasn't been delivered, so the cache may be
            // posted again.
            if (_liveEvents.value.isNullOrEmpty()) {
                // If data is missing, show cache
                val prefs = getPrefs()
                val cachedJson = prefs.getString("cached_live_events", null)
                if (!cachedJson.isNullOrEmpty()) {
                    try {
                        val type = object : com.google.gson.reflect.TypeToken<List<LiveEvent>>() {}.type
                        val cachedEvents: List<LiveEvent> = com.google.gson.Gson().fromJson(cachedJson, type)
                        _liveEvents.postValue(cachedEvents)
                    } catch (e: Exception) {
                        android.util.Log.e("MovieRepository", "Live Events Cache parsing error: ${e.message}")
                    }
                }
            }
            android.util.Log.d("MovieRepository", "Skipping Live Events network fetch (cooldown active)")
            return
        }
        // The time is recorded before the request, so a failed fetch still starts the cooldown.
        lastLiveEventFetchTime = System.currentTimeMillis()

        val secureUrl = com.dortedor.app.utils.SecureConfigManager.getLiveMatchesOttUrl()
        android.util.Log.d("MovieRepository", "Fetching Live Matches OTT. Secure URL: $secureUrl")
        
        // If we have the secure URL, use it directly
        if (!secureUrl.isNullOrEmpty()) {
            // The secure URL is used directly; the Firebase read runs only when it is missing.
            loadLiveEventsFromUrl(secureUrl)
        } else {
            // Fallback ONLY when secure URL is missing
            android.util.Log.w("MovieRepository", "Live Matches OTT secure URL not found, trying Firebase direct...")
            database.child("Live-matches-ott").addListenerForSingleValueEvent(LiveMatchesOttListener())
        }
    }

    /**
     * Adds the same cache-busting parameter and headers as the movie fetch. LiveEventsCallback
     * receives the original URL.
     */
    internal fun loadLiveEventsFromUrl(url: String) {
        // Add cache-buster
        val cacheBusterUrl = if (url.contains("?")) "$url&t=${System.currentTimeMillis()}" else "$url?t=${System.currentTimeMillis()}"
        
        val request = okhttp3.Request.Builder()
            .url(cacheBusterUrl)
            .header("Cache-Control", "no-cache, no-store, must-revalidate")
            .header("Pragma", "no-cache")
            .header("Expires", "0")
            .build()

        NetworkClient.get().newCall(request).enqueue(LiveEventsCallback(url))
    }

    /**
     * Does nothing if events are already shown. Otherwise it posts the cached list, or an empty
     * list when there is no cache or it fails to parse, so observers always get a value.
     */
    internal fun loadLiveEventsFromCacheFallback() {
        // জাস্ট ক্যাশ থেকে ডাটা লোড করবে (যদি আগেই সেট করা থাকে তাহলে নতুনভাবে আপডেট করবে না)
        if (_liveEvents.value.isNullOrEmpty()) {
            val cachedJson = getPrefs().getString("cached_live_events", null)
            if (!cachedJson.isNullOrEmpty()) {
                try {
                    val type = object : com.google.gson.reflect.TypeToken<List<LiveEvent>>() {}.type
                    val cachedEvents: List<LiveEvent> = com.google.gson.Gson().fromJson(cachedJson, type)
                    _liveEvents.postValue(cachedEvents)
                } catch (e: Exception) {
                    android.util.Log.e("MovieRepository", "Live Events Cache Fallback parsing error: ${e.message}")
                    _liveEvents.postValue(emptyList())
                }
            } else {
                _liveEvents.postValue(emptyList())
            }
        }
    }
}
