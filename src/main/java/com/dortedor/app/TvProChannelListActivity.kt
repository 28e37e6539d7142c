/*
 * Shows a grid of IPTV channels with a category strip, a category picker dialog and a text search,
 * and opens a full-screen player for the chosen stream. In landscape it also previews the focused
 * channel in an embedded ExoPlayer. onCreate reads the source from the launching Intent and sets
 * up the three adapters. It then starts a background load, either from Xtream API URLs or from an
 * M3U URL. The shared lists `channels`, `categories` and `filteredChannels`, together with
 * `selectedCategoryIndex`, tie these parts together: filterChannels and updateCategories derive
 * the visible state from `channels`. While the activity is resumed, an M3U source is reloaded once
 * a minute.
 */
package com.dortedor.app

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.dortedor.app.model.M3uChannel
import com.dortedor.app.utils.ClearKeyUtils
import com.dortedor.app.utils.TopNavigationHelper
import com.dortedor.app.utils.TvFocusHelper
import java.util.HashMap
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The activity owns all list state. The adapters below are inner classes that read
 * `selectedCategoryIndex`, `filteredChannels` and `rvChannels` straight from it rather than
 * keeping copies.
 */
class TvProChannelListActivity : AppCompatActivity() {

    lateinit var rvChannels: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var rvCategories: RecyclerView
    lateinit var loadingIndicator: ProgressBar
    private lateinit var titleView: TextView
    private lateinit var tvNoChannels: TextView
    private lateinit var searchBarLayout: View
    lateinit var searchEditText: EditText
    private lateinit var btnSearchBack: ImageView
    private var btnSearch: ImageView? = null
    private lateinit var adapter: ChannelAdapter
    private lateinit var categoryAdapter: CategoryAdapter
    
    /**
     * Master list that every view is derived from. It is public and mutable; filterChannels,
     * updateCategories and the category dialog's counts all read it at call time.
     */
    val channels = mutableListOf<M3uChannel>()
    /**
     * ChannelAdapter is built on this exact list instance, so the list is cleared and refilled in
     * place. If it were reassigned, the adapter would keep showing the old list.
     */
    private var filteredChannels = mutableListOf<M3uChannel>()
    /**
     * CategoryAdapter holds this instance. After updateCategories, index 0 is always "All",
     * followed by the sorted group names.
     */
    private val categories = mutableListOf<String>()
    /**
     * Index into `categories`. It is shared by the category strip, the dialog highlight and
     * filterChannels, and must stay below `categories.size` whenever categories is non-empty.
     */
    private var selectedCategoryIndex = 0
    /**
     * Holds the M3U source only, so it stays empty for Xtream sources. That keeps both
     * auto-refresh and the M3U branch of pull-to-refresh off for them.
     */
    private var currentM3uUrl: String = ""
    
    // Mini Player variables
    private var miniPlayer: ExoPlayer? = null
    /**
     * Set by playInMiniPlayer. The Watch Now button plays this channel, so nothing plays from it
     * until a channel has been focused in landscape.
     */
    private var currentSelectedChannel: M3uChannel? = null
    /**
     * True only between onResume and onPause. It ends the auto-refresh loop and makes
     * playInMiniPlayer a no-op while the activity is in the background.
     */
    private var isActivityActive = false
    private var autoRefreshJob: Job? = null

    /**
     * Resumes the preview player if one exists. Auto-refresh is restarted only when an M3U URL is
     * known.
     */
    override fun onResume() {
        super.onResume()
        isActivityActive = true
        miniPlayer?.playWhenReady = true
        if (currentM3uUrl.isNotEmpty()) {
            startAutoRefresh()
        }
    }

