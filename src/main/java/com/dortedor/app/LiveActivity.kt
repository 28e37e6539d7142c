/*
 * Shows live channels grouped by provider. A master URL is read from Firebase Realtime Database at
 * "livepage/url". It points to a JSON array of categories, and each entry of type m3u is
 * downloaded and parsed in parallel into LiveMatch items, with one ProviderGroup per category. The
 * companion's preloadData runs the same pipeline without any UI and stores the result in static
 * caches. fetchLiveApiUrl shows those caches at once, then always refetches and overwrites them.
 * Tapping a channel either opens the purchase screen or passes the URL, headers and DRM values to
 * the player.
 */
package com.dortedor.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.dortedor.app.adapter.LiveProviderAdapter
import com.dortedor.app.adapter.ProviderGroup
import com.dortedor.app.model.LiveMatch
import com.dortedor.app.model.LiveMatchSource
import com.dortedor.app.utils.M3uParser
import com.dortedor.app.utils.NetworkClient
import com.dortedor.app.utils.SecurityUtils
import com.dortedor.app.utils.SidebarUtils
import com.dortedor.app.utils.TopNavigationHelper
import com.dortedor.app.utils.TvFocusHelper
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray

class LiveActivity : AppCompatActivity() {

    private lateinit var rvLiveEvents: RecyclerView
    private lateinit var liveProviderAdapter: LiveProviderAdapter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Starts false and is set only by the checkUserStatus callback, so until that callback
     * arrives, every tap in openMatch goes to PrimeBuyActivity.
     */
    private var isPremiumStatus = false

    /**
     * Flat list of every channel from groups that have at least one channel; it is cleared and
     * rebuilt wholesale on each load.
     */
    private val allMatches = mutableListOf<LiveMatch>()
    /**
     * The list the adapter displays. There is one entry per non-empty category, in the order the
     * categories appear in the JSON, because awaitAll keeps input order.
     */
    private val providerGroups = mutableListOf<ProviderGroup>()