    /**
     * While the search overlay is visible, the first Back closes it instead of leaving the
     * activity.
     */
    override fun onBackPressed() {
        // Handle Search Overlay back press
        val searchLayout = findViewById<View>(R.id.search_bar_layout)
        if (searchLayout?.visibility == View.VISIBLE) {
            closeSearch()
        } else {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        isActivityActive = false
        miniPlayer?.pause()
    }

    /**
     * Releasing here and nulling the field means a later playInMiniPlayer call would build a fresh
     * player rather than reuse a released one.
     */
    override fun onDestroy() {
        super.onDestroy()
        miniPlayer?.release()
        miniPlayer = null
    }

    private fun startAutoRefresh() {
        // One loop at a time: a quick pause/resume would otherwise leave the old loop running.
        autoRefreshJob?.cancel()
        autoRefreshJob = lifecycleScope.launch(Dispatchers.IO) {
            // After onPause the loop does not stop at once. It finishes its current one-minute
            // delay, then the second isActivityActive check skips the reload and the loop exits.
            while (isActivityActive) {
                delay(60000) // 1 minute delay
                // A reload runs only when anyListHasFocus returns false. The check runs on the
                // main thread and the fetch stays on IO.
                if (isActivityActive && currentM3uUrl.isNotEmpty()) {
                    // Hamesha VISIBLE main thread par check karein
                    val isFocused = withContext(Dispatchers.Main) {
                        anyListHasFocus()
                    }
                    // Agar focus mein nahi hain to pehle download karein
                    if (!isFocused) {
                        // Called from the IO thread. Because isAutoUpdate is true, fetchChannels
                        // short-circuits before touching loadingIndicator or swipeRefreshLayout.
                        fetchChannels(currentM3uUrl, isAutoUpdate = true)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_pro_channel_list)

        // Force Full Screen (Edge-to-Edge) via Compat library
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Let the window draw the system bar backgrounds
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)


        rvChannels = findViewById(R.id.rv_channels)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        rvCategories = findViewById(R.id.rv_categories)

        // Bottom padding is the system bar inset plus 16dp. For example, at density 2.75 with a
        // 48px nav bar: 44 + 48 = 92px. The insets are returned unconsumed, so other views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rvChannels) { v, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val bottomMarginPx = (16 * resources.displayMetrics.density).toInt()
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, systemBars.bottom + bottomMarginPx)
            windowInsets
        }

        loadingIndicator = findViewById(R.id.loading_indicator)
        titleView = findViewById(R.id.tv_page_title)
        tvNoChannels = findViewById(R.id.tv_no_channels)
        searchBarLayout = findViewById(R.id.search_bar_layout)
        searchEditText = findViewById(R.id.et_search)
        btnSearchBack = findViewById(R.id.search_back_btn)
        btnSearch = findViewById(R.id.nav_btn_search)

        findViewById<View>(R.id.btn_back)?.setOnClickListener { finish() }

        // Data from Intent
        val m3uUrl = intent.getStringExtra("M3U_URL") ?: ""
        val apiUrl = intent.getStringExtra("XTREAM_API_URL") ?: ""
        val user = intent.getStringExtra("XTREAM_USER") ?: ""
        val pass = intent.getStringExtra("XTREAM_PASS") ?: ""
        val type = intent.getStringExtra("XTREAM_TYPE") ?: ""
        // Only the M3U extra is stored for reuse. The Xtream parameters stay as onCreate locals
        // captured by the refresh listener.
        currentM3uUrl = m3uUrl
        val providerName = intent.getStringExtra("PROVIDER_NAME") ?: "Channels"
        
        titleView.text = providerName

        // The adapters must exist before any load starts, because filterChannels and
        // updateCategories call notify methods on them.
        setupRecyclerView()
        setupCategoryRecyclerView()
        setupSearch()

        // Universal Top Navigation Setup
        TopNavigationHelper.setupNavigation(this, R.id.top_nav_tv_pro)

        if (apiUrl.isNotEmpty()) {
            fetchXtreamChannels(apiUrl, user, pass, type)
        } else if (m3uUrl.isNotEmpty()) {
            fetchChannels(m3uUrl)
        }
        
        swipeRefreshLayout.setColorSchemeResources(R.color.gold, R.color.berry_red)
        // Pull-to-refresh repeats the same source choice as the initial load, with the same
        // precedence.
        swipeRefreshLayout.setOnRefreshListener {
            if (apiUrl.isNotEmpty()) {
                fetchXtreamChannels(apiUrl, user, pass, type)
            } else if (currentM3uUrl.isNotEmpty()) {
                fetchChannels(currentM3uUrl)
            } else {
                // With no source there is nothing to load, so the spinner is turned off straight
                // away.
                swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    /**
     * Builds the stream-list and category-list URLs for the chosen content type, then hands both
     * to the seven-argument fetchXtreamChannels on the IO dispatcher. It hides the grid and shows
     * both progress indicators first.
     */
    private fun fetchXtreamChannels(apiUrl: String, user: String, pass: String, type: String) {
        swipeRefreshLayout.isRefreshing = true
        loadingIndicator.visibility = View.VISIBLE
        rvChannels.visibility = View.GONE

        // Any type other than "movie" or "series", including an empty one, falls back to the live
        // actions.
        val action = when(type) {
            "live" -> "get_live_streams"
            "movie" -> "get_vod_streams"
            "series" -> "get_series"
            else -> "get_live_streams"
        }
        
        val catAction = when(type) {
            "live" -> "get_live_categories"
            "movie" -> "get_vod_categories"
            "series" -> "get_series_categories"
            else -> "get_live_categories"
        }
        
        // Only the credentials are percent-encoded; user "a b" becomes "a%20b". apiUrl is joined
        // as given, so a trailing slash yields "//player_api.php".
        val url = "$apiUrl/player_api.php?username=${Uri.encode(user)}&password=${Uri.encode(pass)}&action=$action"
        val catUrl = "$apiUrl/player_api.php?username=${Uri.encode(user)}&password=${Uri.encode(pass)}&action=$catAction"
        
        lifecycleScope.launch(Dispatchers.IO) { fetchXtreamChannels(this@TvProChannelListActivity, catUrl, url, apiUrl, user, pass, type) }
    }

    private fun setupSearch() {
        // The search button is optional in the layout, so its listener is attached through a safe
        // call.
        btnSearch?.setOnClickListener {
            // Show Search Bar Layout
            searchBarLayout.visibility = View.VISIBLE
            
            searchEditText.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT)
        }

        btnSearchBack.setOnClickListener {
            closeSearch()
        }

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit re-filters from `channels`, so deleting characters widens the results
                // again.
                filterChannels(s.toString())
            }
        })
    }