    companion object {
        var currentMatchesForCategory: List<LiveMatch> = emptyList()

        // Cache for pre-loaded data
        var cachedProviderGroups: List<ProviderGroup>? = null
        // Both caches are written as a pair, and fetchLiveApiUrl uses them only when both are
        // non-null.
        var cachedAllMatches: List<LiveMatch>? = null
        // Blocks a second preload while one is in flight; every exit path of the preload chain
        // sets it back to false.
        private var isPreloading = false

        // Returns at once when the cache is filled or a preload is running. Once
        // cachedProviderGroups is non-null it never preloads again, so later updates come only
        // through the activity's fetch.
        fun preloadData() {
            if (cachedProviderGroups != null || isPreloading) return
            isPreloading = true

            val database = FirebaseDatabase.getInstance()
            val myRef = database.getReference("livepage/url")

            // A single-value listener fires once and then detaches, so nothing keeps listening for
            // later database changes.
            myRef.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val masterJsonUrl = snapshot.getValue(String::class.java)
                    if (!masterJsonUrl.isNullOrEmpty()) {
                        // isPreloading stays true here, because the chain continues and the next
                        // step is responsible for clearing it.
                        fetchCategoriesJsonBg(masterJsonUrl)
                    } else {
                        isPreloading = false
                    }
                }
                override fun onCancelled(error: DatabaseError) {
                    isPreloading = false
                }
            })
        }

        // enqueue runs the request asynchronously and calls back on an OkHttp thread; the
        // callbacks touch only companion state, so no hop to the main thread is needed.
        private fun fetchCategoriesJsonBg(jsonUrl: String) {
            val client = NetworkClient.get()
            val request = Request.Builder().url(jsonUrl).build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    isPreloading = false
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read whatever the HTTP status, so an error page is passed to
                    // JSONArray and ends in the catch block.
                    val jsonStr = response.body?.string()
                    if (jsonStr != null) {
                        try {
                            val jsonArray = JSONArray(jsonStr)
                            val categories = mutableListOf<Pair<String, String>>()

                            for (i in 0 until jsonArray.length()) {
                                // optJSONObject returns null for entries that are not objects, and
                                // those entries are skipped.
                                val obj = jsonArray.optJSONObject(i) ?: continue
                                val title = obj.optString("title")
                                val link = obj.optString("link")
                                val type = obj.optString("type")

                                if (title.isNotEmpty() && link.isNotEmpty() && type == "m3u") {
                                    categories.add(Pair(title, link))
                                }
                            }

                            // With no usable categories the cache stays null, so a later
                            // preloadData call can try again.
                            if (categories.isNotEmpty()) {
                                fetchAndParseM3uPlaylistsBg(categories)
                            } else {
                                isPreloading = false
                            }
                        } catch (e: Exception) {
                            isPreloading = false
                        }
                    } else {
                        isPreloading = false
                    }
                }
            })
        }

        private fun fetchAndParseM3uPlaylistsBg(categories: List<Pair<String, String>>) {
            // This scope is not tied to any lifecycle, so the work finishes even if no activity
            // exists.
            CoroutineScope(Dispatchers.IO).launch {
                // Starts one concurrent async task per category on the IO dispatcher. Exceptions
                // are caught inside each task, so one failing playlist cannot make awaitAll throw.
                val deferredTasks = categories.map { (title, link) ->
                    async {
                        val client = NetworkClient.get()
                        val request = Request.Builder().url(link).build()
                        val groupMatches = mutableListOf<LiveMatch>()
                        try {
                            // execute blocks the calling thread, which is acceptable only because
                            // this runs on Dispatchers.IO.
                            val response = client.newCall(request).execute()
                            if (response.isSuccessful) {
                                val inputStream = response.body?.byteStream()
                                if (inputStream != null) {
                                    val channels = M3uParser.parse(inputStream)
                                    for (channel in channels) {
                                        val extraLinks = mutableListOf<LiveMatchSource>()
                                        // Each channel gets exactly one source, carrying its DRM
                                        // values and any User-Agent or Referer found in the
                                        // channel headers.
                                        extraLinks.add(
                                            LiveMatchSource(
                                                title = channel.name,
                                                url = channel.url,
                                                drmKey = channel.drmLicenseKey,
                                                drmScheme = channel.drmScheme,
                                                userAgent = channel.headers?.get("User-Agent"),
                                                referer = channel.headers?.get("Referer")
                                            )
                                        )
                                        // The id is the hash of the channel URL, so channels with
                                        // the same URL share an id. matchName falls back to the
                                        // category title, so a channel with group "" in category
                                        // "Sports" gets matchName "Sports". status falls back to
                                        // "LIVE".
                                        groupMatches.add(
                                            LiveMatch(
                                                id = channel.url.hashCode().toString(),
                                                eventName = channel.name,
                                                title = channel.name,
                                                matchName = channel.group.takeIf { it.isNotEmpty() }
                                                    ?: title,
                                                status = channel.status?.takeIf { it.isNotEmpty() }
                                                    ?: "LIVE",
                                                "",
                                                category = title,
                                                group = channel.group,
                                                logoUrl = channel.logo,
                                                "",
                                                "",
                                                emptyList(),
                                                extraLinks = extraLinks,
                                                serverCategory = title,
                                                sourceUrl = channel.url
                                            )
                                        )
                                    }
                                }
                            }
                            // Reached only when no exception occurred, so the connection is
                            // released on the normal path.
                            response.close()
                        } catch (e: Exception) {
                        }
                        // Returned even after an exception, holding whatever matches were
                        // collected before it, possibly none.
                        Pair(title, groupMatches)
                    }
                }

                // Results come back in the same order as categories, whichever request finishes
                // first.
                val results = deferredTasks.awaitAll()
                val tempAllMatches = mutableListOf<LiveMatch>()
                val tempProviderGroups = mutableListOf<ProviderGroup>()

                // Empty categories are dropped. With three categories where the second fails, the
                // cache ends up with two groups.
                for ((title, groupMatches) in results) {
                    if (groupMatches.isNotEmpty()) {
                        tempAllMatches.addAll(groupMatches)
                        tempProviderGroups.add(ProviderGroup(title, groupMatches))
                    }
                }

                // Written from the IO thread only after every playlist has finished, with all
                // matches assigned before the groups.
                cachedAllMatches = tempAllMatches
                cachedProviderGroups = tempProviderGroups
                isPreloading = false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the layout is set, and finish plus return leaves the rest of onCreate
        // undone.
        if (SecurityUtils.isUnsafe(this)) { finish(); return }
        setContentView(R.layout.activity_live)

        // Edge-to-edge setup
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        initializeViews()

        // The callback disables itself and then re-dispatches, so the press falls through to the
        // next handler or to the default finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        })

        // Both calls are asynchronous, and their order of completion is not fixed.
        fetchLiveApiUrl()
        checkUserStatus()
    }

    /**
     * Stores the premium flag only; nothing on screen is redrawn when it arrives.
     */
    private fun checkUserStatus() {
        SubscriptionHelper.checkSubscriptionStatus(object : SubscriptionHelper.SubscriptionStatusCallback {
            override fun onStatusChecked(isPremium: Boolean, userDetails: Map<String, Any?>) {
                isPremiumStatus = isPremium
            }
        })
    }

    private fun initializeViews() {
        rvLiveEvents = findViewById(R.id.rv_live_events)
        rvLiveEvents.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        TvFocusHelper.setupRecyclerView(rvLiveEvents)
        // The adapter starts empty and is filled by applyFilters; each click is routed to
        // openMatch.
        liveProviderAdapter = LiveProviderAdapter(emptyList()) { match -> openMatch(match) }
        rvLiveEvents.adapter = liveProviderAdapter

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_live)
        swipeRefreshLayout.setOnRefreshListener {
            // The only difference forceRefresh makes is that the spinner stays on while cached
            // data is already shown.
            fetchLiveApiUrl(forceRefresh = true)
        }
        swipeRefreshLayout.setColorSchemeResources(R.color.gold, R.color.berry_red)

        // Top Navigation
        TopNavigationHelper.setupNavigation(this, R.id.top_nav_live)

        // Back button
        findViewById<View>(R.id.btn_back)?.setOnClickListener {
            // Goes through the dispatcher, so the callback registered in onCreate handles it.
            onBackPressed()
        }

        // Universal sidebar
        SidebarUtils.setupSidebar(this)
    }

    /**
     * Shows cached data immediately if both caches exist, then always refetches from the database.
     * Without a cache the spinner is shown; with a cache and no force the refresh happens
     * silently.
     */
    private fun fetchLiveApiUrl(forceRefresh: Boolean = false) {
        val cachedProviders = cachedProviderGroups
        val cachedMatches = cachedAllMatches
        if (cachedProviders != null && cachedMatches != null) {
            allMatches.clear()
            allMatches.addAll(cachedMatches)
            providerGroups.clear()
            providerGroups.addAll(cachedProviders)
            applyFilters()
            if (!forceRefresh) {
                swipeRefreshLayout.isRefreshing = false
            } else {
                swipeRefreshLayout.isRefreshing = true
            }
        } else {
            swipeRefreshLayout.isRefreshing = true
        }

        val database = FirebaseDatabase.getInstance()
        val myRef = database.getReference("livepage/url")

        myRef.addListenerForSingleValueEvent(object : ValueEventListener {
            // Firebase delivers these callbacks on the main thread, which is why the view is
            // touched directly here.
            override fun onDataChange(snapshot: DataSnapshot) {
                val masterJsonUrl = snapshot.getValue(String::class.java)
                if (!masterJsonUrl.isNullOrEmpty()) {
                    fetchCategoriesJson(masterJsonUrl)
                } else {
                    swipeRefreshLayout.isRefreshing = false
                    Toast.makeText(this@LiveActivity, "Live URL not found in Database", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onCancelled(error: DatabaseError) {
                swipeRefreshLayout.isRefreshing = false
                Log.e("LiveActivity", "Firebase error: ${error.message}")
            }
        })
    }

    /**
     * Does the same work as the background version but reports to the UI. OkHttp callbacks run off
     * the main thread, so every view change is wrapped in runOnUiThread.
     */
    private fun fetchCategoriesJson(jsonUrl: String) {
        val client = NetworkClient.get()
        val request = Request.Builder().url(jsonUrl).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    swipeRefreshLayout.isRefreshing = false
                    Toast.makeText(this@LiveActivity, "Failed to fetch categories", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read regardless of HTTP status; a non-JSON error body lands in the
                // catch block below.
                val jsonStr = response.body?.string()
                if (jsonStr != null) {
                    try {
                        val jsonArray = JSONArray(jsonStr)
                        val categories = mutableListOf<Pair<String, String>>()

                        for (i in 0 until jsonArray.length()) {
                            val obj = jsonArray.optJSONObject(i) ?: continue
                            val title = obj.optString("title")
                            val link = obj.optString("link")
                            val type = obj.optString("type")

                            if (title.isNotEmpty() && link.isNotEmpty() && type == "m3u") {
                                categories.add(Pair(title, link))
                            }
                        }

                        if (categories.isNotEmpty()) {
                            // On this path the spinner stays on until fetchAndParseM3uPlaylists
                            // finishes.
                            fetchAndParseM3uPlaylists(categories)
                        } else {
                            runOnUiThread { swipeRefreshLayout.isRefreshing = false }
                        }
                    } catch (e: Exception) {
                        runOnUiThread { swipeRefreshLayout.isRefreshing = false }
                        Log.e("LiveActivity", "JSON parse error", e)
                    }
                } else {
                    runOnUiThread { swipeRefreshLayout.isRefreshing = false }
                }
            }
        })
    }

    private fun fetchAndParseM3uPlaylists(categories: List<Pair<String, String>>) {
        // lifecycleScope cancels this work when the activity is destroyed, so results are never
        // applied to a dead activity.
        lifecycleScope.launch(Dispatchers.IO) {
            val deferredTasks = categories.map { (title, link) ->
                async {
                    val client = NetworkClient.get()
                    val request = Request.Builder().url(link).build()
                    val groupMatches = mutableListOf<LiveMatch>()
                    try {
                        val response = client.newCall(request).execute()
                        if (response.isSuccessful) {
                            val inputStream = response.body?.byteStream()
                            if (inputStream != null) {
                                val channels = M3uParser.parse(inputStream)
                                for (channel in channels) {
                                    val extraLinks = mutableListOf<LiveMatchSource>()
                                    extraLinks.add(
                                        LiveMatchSource(
                                            title = channel.name,
                                            url = channel.url,
                                            drmKey = channel.drmLicenseKey, // Key
                                            drmScheme = channel.drmScheme, // Type
                                            userAgent = channel.headers?.get("User-Agent"),
                                            referer = channel.headers?.get("Referer")
                                        )
                                    )

                                    val liveMatch = LiveMatch(
                                        id = channel.url.hashCode().toString(),
                                        eventName = channel.name,
                                        title = channel.name,
                                        matchName = channel.group.takeIf { it.isNotEmpty() }
                                            ?: title,
                                        status = channel.status?.takeIf { it.isNotEmpty() }
                                            ?: "LIVE",
                                        "",
                                        category = title,
                                        group = channel.group,
                                        logoUrl = channel.logo,
                                        "",
                                        "",
                                        emptyList(),
                                        extraLinks = extraLinks,
                                        serverCategory = title,
                                        sourceUrl = channel.url
                                    )
                                    groupMatches.add(liveMatch)
                                }
                            }
                        }
                        response.close()
                    } catch (e: Exception) {
                        // Only logged; the category still returns its pair, normally with an empty
                        // list, and is then dropped.
                        Log.e("LiveActivity", "Error fetching m3u for $title", e)
                    }
                    Pair(title, groupMatches)
                }
            }

            val results = deferredTasks.awaitAll()

            // Lists are cleared and rebuilt on the main thread, where the adapter reads them.
            withContext(Dispatchers.Main) {
                swipeRefreshLayout.isRefreshing = false
                allMatches.clear()
                providerGroups.clear()

                for ((title, groupMatches) in results) {
                    if (groupMatches.isNotEmpty()) {
                        allMatches.addAll(groupMatches)
                        providerGroups.add(ProviderGroup(title, groupMatches))
                    }
                }

                // toList takes snapshots so later clears do not alter the cache. Even when every
                // category is empty these are non-null empty lists, so preloadData will skip from
                // then on.
                cachedAllMatches = allMatches.toList()
                cachedProviderGroups = providerGroups.toList()

                applyFilters()
            }
        }
    }

    private fun applyFilters() {
        // Hands the live mutable providerGroups list straight to the adapter, with no filtering of
        // its own.
        liveProviderAdapter.updateData(providerGroups)
    }

    private fun openMatch(match: LiveMatch) {
        // Non-premium users are sent to the purchase screen and no playback extras are built.
        if (!isPremiumStatus) {
            startActivity(Intent(this, PrimeBuyActivity::class.java))
            return
        }
        val intent = Intent(this, TvVideoPlayerActivity::class.java)

        // Pull media source from extraLinks if available
        val mediaUrl: String?
        var drmScheme: String? = null
        var drmLicenseKey: String? = null
        val customHeaders = mutableMapOf<String, String>()
        
        if (!match.extraLinks.isNullOrEmpty()) {
            // Only the first source is used; the DRM values come from its effective accessors
            // rather than the raw fields.
            val src = match.extraLinks[0]
            mediaUrl = src.url
            drmScheme = src.effectiveDrmScheme()
            drmLicenseKey = src.effectiveDrmKey()
            if (src.userAgent != null) customHeaders["User-Agent"] = src.userAgent
            if (src.referer != null) customHeaders["Referer"] = src.referer
            if (src.cookie != null) customHeaders["Cookie"] = src.cookie
        } else {
            // With no sources, sourceUrl is used, or "" when it is null.
            mediaUrl = match.sourceUrl ?: ""
        }

        if (customHeaders.isNotEmpty()) {
            // Wrapped in a HashMap, which is Serializable, and sent only when at least one header
            // is present.
            intent.putExtra("http_headers", HashMap(customHeaders))
        }

        intent.putExtra("video_url", mediaUrl)
        // The title prefers matchName, then title, then eventName.
        intent.putExtra("video_title", match.matchName ?: match.title ?: match.eventName)
        intent.putExtra("is_live_tv", true)

        // The DRM extras are added only when both the scheme and the key are non-empty; otherwise
        // the player gets none.
        if (!drmScheme.isNullOrEmpty() && !drmLicenseKey.isNullOrEmpty()) {
            intent.putExtra("drm_scheme", drmScheme)
            intent.putExtra("drm_license_key", drmLicenseKey)
        }

        startActivity(intent)
    }
}