    /**
     * Restores the unfiltered view of the current category. Clearing the text already fires the
     * watcher with an empty query; the explicit filterChannels("") gives the same result.
     */
    private fun closeSearch() {
        // Hide Search Bar
        searchBarLayout.visibility = View.GONE
        
        // Empty Text
        searchEditText.text.clear()
        
        // Show Main Navigation Bar
        findViewById<View>(R.id.top_navigation_bar)?.visibility = View.VISIBLE
        
        // Refresh List (Show full list back)
        filterChannels("")
        
        // Hide Keyboard
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchEditText.windowToken, 0)
    }

    /**
     * Two-stage filter. First it keeps the selected category (everything for "All"), then it keeps
     * names containing the query, ignoring case. Example: category "Sports" with query "hd" keeps
     * "Star Sports HD" but not "Sports 2" or "News HD".
     */
    fun filterChannels(query: String) {
        // With no categories loaded yet, the category stage is skipped.
        val selectedCategory = if (categories.isNotEmpty()) categories[selectedCategoryIndex] else "All"
        
        // Pehle Category filter karein
        val categoryFiltered = if (selectedCategory == "All") {
            channels
        } else {
            channels.filter { it.group == selectedCategory }
        }

        // The list is mutated in place because ChannelAdapter holds this instance.
        filteredChannels.clear()
        if (query.isEmpty()) {
            filteredChannels.addAll(categoryFiltered)
        } else {
            // Phir Search term filter karein category ke andar
            val lowercaseQuery = query.lowercase(Locale.getDefault())
            categoryFiltered.forEach { channel ->
                if (channel.name.lowercase(Locale.getDefault()).contains(lowercaseQuery)) {
                    filteredChannels.add(channel)
                }
            }
        }
        // The whole grid is rebound, since any number of items may have changed.
        adapter.notifyDataSetChanged()
        
        // No channels message toggle karein
        if (filteredChannels.isEmpty() && loadingIndicator.visibility == View.GONE) {
            tvNoChannels.visibility = View.VISIBLE
        } else {
            tvNoChannels.visibility = View.GONE
        }
    }

    private fun setupCategoryRecyclerView() {
        // Rebinding both the old and the new position moves the highlight, because
        // onBindViewHolder sets isSelected by comparing against selectedCategoryIndex.
        categoryAdapter = CategoryAdapter(categories) { position ->
            val oldPos = selectedCategoryIndex
            selectedCategoryIndex = position
            categoryAdapter.notifyItemChanged(oldPos)
            categoryAdapter.notifyItemChanged(selectedCategoryIndex)
            
            // Filter the channel list
            filterChannels(searchEditText.text.toString())
            rvChannels.smoothScrollToPosition(0)
        }
        
        // Landscape gets a vertical column and portrait a horizontal strip. The choice is made
        // once at creation.
        val orientation = resources.configuration.orientation
        rvCategories.layoutManager = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayoutManager(this)
        } else {
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        }
        
        TvFocusHelper.setupRecyclerView(rvCategories)
        rvCategories.adapter = categoryAdapter
        
        // Add click listener for the browse categories button
        findViewById<View>(R.id.btn_choose_category).setOnClickListener {
            showCategorySelectionDialog()
        }
    }

    /**
     * Opens a near full-screen picker listing each category with its channel count, with an
     * optional search field. A pick is mapped back to an index in `categories` and applied the
     * same way as a tap on the strip.
     */
    private fun showCategorySelectionDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_category_selection)
        
        // Dialog ke size ko 90% screen width par set karein
        val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
        val height = (resources.displayMetrics.heightPixels * 0.8).toInt()
        dialog.window?.setLayout(width, height)
        
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));

        val rv = dialog.findViewById<RecyclerView>(R.id.rv_dialog_categories)
        val btnClose = dialog.findViewById<ImageView>(R.id.btn_close_dialog)
        
        val btnSearch = dialog.findViewById<ImageView>(R.id.btn_dialog_search)
        val tvDialogTitle = dialog.findViewById<TextView>(R.id.tv_dialog_title)
        val etDialogSearch = dialog.findViewById<EditText>(R.id.et_dialog_search)

        // Labels are built once when the dialog opens. For example, "All (250)" and "Sports (12)".
        // A reload while the dialog is open does not update the counts.
        val originalCategoriesWithCounts = categories.map { category ->
            val count = if (category == "All") {
                channels.size
            } else {
                channels.count { it.group == category }
            }
            "$category ($count)"
        }
        
        // A mutable copy is shared by the dialog adapter and the search watcher. Its positions can
        // differ from `categories` once a search narrows it.
        val filteredCategories = originalCategoriesWithCounts.toMutableList()

        val dialogAdapter = DialogCategoryAdapter(filteredCategories) { position ->
            // Find corresponding category string in original list to find its index
            val selectedItemText = filteredCategories[position]
            val originalPosition = originalCategoriesWithCounts.indexOf(selectedItemText)
            
            if (originalPosition != -1) {
                val oldPos = selectedCategoryIndex
                selectedCategoryIndex = originalPosition
                categoryAdapter.notifyItemChanged(oldPos)
                categoryAdapter.notifyItemChanged(selectedCategoryIndex)
                filterChannels(searchEditText.text.toString())
                // The grid jumps to the top of the new category, and the strip scrolls so the
                // chosen tab is on screen.
                rvChannels.scrollToPosition(0)
                rvCategories.scrollToPosition(originalPosition)
            }
            dialog.dismiss()
        }

        // The search icon toggles between the title and the input field. Closing the field clears
        // it, which lets the watcher restore the full list.
        btnSearch.setOnClickListener {
            if (etDialogSearch.visibility == View.VISIBLE) {
                etDialogSearch.visibility = View.GONE
                tvDialogTitle.visibility = View.VISIBLE
                etDialogSearch.text.clear()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(etDialogSearch.windowToken, 0)
            } else {
                tvDialogTitle.visibility = View.GONE
                etDialogSearch.visibility = View.VISIBLE
                etDialogSearch.requestFocus()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(etDialogSearch, InputMethodManager.SHOW_IMPLICIT)
            }
        }

        etDialogSearch.addTextChangedListener(CategorySearchWatcher(filteredCategories, originalCategoriesWithCounts, dialogAdapter))

        rv.layoutManager = LinearLayoutManager(this)
        TvFocusHelper.setupRecyclerView(rv)
        rv.adapter = dialogAdapter
        
        // Auto-scroll to current selected category
        rv.scrollToPosition(selectedCategoryIndex)

        btnClose.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    /**
     * Rebuilds the category list from `channels` and keeps the user's selection by name. Example:
     * "Movies" at index 3 stays selected after a reload that moves it to index 5. If the group
     * disappears, the selection falls back to 0 ("All").
     */
    fun updateCategories() {
        val oldSelectedName = if (categories.isNotEmpty() && selectedCategoryIndex >= 0 && selectedCategoryIndex < categories.size) {
            categories[selectedCategoryIndex]
        } else "All"

        // Channels with a blank group get no tab of their own and can only be reached through
        // "All". Sorting uses plain string order, so uppercase names come before lowercase ones.
        val uniqueGroups = channels.map { it.group }
            .filter { it.isNotEmpty() }
            .distinct()
            .sorted()
        
        categories.clear()
        categories.add("All")
        categories.addAll(uniqueGroups)
        
        // Restore selection if possible
        val newIndex = categories.indexOf(oldSelectedName)
        selectedCategoryIndex = if (newIndex != -1) newIndex else 0
        
        categoryAdapter.notifyDataSetChanged()
        // The strip only scrolls when a real group is selected; "All" is already at the start.
        if (selectedCategoryIndex > 0) rvCategories.scrollToPosition(selectedCategoryIndex)
    }

    /**
     * Previews a channel in the embedded player. It fills in the name, logo and EPG panel, splits
     * any pipe-appended HTTP headers off the URL, sets up ClearKey or license-URL DRM from the
     * channel's scheme, and swaps the new source into the single reused player.
     */
    private fun playInMiniPlayer(channel: M3uChannel) {
        // Focus changes can still arrive after onPause. This guard stops playback from restarting
        // in the background.
        if (!isActivityActive) return
        
        findViewById<TextView>(R.id.tv_mini_channel_name)?.text = channel.name
        
        // Load Channel Logo
        val ivLogo = findViewById<ImageView>(R.id.iv_mini_channel_logo)
        if (ivLogo != null) {
            if (channel.logo.isNotEmpty()) {
                Glide.with(this)
                    .load(channel.logo)
                    .placeholder(R.drawable.omnix_icon_circle)
                    .error(R.drawable.omnix_icon_circle)
                    .into(ivLogo)
            } else {
                ivLogo.setImageResource(R.drawable.omnix_icon_circle)
            }
        }

        // --- EPG FETCHING LOGIC ---
        val svEpgInfo = findViewById<View>(R.id.sv_epg_info)
        svEpgInfo?.visibility = View.GONE // Hide initially

        val tvgId = channel.tvgId 
        val epgUrl = channel.epgUrl
        
        // The EPG panel is hidden first, and a lookup runs only for channels with a tvgId. A
        // channel without one leaves the panel hidden.
        if (!tvgId.isNullOrEmpty()) {
            lifecycleScope.launch(Dispatchers.Main) {
                loadMiniPlayerEpg(tvgId, epgUrl, svEpgInfo, channel)
            }
        }
        // --- END EPG FETCHING LOGIC ---
        
        currentSelectedChannel = channel
        
        // currentSelectedChannel is already set above this return. So even without a player view
        // in the layout, Watch Now targets the last focused channel.
        val miniPlayerView = findViewById<PlayerView>(R.id.mini_player_view) ?: return
        val ivPlaceholder = findViewById<ImageView>(R.id.img_mini_player_placeholder)
        val tvCurrentShow = findViewById<TextView>(R.id.tv_current_show_name)
        val tvNowPlaying = findViewById<TextView>(R.id.tv_now_playing_title)
        
        ivPlaceholder?.visibility = View.GONE
        tvCurrentShow?.text = channel.name
        tvNowPlaying?.text = "NOW PLAYING: " + channel.group

        // One player is created lazily and reused for every channel. Later calls only replace its
        // media source.
        if (miniPlayer == null) {
            miniPlayer = ExoPlayer.Builder(this).build()
            miniPlayerView.player = miniPlayer
        }

        // --- CLEAN URL & HEADER EXTRACTION LOGIC ---
        var url = channel.url
        // Clone headers to avoid modifying the original channel object
        val finalHeaders = HashMap(channel.headers)

        // Check for pipe syntax in URL (e.g. "http://streams.example/stream|User-Agent=...|Referer=...")
        // Supports variants: |, ?|, %7C
        var splitIndex = -1
        // "?|" is checked before "|" because it contains "|"; matching the bare pipe first would
        // leave "?" on the base URL. The "%7C" check is case-sensitive, so "%7c" is not treated as
        // a separator.
        var separatorLength = 0

        if (url.contains("?|")) { 
             splitIndex = url.indexOf("?|")
             separatorLength = 2
        } else if (url.contains("|")) {
             splitIndex = url.indexOf("|")
             separatorLength = 1
        } else if (url.contains("%7C")) {
             splitIndex = url.indexOf("%7C")
             separatorLength = 3
        }

        if (splitIndex != -1) {
            // Main URL extraction
            var mainUrl = url.substring(0, splitIndex)
            
            // Cleanup against strict regex for trailing params
            mainUrl = mainUrl.replace(Regex("[?&][a-zA-Z0-9_]*=$"), "")

            // Clean up if it ends with a separator like "?" or "&"
            if (mainUrl.endsWith("?") || mainUrl.endsWith("&")) {
                mainUrl = mainUrl.substring(0, mainUrl.length - 1)
            }
            
            // Extract and apply headers from the string
            val paramsString = url.substring(splitIndex + separatorLength)
            // Split by & or | to separate multiple headers
            val pairs = paramsString.split(Regex("[&|]"))
            
            for (pair in pairs) {
                val cleanPair = pair.trim()
                if (cleanPair.isNotEmpty()) {
                    // Use first index of '=' to allow '=' in values (like base64 User-Agent)
                    val eqIndex = cleanPair.indexOf("=")
                    if (eqIndex != -1) {
                        val key = cleanPair.substring(0, eqIndex).trim()
                        val value = cleanPair.substring(eqIndex + 1).trim()
                        
                        if (key.isNotEmpty()) {
                            // Decode value if it's URL encoded
                            val finalVal = if (value.contains("%")) {
                                // Decoding is attempted only when "%" appears. In that case
                                // URLDecoder also turns "+" into a space. A malformed escape keeps
                                // the raw value.
                                try { java.net.URLDecoder.decode(value, "UTF-8") } catch(e: Exception) { value }
                            } else value
                            
                            // Normalize Keys (M3U8/IPTV Standard mapping)
                            val finalKey = when(key.lowercase()) {
                                "user-agent", "useragent" -> "User-Agent"
                                "referer", "referrer" -> "Referer"
                                "cookie" -> "Cookie"
                                "origin" -> "Origin"
                                "x-forwarded-for" -> "x-forwarded-for"
                                "accept" -> "Accept"
                                else -> key
                            }
                            
                            // Skip internal DRM/Headers that shouldn't go to HTTP
                            if (!key.equals("drm_scheme", ignoreCase = true) && 
                                !key.equals("drm_license_key", ignoreCase = true)) {
                                finalHeaders[finalKey] = finalVal
                            }
                        }
                    }
                }
            }
            
            url = mainUrl
        }
        // --- END OF LOGIC ---

        val userAgent = finalHeaders["User-Agent"] ?: "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

        // This marker is removed so it is not sent as an HTTP header. launchPlayerActivity reads
        // it to detect MPD streams.
        finalHeaders.remove("_manifest_type")

        // Cross-protocol redirects allow a stream to hop between http and https.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(finalHeaders)

        val mediaItemBuilder = MediaItem.Builder()
            .setUri(url) // Use cleaned URL

        val drmScheme = channel.drmScheme ?: ""
        val drmKey = channel.drmLicenseKey ?: ""
        
        var drmManager: DrmSessionManager? = null
        
        // DRM is configured only when both a scheme and a key are present. Otherwise the stream
        // plays through the plain HTTP data source.
        if (drmScheme.isNotEmpty() && drmKey.isNotEmpty()) {
            if (drmScheme.contains("clearkey", true)) {
                try {
                    // A key starting with "http" is treated as a license server URL and fetched
                    // with the same headers. Anything else goes to ClearKeyUtils, and the
                    // resulting JSON is served locally. If that yields null, no session manager is
                    // built, though the item still gets the ClearKey DrmConfiguration below.
                    val callback: MediaDrmCallback? = if (drmKey.startsWith("http")) {
                        HttpMediaDrmCallback(drmKey, dataSourceFactory)
                    } else {
                        val json = ClearKeyUtils.parseAndBuildClearKeyJson(drmKey)
                        if (json != null) LocalMediaDrmCallback(json.toByteArray()) else null
                    }
                    
                    if (callback != null) {
                        drmManager = DefaultDrmSessionManager.Builder()
                            .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                            .setMultiSession(true)
                            .setPlayClearSamplesWithoutKeys(true)
                            .build(callback)
                    }
                    
                    mediaItemBuilder.setDrmConfiguration(
                        MediaItem.DrmConfiguration.Builder(C.CLEARKEY_UUID)
                            .setForceSessionsForAudioAndVideoTracks(true)
                            .setMultiSession(true)
                            .build()
                    )
                } catch (e: Exception) {
                    Log.e("TvProChannel", "Error setting up ClearKey in MiniPlayer", e)
                }
            } else if (drmScheme.contains("widevine", true)) {
                val callback = HttpMediaDrmCallback(drmKey, dataSourceFactory)
                drmManager = DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .build(callback)
            }
        }

        val mediaItem = mediaItemBuilder.build()
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(dataSourceFactory)

        if (drmManager != null) {
            // The provider returns the same manager for every item this factory creates.
            mediaSourceFactory.setDrmSessionManagerProvider { drmManager!! }
        }
        
        val mediaSource = mediaSourceFactory.createMediaSource(mediaItem)

        // Setting a new source replaces whatever was playing, so each focus change switches the
        // preview.
        miniPlayer?.setMediaSource(mediaSource)
        miniPlayer?.prepare()
        miniPlayer?.playWhenReady = true
    }

    private fun setupRecyclerView() {
        // Manually handle button click/focus since it's not in GridLayout
        findViewById<Button>(R.id.btn_watch_now)?.let { btn ->
            TvFocusHelper.setupItemFocus(btn, 1.05f, onFocus = { v, hasFocus ->
                if (hasFocus) {
                    (v as Button).setBackgroundColor(Color.WHITE)
                    v.setTextColor(Color.BLACK)
                } else {
                    (v as Button).setBackgroundColor(Color.parseColor("#D4AF37"))
                    v.setTextColor(Color.WHITE)
                }
            })

            btn.setOnClickListener { 
                // Link dispatch: more than one extra link opens a chooser, and exactly one plays
                // that link with its own DRM values. A null or empty list falls back to the
                // channel's URL and DRM fields. The grid's click handler below uses the same
                // rules.
                currentSelectedChannel?.let { 
                    val links = it.extraLinks
                    if (links != null && links.size > 1) {
                        showLinkSelectionDialog(it)
                    } else if (links != null && links.size == 1) {
                        val link = links[0]
                        launchPlayerActivity(it, link.url, link.effectiveDrmScheme(), link.effectiveDrmKey())
                    } else {
                        launchPlayerActivity(it, it.url, it.drmScheme, it.drmLicenseKey)
                    }
                } ?: Toast.makeText(this, "Please select a channel first", Toast.LENGTH_SHORT).show() 
            }
        }

        // The adapter gets the live filteredChannels instance, which filterChannels refills in
        // place.
        adapter = ChannelAdapter(filteredChannels) { channel -> 
            val links = channel.extraLinks
            if (links != null && links.size > 1) {
                showLinkSelectionDialog(channel)
            } else if (links != null && links.size == 1) {
                val link = links[0]
                launchPlayerActivity(channel, link.url, link.effectiveDrmScheme(), link.effectiveDrmKey())
            } else {
                launchPlayerActivity(channel, channel.url, channel.drmScheme, channel.drmLicenseKey)
            }
        }
        // The span count is computed once here, so it only changes when the activity is recreated.
        rvChannels.layoutManager = GridLayoutManager(this, calculateSpanCount())
        
        // Setup TV Focus and Adapter
        TvFocusHelper.setupRecyclerView(rvChannels)
        rvChannels.adapter = adapter
    }

    /**
     * Builds the stream chooser entirely in code, with one button per extra link inside a scroll
     * view. Paddings, margins and radii are raw pixels, not dp. A null link list opens nothing.
     */
    private fun showLinkSelectionDialog(channel: M3uChannel) {
        val links = channel.extraLinks ?: return
        val dialog = android.app.Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        
        val container = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(50, 50, 50, 50)
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.parseColor("#1A1A1A"))
                cornerRadius = 20f
                setStroke(2, Color.parseColor("#333333"))
            }
            layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val title = TextView(this).apply {
            text = "Select Stream"
            textSize = 20f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 30)
        }
        container.addView(title)

        // Scrollable content
        val scrollView = android.widget.ScrollView(this)
        val linksLayout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
        }

        links.forEach { link ->
            val btn = Button(this).apply {
                text = link.title
                setTextColor(Color.WHITE)
                isAllCaps = false
                
                background = android.graphics.drawable.GradientDrawable().apply {
                    setColor(Color.parseColor("#333333"))
                    cornerRadius = 10f
                }
                
                setPadding(20, 20, 20, 20)
                
                // Add margin
                val params = android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.setMargins(0, 0, 0, 15)
                layoutParams = params

                // The cast works because each button's background is set above as a
                // GradientDrawable. Focus adds a gold stroke and a 5% scale; losing focus removes
                // the stroke.
                setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        (v.background as android.graphics.drawable.GradientDrawable).setStroke(4, Color.parseColor("#FFD700"))
                        v.scaleX = 1.05f
                        v.scaleY = 1.05f
                    } else {
                        (v.background as android.graphics.drawable.GradientDrawable).setStroke(0, 0)
                        v.scaleX = 1.0f
                        v.scaleY = 1.0f
                    }
                }

                // The dialog is dismissed before launching, so it is not left behind the player
                // when the user returns.
                setOnClickListener {
                    dialog.dismiss()
                    launchPlayerActivity(channel, link.url, link.effectiveDrmScheme(), link.effectiveDrmKey())
                }
            }
            linksLayout.addView(btn)
        }

        scrollView.addView(linksLayout)
        container.addView(scrollView)

        dialog.setContentView(container)
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
        
        // Set smaller window width
        val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
        // The dialog takes 85% of the screen width and wraps its content height.
        dialog.window?.setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        
        dialog.show()
    }

    /**
     * Opens the full player for a channel, with optional overrides for the URL and DRM values. It
     * also publishes the filtered list as the global playlist. URLs with a non-http scheme are
     * first offered to an external app; if that fails, the internal player opens instead.
     */
    private fun launchPlayerActivity(channel: M3uChannel, overrideUrl: String? = null, overrideDrmScheme: String? = null, overrideDrmKey: String? = null) {
        val url = overrideUrl ?: channel.url
        var isMpd = false
        
        val finalHeaders = HashMap(channel.headers)
        // A "_manifest_type" of "mpd" sets is_mdp_stream. The marker is then removed so it is not
        // passed on as a header.
        if (finalHeaders.containsKey("_manifest_type")) {
            val type = finalHeaders["_manifest_type"]
            if (type == "mpd") isMpd = true
            finalHeaders.remove("_manifest_type")
        }
        
        Log.d("TvProChannel", "Starting TvVideoPlayerActivity for: ${channel.name}")
        Log.d("TvProChannel", "URL: $url")
        Log.d("TvProChannel", "Headers Passed: ${finalHeaders.keys}")
        
        val intent = android.content.Intent(this, TvVideoPlayerActivity::class.java).apply {
            putExtra("video_url", url)
            putExtra("video_title", channel.name)
            putExtra("is_live_tv", true)
            putExtra("is_tv_pro", true)
            putExtra("is_mdp_stream", isMpd)
            
            // Set Current Index for Playlist Navigation
            val idx = filteredChannels.indexOf(channel)
            putExtra("current_playlist_index", idx)
            
            // --- Pass ExtraLinks to Player ---
            if (channel.extraLinks != null && channel.extraLinks!!.isNotEmpty()) {
                // Hum yahan sabhi extra links bhej rahe hain taaki player + button dikhe
                val gson = com.google.gson.Gson()
                val linksJson = gson.toJson(channel.extraLinks)
                putExtra("extra_links", linksJson)
            }
            // ---------------------------------------------------------

            if (finalHeaders.isNotEmpty()) {
                // A HashMap is Serializable, so it can be passed whole as an extra. The extra is
                // left out when no headers remain.
                putExtra("http_headers", finalHeaders)
            }
            // Pass DRM Info - Use overrides if available
            val scheme = overrideDrmScheme ?: channel.drmScheme
            val key = overrideDrmKey ?: channel.drmLicenseKey
            
            if (scheme != null) {
                putExtra("drm_scheme", scheme)
                putExtra("drm_license_key", key)
            }
        }
        
        // Update Global Playlist Manager
        val gson = com.google.gson.Gson()
        val tvChannels = filteredChannels.map { 
            com.dortedor.app.model.TvChannel(
                name = it.name,
                logo = it.logo,
                url = it.url,
                cookie = gson.toJson(it.headers),
                userAgent = it.headers["User-Agent"] ?: "",
                drmScheme = it.drmScheme ?: "",
                drmLicenseUrl = it.drmLicenseKey ?: "",
                tvgId = it.tvgId,
                epgUrl = it.epgUrl
            )
        }
        com.dortedor.app.utils.PlayerPlaylistManager.setPlaylist(tvChannels)
        
        // Check if URL is a custom app scheme (Intent link)
        if (url.startsWith("intent://") || url.startsWith("intent:") || url.startsWith("package:") || (!url.startsWith("http") && url.contains("://"))) {
            try {
                val intent = android.content.Intent.parseUri(url, android.content.Intent.URI_INTENT_SCHEME)
                if (intent != null) {
                    intent.addCategory(android.content.Intent.CATEGORY_BROWSABLE)
                    // Clearing the component and selector means the system resolves the target
                    // itself. With the BROWSABLE category added, only activities that accept
                    // browsable intents can receive it.
                    intent.component = null
                    intent.selector = null
                    // The four URI permission grant flags are stripped from whatever flags the
                    // parsed URI carried.
                    intent.flags = intent.flags and (
                        android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        android.content.Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                    ).inv()
                    startActivity(intent)
                    return
                }
            } catch (e: Exception) {
                Log.e("TvProChannel", "Error launching external app: ${e.message}")
            }
        }

        startActivity(intent)
    }

    /**
     * Landscape always uses 4 columns. In portrait there is one column per 140dp, with at least 3.
     * For example, 411dp gives 2.9, which floors to 2 and is raised to 3; 600dp gives 4.
     */
    private fun calculateSpanCount(): Int {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) return 4
        val displayMetrics = resources.displayMetrics
        val dpWidth = displayMetrics.widthPixels / displayMetrics.density
        return (dpWidth / 140).toInt().coerceAtLeast(3)
    }

    private fun fetchChannels(urlString: String, isAutoUpdate: Boolean = false) {
        // The centre spinner is skipped for auto-updates and when the swipe spinner is already
        // showing, so the user never sees two indicators.
        if (!isAutoUpdate && !swipeRefreshLayout.isRefreshing) loadingIndicator.visibility = View.VISIBLE

        lifecycleScope.launch(Dispatchers.IO) { fetchChannelsTask(urlString, this@TvProChannelListActivity, isAutoUpdate) }
    }

    /**
     * Splits the payload into fixed-position parts and decrypts them with AES/CBC/PKCS5. The IV is
     * characters 10 to 34. The key is the 44 characters before the last 10. The ciphertext is the
     * first 10 characters, then the middle, then the last 10, all Base64. Payloads under 100
     * characters, bad Base64 and decryption errors all return null.
     */
    fun decryptRtsPayload(payload: String): String? {
        try {
            if (payload.length < 100) return null
            val keyPart1 = payload.substring(0, 10)
            val ivStr = payload.substring(10, 34)
            val dataPart = payload.substring(34, payload.length - 54)
            // A 44-character Base64 key decodes to 32 bytes, which means AES-256. The 24-character
            // IV decodes to the 16 bytes CBC needs.
            val keyPart2 = payload.substring(payload.length - 54, payload.length - 10)
            val keyPart3 = payload.substring(payload.length - 10)
            val cipherTextStr = keyPart1 + dataPart + keyPart3
            val rawKey = keyPart2
            val keyBytes = android.util.Base64.decode(rawKey, android.util.Base64.DEFAULT)
            val ivBytes = android.util.Base64.decode(ivStr, android.util.Base64.DEFAULT)
            val cipherBytes = android.util.Base64.decode(cipherTextStr, android.util.Base64.DEFAULT)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
            val keySpec = SecretKeySpec(keyBytes, "AES")
            val ivSpec = IvParameterSpec(ivBytes)
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
            val decryptedBytes = cipher.doFinal(cipherBytes)
            return String(decryptedBytes, java.nio.charset.StandardCharsets.UTF_8)
        } catch (e: Exception) {
            Log.e("TvProChannel", "RTS Decryption Failed: ${e.message}")
            return null
        }
    }

    /**
     * Tabs for the category strip. The item layout follows the orientation. The highlight comes
     * from selectedCategoryIndex, read from the activity at bind time.
     */
    inner class CategoryAdapter(private val list: List<String>, private val onClick: (Int) -> Unit) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder { 
            val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            val layouts = if (isLandscape) R.layout.item_tv_category_tab else R.layout.item_category_tab
            val v = LayoutInflater.from(parent.context).inflate(layouts, parent, false)
            
            // Focused tabs turn gold with black text. Unfocused tabs are transparent with white
            // text, separate from the selected state set in onBindViewHolder.
            TvFocusHelper.setupItemFocus(v, 1.08f, 12f, 0f, onFocus = { view, hasFocus ->
                val tvName = view.findViewById<TextView>(R.id.tv_category_name)
                if (hasFocus) {
                    view.setBackgroundColor(Color.parseColor("#D4AF37")) // gold
                    tvName?.setTextColor(Color.BLACK)
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT)
                    tvName?.setTextColor(Color.WHITE)
                }
            })
            return ViewHolder(v) 
        }
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The click passes the position captured at bind time, which stays correct because
            // every change to categories triggers a full rebind.
            holder.name.text = list[position]; holder.name.isSelected = (position == selectedCategoryIndex); holder.itemView.setOnClickListener { onClick(position) }
        }
        override fun getItemCount() = list.size
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) { val name: TextView = v.findViewById(R.id.tv_category_name) }
    }

    /**
     * Channel tiles. In landscape, moving focus onto a tile starts the preview, so D-pad browsing
     * plays each channel it passes over.
     */
    inner class ChannelAdapter(private val list: List<M3uChannel>, private val onClick: (M3uChannel) -> Unit) : RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder { 
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_tv_pro_channel, parent, false)
            val activity = this@TvProChannelListActivity
            
            TvFocusHelper.setupItemFocus(v, 1.05f, 6f, 0f, onFocus = { view, hasFocus ->
                if (hasFocus) {
                    val recyclerView = activity.rvChannels
                    // The channel is looked up by adapter position in filteredChannels. The bounds
                    // check guards against focus events arriving while the list is being refilled.
                    val pos = recyclerView.getChildAdapterPosition(view)
                    if (pos != RecyclerView.NO_POSITION && pos < activity.filteredChannels.size) {
                        val channel = activity.filteredChannels[pos]
                        if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            activity.playInMiniPlayer(channel)
                        }
                    }
                }
            })
            return ViewHolder(v) 
        }
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val channel = list[position]; holder.name.text = channel.name; holder.name.isSelected = true
            if (channel.logo.isNotEmpty()) {
                Glide.with(holder.itemView.context)
                    .load(channel.logo)
                    .diskCacheStrategy(DiskCacheStrategy.ALL) // Cache original + resized
                    .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565) // Save 50% RAM compared to ARGB_8888
                    .thumbnail(0.1f) // Load small preview first for smooth scroll
                    .override(200, 200) // Resize if high-res is not needed in grid
                    .placeholder(R.drawable.omnix_icon_circle)
                    .error(R.drawable.omnix_icon_circle)
                    .into(holder.logo) 
            } else { holder.logo.setImageResource(R.drawable.omnix_icon_circle) }
            holder.itemView.setOnClickListener { onClick(channel) }
            
            val activity = this@TvProChannelListActivity
            // The favourite toggle runs on IO. Returning true consumes the long press so no click
            // follows it.
            holder.itemView.setOnLongClickListener {
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    toggleFavorite(activity, channel)
                }
                true
            }
        }
        override fun getItemCount() = list.size
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) { val logo: ImageView = v.findViewById(R.id.img_channel_logo); val name: TextView = v.findViewById(R.id.tv_channel_name) }
    }

    /**
     * Rows for the category dialog. They use the platform ids text1 and icon inside the app's row
     * layout. The current category is drawn in gold with its icon shown, and the other rows in
     * white.
     */
    inner class DialogCategoryAdapter(private val list: List<String>, private val onClick: (Int) -> Unit) : RecyclerView.Adapter<DialogCategoryAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder { 
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_category_dialog_row, parent, false)
            TvFocusHelper.setupItemFocus(v, 1.0f)
            return ViewHolder(v) 
        }
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.name.text = list[position]
            // list holds the search-filtered "Name (count)" rows, so the row is matched by name.
            if (list[position].substringBeforeLast(" (") == categories.getOrNull(selectedCategoryIndex)) {
                holder.name.setTextColor(Color.parseColor("#FFD700")) // gold
                holder.icon.visibility = View.VISIBLE
            } else {
                holder.name.setTextColor(Color.WHITE)
                holder.icon.visibility = View.INVISIBLE
            }
            holder.itemView.setOnClickListener { onClick(position) }
        }
        override fun getItemCount() = list.size
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) { 
            val name: TextView = v.findViewById(android.R.id.text1)
            val icon: ImageView = v.findViewById(android.R.id.icon)
        }
    }
}
